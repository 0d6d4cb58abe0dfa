package com.example.myapplication

import android.os.Handler

/**
 * The Boolean argument is ignored, so any value ends in launchControl.
 */
internal class MainActivityHandleConnectedStandingDevice_1(
    private val launchControl: () -> Unit,
    private val handler: Handler
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        handler.removeCallbacksAndMessages(null)
        launchControl()
    }

}
