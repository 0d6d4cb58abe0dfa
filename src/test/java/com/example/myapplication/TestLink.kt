/*
 * Builds a fake peripheral for tests. The constructor wires a shadow device, a two-characteristic
 * service and a GATT whose callback records writes. Init then publishes that GATT and TX into
 * BluetoothSessionManager and marks MainActivity connected. App writes travel through the GATT to
 * the callback, which stores them and forwards completion to
 * BluetoothSessionManager.writeListener. State lives in shared singletons, so tests call reset
 * between runs.
 */
package com.example.myapplication

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothManager
import java.util.UUID

/**
 * Test helper: the device's side of the link, stood in by Robolectric's Bluetooth shadows. It opens
 * a GATT to a shadow device with the ffe0 service (TX ffe1, RX ffe2), reports it connected to the
 * BluetoothManager and leaves it in BluetoothSessionManager as MainActivity does after service
 * discovery. Every value written to TX is kept in [written], in order.
 */
class TestLink(
    name: String = "XLBLE-01",
    val address: String = "AA:BB:CC:DD:EE:01",
    txProperties: Int = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
) {
    val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = context.getSystemService(BluetoothManager::class.java)!!
    /**
     * The name is set on the shadow so that code reading the device name sees the constructor's
     * value.
     */
    val device = manager.adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
    val written = mutableListOf<String>()
    /**
     * Raw bytes of each write, kept beside the UTF-8 text because binary frames do not read back
     * as text; copyOf detaches each entry from the characteristic's value array.
     */
    val writtenBytes = mutableListOf<ByteArray>()
    val tx = BluetoothGattCharacteristic(TX, txProperties, BluetoothGattCharacteristic.PERMISSION_WRITE)
    val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        // The standard client configuration descriptor, which a client writes to turn on RX
        // notifications.
        addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(tx)
        addCharacteristic(rx)
    }
    /**
     * autoConnect is false, so this asks for a direct connection.
     */
    val gatt: BluetoothGatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A write that left no value is recorded as an empty array and an empty string, not
            // skipped.
            val value = characteristic.value ?: ByteArray(0)
            writtenBytes += value.copyOf()
            written += String(value, Charsets.UTF_8)
            // As MainActivity's callback does: hand the completion on to ControlActivity's queue.
            BluetoothSessionManager.writeListener?.onCharacteristicWrite(gatt, characteristic, status)
        }
    }).also { shadowOf(it).addDiscoverableService(service) }

    init {
        // The service was added in the also block above, so it is already known when discovery
        // runs.
        gatt.discoverServices()
        setConnected(true)
        BluetoothSessionManager.bluetoothGatt = gatt
        BluetoothSessionManager.txCharacteristic = tx
        // The session references are set before the state change, so anything reacting to
        // CONNECTED already finds the GATT and TX.
        MainActivity.updateConnectionState(MainActivity.ConnectionState.CONNECTED)
    }

    /** What the BluetoothManager reports for this device's GATT link. */
    fun setConnected(connected: Boolean) {
        // The shadow keeps every state it was given and answers with the first, so start afresh.
        ShadowBluetoothManager.reset()
        // Only the GATT profile is registered, so the manager's answer for this device comes from
        // the state given here.
        shadowOf(manager).addDevice(
            BluetoothProfile.GATT,
            if (connected) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED,
            device
        )
    }

    companion object {
        /**
         * 16-bit IDs written in the Bluetooth base UUID form; 2902 is the standard client
         * characteristic configuration descriptor.
         */
        val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val TX: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val RX: UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Drops the shared link so the next test starts without one. */
        fun reset() {
            BluetoothSessionManager.clearConnectionReferences()
        }
    }
}
