/*
 * A Runnable that reposts itself to send the same frame a fixed number of times at a fixed
 * interval on a Handler, then sends a fixed stop frame and ends continuous sending on the
 * activity. The count lives in an IntRef passed in, so progress is held outside the task, and the
 * caller must post it once to start.
 */
package com.example.myapplication

import android.os.Handler
import kotlin.jvm.internal.Ref

/**
 * 显式的Runnable类，以便在自身中重新投递下一次发送
 */
internal class ExecuteTimedCommandSendTask(
    private val sendCount: Ref.IntRef,
    private val totalSendTimes: Int,
    private val activity: ControlActivity,
    private val data: ByteArray,
    private val handler: Handler,
    private val sendInterval: Long,
    private val command: String
) : Runnable {
    override fun run() {
        // With totalSendTimes 3, runs one to three send and raise the count to 3, and the fourth
        // run takes the else branch, so the stop frame follows the last frame by one interval; a
        // total of 0 stops on the first run.
        if (sendCount.element < totalSendTimes) {
            activity.sendHexData(data)
            sendCount.element++

            android.util.Log.d("ControlActivity", "定时任务进度: ${sendCount.element}/$totalSendTimes")

            // 安排下一次发送
            handler.postDelayed(this, sendInterval)
        } else {
            android.util.Log.d("ControlActivity", "定时任务完成，发送停止命令")
            // 停止定时发送
            activity.sendHexData(byteArrayOf(0xA5.toByte(), 0x01, 0x81.toByte(), 0x04, 0x9F.toByte(), 0x64, 0x64, 0x00, 0x00))
            android.util.Log.d("ControlActivity", "定时结束，已停止: $command")

            // 定时任务完成后停止连续发送
            activity.stopContinuousSending()
        }
    }
}
