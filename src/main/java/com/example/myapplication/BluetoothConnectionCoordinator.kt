/*
 * Holds stateless connection decisions. Only clearSharedConnection touches shared state: it reads
 * BluetoothSessionManager.bluetoothGatt before clearing, so it must run while that reference can
 * still point at the gatt being torn down. The other two methods only compute answers from their
 * arguments.
 */
package com.example.myapplication

import android.bluetooth.BluetoothGatt

/**
 * Connection decisions shared by MainActivity and ControlActivity, so both screens treat ACL
 * disconnects, the shared GATT and the permission requests alike.
 */
object BluetoothConnectionCoordinator {

    /**
     * An ACL disconnect is acted on only when it reports the device of the current link (addresses
     * compared ignoring case) and a link has been made at all (lastConnectedTime is set on connect).
     */
    fun shouldHandleAclDisconnect(currentAddress: String?, disconnectedAddress: String?, lastConnectedTime: Long): Boolean {
        if (currentAddress.isNullOrEmpty() || disconnectedAddress == null) return false
        // Example: current "AA:BB:CC" and disconnected "aa:bb:cc" with lastConnectedTime 1700
        // gives true; the same pair with lastConnectedTime 0 gives false.
        return disconnectedAddress.equals(currentAddress, ignoreCase = true) && lastConnectedTime > 0L
    }

    /**
     * Clears the shared references only when they belong to this gatt instance, so a newer link is
     * left alone and the old handle is not reused. The gatt itself is not closed here.
     */
    fun clearSharedConnection(gatt: BluetoothGatt?) {
        // === compares object identity, so a different gatt for the same device never clears the
        // references.
        if (gatt != null && BluetoothSessionManager.bluetoothGatt === gatt) {
            BluetoothSessionManager.clearConnectionReferences()
        }
    }

    /**
     * The permissions still to request: every required one not yet granted, asked for in one batch.
     */
    fun getNextPermissionBatch(requiredPermissions: Array<String>, isGranted: (String) -> Boolean): List<String> {
        return requiredPermissions.filterNot(isGranted)
    }
}
