/*
 * Compose UI tests that launch ControlActivity on a TestLink with saved gears. They press labelled
 * controls and check both the codes that reach the link and the values kept in ControlPrefs. The
 * helpers work together. launch seeds the prefs and restarts the activity, and idle advances the
 * looper and then waits for Compose. click scrolls to a node, clicks it and returns only the codes
 * that click wrote, and started reads the next activity the screen launched.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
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
import java.time.Duration

/** ControlScreen driven through ControlActivity: pages, control page, therapy page, movement controls. */
@RunWith(RobolectricTestRunner::class)
class ControlScreenTest {
    /**
     * The empty rule owns no activity; it works on whatever content the ActivityScenario puts on
     * screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var link: TestLink
    private lateinit var scenario: ActivityScenario<ControlActivity>
    /**
     * A getter, so each read uses the current link's context, which setUp assigns before first
     * use.
     */
    private val prefs get() = link.context.getSharedPreferences("ControlPrefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        TestLink.reset()
        link = TestLink()
        // commit writes synchronously, so the cleared prefs are in place before any activity
        // starts.
        prefs.edit().clear().commit()
    }

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        TestLink.reset()
    }

    /**
     * Gears are saved before launch so the activity starts from them. An earlier scenario is
     * closed first, so one test can relaunch in a loop.
     */
    private fun launch(gear: Int = 1, therapyGear: Int = 1) {
        prefs.edit().putInt("current_gear", gear).putInt("therapy_gear", therapyGear).commit()
        if (::scenario.isInitialized) scenario.close()
        scenario = ActivityScenario.launch(
            Intent(link.context, ControlActivity::class.java)
                .putExtra("deviceName", "XLBLE-01").putExtra("deviceAddress", link.address)
        )
        idle()
    }

    /**
     * The looper runs first so timed work due within ms has run, then Compose settles so the UI
     * reflects it.
     */
    private fun idle(ms: Long = 1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /** Clicks the node with [text] (or content description [desc]) and returns what the click wrote. */
    private fun click(text: String, desc: Boolean = false): List<String> {
        // Counting before the click and dropping that many afterwards isolates this click's
        // writes, and performScrollTo first brings a node outside the visible area into view.
        val before = link.written.size
        (if (desc) compose.onNodeWithContentDescription(text) else compose.onNodeWithText(text))
            .performScrollTo().performClick()
        idle()
        return link.written.drop(before)
    }

    private fun nav(label: String) {
        compose.onNodeWithText(label).performClick()
        idle()
    }

    /**
     * nextStartedActivity removes the intent it returns from the shadow, so each call sees the
     * next started activity and gives null when none is left.
     */
    private fun started(): Intent? {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    /**
     * The start page shows the device name, the connected state and therapy gear 1, and Control
     * shows gear 1. Map and Data start their activities, and after a swipe left exactly two nodes
     * must carry the map placeholder text.
     */
    @Test
    fun showsDeviceLinkStateAndPages() {
        launch()
        val ctx = link.context
        compose.onNodeWithText("XLBLE-01").assertIsDisplayed()
        compose.onNodeWithText(ctx.getString(R.string.state_connected)).assertIsDisplayed()
        compose.onNodeWithText("治疗档位：1").assertIsDisplayed()
        nav("Control")
        compose.onNodeWithText("档位：1").assertIsDisplayed()
        nav("Map")
        assertEquals(MapActivity::class.java.name, started()?.component?.className)
        nav("Data")
        assertEquals(DataActivity::class.java.name, started()?.component?.className)
        compose.onRoot().performTouchInput { swipeLeft() }
        idle()
        compose.onAllNodesWithText(ctx.getString(R.string.page_map_placeholder)).assertCountEquals(2)
    }

    /**
     * 切换模式 cycles system mode 0, 1, 2, 0, saving 全阻力, 全学习 and 全助力, with 009 sent on entering 1 and
     * 008 on returning to 0. 左腿阻力 sends 006, the sensitivity buttons send 015 to 017 and save
     * levels 1 to 3, and gear up, gear down, start and stop send 003, 004, 001 and 002.
     */
    @Test
    fun controlPageSendsAndSavesModesSensitivityAndStartStop() {
        launch()
        nav("Control")
        assertEquals(listOf("009"), click("切换模式"))
        assertEquals(1 to "全阻力", prefs.getInt("system_mode", -1) to prefs.getString("current_assist_mode", null))
        assertEquals(listOf("006"), click("左腿阻力"))
        assertEquals("左腿阻力", prefs.getString("current_assist_mode", null))
        click("切换模式")
        assertEquals(2 to "全学习", prefs.getInt("system_mode", -1) to prefs.getString("current_assist_mode", null))
        assertEquals(listOf("008"), click("切换模式"))
        assertEquals(0 to "全助力", prefs.getInt("system_mode", -1) to prefs.getString("current_assist_mode", null))
        compose.onNodeWithText("当前模式：助力模式").assertIsDisplayed()
        // The order 低, 高, 中 makes the last two presses each change the level.
        for ((label, code, level) in listOf(Triple("低", "015", 1), Triple("高", "017", 3), Triple("中", "016", 2))) {
            assertEquals(listOf(code), click(label))
            assertEquals(level, prefs.getInt("assist_sensitivity", -1))
        }
        assertEquals(listOf("003"), click("加档"))
        assertEquals(2, prefs.getInt("current_gear", -1))
        compose.onNodeWithText("档位：2").assertIsDisplayed()
        assertEquals(listOf("004"), click("减档"))
        assertEquals(listOf("001"), click("启动"))
        assertEquals(listOf("002"), click("停止"))
    }

    /**
     * Therapy gear starts at 1 while the movement gear is 3. Therapy up and down send 011 and 012
     * and save 2 then 1, and start and stop send 013 and 014 and flip the status text. The focus
     * button, found by content description, sends 00B and starts FocusActivity with the movement
     * gear 3, not the therapy gear.
     */
    @Test
    fun therapyPageSendsGearStartStopAndOpensFocusMode() {
        launch(gear = 3)
        assertEquals(listOf("011"), click("治疗加档"))
        assertEquals(2, prefs.getInt("therapy_gear", -1))
        compose.onNodeWithText("治疗档位：2").assertIsDisplayed()
        assertEquals(listOf("012"), click("治疗减档"))
        assertEquals(1, prefs.getInt("therapy_gear", -1))
        assertEquals(listOf("013"), click("开始治疗"))
        compose.onNodeWithText("治疗中").assertIsDisplayed()
        assertEquals(listOf("014"), click("停止治疗"))
        compose.onNodeWithText("治疗未开始").assertIsDisplayed()
        assertEquals(listOf("00B"), click("聚焦模式", desc = true))
        val focus = started()!!
        assertEquals(FocusActivity::class.java.name, focus.component?.className)
        assertEquals(3, focus.getIntExtra("current_gear", -1))
    }

    @Test
    fun gearsStayWithinTheirLimits() {
        // (saved gear, saved therapy gear, button, sent, gear after)
        val cases = listOf(
            listOf(5, 15, "加档", listOf("003"), 5),
            listOf(1, 1, "减档", listOf("004"), 1),
            listOf(5, 15, "治疗加档", emptyList<String>(), 15),
            listOf(1, 1, "治疗减档", emptyList<String>(), 1),
        )
        // Each case relaunches with its saved gears. The movement gear at 5 or 1 still sends its
        // code but stays put, while the therapy gear at 15 or 1 sends nothing and stays.
        for ((gear, therapy, button, sent, after) in cases) {
            // The case rows are List<Any>, so the destructured values come back as Any and are
            // cast.
            launch(gear as Int, therapy as Int)
            val therapyButton = (button as String).startsWith("治疗")
            // Therapy buttons are on the start page; the movement gear buttons need the Control
            // page first.
            if (!therapyButton) nav("Control")
            assertEquals("$button sends", sent, click(button))
            assertEquals("$button keeps", after, prefs.getInt(if (therapyButton) "therapy_gear" else "current_gear", -1))
        }
    }

    /**
     * Raw frames are compared as upper-case hex. The slow forward and back buttons send one 4-byte
     * frame each, and a swipe up on the joystick sends frames whose first and last are fixed. Each
     * continuous button keeps sending more than three frames until its stop button, after which a
     * further second must add none.
     */
    @Test
    fun movementControlsSendCommandsJoystickAndContinuousFrames() {
        launch()
        nav("Control")
        // %02X prints each signed byte as two hex digits, so -1 becomes FF.
        fun hex(b: List<ByteArray>) = b.map { it.joinToString("") { x -> "%02X".format(x) } }
        var before = link.writtenBytes.size
        click("前慢速"); click("后慢速")
        assertEquals(listOf("409601FF", "4096FF01"), hex(link.writtenBytes.drop(before)))
        before = link.writtenBytes.size
        compose.onNodeWithContentDescription("摇杆").performScrollTo().performTouchInput { swipeUp() }
        // 3000 ms lets the joystick drag and its frames finish; only the first and last frame are
        // checked.
        idle(3000)
        val joystick = hex(link.writtenBytes.drop(before))
        assertEquals(listOf("A50181040564880000", "A50181049F64640000"), listOf(joystick.first(), joystick.last()))
        for ((start, stop) in listOf("前进" to "停止移动", "后退" to "停止移动", "上升" to "升降停止", "下降" to "升降停止")) {
            before = link.writtenBytes.size
            click(start)
            assertTrue("$start repeats", link.writtenBytes.size - before > 3)
            // The extra 5000 ms lets frames already queued drain, so the count taken next measures
            // only what a stopped control still sends.
            click(stop); idle(5000)
            before = link.writtenBytes.size
            idle(1000)
            assertEquals("$stop stops", before, link.writtenBytes.size)
        }
    }
}
