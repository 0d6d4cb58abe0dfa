/*
 * Draws a full-width button in the secondary theme colour that runs the click callback given to
 * the constructor when tapped. The item holds no state of its own, so the tap is handled only by
 * that callback.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TherapyPageFocusButtonItem(
    private val onFocusModeClick: () -> Unit
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called where that receiver is
     * in scope, such as inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Button(
            onClick = onFocusModeClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary
            )
        ) {
            // The button shows only this icon with no text, so the content description is its only
            // label for accessibility services.
            Icon(
                imageVector = Icons.Default.Timeline,
                contentDescription = "聚焦模式"
            )
        }
    }
}
