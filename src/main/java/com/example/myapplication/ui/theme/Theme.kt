/*
 * Wraps content in Material 3 and defines the color the scan button takes while scanning.
 */
package com.example.myapplication.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Colour of the scan button while a scan runs. */
val scanning = Color(0xFFFF9800)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    // A fixed lightColorScheme with no arguments is used, so the app keeps its light colors even
    // when the system is dark.
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}
