/*
 * Icon button for use inside a Row whose tap opens the history screen through an OpenHistoryClick
 * bound to the given activity.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HistoryButtonContent(activity: FocusActivity, content: @Composable () -> Unit) {
  IconButton(onClick = OpenHistoryClick(activity), content = content)
}
