/*
 * Renders the device at a lazy-list index through the activity's DeviceItem. The click, save and
 * forget callbacks are each wrapped in a no-argument action bound to that one device.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DeviceItemContent(private val items: List<BluetoothDevice>, private val activity: MainActivity, private val savedDeviceAddress: String?, private val onDeviceClick: Function1<BluetoothDevice, Unit>, private val onSaveDevice: Function1<BluetoothDevice, Unit>, private val onForgetDevice: Function1<BluetoothDevice, Unit>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item: BluetoothDevice = items[index]
        // A row is marked saved only when its address equals savedDeviceAddress, so a null saved
        // address marks no row.
        activity.DeviceItem(
            device = item,
            onClick = DeviceClickAction(onDeviceClick, item),
            isSaved = item.address == savedDeviceAddress,
            onSave = SaveDeviceAction(onSaveDevice, item),
            onForget = ForgetDeviceAction(onForgetDevice, item)
        )
    }
}
