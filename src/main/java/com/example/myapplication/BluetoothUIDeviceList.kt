/*
 * Supplies the content of a lazy list with one item per device. Each item's key and content type
 * come from KeyAt and ContentTypeAt over the same list, indexed by position.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.lazy.LazyListScope

internal class BluetoothUIDeviceList(
    private val devices: List<BluetoothDevice>,
    private val activity: MainActivity,
    private val savedDeviceAddress: String?,
    private val onDeviceClick: (BluetoothDevice) -> Unit,
    private val onSaveDevice: (BluetoothDevice) -> Unit,
    private val onForgetDevice: (BluetoothDevice) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Index-based items with per-device key and content type
        lazyListScope.items(
            devices.size,
            KeyAt(DeviceAddress, devices),
            ContentTypeAt(NullContentType, devices),
            { index -> DeviceItemContent(
                devices,
                activity,
                savedDeviceAddress,
                onDeviceClick,
                onSaveDevice,
                onForgetDevice
            ).run { Content(index) } }
        )
    }
}
