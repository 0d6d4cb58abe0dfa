package com.example.myapplication

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class MainActivityOnCreate_2_1_2(
    private val activity: MainActivity
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Dismiss callback that hides the device-count dialog by clearing its flag.
     */
    override fun invoke() {
        activity.showNbDevicesDialog = false
    }

}
