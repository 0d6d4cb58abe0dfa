/*
 * Builds a list key for an index by applying the key function to the device at that index; an
 * index outside items throws.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal class KeyAt(private val key: Function1<BluetoothDevice, String>, private val items: List<BluetoothDevice>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val item: BluetoothDevice = items[index]
        return key(item)
    }
}
