/*
 * Sets a window's status bar to a given color and chooses the icon appearance by that color's
 * brightness. MainActivityContent builds one on each composition and runs it as a SideEffect.
 */
package com.example.myapplication

import android.view.View
import android.view.Window
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.luminance
import androidx.core.view.WindowCompat

internal class MainActivityStatusBarEffect(
    private val window: Window?,
    private val primaryColor: Color,
    private val view: View
) : Function0<Unit> {
    /**
     * Runs as a side effect after each composition, so the status bar follows the current primary
     * color.
     */
    override fun invoke() {
        // With no window, nothing changes.
        if (window != null) {
            // toArgb packs the Compose color into the Int the Window API takes. Pure white has
            // luminance 1.0 and gets dark icons, while pure black at 0.0 keeps light ones.
            window.setStatusBarColor(primaryColor.toArgb())
            // Dark status bar icons only on a light primary color
            WindowCompat.getInsetsController(window, view).setAppearanceLightStatusBars(primaryColor.luminance() > 0.5)
        }
    }

}
