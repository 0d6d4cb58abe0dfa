package com.example.myapplication

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity

class ControlActivity : ComponentActivity() {

    private data class PendingWrite(
        val data: ByteArray,
        val showUserError: Boolean,
        var retryCount: Int = 0
    )

    companion object {
        // 调试标签
        private const val TAG = "ControlActivity"
    }

    // 在一段文本中按关键词位置拆出多个命令
    private fun parseMultipleCommandsInPart(text: String): List<ParsedCommand> {
        val results = mutableListOf<ParsedCommand>()

        val commandMap = mapOf(
            "启动" to "START",
            "喇叭" to "HORN",
            "加档" to "SPEED_UP",
            "增速" to "SPEED_UP",
            "加速" to "SPEED_UP",
            "速度加" to "SPEED_UP",
            "减档" to "SPEED_DOWN",
            "减速" to "SPEED_DOWN",
            "速度减" to "SPEED_DOWN",
            "降速" to "SPEED_DOWN",
            "上升" to "LIFT_UP",
            "上身" to "LIFT_UP",
            "上线" to "LIFT_UP",
            "升" to "LIFT_UP",
            "下降" to "LIFT_DOWN",
            "下将" to "LIFT_DOWN",
            "下江" to "LIFT_DOWN",
            "降" to "LIFT_DOWN",
            "前进" to "FORWARD",
            "前近" to "FORWARD",
            "进" to "FORWARD",
            "后退" to "BACKWARD",
            "后腿" to "BACKWARD",
            "退" to "BACKWARD",
            "停止" to "STOP",
            "停下" to "STOP"
        )

        // 特殊处理："下一秒"可能是"下降一秒"的语音识别错误
        if (text.contains("下一秒")) {
            Log.d(TAG, "检测到'下一秒'，可能是'下降一秒'的语音识别错误")
            val index = text.indexOf("下一秒")
            if (index >= 0) {
                val before = text.substring(0, index).trim()
                // Skip past the three characters of "下一秒" so only the text after it is parsed
                // again.
                val after = text.substring(index + 3).trim()
                // 前面有除下降类以外的关键词时，按普通文本处理
                val hasOtherKeyword = commandMap.keys.any { keyword ->
                    keyword != "下降" && keyword != "下将" && keyword != "下江" && keyword != "降" &&
                        before.contains(keyword)
                }
                // If another keyword appears before it, fall through to normal matching, where
                // "下一秒" itself matches no keyword.
                if (!hasOtherKeyword) {
                    results.add(ParsedCommand("下降一秒", "LIFT_DOWN"))
                    Log.d(TAG, "将'下一秒'解析为下降命令")
                    if (after.isNotEmpty()) {
                        // The remainder is parsed recursively, but any text before "下一秒" is
                        // dropped.
                        results.addAll(parseMultipleCommandsInPart(after))
                    }
                    return results
                }
            }
        }

        // 找出所有关键词出现的位置
        val matches = mutableListOf<Triple<Int, String, String>>()
        for ((keyword, type) in commandMap) {
            var start = 0
            while (true) {
                val index = text.indexOf(keyword, start)
                if (index == -1) break
                matches.add(Triple(index, keyword, type))
                // Resume after this hit so one keyword never matches itself twice. Overlaps
                // between different keywords are resolved below.
                start = index + keyword.length
            }
        }
        // sortBy is stable, so hits at the same position keep the order of commandMap.
        matches.sortBy { it.first }

        // 重叠的关键词只保留较长的一个
        val filtered = mutableListOf<Triple<Int, String, String>>()
        for (match in matches) {
            val (position, keyword, _) = match
            // On overlap, the longer keyword wins and equal length keeps the earlier one. For
            // example, "升" inside "上升" is dropped.
            val isOverlapping = filtered.any { existing ->
                val (existingPosition, existingKeyword, _) = existing
                val end = position + keyword.length
                if (position < existingPosition + existingKeyword.length && end > existingPosition) {
                    if (keyword.length <= existingKeyword.length) {
                        true
                    } else {
                        filtered.removeIf { it.first == existingPosition }
                        false
                    }
                } else {
                    false
                }
            }
            if (!isOverlapping) {
                filtered.add(match)
            }
        }
        filtered.sortBy { it.first }

        // 每个命令的文本截到下一个命令的位置
        for (i in 0 until filtered.size) {
            val (position, keyword, type) = filtered[i]
            // A command's text runs up to the next kept keyword, so trailing words such as a
            // duration stay with it. For example, "前进两秒后退" gives "前进两秒" and "后退".
            val end = if (i < filtered.size - 1) filtered[i + 1].first else text.length
            val commandText = text.substring(position, end).trim()
            results.add(ParsedCommand(commandText, type))
            Log.d(TAG, "找到命令: 关键词='$keyword', 类型='$type', 文本='$commandText'")
        }

        return results
    }

    // 按给定秒数每50ms重复发送一条命令
    private fun executeTimedCommand(command: String, seconds: Int) {
        Log.d(TAG, "执行时间命令: $command, 持续: $seconds 秒")
        // Any continuous sending is stopped first so it does not interleave with this command.
        stopContinuousSending()

        val data = when (command) {
            "BACKWARD" -> byteArrayOf(0xA5.toByte(), 0x01, 0x81.toByte(), 0x04, 0xD7.toByte(), 0x64, 0x14, 0x00, 0x00)
            "LIFT_DOWN" -> byteArrayOf(0xA5.toByte(), 0x01, 0xBD.toByte(), 0x01, 0x26, 0x01)
            "FORWARD" -> byteArrayOf(0xA5.toByte(), 0x01, 0x81.toByte(), 0x04, 0x05, 0x64, 0x88.toByte(), 0x00, 0x00)
            "LIFT_UP" -> byteArrayOf(0xA5.toByte(), 0x01, 0xBC.toByte(), 0x01, 0x26, 0x01)
            else -> null
        }
        // Only these four commands can be timed; any other is logged and ignored.
        if (data == null) {
            Log.e(TAG, "未知的时间命令: $command")
            return
        }

        val handler = Handler(Looper.getMainLooper())
        val interval = 50L
        // Three seconds gives 3000 / 50 = 60 sends. Zero or negative seconds sends nothing.
        val totalCount = (seconds * 1000 / interval).toInt()
        Log.d(TAG, "定时任务配置: 间隔=${interval}ms, 总次数=$totalCount, 预计持续时间=${totalCount * interval}ms")

        var sentCount = 0
        val sendTask = object : Runnable {
            override fun run() {
                if (sentCount < totalCount) {
                    enqueueWrite(data, false)
                    sentCount++
                    handler.postDelayed(this, interval)
                } else {
                    Log.d(TAG, "$command 完成")
                }
            }
        }
        handler.post(sendTask)
    }

    // 按顺序执行命令序列
    private fun executeCommandSequence(commandList: List<Pair<String, Int>>) {
        if (commandList.isEmpty()) return
        
        Log.d(TAG, "执行命令序列，共 ${commandList.size} 个命令")
        
        // Every step is posted up front at its cumulative offset. For example, (FORWARD,2),
        // (STOP,0), (LIFT_UP,1) start at 0, 2000 and 2100 ms.
        var totalDelay = 0L
        for ((command, timeSeconds) in commandList) {
            Handler(Looper.getMainLooper()).postDelayed({
                // Zero seconds marks an instant command.
                if (timeSeconds == 0) {
                    // 即时命令
                    Log.d(TAG, "执行即时命令: $command")
                    sendCommand(command)
                } else {
                    // 定时命令
                    Log.d(TAG, "执行定时命令: $command, 持续 $timeSeconds 秒")
                    executeTimedCommand(command, timeSeconds)
                }
            }, totalDelay)
            
            // 累加延迟
            totalDelay += if (timeSeconds == 0) {
                100L // 即时命令间隔100ms
            } else {
                timeSeconds * 1000L // 定时命令按持续时间
            }
        }
    }
    
    // 数据类
    private data class ParsedCommand(val text: String, val type: String)
}
