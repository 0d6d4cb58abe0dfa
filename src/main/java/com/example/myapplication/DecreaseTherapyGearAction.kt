/*
 * Lowers the therapy gear by one, never below 1, persists it as "therapy_gear", and sends a fixed
 * three-byte frame.
 */
package com.example.myapplication

internal class DecreaseTherapyGearAction(
    private val activity: ControlActivity
) : () -> Unit {
    override fun invoke() {
        // 减少电疗档位，最小为1挡
        if (activity.therapyGear > 1) {
            // At gear 1 nothing is saved or sent, so a press at the floor does nothing.
            activity.therapyGear--
            // 保存到本地
            activity.sharedPreferences.edit()
                .putInt("therapy_gear", activity.therapyGear)
                .apply()
            // 发送HEX数据
            activity.sendHexData(byteArrayOf(0x30, 0x31, 0x32))
        }
    }
}
