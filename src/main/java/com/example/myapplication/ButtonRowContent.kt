/*
 * Draws the inside of a scan button. While isScanning is true it shows a small spinner and the
 * in-progress label; otherwise it shows a search icon and the start label. Both branches use the
 * onPrimary color and a 12 dp gap before the text, so the label lines up the same way in either
 * state.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The scanning state comes only from the constructor value, so showing the other state takes a new
 * instance.
 */
internal class ButtonRowContent(private val isScanning: Boolean) {
    @Composable
    fun RowScope.Content() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isScanning) {
                // The spinner is 22 dp, a little smaller than the 24 dp icon it replaces while
                // scanning.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(12.dp))
            } else {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = stringResource(R.string.scan_start),
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
                Spacer(modifier = Modifier.width(12.dp))
            }

            // The label follows the same flag: scanning gives scan_in_progress, otherwise
            // scan_start, which is also the icon's content description.
            val labelRes: Int = if (isScanning) R.string.scan_in_progress else R.string.scan_start
            Text(
                text = stringResource(labelRes),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
