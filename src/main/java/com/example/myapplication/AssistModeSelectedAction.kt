/*
 * Handles a newly picked assist mode label: it stores the label on the activity, persists it under
 * "current_assist_mode", and then maps it to one named command for sendCommand.
 */
package com.example.myapplication

import android.util.Log

internal class AssistModeSelectedAction(private val activity: ControlActivity) : (String) -> Unit {
    override fun invoke(newMode: String) {
        // The field and the preference are written before the match, so an unknown label is still
        // saved, but it only logs a warning and sends nothing.
        activity.currentAssistMode = newMode
        // 保存到SharedPreferences
        activity.sharedPreferences.edit()
            .putString("current_assist_mode", newMode)
            .apply()

        // 根据选择的助力模式发送相应的串口协议命令
        when (newMode) {
            "全助力" -> activity.sendCommand("ASSIST_FULL")
            "全学习" -> activity.sendCommand("LEARNING_FULL")
            "全阻力" -> activity.sendCommand("RESISTANCE_FULL")
            "左腿助力" -> activity.sendCommand("ASSIST_LEFT")
            "左腿阻力" -> activity.sendCommand("RESISTANCE_LEFT")
            "左腿学习" -> activity.sendCommand("LEARNING_LEFT")
            "右腿助力" -> activity.sendCommand("ASSIST_RIGHT")
            "右腿阻力" -> activity.sendCommand("RESISTANCE_RIGHT")
            "右腿学习" -> activity.sendCommand("LEARNING_RIGHT")
            else -> Log.w("ControlActivity", "未知的模式: $newMode")
        }
    }
}
