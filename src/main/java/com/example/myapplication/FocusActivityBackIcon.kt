/*
 * Draws the back-arrow icon labeled Back. The fieldless object is called like a composable
 * function through its invoke operator.
 */
package com.example.myapplication

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The AutoMirrored variant flips horizontally under right-to-left layout direction.
 */
internal object FocusActivityBackIcon {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
}
