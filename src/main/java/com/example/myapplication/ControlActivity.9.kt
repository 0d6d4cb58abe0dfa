package com.example.myapplication

import android.util.Log
import androidx.activity.ComponentActivity
import java.util.Locale

class ControlActivity : ComponentActivity() {

    // 检测是否为顺序命令
    private fun isSequentialCommand(command: String): Boolean {
        // 检查命令中是否包含多个运动控制动作（前进、后退、左转、右转、上升、下降等）
        // 且命令中包含时间词和数字

        val movementTerms = listOf(
            "前进", "后退", "左转", "右转", "上升", "下降",
            "上身", "上线", "下将", "下江", "前近", "后腿", "左专", "右专"
        )

        // 检查是否包含多个动作词
        var foundTerms = 0
        for (term in movementTerms) {
            if (command.contains(term)) {
                // 检查命令中是否有秒或分
                if (command.contains("秒") || command.contains("分")) {
                    // 检查是否有数字
                    val hasNumber = Regex("\\d+").containsMatchIn(command) ||
                            command.contains("一") || command.contains("二") ||
                            command.contains("三") || command.contains("四") ||
                            command.contains("五")

                    if (hasNumber) {
                        // The time-unit and number checks look at the whole command, not at the
                        // term, so this counts distinct movement terms once a unit and a digit (or
                        // 一 to 五) appear anywhere. 六 to 十 alone do not count.
                        foundTerms++
                        if (foundTerms > 1) {
                            return true
                        }
                    }
                }
            }
        }

        return false
    }

    // 处理顺序命令
    private fun processSequentialCommand(command: String) {
        Log.d("ControlActivity", "处理顺序命令: $command")

        // All positions below index into this trimmed text, not into the raw command.
        val cleanCommand = command.lowercase(Locale.getDefault()).trim()
        val commandList = mutableListOf<Pair<String, Int>>()
        val commandPositions = mutableListOf<Pair<String, Int>>()

        // 定义所有可能的命令及其关键词
        val commandKeywords = mapOf(
            "上升" to "LIFT_UP",
            "上身" to "LIFT_UP",
            "上线" to "LIFT_UP",
            "下降" to "LIFT_DOWN",
            "下将" to "LIFT_DOWN",
            "下江" to "LIFT_DOWN",
            "前进" to "FORWARD",
            "前近" to "FORWARD",
            "后退" to "BACKWARD",
            "后腿" to "BACKWARD"
        )

        // 单字版本
        val singleCharKeywords = mapOf(
            "上" to "LIFT_UP",
            "下" to "LIFT_DOWN",
            "前" to "FORWARD",
            "后" to "BACKWARD"
        )

        // 首先收集所有命令的位置
        for ((keyword, commandType) in commandKeywords) {
            val index = cleanCommand.indexOf(keyword)
            if (index >= 0) {
                commandPositions.add(Pair(commandType, index))
                Log.d("ControlActivity", "找到命令: $keyword 在位置 $index")
            }
        }

        // 如果没找到完整的命令词，尝试单字版本
        if (commandPositions.isEmpty()) {
            for ((keyword, commandType) in singleCharKeywords) {
                val index = cleanCommand.indexOf(keyword)
                if (index >= 0) {
                    commandPositions.add(Pair(commandType, index))
                    Log.d("ControlActivity", "找到命令: $keyword 在位置 $index")
                }
            }
        } else {
            // 如果找到了完整的命令词，尝试使用单字版本找到更多位置
            val usedPositions = mutableListOf<IntRange>()

            // 记录已使用的位置范围
            for ((commandType, pos) in commandPositions) {
                // 找到原始关键词的长度
                val keywordLength = commandKeywords.entries.find { it.value == commandType }?.key?.length ?: 2
                // 扩展范围以包括周围的字符
                val rangeStart = pos
                // Each range covers the keyword plus the 5 characters after it, so the time words
                // that follow are not read again as single-character commands. For example, 前进 at
                // 0 gives 0 until 7, which covers "前进3秒后退".
                val rangeEnd = pos + keywordLength + 5 // 扩展5个字符
                usedPositions.add(rangeStart until rangeEnd)
            }

            // 检查每个位置是否已被使用
            for (i in 0 until cleanCommand.length) {
                // 检查当前位置是否在任何已使用范围内
                if (usedPositions.any { range -> i in range }) {
                    continue
                }

                // 尝试匹配单字关键词
                for ((keyword, commandType) in singleCharKeywords) {
                    if (i + keyword.length <= cleanCommand.length) {
                        val substring = cleanCommand.substring(i)
                        if (substring.startsWith(keyword)) {
                            // 检查是否已经有相同类型的命令
                            if (!commandPositions.any { it.first == commandType }) {
                                commandPositions.add(Pair(commandType, i))
                                Log.d("ControlActivity", "找到额外命令: $keyword 在位置 $i")

                                // 添加到已使用位置并跳出内循环
                                val rangeStart = i
                                val rangeEnd = i + keyword.length + 5
                                usedPositions.add(rangeStart until rangeEnd)
                                break
                            }
                        }
                    }
                }
            }
        }

        // 检查是否找到了多个命令
        if (commandPositions.size > 1) {
            // 按照在文本中的位置排序
            commandPositions.sortBy { it.second }
        }

        // 为每个命令提取时间值
        for ((commandType, pos) in commandPositions) {
            // The part runs from the keyword to the end of the text, so the first number after the
            // keyword is taken. For "前进3秒后退2秒", forward reads 3 and 后退 at position 4 reads 2.
            val part = cleanCommand.substring(pos)
            val timeValue = extractTimeValueFromPart(part)

            // Commands with no time value are dropped instead of run with zero duration.
            if (timeValue > 0) {
                commandList.add(Pair(commandType, timeValue))
                Log.d("ControlActivity", "顺序命令解析: ${when (commandType) {
                    "LIFT_UP" -> "上升"
                    "LIFT_DOWN" -> "下降"
                    "FORWARD" -> "前进"
                    "BACKWARD" -> "后退"
                    else -> "未知命令"
                }} $timeValue 秒")
            }
        }

        if (commandList.isNotEmpty()) {
            // 执行命令序列
            executeCommandSequence(commandList)

            // 显示执行的命令
            val commandNames = commandList.mapIndexed { index, (commandType, timeValue) ->
                val commandName = when (commandType) {
                    "LIFT_UP" -> "上升"
                    "LIFT_DOWN" -> "下降"
                    "FORWARD" -> "前进"
                    "BACKWARD" -> "后退"
                    else -> "未知命令"
                }
                "$commandName $timeValue 秒"
            }

            setVoiceCommandResult("执行顺序: ${commandNames.joinToString(" → ")}")
            Log.d("ControlActivity", "执行顺序命令: ${commandNames.joinToString(" → ")}")
        } else {
            setVoiceCommandResult("未能解析顺序命令")
            Log.d("ControlActivity", "未能解析顺序命令")
        }

        // Listening stops and the recognized text clears whether or not parsing succeeded.
        setListening(false)
        setRecognizedText("")
    }

    // 从命令部分提取时间值
    private fun extractTimeValueFromPart(commandPart: String): Int {
        // 尝试从文本中提取数字
        val numberPattern = Regex("\\d+")
        val matchResult = numberPattern.find(commandPart)

        if (matchResult != null) {
            // A run of digits too long for Int makes toInt throw.
            val timeValue = matchResult.value.toInt()

            // 检查是否有分钟单位
            return if (commandPart.contains("分")) {
                timeValue * 60 // 转换为秒
            } else {
                timeValue
            }
        }

        // 尝试从中文数字提取
        val chineseNumberMap = mapOf(
            "一" to 1, "二" to 2, "两" to 2, "三" to 3, "四" to 4,
            "五" to 5, "六" to 6, "七" to 7, "八" to 8, "九" to 9, "十" to 10
        )

        // Map order, not text order, decides which digit wins when several appear.
        for ((chinese, number) in chineseNumberMap) {
            if (commandPart.contains(chinese)) {
                // 检查是否有分钟单位
                return if (commandPart.contains("分")) {
                    number * 60 // 转换为秒
                } else {
                    number
                }
            }
        }

        // 如果没有找到数字，检查分钟单位
        if (commandPart.contains("分")) {
            // A minute unit with no number means one minute, 60 seconds.
            return 60 // 1分钟 = 60秒
        }

        // 如果有秒单词但没有数字，默认为1秒
        if (commandPart.contains("秒")) {
            // A second unit with no number means 1 second. With neither unit, 0 is returned and
            // the caller drops the command.
            return 1
        }

        return 0
    }

    // 检查是否包含多个命令
    private fun containsMultipleCommands(command: String): Boolean {
        val commandKeywords = listOf(
            "启动", "喇叭", "加档", "减档", "上升", "下降",
            "前进", "后退", "左转", "右转", "停止"
        )

        var count = 0
        commandKeywords.forEach { keyword ->
            if (command.contains(keyword)) count++
        }

        // Each keyword counts once, so repeating one word does not make a multi-command.
        return count > 1
    }

    // 处理多命令
    private fun processMultipleCommands(command: String) {
        Log.d("ControlActivity", "处理多命令: $command")

        // 检查命令中包含的所有命令
        val executedCommands = mutableListOf<String>()

        // 首先检查启动命令
        if (command.contains("启动")) {
            executedCommands.add("启动")
        }

        // 然后检查喇叭命令
        if (command.contains("喇叭")) {
            executedCommands.add("喇叭")
        }

        // 处理执行的命令
        executedCommands.forEach { cmd ->
            when(cmd) {
                "启动" -> {
                    sendCommand("START")
                    Log.d("ControlActivity", "执行多命令中的: 启动")
                }
                "喇叭" -> {
                    sendCommand("HORN")
                    Log.d("ControlActivity", "执行多命令中的: 喇叭")
                }
            }
        }

        // 显示执行的命令
        if (executedCommands.isNotEmpty()) {
            setVoiceCommandResult("执行: ${executedCommands.joinToString(" + ")}")
        } else {
            setVoiceCommandResult("未能识别组合命令")
        }

        setListening(false)
        setRecognizedText("")
    }

    // 从文本中提取时间值（秒）
    private fun extractTimeValue(text: String): Int {
        // 尝试从文本中提取数字
        val numberPattern = Regex("\\d+")
        val matchResult = numberPattern.find(text)

        if (matchResult != null) {
            val timeValue = matchResult.value.toInt()

            // 检查是否有分钟单位
            return if (text.contains("分")) {
                timeValue * 60 // 转换为秒
            } else {
                timeValue
            }
        }

        // 尝试从中文数字提取
        val chineseNumberMap = mapOf(
            "一" to 1, "二" to 2, "两" to 2, "三" to 3, "四" to 4,
            "五" to 5, "六" to 6, "七" to 7, "八" to 8, "九" to 9, "十" to 10
        )

        for ((chinese, value) in chineseNumberMap) {
            if (text.contains(chinese)) {
                Log.d("ControlActivity", "找到中文数字: $chinese = $value")
                // 检查是否有分钟单位
                return if (text.contains("分")) {
                    value * 60 // 转换为秒
                } else {
                    value
                }
            }
        }

        return 0
    }

    // 处理包含逗号的组合命令
    private fun processSequenceCommand(command: String) {
        Log.d("ControlActivity", "处理组合命令: $command")

        // 分割命令
        val commandParts = command.split(",", "，", "、", "；", ";")
        val commandList = mutableListOf<Pair<String, Int>>()

        // 处理每个命令部分
        for (part in commandParts) {
            val cleanPart = part.lowercase(Locale.getDefault()).trim()
            if (cleanPart.isEmpty()) continue

            Log.d("ControlActivity", "处理命令部分: '$part' -> 标准化: '$cleanPart'")

            // 解析每个部分中的命令
            val parsedCommands = parseMultipleCommandsInPart(cleanPart)

            // 添加到序列
            for (parsedCommand in parsedCommands) {
                // A part with no readable time runs for 1 second.
                val timeValue = extractTimeValue(parsedCommand.text).takeIf { it > 0 } ?: 1
                Log.d("ControlActivity", "子命令解析: 命令='${parsedCommand.text}', 类型='${parsedCommand.type}', 时间值=$timeValue 秒")

                // 如果是START、HORN或换档命令，设置时间值为0
                val finalTimeValue = if (parsedCommand.type in listOf("START", "HORN", "SPEED_UP", "SPEED_DOWN")) {
                    0
                } else {
                    timeValue
                }

                commandList.add(Pair(parsedCommand.type, finalTimeValue))
                Log.d("ControlActivity", "添加命令到序列: ${parsedCommand.type}, 时间: $finalTimeValue 秒")
            }
        }

        // 执行命令序列
        if (commandList.isNotEmpty()) {
            setVoiceCommandResult("执行组合命令: ${commandList.size} 个指令")
            executeCommandSequence(commandList)
        } else {
            setVoiceCommandResult("未能识别组合命令")
        }

        setListening(false)
        setRecognizedText("")
    }

}
