/*
 * Supplies the device's default Bluetooth adapter through the deprecated static lookup, or null
 * when the device has none.
 */
package com.example.myapplication

import android.bluetooth.BluetoothAdapter

// 使用旧版API获取默认的蓝牙适配器
internal object BluetoothAdapterProvider : () -> BluetoothAdapter? {

    @Suppress("DEPRECATION")
    override fun invoke(): BluetoothAdapter? {
        return BluetoothAdapter.getDefaultAdapter()
    }
}
