/*
 * Handler given to BluetoothUI as onSaveDevice; it keeps the activity and forwards each device it
 * receives.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal class MainActivitySaveDevice(
    private val activity: MainActivity
) : Function1<BluetoothDevice, Unit> {
    /**
     * Save handler that passes the device to saveDevice.
     */
    override fun invoke(it: BluetoothDevice) {
        activity.saveDevice(it)
    }

}
