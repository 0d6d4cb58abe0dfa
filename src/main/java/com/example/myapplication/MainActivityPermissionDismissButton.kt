/*
 * Supplies the dismiss slot of a permission dialog. The label is the shared cancelLabel
 * composable, so every instance shows the same text, and this class only adds the stored callback.
 */
package com.example.myapplication

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Content lambda for the permission dialog's dismiss button. It holds the dismiss callback, which
 * the TextButton calls.
 */
internal class MainActivityPermissionDismissButton(
    private val onDismiss: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            TextButton(
                onClick = onDismiss,
                content = ComposableSingletonsMainActivityKt.cancelLabel
            )
    }

}
