package com.example.myapplication

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

// Composable lambdas shared as singletons by the focus history screen.
internal object `ComposableSingletons$FocusHistoryActivityKt` {
  /**
   * Same title as the focus screen's lambda_1, held here as its own instance under a different
   * key.
   */
  internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1944166743, false, @Composable { Text("专注数据", fontWeight = FontWeight.Bold) }) as Function2<Composer, Int, Unit>

  /**
   * This back icon needs a content description since it has no text label.
   */
  internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
      726445656, false, @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }) as Function2<Composer, Int, Unit>
}
