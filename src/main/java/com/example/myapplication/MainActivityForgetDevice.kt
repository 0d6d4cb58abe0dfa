/*
 * Handler given to BluetoothUI as onForgetDevice; it keeps the activity and forwards each device
 * it receives.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal class MainActivityForgetDevice(
    private val activity: MainActivity
) : Function1<BluetoothDevice, Unit> {
    /**
     * Forget handler that passes the device to forgetDevice.
     */
    override fun invoke(it: BluetoothDevice) {
        activity.forgetDevice(it)
    }

}
