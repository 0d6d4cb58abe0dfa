package com.example.myapplication


internal class MainActivityOnCreate_2_1_3(
    private val activity: MainActivity
) : Function0<Unit> {
    /**
     * Scan click handler that forwards to checkPermissionsAndStartDiscovery.
     */
    override fun invoke() {
        activity.checkPermissionsAndStartDiscovery()
    }

}
