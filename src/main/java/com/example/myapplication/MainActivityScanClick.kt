/*
 * Scan button handler given to BluetoothUI as onScanClick; it keeps the activity it forwards to.
 */
package com.example.myapplication


internal class MainActivityScanClick(
    private val activity: MainActivity
) : Function0<Unit> {
    /**
     * Scan click handler that forwards to checkPermissionsAndStartDiscovery.
     */
    override fun invoke() {
        activity.checkPermissionsAndStartDiscovery()
    }

}
