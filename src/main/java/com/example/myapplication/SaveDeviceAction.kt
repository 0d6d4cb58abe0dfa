/*
 * Binds one device to the save callback, giving a no-argument action for that row.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal class SaveDeviceAction(private val onSaveDevice: Function1<BluetoothDevice, Unit>, private val device: BluetoothDevice) : Function0<Unit> {
    override fun invoke() {
        onSaveDevice(device)
    }
}
