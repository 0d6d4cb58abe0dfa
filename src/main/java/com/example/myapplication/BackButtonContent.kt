/*
 * Wraps caller-supplied content in an icon button that calls onBackClick when tapped.
 */
package com.example.myapplication

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackButtonContent(onBackClick: () -> Unit, content: @Composable () -> Unit) {
  IconButton(onClick = onBackClick, content = content)
}
