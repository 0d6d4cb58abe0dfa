package com.example.myapplication

import android.view.View
import android.view.Window
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.luminance
import androidx.core.view.WindowCompat

internal class MainActivityOnCreate_2_1_1(
    private val window: Window?,
    private val primaryColor: Color,
    private val view: View
) : Function0<Unit> {
    /**
     * Runs as a side effect after each composition, so the status bar follows the current primary
     * color.
     */
    override fun invoke() {
        val w = window
        // With no window, nothing changes.
        if (w != null) {
            w!!.setStatusBarColor(primaryColor.toArgb())
            // Dark status bar icons only on a light primary color
            WindowCompat.getInsetsController(w!!, view).setAppearanceLightStatusBars(primaryColor.luminance() > 0.5)
        }
    }

}
