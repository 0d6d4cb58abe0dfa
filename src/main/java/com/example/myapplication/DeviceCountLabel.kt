/*
 * Shows how many devices the list holds by formatting the device_count string with the list size.
 * An empty list passes 0. The text uses the small body style in the onPrimaryContainer color,
 * padded 12 dp on the sides and 4 dp above and below.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class DeviceCountLabel(private val devices: List<BluetoothDevice>) {
    @Composable
    fun Content() {
        Text(
            text = stringResource(R.string.device_count, devices.size),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
