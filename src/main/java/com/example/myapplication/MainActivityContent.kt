/*
 * Composes MainActivity's screen. Each composition schedules a status-bar update from the theme's
 * primary color. It then hands BluetoothUI the activity's device list, device count, dialog flag,
 * scan and connection state and saved address. With these go handler objects that only call back
 * into the activity, so all state lives on the activity and this class reads it fresh on every
 * pass.
 */
package com.example.myapplication

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView

/**
 * Root content lambda. On each composition it reads the activity's state and passes it, with the
 * callback wrappers, to BluetoothUI.
 */
internal class MainActivityContent(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            val view = LocalView.current
            // The window is null when the view's context is not an Activity. In that case the side
            // effect does nothing.
            val window = (view.getContext() as? Activity)?.getWindow()
            // The color is read here because the side effect runs outside composition and cannot
            // read the theme itself.
            val primaryColor = MaterialTheme.colorScheme.primary
            // SideEffect runs after each successful composition, so the status bar is set again
            // from whatever primary color this pass read.
            SideEffect(
                effect = MainActivityStatusBarEffect(
                    window = window,
                    primaryColor = primaryColor,
                    view = view
                )
            )
            // New callback objects are created on every recomposition.
            activity.BluetoothUI(
                devices = activity.discoveredDevices,
                nbDevices = activity.nbDevices,
                showNbDevicesDialog = activity.showNbDevicesDialog,
                onDismissNbDialog = MainActivityDismissNbDialog(activity),
                onScanClick = MainActivityScanClick(activity),
                onDeviceClick = MainActivityDeviceClick(activity),
                onNbDeviceClick = MainActivityNbDeviceClick(activity),
                isScanning = activity.isDiscovering,
                connectionState = activity.connectionState,
                savedDeviceAddress = activity.savedDeviceAddress,
                onSaveDevice = MainActivitySaveDevice(activity),
                onForgetDevice = MainActivityForgetDevice(activity)
            )
    }

}
