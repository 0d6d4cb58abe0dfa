/*
 * Holds one process-wide Bluetooth LE session (GATT handle, write characteristic, write listener,
 * connection state and timestamps) in volatile fields, so that any thread reading them sees the
 * latest writes.
 */
package com.example.myapplication

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

object BluetoothSessionManager {
    @Volatile
    var bluetoothGatt: BluetoothGatt? = null

    @Volatile
    var txCharacteristic: BluetoothGattCharacteristic? = null

    /** Receives write completions of the shared GATT (its callback is MainActivity's): ControlActivity's write queue. */
    @Volatile
    var writeListener: android.bluetooth.BluetoothGattCallback? = null

    @Volatile
    var connectionState: MainActivity.ConnectionState = MainActivity.ConnectionState.DISCONNECTED

    @Volatile
    var connectionStartedAt: Long = 0L

    @Volatile
    var lastConnectedTime: Long = 0L

    /**
     * Drops the GATT and characteristic references and marks the session disconnected. It does not
     * close the GATT, and it leaves writeListener and both timestamps as they were.
     */
    fun clearConnectionReferences() {
        bluetoothGatt = null
        txCharacteristic = null
        connectionState = MainActivity.ConnectionState.DISCONNECTED
    }
}
