/*
 * Draws the bold plus label of the force control at 18 sp. It uses the full onSurface colour only
 * when force is enabled and below 5, and otherwise 38% opacity.
 */
package com.example.myapplication

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun PlusLabel(forceEnabled: Boolean, force: State<Int>) {
    // Grey out the plus label when force is disabled or has reached 5.
    val plusEnabled = forceEnabled && force.value < 5

    // The label recomposes when force changes because force.value is read here; for example, a
    // force of 4 draws full colour and 5 draws dimmed.
    Text(
        text = "+",
        color = if (plusEnabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}
