/*
 * Draws a bar-chart icon. Callers write FocusActivityHistoryIcon() wherever a composable slot
 * expects content, which runs its composable invoke.
 */
package com.example.myapplication

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Accessibility services read contentDescription, which here is a literal rather than a string
 * resource.
 */
internal object FocusActivityHistoryIcon {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.BarChart,
            contentDescription = "查看数据"
        )
    }
}
