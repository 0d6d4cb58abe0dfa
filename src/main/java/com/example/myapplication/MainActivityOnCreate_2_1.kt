package com.example.myapplication

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalView
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * Root content lambda. On each composition it reads the activity's state and passes it, with the
 * callback wrappers, to BluetoothUI.
 */
internal class MainActivityOnCreate_2_1(private val activity: MainActivity) : Lambda<Unit>(2), Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        if ((changed and 11) == 2 && composer!!.skipping) {
            composer!!.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1332435982, changed, -1, "com.example.myapplication.MainActivity.onCreate.<anonymous>.<anonymous> (MainActivity.kt:406)")
            }
            val view = LocalView.current
            // The window is null when the view's context is not an Activity. In that case the side
            // effect does nothing.
            val window = (view.getContext() as? Activity)?.getWindow()
            // The color is read here because the side effect runs outside composition and cannot
            // read the theme itself.
            val primaryColor = MaterialTheme.colorScheme.primary
            SideEffect(
                effect = MainActivityOnCreate_2_1_1(
                    window = window,
                    primaryColor = primaryColor,
                    view = view
                ),
                composer = composer,
                changed = 0
            )
            // New callback objects are created on every recomposition.
            activity.BluetoothUI(
                discoveredDevices = activity.discoveredDevices,
                nbDevices = activity.nbDevices,
                showNbDevicesDialog = activity.showNbDevicesDialog,
                onDismissNbDevicesDialog = MainActivityOnCreate_2_1_2(activity),
                onScanClick = MainActivityOnCreate_2_1_3(activity),
                onDeviceClick = MainActivityOnCreate_2_1_4(activity),
                onDeviceSelected = MainActivityOnCreate_2_1_5(activity),
                isScanning = activity.isDiscovering,
                connectionState = activity.connectionState,
                savedDeviceAddress = activity.savedDeviceAddress,
                onSaveDevice = MainActivityOnCreate_2_1_6(activity),
                onForgetDevice = MainActivityOnCreate_2_1_7(activity),
                composer = composer,
                changed = 0,
                defaultsChanged = 512
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
