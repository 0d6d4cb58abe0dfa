/*
 * Runs focus mode end to end in FocusActivity. Buttons are pressed through Compose, device signals
 * arrive as package-local broadcasts, and commands are read back from the link's written list.
 * Timing is driven by idling the main looper, so after(ms) moves the legs' timers forward. Focus
 * history is emptied before each test and the link is reset after it, because the process shares
 * both.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Focus mode through FocusActivity: its buttons, the device's broadcasts, the shared link and the history. */
@RunWith(RobolectricTestRunner::class)
class FocusActivityTest {
    /**
     * It is a var because a test may reset the shared link and then put a new one in place.
     */
    private var link = TestLink()

    @get:Rule
    val compose = createAndroidComposeRule<FocusActivity>()
    private val vm get() = compose.activity.viewModel

    @Before
    fun setUp() = resetFocusHistory(link.context)

    @After
    fun tearDown() = TestLink.reset()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun tap(description: String, times: Int = 1) = repeat(times) { compose.onNodeWithContentDescription(description).performClick() }
    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun broadcast(action: String, fill: Intent.() -> Unit) {
        // The broadcast is limited to this package. The looper is then idled so the receiver has
        // run before the next assert.
        compose.activity.sendBroadcast(Intent("com.example.myapplication.$action").setPackage(compose.activity.packageName).apply(fill))
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun device(data: String) = broadcast("BLUETOOTH_DATA_RECEIVED") { putExtra("data", data) }

    @Test
    fun startRunsTheLegsAndSavesTheirRecords() {
        click("开始")
        assertEquals(listOf("ks1kj005kl3"), link.written)
        // zrd readies the left leg, which then runs; 5 s into its 10 s window, its progress is one
        // half.
        device("zrd")
        after(5000)
        assertEquals(0.5f, vm.leftProgress.value, 0.01f)
        // zok achieves the left leg: the rate shows 100.00% and the right leg starts running.
        device("zok")
        compose.onNodeWithText("100.00%").assertExists()
        compose.onNodeWithText("已达成").assertExists()
        compose.onNodeWithText("进行中").assertExists()
        // The right leg gets no signal. It is still running at 9.9 s and missed just after 10 s,
        // which halves the rate.
        after(9900)
        compose.onNodeWithText("进行中").assertExists()
        after(200)
        compose.onNodeWithText("50.00%").assertExists()
        compose.onNodeWithText("未达成").assertExists()
        // Records come newest first: the missed right leg, then the achieved left leg. Their
        // durations are 10 s and 5 s, and the target is the default 5°.
        val records = awaitRecords(2)
        assertEquals(listOf(FocusLeg.RIGHT to false, FocusLeg.LEFT to true), records.map { it.leg to it.achieved })
        assertEquals(listOf(10L, 5L), records.map { it.durationMs / 1000 })
        assertEquals(5f, records[1].targetAngle)
    }

    @Test
    fun stopAndBackSendTheirCommandsOnlyOverALink() {
        TestLink.reset()
        click("开始")
        // Without a link, start only shows a toast and writes nothing.
        assertEquals("蓝牙未连接，指令未发送", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), link.written)

        link = TestLink()
        device("yrd")
        // The stop holds: ten seconds later the screen still shows stopped, and the start button
        // is back.
        click("停止")
        after(10_000)
        compose.onNodeWithText("已停止").assertExists()
        compose.onNodeWithText("开始").assertExists()
        tap("Back")
        // The two commands are written in this order, and Back also finishes the activity.
        assertEquals(listOf("00C", "00D"), link.written)
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun settingsStepWithinTheirRangesWhileIdleAndTheGearSetsTheSpeed() {
        // Each adjuster stops at its limit, where its button turns disabled; further taps on it do
        // nothing.
        tap("加速", 5)
        compose.onNodeWithContentDescription("加速").assertIsNotEnabled()
        tap("减速")
        // From the default 5°, 25 taps of 5° reach 130°, so the 26th tap meets the limit.
        tap("下一个角度", 26)
        compose.onNodeWithText("130.0°").assertExists()
        compose.onNodeWithContentDescription("下一个角度").assertIsNotEnabled()
        tap("上一个角度")
        tap("加力度", 3)
        compose.onNodeWithContentDescription("加力度").assertIsNotEnabled()
        tap("减力度")
        // All the idle adjustments together send only these five commands.
        assertEquals(listOf("003", "003", "003", "003", "004"), link.written)
        compose.onAllNodesWithText("4 档").assertCountEquals(2)

        // A gear broadcast sets the speed field of the next start command to 2.
        broadcast("GEAR_UPDATE") { putExtra("gear_value", 2) }
        click("开始")
        assertEquals("ks2kj125kl4", link.written.last())
        // While a run is going, every adjuster is disabled, so the angle stays at 125°.
        listOf("减速", "加速", "上一个角度", "下一个角度", "减力度", "加力度").forEach {
            compose.onNodeWithContentDescription(it).assertIsNotEnabled()
        }
        tap("上一个角度")
        compose.onNodeWithText("125.0°").assertExists()
    }

    @Test
    fun chartIconOpensTheHistoryNewestFirst() {
        tap("查看数据")
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(FocusHistoryActivity::class.java.name, opened.component?.className)
        // The records are added after the intent is captured and before the history opens. Each
        // row shows leg, target, seconds to one decimal, outcome and time.
        FocusHistoryManager.addRecord(FocusActionRecord(0, FocusLeg.LEFT, 45f, 3200, 100f, true, 1_700_000_000_000))
        FocusHistoryManager.addRecord(FocusActionRecord(0, FocusLeg.RIGHT, 50f, 10_000, 50f, false, 1_700_000_100_000))
        awaitRecords(2)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        ActivityScenario.launch<FocusHistoryActivity>(opened).use {
            compose.waitForIdle()
            val rows = listOf(
                "右腿  目标 50°  用时 10.0 秒  未达成  " + time.format(Date(1_700_000_100_000)),
                "左腿  目标 45°  用时 3.2 秒  已达成  " + time.format(Date(1_700_000_000_000)),
            )
            // Row order is checked by vertical position: the later record must be drawn higher.
            val tops = rows.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            assertTrue(tops[0] < tops[1])
        }
    }
}
