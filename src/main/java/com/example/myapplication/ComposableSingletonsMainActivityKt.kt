package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// Composable lambdas shared as singletons by the device screen.
internal object ComposableSingletonsMainActivityKt {
  /**
   * Label of the button shown while connected, which opens the control screen. Same weight and
   * style as the scan button's label.
   */
  internal var enterControlLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.enter_control), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
  }

  // Label of the permission dialog's dismiss button.
  internal var cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dialog_cancel)) }
}
