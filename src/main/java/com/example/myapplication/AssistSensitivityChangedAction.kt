/*
 * Records an assist sensitivity level on the activity, persists it as "assist_sensitivity", and
 * sends one of three sensitivity commands.
 */
package com.example.myapplication

import android.util.Log

internal class AssistSensitivityChangedAction(private val activity: ControlActivity) : (Int) -> Unit {
    override fun invoke(level: Int) {
        activity.assistSensitivity = level
        // 保存到SharedPreferences
        activity.sharedPreferences.edit()
            .putInt("assist_sensitivity", level)
            .apply()

        Log.d("ControlActivity", "助力灵敏度已保存: $level")

        // 根据灵敏度级别发送对应的指令
        when (level) {
            // Only levels 1, 2 and 3 map to commands; a level of 0 or 4 is still saved above but
            // only logs a warning.
            1 -> activity.sendCommand("SENSITIVITY_LOW")
            2 -> activity.sendCommand("SENSITIVITY_MEDIUM")
            3 -> activity.sendCommand("SENSITIVITY_HIGH")
            else -> Log.w("ControlActivity", "未知的灵敏度级别: $level")
        }
    }
}
