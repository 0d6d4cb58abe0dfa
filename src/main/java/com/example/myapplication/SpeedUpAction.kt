/*
 * Raises the current gear by one, up to 5, and saves it as "current_gear".
 */
package com.example.myapplication

internal class SpeedUpAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        if (activity.currentGear < 5) {
            activity.currentGear++
            // 保存到本地
            activity.sharedPreferences.edit().putInt("current_gear", activity.currentGear).apply()
        }
        // SPEED_UP is sent even at gear 5, when nothing was changed or saved.
        activity.sendCommand("SPEED_UP")
    }
}
