/*
 * Mirrors a press on the voice control button into the shared isPressed state. Each press sets the
 * flag and calls onPress, waits for the gesture to end, then clears the flag and calls onRelease.
 */
package com.example.myapplication

import android.util.Log
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * 语音控制按钮的按压手势处理器
 * 处理按钮的按下和松开事件
 */
class VoiceControlPressHandler(
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit,
    private val isPressed: MutableState<Boolean>
) {
    /**
     * 处理按钮的按压手势
     * @param offset 触摸点的坐标
     */
    suspend fun PressGestureScope.handlePress(offset: Offset) {
        Log.d("VoiceControl", "语音控制按钮被按下")
        isPressed.value = true
        onPress()
        
        // The Boolean result is ignored, so release handling runs the same whether the finger
        // lifts or the gesture is cancelled.
        tryAwaitRelease()
        
        Log.d("VoiceControl", "语音控制按钮被松开")
        isPressed.value = false
        onRelease()
    }
}
