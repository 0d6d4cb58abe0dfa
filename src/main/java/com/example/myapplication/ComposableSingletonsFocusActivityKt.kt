/*
 * Keeps the focus screen's composable lambdas in one object, so each is built once, when the
 * object loads, and is then read as a value that can fill a slot: a bold title, a back arrow, and
 * icon-plus-label contents for a start button and a stop button. The fields are vars, so assigning
 * one changes what every later read returns.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Composable lambdas shared as singletons by the focus screen.
internal object ComposableSingletonsFocusActivityKt {
  /**
   * composableLambdaInstance wraps the block, and the cast stores it under the plain function type
   * Function2<Composer, Int, Unit>.
   */
  internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -667472140, false, @Composable { Text("专注数据", fontWeight = FontWeight.Bold) }) as Function2<Composer, Int, Unit>

  /**
   * lambda_2 to lambda_5 draw the same back arrow, yet each is a distinct instance with its own
   * key.
   */
  internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1195532243, false, @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }) as Function2<Composer, Int, Unit>

  internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
      768384674, false, @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }) as Function2<Composer, Int, Unit>

  internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
      834372220, false, @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }) as Function2<Composer, Int, Unit>

  internal var lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
      467564979, false, @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }) as Function2<Composer, Int, Unit>

  internal var lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1635777878,
      false, @Composable fun RowScope.() {
      // The content description is null because the label beside the icon already says what the
      // button does.
      Icon(Icons.Filled.PlayArrow, null)
      // Leaves an 8 dp gap between the icon and the label inside the Row.
      Spacer(modifier = Modifier.width(8.dp))
      Text("开始专注", style = MaterialTheme.typography.titleMedium) }) as Function3<RowScope, Composer, Int, Unit>

  internal var lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -43250431, false, @Composable fun RowScope.() {
      // Uses the same icon, gap and text layout as lambda_6, with the stop icon and its own label.
      Icon(Icons.Filled.Stop, null)
      Spacer(modifier = Modifier.width(8.dp))
      Text("停止专注", style = MaterialTheme.typography.titleMedium) }) as Function3<RowScope, Composer, Int, Unit>
}
