/*
 * Draws the star icon for a device's saved status. When isSaved is true it uses the filled star,
 * the forget-device description and the primary tint; otherwise the outlined star, the save-device
 * description and gray.
 */
package com.example.myapplication

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource

internal class DeviceItemSaveIcon(private val isSaved: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val vector: ImageVector = if (isSaved) Icons.Default.Star else Icons.Default.StarBorder
        val descriptionId = if (isSaved) R.string.forget_device_desc else R.string.save_device_desc
        val description = stringResource(descriptionId)
        // The gray is a fixed color rather than one from the theme, so the unsaved tint does not
        // follow the color scheme.
        val tint = if (isSaved) MaterialTheme.colorScheme.primary else Color.Gray
        Icon(
            imageVector = vector,
            contentDescription = description,
            tint = tint
        )
    }
}
