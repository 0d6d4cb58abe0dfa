package com.example.myapplication

import android.bluetooth.BluetoothDevice
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class MainActivityOnCreate_2_1_4(
    private val activity: MainActivity
) : Lambda<Unit>(1), Function1<BluetoothDevice, Unit> {
    /**
     * A tap on a list device connects, and the device-count dialog stays as it is.
     */
    override fun invoke(device: BluetoothDevice) {
        activity.connectToDevice(device)
    }

}
