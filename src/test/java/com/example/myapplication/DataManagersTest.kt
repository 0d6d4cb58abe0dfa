/*
 * Checks the two data singletons on Robolectric's preferences, clock and DAO: DataStatsManager's
 * per-day counters, and MotionDataManager's frame parsing, live leg data, history and pruning.
 * Each test starts from resetDataManagers. Stored rows appear only after background work, so they
 * are awaited through awaitFlow rather than read at once.
 */
package com.example.myapplication

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/**
 * Motor tag M1, then five groups of start, end and duration: sixteen fields, read as five
 * right-leg cycles.
 */
const val RIGHT_FRAME = "M1,0.5,1.0,1001,0.6,1.5,1002,0.7,2.0,1003,0.8,2.5,1004,0.9,3.0,1005"

/** Waits (without sleeping) until the manager's background work has made [flow] meet [done]. */
fun <T> awaitFlow(flow: Flow<T>, done: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { flow.first(done) } }

/** The managers are singletons that outlive a test: empties them through their own members. */
fun resetDataManagers(context: Context) {
    DataStatsManager.stopTracking(context)
    DataStatsManager.clearAllData(context)
    MotionDataManager.init(context)
    MotionDataManager.clearData(context)
    // Clearing finishes in the background, so the reset waits until every leg's rows are gone
    // before a test reads them.
    MotionLeg.values().forEach { leg -> awaitFlow(MotionDataManager.dao.observeRecordsByLeg(leg.name)) { it.isEmpty() } }
}

/** DataStatsManager's per-day counters and MotionDataManager's frame parsing and pruning. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.myapplication"]) // System.currentTimeMillis follows ShadowSystemClock
class DataManagersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("DataStats", Context.MODE_PRIVATE)
    /**
     * Key suffix for the day the given offset away from now; day(-1) is yesterday.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(Date().time + offset * 86_400_000L))

    @Before
    fun setUp() = resetDataManagers(context)

    @Test
    fun caloriesCarryTheirFractionAndCountersAreKeptPerDay() {
        // Yesterday's 50 steps must not show as today's, since each counter key carries its own
        // date.
        prefs.edit().putInt("today_steps_${day(-1)}", 50).commit()
        assertEquals(0, DataStatsManager.getTodaySteps(context))
        // Each plain addSteps adds 5 steps. The 25 steps give 1 kcal, which is 0.04 kcal a step.
        repeat(5) { DataStatsManager.addSteps(context) }
        assertEquals(25, prefs.getInt("today_steps_${day(0)}", -1))
        assertEquals(50, prefs.getInt("today_steps_${day(-1)}", -1))
        assertEquals(1, prefs.getInt("today_calories_${day(0)}", -1))
        assertEquals(1f, DataStatsManager.getTodayCalories(context), 1e-4f)
        // 28 steps × 0.04 = 1.12 kcal, and the 2 added directly make 3.12.
        DataStatsManager.addSteps(context, 3)
        DataStatsManager.addCalories(context, 2)
        assertEquals(3.12f, DataStatsManager.getTodayCalories(context), 1e-4f)
        // The key keeps only the whole 3 of 3.75, yet the getter still returns 3.75.
        DataStatsManager.setTodayData(context, 7, 9, 3.75f)
        assertEquals(3, prefs.getInt("today_calories_${day(0)}", -1))
        assertEquals(3.75f, DataStatsManager.getTodayCalories(context), 1e-6f)
        assertEquals(7, DataStatsManager.getTodayUsageTime(context))
    }

    @Test
    fun usageTimeCountsWholeMinutesWhileTracking() {
        DataStatsManager.startTracking(context)
        // 150 s is 2.5 min, counted as 2 whole minutes while nothing has yet been written.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(150))
        assertEquals(2, DataStatsManager.getTodayUsageTime(context))
        assertEquals(0, prefs.getInt("today_usage_time_${day(0)}", 0))
        DataStatsManager.updateUsageTime(context)
        assertEquals(2, prefs.getInt("today_usage_time_${day(0)}", 0))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        // 210 s in all gives 3 minutes; the time after stopping adds none.
        DataStatsManager.stopTracking(context)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        assertEquals(3, DataStatsManager.getTodayUsageTime(context))
    }

    @Test
    fun framesNeedSixteenFieldsAKnownMotorAndSkipBadGroups() {
        // The group starting with x is dropped and the trailing 99 forms no cycle, which leaves
        // four left cycles.
        MotionDataManager.parseMotionData(" M2,1.0,2.5,800,x,3.0,1000,1.2,2.8,900,0.9,2.6,850,1.1,2.9,950,99\n", context)
        val left = MotionDataManager.leftLegData.value
        assertEquals(listOf(800, 900, 850, 950), left.map { it.duration })
        // 1.0 gives 44° and the change (2.5 − 1.0) gives 66°; both match 44 per unit.
        assertEquals(44f, left[0].startAngle, 1e-4f)
        assertEquals(66f, left[0].angleDelta, 1e-4f)
        // An accepted frame parsed with a context adds 5 steps.
        assertEquals(5, DataStatsManager.getTodaySteps(context))
        // Too few fields, then an unknown motor: neither frame changes the right leg or the steps.
        MotionDataManager.parseMotionData("M1,1.0,2.5,800", context)
        MotionDataManager.parseMotionData(RIGHT_FRAME.replace("M1", "M3"), context)
        assertTrue(MotionDataManager.rightLegData.value.isEmpty())
        assertEquals(5, DataStatsManager.getTodaySteps(context))
        // Without a context the right leg still fills, but no steps are counted.
        MotionDataManager.parseMotionData(RIGHT_FRAME)
        assertEquals(5, MotionDataManager.rightLegData.value.size)
        assertEquals(5, DataStatsManager.getTodaySteps(context))
        assertEquals(left, awaitFlow(MotionDataManager.leftLegHistory) { it.size == 4 })
        assertEquals(MotionDataManager.rightLegData.value, awaitFlow(MotionDataManager.rightLegHistory) { it.size == 5 })
    }

    @Test
    fun pruningKeepsTheNewestRowsOfOneLeg() = runBlocking {
        val dao = MotionDataManager.dao
        val cycle = MotionDataManager.MotionCycle(1f, 2f, 100)
        dao.insertAll(List(120) { cycle.toEntity(MotionLeg.RIGHT, 1_000L + it) } + List(3) { cycle.toEntity(MotionLeg.LEFT, it.toLong()) })
        // Keeping 100 of the 120 drops stamps 1000–1019 and leaves LEFT alone; rows come back
        // oldest first.
        dao.pruneKeepLatest(MotionLeg.RIGHT.name, 100)
        assertEquals((1_020L until 1_120L).toList(), dao.observeRecordsByLeg("RIGHT").first().map { it.recordedAt })
        assertEquals(3, dao.observeRecordsByLeg("LEFT").first().size)
        // A keep count of 0 deletes every row of that leg.
        dao.pruneKeepLatest(MotionLeg.LEFT.name, 0)
        assertTrue(dao.observeRecordsByLeg("LEFT").first().isEmpty())
    }
}
