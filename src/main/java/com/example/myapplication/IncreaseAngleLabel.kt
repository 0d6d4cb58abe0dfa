/*
 * Draws the bold plus sign for raising the angle. It is full onSurface only when angleEnabled is
 * true and the angle is below 130, so 130 or more, or a false flag, fades it.
 */
package com.example.myapplication

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun IncreaseAngleLabel(
    angleEnabled: Boolean,
    angle: State<Float>
) {
    // Reading angle.value here makes the label recompose and recolour whenever the angle State
    // changes.
    Text(
        text = "+",
        // Dimmed once the angle can't go higher.
        color = if (angleEnabled && angle.value < 130) {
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
