package com.example.myapplication

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * Content lambda that shows the dialog message. Line height is scaled from the theme's body style,
 * so a bodyMedium line height of 20sp becomes 24sp.
 */
internal class MainActivityPermissionDialog_3(
    private val message: String,
    private val dirty: Int
) : Lambda<Unit>(2), Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // When skipping is allowed, the text composed earlier stays in place.
        if ((changed and 11) == 2 && composer!!.skipping) {
            composer!!.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1266401092, changed, -1, "com.example.myapplication.MainActivity.PermissionDialog.<anonymous> (MainActivity.kt:1528)")
            }
            // Body text with 1.2 times the theme's body line height
            Text(
                text = message,
                modifier = null,
                color = 0L,
                fontSize = 0L,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.2,
                overflow = 0,
                softWrap = false,
                maxLines = 0,
                minLines = 0,
                onTextLayout = null,
                style = MaterialTheme.typography.bodyMedium,
                composer = composer,
                changed = dirty and 14,
                changed1 = 0,
                defaultsChanged = 64510
            )
            // Closes the trace only when tracing is active, matching the start above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
