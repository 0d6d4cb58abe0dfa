package com.example.myapplication

import android.bluetooth.BluetoothDevice
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class MainActivityOnCreate_2_1_6(
    private val activity: MainActivity
) : Lambda<Unit>(1), Function1<BluetoothDevice, Unit> {
    /**
     * Save handler that passes the device to saveDevice.
     */
    override fun invoke(it: BluetoothDevice) {
        activity.saveDevice(it)
    }

}
