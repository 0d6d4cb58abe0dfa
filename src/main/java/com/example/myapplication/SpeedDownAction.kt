/*
 * Lowers the current gear by one, never below 1, and saves it as "current_gear".
 */
package com.example.myapplication

internal class SpeedDownAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        if (activity.currentGear > 1) {
            activity.currentGear--
            // 保存到本地
            activity.sharedPreferences.edit().putInt("current_gear", activity.currentGear).apply()
        }
        // SPEED_DOWN is sent even at gear 1, when nothing was changed or saved.
        activity.sendCommand("SPEED_DOWN")
    }
}
