/*
 * Keeps per-day usage minutes, step counts and calories in a private SharedPreferences file, each
 * under a fixed key prefix joined to the local date. Usage time is saved only while tracking is
 * on: startTracking sets an in-memory start point, updateUsageTime saves the whole minutes since
 * then, and stopTracking saves a last time before turning tracking off. Each added step also adds
 * calories through addCaloriesInternal, which keeps whole calories as an Int and the leftover
 * fraction as a separate Float. The getters add these pieces back together, and getTodayUsageTime
 * also counts the minutes not yet saved.
 */
package com.example.myapplication

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * 数据统计管理器
 * 用于追踪和管理使用时长、步数、卡路里等数据
 */
object DataStatsManager {

    private const val TAG = "DataStatsManager"
    private const val PREFS_NAME = "DataStats"

    // SharedPreferences Keys
    private const val KEY_TODAY_USAGE_TIME = "today_usage_time_"
    private const val KEY_TODAY_STEPS = "today_steps_"
    private const val KEY_TODAY_CALORIES = "today_calories_"
    private const val KEY_TODAY_CALORIES_FRACTION = "today_calories_fraction_"  // 存储卡路里小数部分
    private const val KEY_LAST_UPDATE_TIME = "last_update_time"

    // 使用时长追踪
    private var lastUpdateTime: Long = 0
    /**
     * Held only in memory, not in the preferences; lastUpdateTime marks where the minutes not yet
     * saved begin.
     */
    private var isTracking = false

    /**
     * 开始追踪使用时长
     */
    fun startTracking(context: Context) {
        // A second start call while tracking is ignored, so the running start point is not reset.
        if (!isTracking) {
            isTracking = true
            lastUpdateTime = System.currentTimeMillis()
            Log.d(TAG, "开始追踪使用时长")
        }
    }

    /**
     * 停止追踪使用时长
     */
    fun stopTracking(context: Context) {
        if (isTracking) {
            // 在停止追踪前，手动加上最后一段时间
            updateUsageTime(context)
            isTracking = false
            Log.d(TAG, "停止追踪使用时长")
        }
    }

    /**
     * 更新使用时长
     */
    fun updateUsageTime(context: Context) {
        if (!isTracking) return

        val currentTime = System.currentTimeMillis()
        // Integer division rounds down, so 150000 ms gives 2 minutes and anything under 60000 ms
        // gives 0.
        val elapsedMinutes = ((currentTime - lastUpdateTime) / DateUtils.MINUTE_IN_MILLIS).toInt()  // 计算经过的分钟数

        if (elapsedMinutes > 0) {
            val prefs = getPreferences(context)
            // The key uses the date at save time, so minutes that run past midnight all go to the
            // new day.
            val today = getToday()
            val currentUsage = prefs.getInt(KEY_TODAY_USAGE_TIME + today, 0)

            prefs.edit().putInt(KEY_TODAY_USAGE_TIME + today, currentUsage + elapsedMinutes).apply()
            // The clock moves on by the minutes counted, so after 150 s the 30 s past the second
            // minute count toward the next one.
            lastUpdateTime += elapsedMinutes * DateUtils.MINUTE_IN_MILLIS

            Log.d(TAG, "更新使用时长: +${elapsedMinutes}分钟, 今日总计: ${currentUsage + elapsedMinutes}分钟")
        }
    }

    /**
     * 手动添加步数
     */
    fun addSteps(context: Context, steps: Int = 5) {
        val prefs = getPreferences(context)
        val today = getToday()
        val currentSteps = prefs.getInt(KEY_TODAY_STEPS + today, 0)

        prefs.edit().putInt(KEY_TODAY_STEPS + today, currentSteps + steps).apply()
        Log.d(TAG, "添加步数: +$steps, 今日总计: ${currentSteps + steps}")

        // 步数增加时，同时增加卡路里（每步约 0.04 卡路里）
        addCaloriesInternal(context, steps * 0.04)
    }

    /**
     * 内部方法：添加卡路里（支持小数）
     */
    private fun addCaloriesInternal(context: Context, calories: Double) {
        val prefs = getPreferences(context)
        val today = getToday()
        val currentCalories = prefs.getInt(KEY_TODAY_CALORIES + today, 0)
        // The fraction is stored as a Float and read back as a Double, so only Float precision
        // carries over between calls.
        var currentFraction = prefs.getFloat(KEY_TODAY_CALORIES_FRACTION + today, 0f).toDouble()

        // 累加小数部分
        currentFraction += calories

        // 提取整数部分
        var addedCalories = 0
        // Example: a stored 0.8 plus 2.5 gives 3.3, so 3 moves into the whole total and 0.3 is
        // kept as the fraction.
        if (currentFraction >= 1.0) {
            addedCalories = currentFraction.toInt()
            currentFraction -= addedCalories
        }

        val totalCalories = currentCalories + addedCalories

        // 保存整数部分和小数部分
        prefs.edit()
            .putInt(KEY_TODAY_CALORIES + today, totalCalories)
            .putFloat(KEY_TODAY_CALORIES_FRACTION + today, currentFraction.toFloat())
            .apply()

        if (addedCalories > 0) {
            Log.d(TAG, "添加卡路里: +${addedCalories}千卡 (小数部分: $currentFraction), 今日总计: ${totalCalories}千卡")
        }
    }

    /**
     * 手动添加卡路里
     */
    fun addCalories(context: Context, calories: Int) {
        // Whole calories go through the same path, so the stored fraction is kept: adding 3 to a
        // fraction of 0.4 adds 3 and leaves 0.4.
        addCaloriesInternal(context, calories.toDouble())
    }

    /**
     * 获取今日使用时长（分钟）
     */
    fun getTodayUsageTime(context: Context): Int {
        val prefs = getPreferences(context)
        val today = getToday()
        var usageTime = prefs.getInt(KEY_TODAY_USAGE_TIME + today, 0)

        // 如果正在追踪，加上当前未保存的时间
        if (isTracking) {
            val currentTime = System.currentTimeMillis()
            val elapsedMinutes = ((currentTime - lastUpdateTime) / DateUtils.MINUTE_IN_MILLIS).toInt()
            if (elapsedMinutes > 0) {
                usageTime += elapsedMinutes
            }
        }

        return usageTime
    }

    /**
     * 获取今日步数
     */
    fun getTodaySteps(context: Context): Int {
        val prefs = getPreferences(context)
        val today = getToday()
        return prefs.getInt(KEY_TODAY_STEPS + today, 0)
    }

    /**
     * 获取今日卡路里（返回 Float 以支持小数）
     */
    fun getTodayCalories(context: Context): Float {
        val prefs = getPreferences(context)
        val today = getToday()
        val intCalories = prefs.getInt(KEY_TODAY_CALORIES + today, 0)
        val fraction = prefs.getFloat(KEY_TODAY_CALORIES_FRACTION + today, 0f)
        // Example: 12 stored whole calories and a 0.6 fraction give 12.6.
        return intCalories + fraction
    }

    /**
     * 设置今日数据（用于手动修改）
     */
    fun setTodayData(context: Context, usageTime: Int, steps: Int, calories: Float) {
        val prefs = getPreferences(context)
        val today = getToday()

        // 分离卡路里的整数部分和小数部分
        val intCalories = calories.toInt()
        // toInt drops the fraction, so 12.75 is saved as 12 plus 0.75.
        val fraction = calories - intCalories

        // All four of today's keys are overwritten, which replaces anything added earlier in the
        // day.
        prefs.edit().apply {
            putInt(KEY_TODAY_USAGE_TIME + today, usageTime)
            putInt(KEY_TODAY_STEPS + today, steps)
            putInt(KEY_TODAY_CALORIES + today, intCalories)
            putFloat(KEY_TODAY_CALORIES_FRACTION + today, fraction)
            apply()
        }

        Log.d(TAG, "手动设置今日数据 - 使用时长: ${usageTime}分钟, 步数: ${steps}, 卡路里: ${calories}千卡")
    }

    /**
     * 生成测试数据
     */
    fun generateTestData(context: Context) {
        val prefs = getPreferences(context)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val calendar = Calendar.getInstance()
        val random = Random()

        // 生成最近7天的测试数据
        for (i in 0..6) {
            calendar.time = Date()
            calendar.add(Calendar.DAY_OF_YEAR, -i)
            val date = dateFormat.format(calendar.time)

            val usageTime = 30 + random.nextInt(120)  // 30-149分钟
            val steps = 2000 + random.nextInt(8000)   // 2000-9999步
            val calories = 100 + random.nextInt(400)  // 100-499卡路里

            // The fraction key is not written here, so any fraction already stored for that date
            // is still added by getTodayCalories.
            prefs.edit().apply {
                putInt(KEY_TODAY_USAGE_TIME + date, usageTime)
                putInt(KEY_TODAY_STEPS + date, steps)
                putInt(KEY_TODAY_CALORIES + date, calories)
                apply()
            }
        }

        Log.d(TAG, "已生成7天的测试数据")
    }

    /**
     * 清除所有数据
     */
    fun clearAllData(context: Context) {
        val prefs = getPreferences(context)
        // Removes every key in the file, for all dates, but leaves the in-memory tracking state
        // unchanged.
        prefs.edit().clear().apply()
        Log.d(TAG, "已清除所有数据")
    }

    /**
     * 获取 SharedPreferences
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 获取今日日期字符串
     */
    private fun getToday(): String {
        // Formats in the default time zone; generateTestData uses the same pattern, so its keys
        // match the ones read here.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return dateFormat.format(Date())
    }
}
