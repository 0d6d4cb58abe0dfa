/*
 * Robolectric tests that launch ControlActivity against a TestLink, which exposes a device, its
 * GATT and the commands written to it, and advance the main looper's fake clock so timed work
 * runs. They check that commands reach the link as the expected codes and that failed writes are
 * retried a bounded number of times. They check that a missing or dropped connection is reopened,
 * and that incoming lines update motion data, step counts, gear and broadcasts. Shared singletons
 * are reset around each test so no state leaks into the next.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** ControlActivity over the shared GATT link: commands, incoming data, link upkeep, focus mode. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.myapplication"]) // so the app's System.currentTimeMillis follows the looper clock
class ControlActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Data managers are cleared before each test, and the After hook resets TestLink and stops
     * usage tracking, so singletons start every test empty.
     */
    @Before
    fun clean() = resetDataManagers(context)

    @After
    fun reset() {
        TestLink.reset()
        DataStatsManager.stopTracking(context)
    }

    /**
     * idleFor moves the main looper's fake clock forward by ms and runs everything that falls due,
     * so waiting 120 000 ms costs no real time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The activity gets a device name and the link's address as extras. onActivity captures the
     * instance, and use closes the scenario once body returns, so each test gets a fresh activity.
     */
    private fun launch(link: TestLink, body: (ControlActivity) -> Unit) {
        val intent = Intent(context, ControlActivity::class.java).putExtra("deviceName", "XLBLE-01").putExtra("deviceAddress", link.address)
        ActivityScenario.launch<ControlActivity>(intent).use { sc ->
            lateinit var activity: ControlActivity
            sc.onActivity { activity = it }
            body(activity)
        }
    }

    /**
     * Each GATT connection opened on the device adds an entry to the shadow's list, so its size
     * counts how many connections have been made.
     */
    private fun gatts(link: TestLink): List<BluetoothGatt> = shadowOf(link.device).bluetoothGatts

    /**
     * After START, 120 000 ms of fake time must show 2 in today's usage, so usage counts whole
     * minutes. The next four commands must then follow START onto the link as 001, 002, 003, 017,
     * 005, in the order sent.
     */
    @Test
    fun commandsAreWrittenInOrderAndStartTracksUsage() {
        val link = TestLink()
        launch(link) { a ->
            a.sendCommand("START")
            idle(120_000)
            assertEquals(2, DataStatsManager.getTodayUsageTime(a))
            listOf("STOP", "SPEED_UP", "SENSITIVITY_HIGH", "RESISTANCE_FULL").forEach(a::sendCommand)
            idle(1000)
            assertEquals(listOf("001", "002", "003", "017", "005"), link.written)
        }
    }

    /**
     * STOP fails at first and goes through once a retry meets a successful result, so 002 appears
     * exactly once. START keeps failing for a full second, runs out of retries and is dropped, so
     * only SPEED_UP's 003 joins the list afterwards.
     */
    @Test
    fun failedWriteIsRetriedTwiceThenDropped() {
        val link = TestLink()
        launch(link) { a ->
            shadowOf(link.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
            a.sendCommand("STOP")
            idle(200)
            shadowOf(link.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS)
            idle(1000)
            assertEquals(listOf("002"), link.written)
            shadowOf(link.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
            a.sendCommand("START")
            idle(1000)
            shadowOf(link.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS)
            a.sendCommand("SPEED_UP")
            idle(1000)
            assertEquals(listOf("002", "003"), link.written)
        }
    }

    /**
     * With the shared GATT cleared before launch, START cannot be sent. The user gets a toast, a
     * reconnect starts at once, and a second later the device shows a second GATT, the state reads
     * CONNECTING and nothing was written.
     */
    @Test
    fun withoutGattTheUserIsToldAndTheLinkIsReopened() {
        val link = TestLink()
        BluetoothSessionManager.bluetoothGatt = null
        launch(link) { a ->
            a.sendCommand("START")
            assertEquals(a.getString(R.string.toast_cant_send_command), ShadowToast.getTextOfLatestToast())
            assertTrue(a.isReconnecting)
            idle(1000)
            assertEquals(2, gatts(link).size)
            assertEquals(ControlConnectionState.CONNECTING, a.connectionStatus)
            assertTrue(link.written.isEmpty())
        }
    }

    /**
     * With the cached TX characteristic cleared, the send must still write 003, so the
     * characteristic is looked up again from the open connection.
     */
    @Test
    fun withoutTxCharacteristicItIsLookedUpAgain() {
        val link = TestLink()
        BluetoothSessionManager.txCharacteristic = null
        launch(link) { a ->
            a.sendCommand("SPEED_UP")
            idle(1000)
            assertEquals(listOf("003"), link.written)
        }
    }

    /**
     * After the link drops, the state must read DISCONNECTED at 1200 ms with no reconnect yet.
     * Reconnecting must have begun by 1500 ms, and by 2300 ms a second GATT must exist. Reporting
     * that GATT as connected must give CONNECTED, end reconnecting and make it the shared GATT,
     * and a further minute must count 1 in usage.
     */
    @Test
    fun droppedLinkIsReopenedAfterThreeReadingsAndEndsConnected() {
        val link = TestLink()
        launch(link) { a ->
            link.setConnected(false)
            idle(1200)
            assertEquals(ControlConnectionState.DISCONNECTED, a.connectionStatus)
            assertFalse(a.isReconnecting)
            idle(300)
            assertTrue(a.isReconnecting)
            idle(800)
            // last() is the GATT the reconnect opened, and notifyConnection on its shadow drives
            // the activity's connection callback.
            val gatt = gatts(link).last()
            assertEquals(2, gatts(link).size)
            link.setConnected(true)
            shadowOf(gatt).notifyConnection(link.address)
            idle(100)
            assertEquals(ControlConnectionState.CONNECTED, a.connectionStatus)
            assertFalse(a.isReconnecting)
            assertSame(gatt, BluetoothSessionManager.bluetoothGatt)
            idle(60_000)
            assertEquals(1, DataStatsManager.getTodayUsageTime(a))
        }
    }

    /**
     * An ACL disconnect for another address changes nothing. The same broadcast for the link's own
     * device clears the shared GATT and opens a new connection, leaving the state CONNECTING.
     */
    @Test
    fun aclDisconnectOfTheDeviceReopensTheLink() {
        val link = TestLink()
        launch(link) { a ->
            val other = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
            a.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other))
            idle(1000)
            assertEquals(1, gatts(link).size)
            assertSame(link.gatt, BluetoothSessionManager.bluetoothGatt)
            a.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, link.device))
            idle(1000)
            assertEquals(null, BluetoothSessionManager.bluetoothGatt)
            assertEquals(2, gatts(link).size)
            assertEquals(ControlConnectionState.CONNECTING, a.connectionStatus)
        }
    }

    /**
     * A disconnect counts only when the addresses match ignoring case, the third argument is not 0
     * and the current address is not empty. clearSharedConnection clears the shared GATT only when
     * handed that same GATT. getNextPermissionBatch keeps the entries the predicate rejects, here
     * b from a and b.
     */
    @Test
    fun coordinatorActsOnlyOnTheCurrentLink() {
        val c = BluetoothConnectionCoordinator
        assertTrue(c.shouldHandleAclDisconnect("AA:BB:CC:DD:EE:01", "aa:bb:cc:dd:ee:01", 5L))
        assertFalse(c.shouldHandleAclDisconnect("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02", 5L))
        assertFalse(c.shouldHandleAclDisconnect("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:01", 0L))
        assertFalse(c.shouldHandleAclDisconnect("", "AA:BB:CC:DD:EE:01", 5L))
        val link = TestLink()
        val other = TestLink(address = "AA:BB:CC:DD:EE:02")
        BluetoothSessionManager.bluetoothGatt = link.gatt
        c.clearSharedConnection(other.gatt)
        assertSame(link.gatt, BluetoothSessionManager.bluetoothGatt)
        c.clearSharedConnection(link.gatt)
        assertEquals(null, BluetoothSessionManager.bluetoothGatt)
        assertEquals(listOf("b"), c.getNextPermissionBatch(arrayOf("a", "b")) { it == "a" })
    }

    /**
     * Two motion lines and a dial reading arrive as notifications. Each M1 or M2 line holds five
     * triples of two values and a duration. The first triple becomes the first cycle of the right
     * or left leg, and the ten triples count as 10 steps. The five M1 durations are stored for the
     * right leg, dw:2.0 sets and saves gear 3, and every packet is rebroadcast without its
     * trailing newline.
     */
    @Test
    fun incomingDataReachesMotionDataGearAndBroadcast() {
        val link = TestLink()
        TestLink.reset()
        launch(link) { a ->
            idle(1000)
            val gatt = gatts(link).last()
            val callback = shadowOf(gatt).gattCallback
            // Puts the bytes on the RX characteristic and calls the activity's GATT callback
            // directly, just as a notification from the device would.
            fun receive(text: String) {
                link.rx.value = text.toByteArray()
                callback.onCharacteristicChanged(gatt, link.rx)
            }
            receive("M1,1.0,2.0,1000,1.5,2.5,900,1,2,800,1,2,700,1,2,600\n")
            receive("M2,0.5,1.5,1000,1,2,900,1,2,800,1,2,700,1,2,600")
            receive("dw:2.0")
            idle(100)
            assertEquals(MotionDataManager.MotionCycle(1.0f, 2.0f, 1000), MotionDataManager.rightLegData.value.first())
            assertEquals(MotionDataManager.MotionCycle(0.5f, 1.5f, 1000), MotionDataManager.leftLegData.value.first())
            assertEquals(10, DataStatsManager.getTodaySteps(a))
            // Waits up to 5000 ms for the DAO flow to emit five right-leg records, so a write that
            // lands later still passes while a missing one fails.
            val stored = runBlocking { withTimeout(5000) { MotionDataManager.dao.observeRecordsByLeg(MotionLeg.RIGHT.name).first { it.size == 5 } } }
            assertEquals(listOf(1000, 900, 800, 700, 600), stored.map { it.toMotionCycle().duration })
            assertEquals(3, a.currentGear)
            assertEquals(3, a.getSharedPreferences("ControlPrefs", Context.MODE_PRIVATE).getInt("current_gear", 0))
            val data = shadowOf(a.application).broadcastIntents
                .filter { it.action == "com.example.myapplication.BLUETOOTH_DATA_RECEIVED" }.map { it.getStringExtra("data") }
            assertEquals(listOf("M1,1.0,2.0,1000,1.5,2.5,900,1,2,800,1,2,700,1,2,600", "M2,0.5,1.5,1000,1,2,900,1,2,800,1,2,700,1,2,600", "dw:2.0"), data)
        }
    }

    /**
     * The ratios run in order against one activity. Each dial ratio maps to a gear between 1 and
     * 5: 1.4 rounds to 2, 2.6 to 4, 4.5 stays at 5 and 0.2 gives 1. The unparsable x keeps the
     * previous gear, 5. A GEAR_UPDATE broadcast then sets gear 2 directly.
     */
    @Test
    fun gearFromDialIsRoundedAndClamped() {
        val link = TestLink()
        TestLink.reset()
        launch(link) { a ->
            idle(1000)
            val gatt = gatts(link).last()
            mapOf("1.0" to 1, "1.4" to 2, "2.0" to 3, "2.6" to 4, "3.0" to 5, "x" to 5, "4.5" to 5, "0.2" to 1).forEach { (ratio, gear) ->
                link.rx.value = "dw:$ratio".toByteArray()
                shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, link.rx)
                idle(10)
                // The ratio is the failure message, so a failing case names its input.
                assertEquals(ratio, gear, a.currentGear)
            }
            a.sendBroadcast(Intent("com.example.myapplication.GEAR_UPDATE").putExtra("gear_value", 2))
            idle(10)
            assertEquals(2, a.currentGear)
        }
    }

    /**
     * StartFocusModeAction is built and run at once with gear 4 already set. It must write 00B and
     * start FocusActivity carrying current_gear 4.
     */
    @Test
    fun focusModeWritesCommandAndOpensFocusWithGear() {
        val link = TestLink()
        launch(link) { a ->
            a.currentGear = 4
            StartFocusModeAction(a)()
            idle(500)
            assertEquals(listOf("00B"), link.written)
            val next = shadowOf(a).nextStartedActivity
            assertEquals(FocusActivity::class.java.name, next.component?.className)
            assertEquals(4, next.getIntExtra("current_gear", 0))
        }
    }
}
