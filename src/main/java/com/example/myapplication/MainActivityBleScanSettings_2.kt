package com.example.myapplication

import android.bluetooth.le.ScanSettings
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Builds a new ScanSettings on every call and holds no state.
 */
internal object MainActivityBleScanSettings_2 : Lambda<ScanSettings>(0), Function0<ScanSettings> {
    override fun invoke(): ScanSettings {
        // Low-latency scanning, every match reported immediately
        return ScanSettings.Builder().setScanMode(2).setCallbackType(1).setReportDelay(0L).build()
    }
}
