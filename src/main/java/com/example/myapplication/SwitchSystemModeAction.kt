/*
 * Moves the system mode to the next of three indices on each press, sends the matching switch
 * command, sets the assist mode label to the full variant of the new mode, and then saves both the
 * index and the label to preferences in one edit.
 */
package com.example.myapplication

import android.util.Log

internal class SwitchSystemModeAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        // This logs the index before it changes, and the last log shows the new one.
        Log.d("ControlActivity", "切换按钮被点击，当前模式索引: ${activity.currentSystemMode}")

        // 在三种模式之间循环切换
        activity.currentSystemMode = (activity.currentSystemMode + 1) % 3

        // From an index in 0..2 the next is (i + 1) % 3, so 2 wraps to 0 and one branch runs; an
        // index outside that range would match no branch, yet it is still saved.
        when (activity.currentSystemMode) {
            0 -> {
                Log.d("ControlActivity", "切换到助力模式，发送命令: 008")
                activity.sendCommand("SWITCH_TO_ASSIST")
                // 自动设置为全助力模式
                activity.currentAssistMode = "全助力"
                // Only the label is changed here: no assist-mode command is sent, unlike
                // AssistModeSelectedAction, so the device learns only of the system switch.
                Log.d("ControlActivity", "设置为全助力模式")
            }
            1 -> {
                Log.d("ControlActivity", "切换到阻力模式，发送命令: 009")
                activity.sendCommand("SWITCH_TO_RESISTANCE")
                // 自动设置为全阻力模式
                activity.currentAssistMode = "全阻力"
                Log.d("ControlActivity", "设置为全阻力模式")
            }
            2 -> {
                Log.d("ControlActivity", "切换到学习模式，发送命令: 00A")
                activity.sendCommand("SWITCH_TO_LEARNING")
                // 自动设置为全学习模式
                activity.currentAssistMode = "全学习"
                Log.d("ControlActivity", "设置为全学习模式")
            }
        }
        // 保存到SharedPreferences
        activity.sharedPreferences.edit()
            .putInt("system_mode", activity.currentSystemMode)
            .putString("current_assist_mode", activity.currentAssistMode)
            .apply()

        Log.d("ControlActivity", "模式已切换为索引: ${activity.currentSystemMode}")
    }
}
