/*
 * Draws the Bluetooth screen body as a composable function of the padding the caller leaves free.
 * It shows an action button, then a header with a device count, then a scrolling device list. All
 * state comes in through the constructor and is only read here, so showing new state means
 * building a new instance. The button depends on the connection state: when not connected it runs
 * onScanClick, and when connected it runs a ConnectAction built around activity. The device rows
 * are handed to BluetoothUIDeviceList, which gets the same devices, saved address and three device
 * callbacks.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.myapplication.MainActivity.ConnectionState
import com.example.myapplication.ui.theme.scanning

/**
 * Implements the composable function type taking PaddingValues, so an instance can be passed
 * directly wherever such a content lambda is expected.
 */
internal class BluetoothUIContent(
    private val connectionState: ConnectionState,
    private val isScanning: Boolean,
    private val onScanClick: () -> Unit,
    private val devices: List<BluetoothDevice>,
    private val activity: MainActivity,
    private val savedDeviceAddress: String?,
    private val onDeviceClick: (BluetoothDevice) -> Unit,
    private val onSaveDevice: (BluetoothDevice) -> Unit,
    private val onForgetDevice: (BluetoothDevice) -> Unit
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(
        innerPadding: PaddingValues
    ) {
        // innerPadding is applied first and a further 16dp after it, so the content sits 16dp
        // inside the area the caller leaves free.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(16.dp))

            // Scan button while not connected
            if (connectionState != ConnectionState.CONNECTED) {
                // While a scan runs, the container color changes to the theme's scanning color,
                // and ButtonRowContent also receives isScanning to build the label.
                Button(
                    onClick = onScanClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isScanning) scanning else MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp),
                    content = { ButtonRowContent(isScanning).run { Content() } }
                )
            } else {
                // When connected, the click goes to a ConnectAction wrapping activity instead of
                // onScanClick, and the label is a fixed lambda that takes no state.
                Button(
                    onClick = ConnectAction(activity),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp),
                    content = ComposableSingletonsMainActivityKt.enterControlLabel
                )
            }

            Spacer(Modifier.height(24.dp))

            // The header also appears while scanning with no devices yet, and DeviceCountLabel
            // then receives an empty list.
            if (devices.isNotEmpty() || isScanning) {
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.available_devices),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold
                    )
                    Surface(
                        modifier = Modifier.padding(4.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                        shape = RoundedCornerShape(16.dp),
                        content = { DeviceCountLabel(devices).Content() }
                    )
                }
            }

            // weight(1f) gives the list whatever height remains after the button, spacers and
            // header, so it scrolls inside that space. The BluetoothUIDeviceList instance is
            // itself the list's content lambda.
            LazyColumn(
                modifier = Modifier.weight(1f),
                content = BluetoothUIDeviceList(
                    devices,
                    activity,
                    savedDeviceAddress,
                    onDeviceClick,
                    onSaveDevice,
                    onForgetDevice
                )
            )
        }
    }
}
