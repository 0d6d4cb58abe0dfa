/*
 * Keeps the history list screen's shared composable lambdas in one object, each built once when
 * the object loads. The table header is an extension on LazyItemScope, so it can only run inside a
 * lazy list item. Its padded, rounded surfaceVariant row holds five bold 12 sp FixedText labels
 * given 40, 60, 60, 60 and 50 dp, and SpaceBetween spreads any spare width between them.
 */
package com.example.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambdas shared as singletons by the history list screen.
internal object `ComposableSingletons$HistoryListActivityKt` {
  /**
   * The arrow is tinted onPrimary so that it contrasts with content drawn in the primary color.
   */
  internal var backIcon: @Composable () -> Unit = @Composable {
      // Icons.Default is Icons.Filled, and this ArrowBack is not the AutoMirrored one used on the
      // focus screens, so it does not flip in right-to-left layouts.
      Icon(Icons.Default.ArrowBack, "返回", tint = MaterialTheme.colorScheme.onPrimary)
    }

  // Header row of the history table
  internal var tableHeader: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() { Row(modifier = Modifier.fillMaxWidth().background(color =
        MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(8.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top, content = {
      FixedText("序号", 40.dp, FontWeight.Bold, fontSize = 12.sp)
      FixedText("起始位置", 60.dp, FontWeight.Bold, fontSize = 12.sp)
      FixedText("结束位置", 60.dp, FontWeight.Bold, fontSize = 12.sp)
      FixedText("角度变化", 60.dp, FontWeight.Bold, fontSize = 12.sp)
      FixedText("时长", 50.dp, FontWeight.Bold, fontSize = 12.sp)
    } ) }
}
