/*
 * Completion callback that empties the given Handler's queue and then runs launchControl.
 */
package com.example.myapplication

import android.os.Handler

/**
 * The Boolean argument is ignored, so any value ends in launchControl.
 */
internal class MainActivitySaveDialogDone(
    private val launchControl: () -> Unit,
    private val handler: Handler
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        // A null token matches every entry, so all pending runnables and messages on this handler
        // are removed and none can run after launchControl.
        handler.removeCallbacksAndMessages(null)
        launchControl()
    }

}
