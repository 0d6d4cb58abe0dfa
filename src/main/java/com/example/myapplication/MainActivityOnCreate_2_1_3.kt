package com.example.myapplication

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class MainActivityOnCreate_2_1_3(
    private val activity: MainActivity
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Scan click handler that forwards to checkPermissionsAndStartDiscovery.
     */
    override fun invoke() {
        activity.checkPermissionsAndStartDiscovery()
    }

}
