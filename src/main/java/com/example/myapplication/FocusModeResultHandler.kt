/*
 * Acts on the focus-mode command result: on success it opens FocusActivity with the current gear,
 * and otherwise it shows a failure toast.
 */
package com.example.myapplication

import android.content.Intent

internal class FocusModeResultHandler(private val activity: ControlActivity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            // 启动专注模式Activity
            val intent = Intent(activity, FocusActivity::class.java)
            // 传递当前档位，确保至少是1档
            val gearToSend = if (activity.currentGear >= 1) activity.currentGear else 1
            // A gear of 0 or below is sent as 1, while 3 passes through as 3.
            intent.putExtra("current_gear", gearToSend)
            activity.startActivity(intent)
        } else {
            activity.showToast("专注模式指令发送失败")
        }
    }
}
