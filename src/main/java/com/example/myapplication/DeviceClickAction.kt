/*
 * Binds one device to the click callback, so the callback can be passed as a no-argument action.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal class DeviceClickAction(private val onDeviceClick: Function1<BluetoothDevice, Unit>, private val device: BluetoothDevice) : Function0<Unit> {
    override fun invoke() {
        onDeviceClick(device)
    }
}
