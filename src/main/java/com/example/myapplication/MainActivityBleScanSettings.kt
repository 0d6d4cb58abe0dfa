/*
 * Supplies BLE scan settings as a plain function value, so callers can invoke it wherever a
 * ScanSettings provider is expected.
 */
package com.example.myapplication

import android.bluetooth.le.ScanSettings

/**
 * Builds a new ScanSettings on every call and holds no state.
 */
internal object MainActivityBleScanSettings : () -> ScanSettings {
    override fun invoke(): ScanSettings {
        // Low-latency scanning, every match reported immediately
        return ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setReportDelay(0L).build()
    }
}
