/*
 * Drives the data, history, settings and map activities through Compose semantics and Robolectric
 * shadows, after resetting the shared managers. Screens are opened with ActivityScenario, so the
 * rule is an empty compose rule that finds whichever activity is showing. A screen reached by a
 * button is launched from the intent that button started, as pressOn returns it. Data goes in
 * through the managers themselves, and the tests wait on the history flows before a screen reads
 * them.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.amap.api.location.AMapLocation
import com.amap.api.maps2d.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** The data, motion history, settings and map screens, driven as the app drives them. */
@RunWith(RobolectricTestRunner::class)
class DataScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = resetDataManagers(context)

    private fun text(t: String) = compose.onNodeWithText(t).assertExists()
    private fun click(desc: String) = compose.onNodeWithContentDescription(desc).performClick()
    /**
     * onActivity runs its block on the main thread before it returns, so the captured activity is
     * set by the time it is read.
     */
    private fun <A : Activity> ActivityScenario<A>.get(): A { var a: A? = null; onActivity { a = it }; return a!! }
    /** Presses the button described [desc] on [screen]; the screen it starts is then launched from its intent. */
    private fun <A : Activity> pressOn(screen: Class<A>, desc: String): Intent =
        ActivityScenario.launch(screen).use { sc -> click(desc); shadowOf(sc.get()).nextStartedActivity }

    @Test
    fun dataScreenShowsRefreshesExportsClearsAndGoesBack() {
        // Usage 12 min, 100 steps and 4.5 kcal, shown as the three texts below.
        DataStatsManager.setTodayData(context, 12, 100, 4.5f)
        ActivityScenario.launch(DataActivity::class.java).use { sc ->
            text("12分钟"); text("100步"); text("4.5千卡")
            // One accepted frame with a context adds 5 steps and 0.2 kcal (5 × 0.04). The refresh
            // then shows these as 105 steps and 4.7 kcal.
            MotionDataManager.parseMotionData(RIGHT_FRAME, context)
            // The frame's rows are awaited so that the refresh runs after the parse's background
            // work.
            awaitFlow(MotionDataManager.rightLegHistory) { it.size == 5 }
            click("刷新")
            text("105步"); text("4.7千卡")
            click("导出数据")
            // Export starts a chooser that wraps a send intent, whose text is the refreshed
            // summary.
            val chooser = shadowOf(sc.get()).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("今日数据\n使用时长: 12分钟\n步数: 105步\n卡路里: 4.7千卡", send.getStringExtra(Intent.EXTRA_TEXT))
            click("清除数据")
            text("0分钟"); text("0步"); text("0.0千卡")
            // Clearing empties every DataStats preference, not only today's keys, along with the
            // live and stored motion data.
            assertTrue(context.getSharedPreferences("DataStats", Context.MODE_PRIVATE).all.isEmpty())
            assertTrue(MotionDataManager.rightLegData.value.isEmpty())
            awaitFlow(MotionDataManager.dao.observeRecordsByLeg("RIGHT")) { it.isEmpty() }
            click("返回")
            assertTrue(sc.get().isFinishing)
        }
    }

    @Test
    fun historyListShowsTheHeaderAndOneRowPerStoredCycle() {
        MotionDataManager.parseMotionData(RIGHT_FRAME, context)
        // An M2 frame gives the left leg five cycles, with durations 2001 to 2005.
        MotionDataManager.parseMotionData("M2,2.0,2.5,2001,2.0,2.5,2002,2.0,2.5,2003,2.0,2.5,2004,2.0,2.5,2005", context)
        awaitFlow(MotionDataManager.rightLegHistory) { it.size == 5 }
        awaitFlow(MotionDataManager.leftLegHistory) { it.size == 5 }
        ActivityScenario.launch<HistoryListActivity>(pressOn(DataActivity::class.java, "运动历史")).use {
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .map { n -> n.config[SemanticsProperties.Text].joinToString() }
            // After the right-leg title come five column headers and five rows of five cells, 30
            // texts in all. Angles are the change × 44: 0.5 gives 22.0° and 0.9 gives 39.6°.
            val right = texts.dropWhile { it != "右腿（5条）" }.drop(1).take(30)
            assertEquals(
                ("序号 起始位置 结束位置 角度变化 时长 1 0.50 1.00 22.0° 1001ms 2 0.60 1.50 39.6° 1002ms " +
                    "3 0.70 2.00 57.2° 1003ms 4 0.80 2.50 74.8° 1004ms 5 0.90 3.00 92.4° 1005ms").split(" "),
                right
            )
            // The left section is reached by scrolling to its last duration, and only then is its
            // title checked.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("2005ms"))
            text("左腿（5条）")
        }
    }

    @Test
    fun settingsPersistTheChosenLanguageForEveryActivitysNextStart() {
        // The settings button on the main screen is found by using the settings title as its
        // description.
        ActivityScenario.launch<SettingsActivity>(pressOn(MainActivity::class.java, context.getString(R.string.settings_title))).use {
            text(context.getString(R.string.settings_current_language, "English"))
            compose.onNodeWithText("中文").performClick()
            // Choosing 中文 sets the helper's current locale at once.
            assertEquals("zh", LocaleHelper.getCurrentLocale(context).language)
            compose.onNodeWithText(context.getString(R.string.settings_restart_later)).performClick()
            text(context.getString(R.string.settings_current_language, "中文"))
        }
        // Every activity in the manifest is only built, never started, and already resolves the
        // title in Chinese. So the saved language reaches each one's next start.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!.forEach {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(it.name) as Class<Activity>).get()
            assertEquals(it.name, "设置", activity.getString(R.string.settings_title))
        }
        // A fresh launch shows both the Chinese title and the current language.
        ActivityScenario.launch(SettingsActivity::class.java).use { text("设置"); text("当前语言：中文") }
    }

    @Test
    fun mapShowsRefusalFixAndError() {
        // Depth-first search of the view tree for any MapView.
        fun hasMap(v: View): Boolean = v is MapView || (v is ViewGroup && (0 until v.childCount).any { hasMap(v.getChildAt(it)) })
        ActivityScenario.launch(MapActivity::class.java).use { sc ->
            val activity = sc.get()
            assertTrue(hasMap(activity.window.decorView))
            // The activity asks for permissions on start, and the request must include fine
            // location.
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
            // Approximate location only (Android 12+): coarse is granted, fine is not, and locating starts.
            shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            // The results follow the request's own order: coarse is granted and every other entry
            // is denied.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { i ->
                if (request.requestedPermissions[i] == Manifest.permission.ACCESS_COARSE_LOCATION) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
            compose.onNodeWithText("正在定位...").assertIsDisplayed()
            shadowOf(activity.application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            // With everything denied, the refusal message replaces the locating text.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            compose.onNodeWithText("定位权限被拒绝，无法获取位置信息").assertIsDisplayed()
            // A fix is shown as latitude, longitude, accuracy and its time, formatted as
            // yyyy-MM-dd HH:mm:ss.
            activity.onLocationChanged(AMapLocation("gps").apply { latitude = 31.2304; longitude = 121.4737; accuracy = 25f; time = 1_700_000_000_000L })
            compose.onNodeWithText("纬度: 31.2304\n经度: 121.4737\n精度: 25.0\n时间: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(1_700_000_000_000L))).assertIsDisplayed()
            // A nonzero error code shows the error info after the failure prefix.
            activity.onLocationChanged(AMapLocation("gps").apply { errorCode = 12; errorInfo = "缺少定位权限" })
            compose.onNodeWithText("定位失败: 缺少定位权限", substring = true).assertExists()
        }
    }
}
