/*
 * When invoked, opens ControlActivity for the current Bluetooth device, found from the activity's
 * GATT first and then from the shared session. If neither has a device, it logs an error and shows
 * a connection-error toast instead.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.util.Log

internal class ConnectAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // Prefer the activity's own GATT connection, fall back to the shared session
        val deviceToConnect: BluetoothDevice? = activity.bluetoothGatt?.device
            ?: BluetoothSessionManager.bluetoothGatt?.device

        if (deviceToConnect != null) {
            activity.verifyBluetoothResources()
            // A null token clears every pending callback and message on the device-update handler
            // before the screen changes.
            activity.updateDevicesHandler.removeCallbacksAndMessages(null)
            val intent: Intent =
                Intent(activity, ControlActivity::class.java).apply {
                    // A device with no name is sent with the unknown_device string instead of
                    // null.
                    putExtra(
                        "deviceName",
                        deviceToConnect.name ?: activity.getString(R.string.unknown_device)
                    )
                    putExtra("deviceAddress", deviceToConnect.address)
                    // Both flags are always set to true; VERIFIED_RESOURCES follows the
                    // verifyBluetoothResources call made just above.
                    putExtra("SKIP_CONNECT_TOAST", true)
                    putExtra("VERIFIED_RESOURCES", true)
                }
            activity.startActivity(intent)
        } else {
            Log.e("BluetoothController", "无法跳转到控制界面，设备对象为空")
            activity.showToast(activity.getString(R.string.bluetooth_connection_error))
        }
    }
}
