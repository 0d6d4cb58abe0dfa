/*
 * Binds one device to the forget callback, giving a no-argument action for that row.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal class ForgetDeviceAction(private val onForgetDevice: Function1<BluetoothDevice, Unit>, private val device: BluetoothDevice) : Function0<Unit> {
    override fun invoke() {
        onForgetDevice(device)
    }
}
