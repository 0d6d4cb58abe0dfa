package com.example.myapplication

import android.bluetooth.BluetoothDevice
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class MainActivityOnCreate_2_1_7(
    private val activity: MainActivity
) : Lambda<Unit>(1), Function1<BluetoothDevice, Unit> {
    /**
     * Forget handler that passes the device to forgetDevice.
     */
    override fun invoke(it: BluetoothDevice) {
        activity.forgetDevice(it)
    }

}
