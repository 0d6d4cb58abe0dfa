/*
 * Renders a bold "+" as text. Callers write FocusActivityPlusLabel() inside a composable, and
 * because the object holds no state, it renders the same every time.
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * A plus label at 18 sp bold, the same size and weight as the minus label in FocusActivityMinusLabel.
 */
internal object FocusActivityPlusLabel {
    @Composable
    operator fun invoke() {
        Text(
            text = "+",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
