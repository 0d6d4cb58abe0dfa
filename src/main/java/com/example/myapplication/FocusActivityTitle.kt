/*
 * Renders the bold 专注模式 title. Calling FocusActivityTitle() runs its composable invoke operator.
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Has no fields, so this single instance can be invoked from anywhere.
 */
internal object FocusActivityTitle {
    @Composable
    operator fun invoke() {
        Text(
            text = "专注模式",
            fontWeight = FontWeight.Bold
        )
    }
}
