/*
 * Checks FocusViewModel's leg rules without an activity. Signals go straight to
 * onBluetoothDataReceived, sent commands are collected through sendCommandCallback, and the main
 * looper is idled to move the leg timers. resetFocusHistory and awaitRecords are shared with the
 * activity tests. History writes are asynchronous, so records are awaited by count before they are
 * read.
 */
package com.example.myapplication

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Empties the process-wide focus history (kept across tests) and waits until its records show it. */
internal fun resetFocusHistory(context: Context) {
    FocusHistoryManager.init(context)
    FocusHistoryManager.clear()
    awaitRecords(0)
}

/**
 * Returns the first emission that has exactly count records; a count that never appears fails
 * after ten seconds.
 */
internal fun awaitRecords(count: Int): List<FocusActionRecord> =
    runBlocking { withTimeout(10_000) { FocusHistoryManager.records.first { it.size == count } } }

/** FocusViewModel's rules: leg order, timeout vs. late signal, repeat filter, stop, completion rate. */
@RunWith(RobolectricTestRunner::class)
class FocusViewModelTest {
    private val sent = mutableListOf<String>()
    /**
     * Commands arrive as bytes and are logged as strings.
     */
    private val vm = FocusViewModel().apply { sendCommandCallback = { sent += String(it) } }

    @Before
    fun setUp() = resetFocusHistory(ApplicationProvider.getApplicationContext())

    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun device(vararg data: String) = data.forEach { vm.onBluetoothDataReceived(it) }

    @Test
    fun legsAlternateFromTheFirstReadyLegAndRepeatsCountOnce() {
        // Signals sent before start are ignored.
        device("zrd", "zok")
        assertEquals(LegState.None, vm.currentLeg.value)
        vm.startFocusMode()
        // An ok before any leg is ready leaves the model waiting.
        device("yok")
        assertEquals(LegState.Waiting, vm.currentLeg.value)
        // The upper-case YRD starts the right leg, and the left leg's signals during that run
        // change nothing.
        device("YRD", "zrd", "zok")
        assertEquals(LegState.Right, vm.currentLeg.value)
        assertEquals(FocusLegStatus.Idle, vm.leftLegStatus.value)
        after(1000)
        device("yok")
        after(100)
        // The second yok counts only once. The right leg was achieved in 1000 ms, the left leg is
        // now running, and the rate is 100.
        device("yok")
        assertEquals(FocusLegStatus.Achieved, vm.rightLegStatus.value)
        assertEquals(LegState.Left, vm.currentLeg.value)
        assertEquals(FocusLegStatus.Running, vm.leftLegStatus.value)
        assertEquals(100f, vm.completionRate.value)
        assertEquals(listOf(FocusLeg.RIGHT to 1000L), awaitRecords(1).map { it.leg to it.durationMs })
        assertEquals(listOf("ks1kj005kl3"), sent)
    }

    @Test
    fun timeoutCountsAMissAndALateSignalOnlyMovesOn() {
        // 9 is sent as speed 5. At that speed the window is 2 s: half the progress at 1 s, missed
        // at 2 s.
        vm.updateSpeed(9)
        vm.startFocusMode()
        assertEquals(listOf("ks5kj005kl3"), sent)
        device("zrd")
        after(1000)
        assertEquals(0.5f, vm.leftProgress.value, 0.05f)
        after(990)
        assertEquals(FocusLegStatus.Running, vm.leftLegStatus.value)
        after(10)
        assertEquals(FocusLegStatus.Missed, vm.leftLegStatus.value)
        // After a miss, the current leg stays until a late signal arrives, and that signal only
        // moves on to the next leg.
        assertEquals(LegState.Left, vm.currentLeg.value)
        assertEquals(listOf(false), awaitRecords(1).map { it.achieved })
        device("zok")
        assertEquals(FocusLegStatus.Missed, vm.leftLegStatus.value)
        assertEquals(FocusLegStatus.Running, vm.rightLegStatus.value)
        assertEquals(0f, vm.completionRate.value)
        after(1500)
        device("yok")
        // One achieved out of two gives 50.
        assertEquals(50f, vm.completionRate.value)
        assertEquals("50.00%", vm.formatCompletionRate(vm.completionRate.value))
        val records = awaitRecords(2)
        assertEquals(listOf(FocusLeg.RIGHT, FocusLeg.LEFT), records.map { it.leg })
        assertEquals(listOf(true, false), records.map { it.achieved })
        // Each record keeps its duration and the rate at its own time: 0 at the miss, 50 at the
        // later achievement.
        assertEquals(listOf(1500L, 2000L), records.map { it.durationMs })
        assertEquals(listOf(50f, 0f), records.map { it.completionRate })

        // Stop: the running leg stops without a miss, and later signals and time change nothing.
        vm.stopFocusMode()
        after(5000)
        device("zok", "yok", "zrd")
        assertEquals(FocusLegStatus.Stopped, vm.leftLegStatus.value)
        assertEquals(LegState.None, vm.currentLeg.value)
        assertEquals(50f, vm.completionRate.value)
    }
}
