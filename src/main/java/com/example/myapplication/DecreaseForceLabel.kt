/*
 * Draws the bold minus sign for lowering the force. It is full onSurface only when forceEnabled is
 * true and the force is above 3, so a force of 3 or less, or a false flag, fades it.
 */
package com.example.myapplication

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun DecreaseForceLabel(
    forceEnabled: Boolean,
    force: State<Int>
) {
    // Reading force.value here makes the label recompose and recolour whenever the force State
    // changes.
    Text(
        text = "-",
        // Dimmed once the force can't go lower.
        color = if (forceEnabled && force.value > 3) {
            MaterialTheme.colorScheme.onSurface
        } else {
            // The faded case keeps the onSurface hue at 0.38 alpha instead of hiding the sign.
            MaterialTheme.colorScheme.onSurface
                    .copy(alpha = 0.38f)
        },
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}
