/*
 * Forwards a gear to the receiver's getTorqueForGear; the receiver must be a ControlActivity or
 * the cast fails.
 */
package com.example.myapplication

// 对ControlActivity.getTorqueForGear的绑定函数引用
class GetTorqueForGearReference(private val receiver: Any?) : (Int) -> String {
    override fun invoke(gear: Int): String {
        return (receiver as ControlActivity).getTorqueForGear(gear)
    }
}
