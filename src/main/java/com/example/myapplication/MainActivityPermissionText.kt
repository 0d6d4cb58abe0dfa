/*
 * Holds a message string and renders it in the theme's bodyMedium style, for use as a dialog's
 * text slot. The explicit lineHeight argument takes precedence over the line height inside the
 * style, which is why the scaled value is passed separately.
 */
package com.example.myapplication

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content lambda that shows the dialog message. Line height is scaled from the theme's body style,
 * so a bodyMedium line height of 20sp becomes 24sp.
 */
internal class MainActivityPermissionText(
    private val message: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // Body text with 1.2 times the theme's body line height
            Text(
                text = message,
                lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.2,
                style = MaterialTheme.typography.bodyMedium
            )
    }

}
