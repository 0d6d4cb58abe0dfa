package com.example.myapplication

import android.bluetooth.BluetoothAdapter
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal object MainActivityBluetoothAdapter_2 : Lambda<BluetoothAdapter?>(0), Function0<BluetoothAdapter?> {
    override fun invoke(): BluetoothAdapter? {
        // Returns null on devices without Bluetooth support.
        return BluetoothAdapter.getDefaultAdapter()
    }
}
