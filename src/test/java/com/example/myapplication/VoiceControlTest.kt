package com.example.myapplication

import android.Manifest
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Voice control of ControlActivity (microphone stood in by ShadowAudioRecord) and the timed/sequence movement it drives. */
@RunWith(RobolectricTestRunner::class)
class VoiceControlTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set by the source provider when the activity creates its AudioRecord, so tests can check the
     * capture format the activity asked for.
     */
    private var recorder: AudioRecord? = null

    @After
    fun reset() {
        TestLink.reset()
        DataStatsManager.stopTracking(ApplicationProvider.getApplicationContext())
    }

    /**
     * Advances Robolectric's paused main-looper clock and runs the tasks that fall due, which is
     * what makes repeating timed writes happen.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun launch(body: (ControlActivity, TestLink) -> Unit) {
        val link = TestLink()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val intent = Intent(link.context, ControlActivity::class.java).putExtra("deviceName", "XLBLE-01").putExtra("deviceAddress", link.address)
        ActivityScenario.launch<ControlActivity>(intent).use { sc ->
            lateinit var activity: ControlActivity
            // onActivity only captures the instance; body then runs on the test thread while the
            // scenario is still open, and use closes it afterwards.
            sc.onActivity { activity = it }
            body(activity, link)
        }
    }

    /** Press and hold the voice button while the microphone hears [text] (as bytes the recogniser stand-in reads back), then release. */
    private fun say(text: String) {
        // Shrinks as the recorder reads. A read asking for 2 bytes of "ab" returns 2 and leaves it
        // empty.
        var left = text.toByteArray()
        val heard = CountDownLatch(1)
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(left.size, size)
                left.copyInto(b, off, 0, n)
                left = left.copyOfRange(n, left.size)
                // Fires once every byte has been handed out. For empty text it fires on the first
                // read, which returns 0.
                if (left.isEmpty()) heard.countDown()
                return n
            }
        }
        // Called whenever an AudioRecord is built, so every recording in this activity reads from
        // this source.
        ShadowAudioRecord.setSourceProvider { recorder = it; source }
        val button = compose.onNodeWithText("按住说话")
        button.performTouchInput { down(center) }
        // Release must not come before the whole text is read, or the recogniser would get a
        // cut-off utterance.
        assertTrue(heard.await(5, TimeUnit.SECONDS))
        button.performTouchInput { up() }
        // Runs the main-thread work queued by the release, such as showing the result and starting
        // writes.
        idle(0)
    }

    /** What went to TX, runs of one movement frame counted: e.g. "003", "FWD×40". */
    private fun sent(a: ControlActivity, link: TestLink): List<String> {
        val names = mapOf(FWD to "FWD", BACK to "BACK", UP to "UP", DOWN to "DOWN")
        val out = mutableListOf<Pair<String, Int>>()
        // Frames that match a movement constant become its name; anything else is decoded as UTF-8
        // text.
        link.writtenBytes.map { names[a.bytesToHex(it)] ?: String(it) }.forEach {
            // Run-length grouping. [FWD, FWD, "003"] becomes [(FWD, 2), ("003", 1)].
            if (out.lastOrNull()?.first == it) out[out.size - 1] = it to out.last().second + 1 else out += it to 1
        }
        // Movement names always carry a count, even "FWD×1"; other texts carry one only when
        // repeated, so ("003", 1) gives "003".
        return out.map { (name, n) -> if (n > 1 || name in names.values) "$name×$n" else name }
    }

    @Test
    fun holdAndReleaseRecognisesAndRunsTheCommand() = launch { a, link ->
        say("加档")
        assertEquals(listOf("003"), link.written)
        assertEquals(2, a.currentGear)
        assertFalse(a.isListening)
        assertEquals(16000, recorder!!.sampleRate)
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, recorder!!.audioFormat)
        compose.onNodeWithText("执行: 加速").assertExists()
    }

    @Test
    fun emptyRecordingAndRefusedPermissionAreReported() = launch { a, _ ->
        say("")
        assertEquals("未能录制到语音", ShadowToast.getTextOfLatestToast())
        shadowOf(a.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        a.startVoiceRecognition()
        idle(0)
        assertEquals(a.getString(R.string.voice_permission_required), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isListening)
    }

    @Test
    fun timedCommandWritesItsFrameEvery50msForItsTime() = launch { a, link ->
        say("前进2秒")
        // Frames go out at 0, 50, …, 950 ms, so 20 are written within 975 ms; 2 s in all gives 40.
        idle(975)
        assertEquals(listOf("FWD×20"), sent(a, link))
        idle(1000)
        assertEquals(listOf("FWD×40"), sent(a, link))
        idle(5000)
        // The count stays at 40, so the repeat stops once the command's time is up.
        assertEquals(listOf("FWD×40"), sent(a, link))
    }

    @Test
    fun parserRules() = launch { a, link ->
        listOf(
            Triple("降速", listOf("004"), "执行: 减速"),
            Triple("左腿阻力", listOf("006"), "执行: 切换到左腿阻力模式"),
            Triple("全阻力", listOf("005"), "执行: 切换到全阻力模式"),
            Triple("启动喇叭", listOf("001"), "执行: 启动 + 喇叭"),
            Triple("后退两秒", listOf("BACK×40"), "执行: 后退 2 秒"),
            Triple("上升，前进", listOf("UP×20", "FWD×20"), "执行组合命令: 2 个指令"),
            Triple("启动、加档", listOf("001", "003"), "执行组合命令: 2 个指令"),
            Triple("上升;下一秒", listOf("UP×20", "DOWN×20"), "执行组合命令: 2 个指令"),
            Triple("前进3秒后退2秒", listOf("FWD×60", "BACK×40"), "执行顺序: 前进 3 秒 → 后退 2 秒"),
            Triple("你好", emptyList(), "未识别到有效命令"),
        ).forEach { (text, writes, result) ->
            link.written.clear()
            // Both logs are cleared so each phrase is checked only against its own writes.
            link.writtenBytes.clear()
            say(text)
            assertEquals(text, result, a.voiceCommandResult)
            // 20 s outlasts the longest sequence here (3 s + 2 s), so every timed write has
            // finished before the check.
            idle(20_000)
            assertEquals(text, writes, sent(a, link))
        }
        // The mode commands in the list run in order, so these assert the state left by the last
        // one, 全阻力.
        assertEquals(1, a.currentSystemMode)
        assertEquals("全阻力", a.currentAssistMode)
    }

    companion object {
        /**
         * Hex strings in the form bytesToHex produces, compared against each written frame.
         */
        const val FWD = "A5 01 81 04 05 64 88 00 00"
        const val BACK = "A5 01 81 04 D7 64 14 00 00"
        const val UP = "A5 01 BC 01 26 01"
        const val DOWN = "A5 01 BD 01 26 01"
    }
}
