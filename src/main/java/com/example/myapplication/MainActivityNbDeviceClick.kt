/*
 * Handler given to BluetoothUI as onNbDeviceClick for picks made in the device-count dialog; it
 * keeps the activity and acts on it directly.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal class MainActivityNbDeviceClick(
    private val activity: MainActivity
) : Function1<BluetoothDevice, Unit> {
    /**
     * A pick from the dialog starts the connection first and then closes the dialog.
     */
    override fun invoke(device: BluetoothDevice) {
        activity.connectToDevice(device)
        activity.showNbDevicesDialog = false
    }

}
