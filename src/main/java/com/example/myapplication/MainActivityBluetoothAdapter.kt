/*
 * Wraps the default Bluetooth adapter lookup as a function value that callers invoke to get the
 * adapter.
 */
package com.example.myapplication

import android.bluetooth.BluetoothAdapter

internal object MainActivityBluetoothAdapter : Function0<BluetoothAdapter?> {
    override fun invoke(): BluetoothAdapter? {
        // Returns null on devices without Bluetooth support.
        return BluetoothAdapter.getDefaultAdapter()
    }
}
