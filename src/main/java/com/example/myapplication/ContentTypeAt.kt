/*
 * Turns an index into a content type by looking up the device at that index and applying the
 * per-device function.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice

internal class ContentTypeAt(private val contentType: Function1<BluetoothDevice, Any?>, private val items: List<BluetoothDevice>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
