/*
 * Handler given to BluetoothUI for taps on a listed device; it keeps the activity and forwards
 * each tapped device to its connect method.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal class MainActivityDeviceClick(
    private val activity: MainActivity
) : Function1<BluetoothDevice, Unit> {
    /**
     * A tap on a list device connects, and the device-count dialog stays as it is.
     */
    override fun invoke(device: BluetoothDevice) {
        activity.connectToDevice(device)
    }

}
