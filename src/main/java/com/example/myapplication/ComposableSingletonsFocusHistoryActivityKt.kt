package com.example.myapplication

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Composable lambdas shared as singletons by the focus history screen.
internal object ComposableSingletonsFocusHistoryActivityKt {
  /**
   * Same title as the focus screen's lambda_1, held here as its own instance.
   */
  internal var title: @Composable () -> Unit =
      @Composable { Text("专注数据", fontWeight = FontWeight.Bold) }

  /**
   * This back icon needs a content description since it has no text label.
   */
  internal var backIcon: @Composable () -> Unit =
      @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
}
