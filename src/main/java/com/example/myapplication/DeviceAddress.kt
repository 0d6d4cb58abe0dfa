/*
 * Maps a device to its address string, for use as a list key.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal object DeviceAddress : Function1<BluetoothDevice, String> {
    override fun invoke(device: BluetoothDevice): String = device.address
}
