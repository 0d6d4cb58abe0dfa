package com.example.myapplication

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import java.util.Locale

// This file is one part of ControlActivity. It covers handling recorded audio for recognition
// and dispatching the recognised voice command. The other parts of the class declare the
// members listed below, which this part uses.
//
// Used here, declared in other parts:
//   private fun setListening(z: Boolean)
//   private fun setRecognizedText(s: String)
//   private fun setVoiceCommandResult(s: String)
//   fun setCurrentAssistMode(s: String)
//   var currentGear: Int
//   var currentSystemMode: Int
//   fun showToast(message: String)
//   fun sendCommand(command: String)
//   private fun isSequentialCommand(command: String): Boolean
//   private fun processSequentialCommand(command: String)
//   private fun containsMultipleCommands(command: String): Boolean
//   private fun processMultipleCommands(command: String)
//   private fun extractTimeValue(text: String): Int
//   private fun processSequenceCommand(command: String)
//   private fun executeTimedCommand(command: String, seconds: Int)
class ControlActivity : ComponentActivity() {
    // ==================== 语音控制变量 ====================

    // 百度语音服务
    private val baiduVoiceService = BaiduVoiceService

    // 音频录制
    private val audioBuffer = mutableListOf<ByteArray>()

    /**
     * Joins the recorded chunks into one array in recording order and passes it to recognition.
     * Results and failures are shown through the UI setters.
     */
    private fun processAudioData() {
        // With no chunks, listening is ended here and recognition is never called.
        if (audioBuffer.isEmpty()) {
            Log.e("ControlActivity", "未获取到音频数据")
            showToast("未能录制到语音")
            setListening(false)
            return
        }

        try {
            // 直接合并所有音频块
            var totalLength = 0
            audioBuffer.forEach { totalLength += it.size }

            val completeData = ByteArray(totalLength)
            var offset = 0

            // Each chunk is copied at the running offset. For example, chunks of 3200 and 1600
            // bytes land at offsets 0 and 3200 in a 4800-byte array.
            audioBuffer.forEach { chunk ->
                System.arraycopy(chunk, 0, completeData, offset, chunk.size)
                offset += chunk.size
            }

            Log.d("ControlActivity", "准备发送音频数据，大小: $totalLength 字节")

            // 更新UI显示正在识别
            Handler(Looper.getMainLooper()).post {
                // UI updates are posted to the main looper, so they run on the main thread
                // whichever thread the recognize callback uses.
                setVoiceCommandResult("正在识别...")
            }

            // 调用百度语音识别API
            baiduVoiceService.recognize(completeData) { result, error ->
                Handler(Looper.getMainLooper()).post {
                    // An error takes priority over any result. A null result with no error is
                    // reported separately as no result.
                    if (error != null) {
                        Log.e("ControlActivity", "语音识别错误: $error")
                        setVoiceCommandResult("识别失败: $error")
                        setListening(false)
                    } else if (result != null) {
                        Log.d("ControlActivity", "语音识别结果: $result")
                        setRecognizedText(result)
                        processVoiceCommand(result)
                    } else {
                        Log.e("ControlActivity", "语音识别无结果")
                        setVoiceCommandResult("识别未返回结果")
                        setListening(false)
                    }
                }
            }

        } catch (e: Exception) {
            // This catch covers only the merge and the recognize call itself; the posted callback
            // body runs later, outside this try.
            Log.e("ControlActivity", "处理音频数据失败", e)
            Handler(Looper.getMainLooper()).post {
                setVoiceCommandResult("处理音频失败: ${e.message}")
                setListening(false)
            }
        }
    }

    /**
     * 处理识别出的语音命令
     */
    private fun processVoiceCommand(command: String) {
        Log.d("ControlActivity", "处理语音命令: $command")

        val displayText = getString(R.string.voice_recognized, command)
        setVoiceCommandResult(displayText)
        // 检查是否包含时间序列（如 "上升,前进"）
        val containsSequence = command.contains(",") ||
                command.contains("，") ||
                command.contains("、") ||
                command.contains("；") ||
                command.contains(";")
        // Any ASCII or full-width separator sends the whole text to sequence handling. That branch
        // does not return, but the single-command path, including the listening reset at the end,
        // is in the final else and is skipped.
        if (containsSequence) {
            // 这是顺序指令
            processSequenceCommand(command)
        }else if (isSequentialCommand(command)) {
            processSequentialCommand(command)
            return
        }
        else if (containsMultipleCommands(command)) {
            processMultipleCommands(command)
            return
        }
        else {
        // 转换为小写便于匹配
        val cmd = command.lowercase(Locale.getDefault()).trim()

        // 从命令中提取时间
        val timeValue = extractTimeValue(cmd)
        Log.d("ControlActivity", "语音识别时间解析: 原文='$command', 标准化='$cmd', 最终时间值=$timeValue 秒")

        // Branches are tested top to bottom and only the first match runs. Later, looser keywords
        // rely on earlier ones having claimed longer phrases, so reordering changes which command
        // is sent.
        when {
            // 启动指令
            cmd.contains("启动") -> {
                sendCommand("START")
                setVoiceCommandResult("执行: 启动")
            }

            // 喇叭指令
            cmd.contains("喇叭") -> {
                sendCommand("HORN")
                setVoiceCommandResult("执行: 喇叭")
            }

            // 电机控制指令（非阻力/辅助模式）
            cmd.contains("加档") || cmd.contains("家当") || cmd.contains("家长") ||
                    cmd.contains("增速") || cmd.contains("加速") || cmd.contains("速度加") ||
                    cmd.contains("加挡") -> {
                sendCommand("SPEED_UP")
                // The gear counter stays within 1..5, but SPEED_UP is sent even at gear 5, so the
                // device sees the command while the local count does not move.
                if (currentGear < 5) {
                    currentGear++
                }
                setVoiceCommandResult("执行: 加速")
            }

            cmd.contains("减档") || cmd.contains("减速") || cmd.contains("减挡") ||
                    cmd.contains("速度减") || cmd.contains("降速") -> {
                sendCommand("SPEED_DOWN")
                // Floor of 1 for the local gear; SPEED_DOWN is still sent at gear 1.
                if (currentGear > 1) {
                    currentGear--
                }
                setVoiceCommandResult("执行: 减速")
            }
            // 推杆指令 - 优先检查是否包含时间
            cmd.contains("上升") || cmd.contains("上身") || cmd.contains("上线") ||
                    cmd.startsWith("上") || cmd.contains("升") -> {
                // A time value of 0 means no duration was found, so the plain command is sent. Any
                // positive value goes to executeTimedCommand with that many seconds.
                if (timeValue > 0) {
                    // 时间序列：启动上升并设置定时停止
                    executeTimedCommand("LIFT_UP", timeValue)
                    setVoiceCommandResult("执行: 上升 ${timeValue} 秒")
                    Log.d("ControlActivity", "正在执行定时上升命令: ${timeValue} 秒")
                } else {
                    // 普通上升
                    sendCommand("LIFT_UP")
                    setVoiceCommandResult("执行: 上升")
                }
            }

            // "降" also appears in "降速", which the SPEED_DOWN branch above catches first; this
            // branch only sees "降" without that phrase.
            cmd.contains("下降") || cmd.contains("下将") || cmd.contains("下江") ||
                    cmd.startsWith("下") || cmd.contains("降") -> {
                if (timeValue > 0) {
                    // 时间序列：启动下降并设置定时停止
                    executeTimedCommand("LIFT_DOWN", timeValue)
                    setVoiceCommandResult("执行: 下降 ${timeValue} 秒")
                    Log.d("ControlActivity", "正在执行定时下降命令: ${timeValue} 秒")
                } else {
                    // 普通下降
                    sendCommand("LIFT_DOWN")
                    setVoiceCommandResult("执行: 下降")
                }
            }

            // 方向控制
            cmd.contains("前进") || cmd.contains("前近") || cmd.startsWith("前") ||
                    cmd.contains("进") -> {
                if (timeValue > 0) {
                    // 时间序列：启动前进并设置定时停止
                    executeTimedCommand("FORWARD", timeValue)
                    setVoiceCommandResult("执行: 前进 ${timeValue} 秒")
                    Log.d("ControlActivity", "正在执行定时前进命令: ${timeValue} 秒")
                } else {
                    // 普通前进
                    sendCommand("FORWARD")
                    setVoiceCommandResult("执行: 前进")
                }
            }

            cmd.contains("后退") || cmd.contains("后腿") || cmd.startsWith("后") ||
                    cmd.contains("退") -> {
                if (timeValue > 0) {
                    // 时间序列：启动后退并设置定时停止
                    executeTimedCommand("BACKWARD", timeValue)
                    setVoiceCommandResult("执行: 后退 ${timeValue} 秒")
                    Log.d("ControlActivity", "正在执行定时后退命令: ${timeValue} 秒")
                } else {
                    // 普通后退
                    sendCommand("BACKWARD")
                    setVoiceCommandResult("执行: 后退")
                }
            }

            // 系统模式
            cmd.contains("全学习") -> {
                // currentSystemMode is 2 for learning, 1 for resistance and 0 for assist in the
                // branches below.
                currentSystemMode = 2  // 学习模式
                setCurrentAssistMode("全学习")
                sendCommand("LEARNING_FULL")
                setVoiceCommandResult("执行: 切换到全学习模式")
            }

            cmd.contains("左腿学习") -> {
                currentSystemMode = 2
                setCurrentAssistMode("左腿学习")
                sendCommand("LEARNING_LEFT")
                setVoiceCommandResult("执行: 切换到左腿学习模式")
            }

            // 右腿学习语音指令
            cmd.contains("右腿学习") -> {
                currentSystemMode = 2
                setCurrentAssistMode("右腿学习")
                sendCommand("LEARNING_RIGHT")
                setVoiceCommandResult("执行: 切换到右腿学习模式")
            }

            cmd.contains("全阻力") -> {
                currentSystemMode = 1
                setCurrentAssistMode("全阻力")
                sendCommand("RESISTANCE_FULL")
                setVoiceCommandResult("执行: 切换到全阻力模式")
            }

            cmd.contains("左腿阻力") -> {
                currentSystemMode = 1
                setCurrentAssistMode("左腿阻力")
                sendCommand("RESISTANCE_LEFT")
                setVoiceCommandResult("执行: 切换到左腿阻力模式")
            }

            // 右腿阻力语音指令
            cmd.contains("右腿阻力") -> {
                currentSystemMode = 1
                setCurrentAssistMode("右腿阻力")
                sendCommand("RESISTANCE_RIGHT")
                setVoiceCommandResult("执行: 切换到右腿阻力模式")
            }

            // 助力模式
            cmd.contains("全助力") || cmd.contains("全部助力") -> {
                currentSystemMode = 0
                setCurrentAssistMode("全助力")
                sendCommand("ASSIST_FULL")
                setVoiceCommandResult("执行: 切换到全助力模式")
            }

            // A bare "左腿" selects left assist only because "左腿学习" and "左腿阻力" were already tested
            // above; moving this branch up would capture those phrases. The same holds for "右腿"
            // below.
            cmd.contains("左腿助力") || cmd.contains("左腿") -> {
                currentSystemMode = 0
                setCurrentAssistMode("左腿助力")
                sendCommand("ASSIST_LEFT")
                setVoiceCommandResult("执行: 切换到左腿助力模式")
            }

            // 右腿助力语音指令
            cmd.contains("右腿助力") || cmd.contains("右腿") -> {
                currentSystemMode = 0
                setCurrentAssistMode("右腿助力")
                sendCommand("ASSIST_RIGHT")
                setVoiceCommandResult("执行: 切换到右腿助力模式")
            }

            // 停止
            cmd.contains("停止") || cmd.contains("停下") -> {
                sendCommand("STOP")
                setVoiceCommandResult("执行: 停止")
            }

            // 其他未识别的指令
            else -> {
                setVoiceCommandResult("未识别到有效命令")
            }
        }

        // 停止录音状态（完成一条命令后）
            setListening(false)
            // Only the single-command path clears listening and the recognised text here; the
            // sequence, sequential and multiple-command branches do not reset them in this method.
            setRecognizedText("")
        }
    }
}
