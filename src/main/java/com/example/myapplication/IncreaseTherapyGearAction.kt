/*
 * Raises the therapy gear by one, up to 15, persists it as "therapy_gear", and sends a fixed
 * three-byte frame whose last byte differs from the decrease frame.
 */
package com.example.myapplication

internal class IncreaseTherapyGearAction(
    private val activity: ControlActivity
) : () -> Unit {
    override fun invoke() {
        // 增加电疗档位，最大为15挡
        if (activity.therapyGear < 15) {
            // At gear 15 the press does nothing: no save and no frame.
            activity.therapyGear++
            // 保存到本地
            activity.sharedPreferences.edit()
                .putInt("therapy_gear", activity.therapyGear)
                .apply()
            // 发送HEX数据
            activity.sendHexData(byteArrayOf(0x30, 0x31, 0x31))
        }
    }
}
