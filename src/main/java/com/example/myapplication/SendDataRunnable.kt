/*
 * Sends test frames on the main thread, one per run, using a shared counter. Each run sends the
 * next frame and reposts itself after 500 ms until maxCount frames have been sent. After that it
 * starts continuous sending with an empty array, stops it two seconds later and sends one final
 * empty frame.
 */
package com.example.myapplication

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.jvm.internal.Ref

class SendDataRunnable(
    private val counter: Ref.IntRef,
    private val maxCount: Int,
    private val testDataList: List<ByteArray>,
    private val activity: ControlActivity
) : Runnable {
    override fun run() {
        if (counter.element < maxCount) {
            // The modulo makes the list repeat. For example, with three frames and maxCount 5 the
            // indices sent are 0, 1, 2, 0, 1. An empty list makes this throw before the try block.
            val testData = testDataList[counter.element % testDataList.size]
            Log.d("ControlActivity", "${counter.element + 1}/$maxCount${activity.bytesToHex(testData)}")
            try {
                activity.sendHexData(testData)
            } catch (e: Exception) {
                Log.e("ControlActivity", "发送测试数据出错", e)
            }
            // The counter goes up even when sending threw, so a failed frame still counts toward
            // maxCount.
            counter.element++

            // 延迟500ms发送下一条
            Handler(Looper.getMainLooper()).postDelayed(this, 500)
        } else {
            Log.d("ControlActivity", "测试数据发送完成，共发送 ${counter.element}")

            // 测试持续发送功能
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d("ControlActivity", "测试持续发送功能...")
                try {
                    // 使用空数据测试持续发送功能
                    activity.startContinuousSending(byteArrayOf())

                    // 2秒后停止发送
                    Handler(Looper.getMainLooper()).postDelayed({
                        Log.d("ControlActivity", "测试停止持续发送...")
                        activity.stopContinuousSending()

                        // 最终发送一次空数据
                        activity.sendHexData(byteArrayOf())

                        Log.d("ControlActivity", "所有测试完成")
                    }, 2000)
                } catch (e: Exception) {
                    Log.e("ControlActivity", "测试持续发送出错", e)
                }
            }, 1000)
        }
    }
}
