/*
 * Each result builds a new FocusModeResultHandler and passes it the success flag.
 */
package com.example.myapplication

// 发送专注模式指令（重试参数使用默认值），成功后进入专注模式页面
internal class StartFocusModeAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        activity.sendFocusModeCommandWithRetry { success -> FocusModeResultHandler(activity)(success) }
    }
}
