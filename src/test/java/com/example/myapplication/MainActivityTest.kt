/*
 * Drives the device screen's scan, connect, save and forget flows with Robolectric's Bluetooth
 * shadows. ready() grants the four permissions and turns the adapter on. scan() presses the scan
 * button and feeds devices to every registered LE callback. connect() plays the device's side of
 * the GATT the activity opened, after which the connection shows in BluetoothSessionManager. Saved
 * devices live in the BluetoothPrefs preferences under saved_device_address. The shared link is
 * reset before and after each test, so no connection carries over between tests.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Device screen (issue 5): scan, connect, save and forget, with Bluetooth stood in by Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val prefs get() = activity.getSharedPreferences("BluetoothPrefs", Context.MODE_PRIVATE)
    /**
     * Lazy, so each test makes its device once and passes the same object wherever it is used.
     */
    private val plain by lazy { device("Phone", "11:22:33:44:55:66") }
    private val xlble by lazy { device("XLBLE-01", "AA:BB:CC:DD:EE:01") }

    @Before
    @After
    fun reset() = TestLink.reset()

    private fun device(name: String, address: String): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    private fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Looper time moves first so posted callbacks run, then Compose settles to show their
        // result.
        compose.waitForIdle()
    }

    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)

    private fun ready() {
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        shadowOf(adapter).setEnabled(true)
    }

    private fun scan(vararg found: BluetoothDevice) {
        compose.onNodeWithText(text(R.string.scan_start)).performClick()
        idle()
        found.forEach { d ->
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
                // Every registered callback receives the result, with RSSI −50 and no scan record.
                it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(d, null, -50, 0L))
            }
        }
        idle()
    }

    /** The device's side: its GATT (opened by MainActivity) offers ffe0 and reports the link up. */
    private fun connect(device: BluetoothDevice): BluetoothGatt {
        // single() also asserts that the activity opened exactly one GATT for this device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        // TX accepts writes; RX notifies and has the CCCD that enabling notifications writes to.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(TestLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(TestLink.TX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            addCharacteristic(BluetoothGattCharacteristic(TestLink.RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
                addDescriptor(BluetoothGattDescriptor(TestLink.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        })
        // The connection is reported after the services are in place, so discovery finds them.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
        return gatt
    }

    private fun assertControlStarted(device: BluetoothDevice) {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControlActivity::class.java.name, started.component?.className)
        assertEquals(device.name, started.getStringExtra("deviceName"))
        assertEquals(device.address, started.getStringExtra("deviceAddress"))
    }

    @Test
    fun scanListsEachFoundDeviceOnce() {
        ready()
        // The same device is reported twice by LE and once more by classic discovery, beside a
        // second classic device.
        scan(plain, plain)
        val classic = device("Classic", "11:22:33:44:55:77")
        listOf(plain, classic).forEach {
            activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it))
        }
        idle()
        for (d in listOf(plain, classic)) {
            // Each device is listed once, two in all. No dialog opens, since neither is an XLBLE
            // device.
            compose.onAllNodesWithText(d.name).assertCountEquals(1)
            compose.onAllNodesWithText(d.address).assertCountEquals(1)
        }
        compose.onNodeWithText(text(R.string.device_count, 2)).assertIsDisplayed()
        compose.onNode(isDialog()).assertDoesNotExist()
    }

    @Test
    fun scanFindingXlbleDeviceOpensTheDeviceDialog() {
        ready()
        scan(xlble)
        compose.onNode(hasAnyAncestor(isDialog()) and hasText(xlble.name)).assertIsDisplayed()
        compose.onNode(hasAnyAncestor(isDialog()) and hasText(xlble.address)).assertIsDisplayed()
    }

    @Test
    fun refusedPermissionsExplainAndOfferRetryOrSettings() {
        // The adapter is on but no permission is granted, so pressing scan asks for them.
        shadowOf(adapter).setEnabled(true)
        // Answers the pending request with every permission denied; the rationale flag decides
        // which explanation follows.
        fun refuse(rationale: Boolean) {
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, rationale)
            // Reading the next request also asserts that one was made, once at the first press and
            // again after the retry.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            assertEquals(4, names.size)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
            idle()
        }
        compose.onNodeWithText(text(R.string.scan_start)).performClick()
        refuse(rationale = true)
        // With a rationale, the explanation names Bluetooth scanning and offers a retry.
        compose.onNodeWithText("蓝牙扫描", substring = true).assertIsDisplayed()
        compose.onNodeWithText("重试").performClick()
        refuse(rationale = false)
        // Without one, the refusal is treated as permanent and only the settings page is offered.
        compose.onNodeWithText("永久拒绝", substring = true).assertIsDisplayed()
        compose.onNodeWithText("去设置").performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent points at this app's own details page.
        assertEquals(activity.packageName, settings.data?.schemeSpecificPart)
        // No scan ever started.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun scanWithoutAdapterSaysUnsupported() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        compose.onNodeWithText(text(R.string.scan_start)).performClick()
        idle()
        assertEquals(text(R.string.toast_device_unsupported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanFindingNothingStopsAfterTenSeconds() {
        ready()
        val start = SystemClock.uptimeMillis()
        scan()
        compose.onNodeWithText(text(R.string.scan_in_progress)).assertIsDisplayed()
        // scan() has already used some time (two idles of 100 ms). The looper is moved on to 9.9 s
        // after the press in total, and the scan must still be registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_900 - (SystemClock.uptimeMillis() - start)))
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
        // 200 ms more passes the ten-second mark: the scan is stopped and the button returns.
        idle(200)
        compose.onNodeWithText(text(R.string.scan_start)).assertIsDisplayed()
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun tappingDeviceConnectsAndConnectButtonOpensControl() {
        ready()
        scan(plain)
        // Tapping the row opens a GATT, which connect() then answers.
        compose.onNodeWithText(plain.address).performClick()
        idle()
        val gatt = connect(plain)
        // The session manager holds the live GATT, the TX characteristic and the connected state
        // for other screens.
        assertSame(gatt, BluetoothSessionManager.bluetoothGatt)
        assertEquals(TestLink.TX, BluetoothSessionManager.txCharacteristic?.uuid)
        assertEquals(MainActivity.ConnectionState.CONNECTED, BluetoothSessionManager.connectionState)
        // A plain device prompts no save and does not open control by itself.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(activity).nextStartedActivity)
        compose.onNodeWithText(text(R.string.state_connected)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.enter_control)).performClick()
        assertControlStarted(plain)
        // A scan pressed while connected drops the link for every screen, not only this one.
        MainActivityScanClick(activity)()
        assertNull(BluetoothSessionManager.bluetoothGatt)
        assertEquals(MainActivity.ConnectionState.DISCONNECTED, BluetoothSessionManager.connectionState)
    }

    @Test
    fun connectedXlbleDeviceAsksToBeSavedThenOpensControl() {
        ready()
        scan(xlble)
        // Tapping the device in the dialog starts the connection.
        compose.onNode(hasAnyAncestor(isDialog()) and hasText(xlble.name)).performClick()
        idle()
        connect(xlble)
        assertEquals(TestLink.TX, BluetoothSessionManager.txCharacteristic?.uuid)
        // Once connected, an XLBLE device prompts to be saved, and control waits for the answer.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertNull(shadowOf(activity).nextStartedActivity)
        // Accepting saves the address, shows a toast and then opens control.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(xlble.address, prefs.getString("saved_device_address", null))
        assertEquals(text(R.string.toast_device_saved, xlble.name), ShadowToast.getTextOfLatestToast())
        assertControlStarted(xlble)
    }

    @Test
    fun starSavesAndForgetsDevice() {
        ready()
        scan(plain)
        // The star saves the device, and its description turns to forget.
        compose.onNodeWithContentDescription(text(R.string.save_device_desc)).performClick()
        idle()
        assertEquals(plain.address, prefs.getString("saved_device_address", null))
        assertEquals(text(R.string.toast_device_saved, plain.name), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription(text(R.string.forget_device_desc)).performClick()
        idle()
        assertNull(prefs.getString("saved_device_address", null))
        assertEquals(text(R.string.toast_device_forgotten), ShadowToast.getTextOfLatestToast())
        // After forgetting, the save star is back.
        compose.onNodeWithContentDescription(text(R.string.save_device_desc)).assertIsDisplayed()
    }

    @Test
    fun savedXlbleDeviceFoundByScanConnectsByItself() {
        prefs.edit().putString("saved_device_address", xlble.address).commit()
        // The activity is recreated so it starts with the address already saved.
        compose.activityRule.scenario.recreate()
        ready()
        scan(xlble)
        // Finding the saved device shows a toast, opens no dialog and connects without a tap.
        assertEquals(text(R.string.toast_found_saved_device), ShadowToast.getTextOfLatestToast())
        compose.onNode(isDialog()).assertDoesNotExist()
        connect(xlble)
        // A saved device is not asked to be saved again, and control opens once it is connected.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertControlStarted(xlble)
    }
}
