package com.example.myapplication

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * Content lambda for the permission dialog's dismiss button. It holds the dismiss callback and the
 * enclosing call's dirty flags, and those flags are passed on to TextButton.
 */
internal class MainActivityPermissionDialog_2(
    private val onDismiss: () -> Unit,
    private val dirty: Int
) : Lambda<Unit>(2), Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // When the composer reports it may skip, the whole group is skipped and the button is not
        // emitted again.
        if ((changed and 11) == 2 && composer!!.skipping) {
            composer!!.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1882155391, changed, -1, "com.example.myapplication.MainActivity.PermissionDialog.<anonymous> (MainActivity.kt:1556)")
            }
            TextButton(
                onClick = onDismiss,
                modifier = null,
                enabled = false,
                shape = null,
                colors = null,
                elevation = null,
                border = null,
                contentPadding = null,
                interactionSource = null,
                content = ComposableSingletonsMainActivityKt.lambda_5_app_release,
                composer = composer,
                changed = (((dirty shr 6) and 14) or 805306368),
                defaultsChanged = 510
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
