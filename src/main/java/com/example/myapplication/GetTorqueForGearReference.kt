package com.example.myapplication

import kotlin.jvm.internal.FunctionReferenceImpl

// 对ControlActivity.getTorqueForGear的绑定函数引用
class GetTorqueForGearReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    ControlActivity::class.java,
    "getTorqueForGear",
    "getTorqueForGear(I)Ljava/lang/String;",
    0
), (Int) -> String {
    /**
     * The receiver must be a ControlActivity; any other object fails the cast at call time.
     */
    override fun invoke(p1: Int): String {
        return (receiver as ControlActivity).getTorqueForGear(p1)
    }
}
