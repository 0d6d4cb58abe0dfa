package com.example.myapplication

import android.os.Handler
import android.os.Looper

/**
 * The Boolean argument is ignored, so any value ends in launchControl.
 */
internal class MainActivityHandleConnectedStandingDevice_1(
    private val launchControl: () -> Unit
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Handler(Looper.getMainLooper()).removeCallbacksAndMessages(null)
        launchControl()
    }

}
