package com.example.myapplication

import androidx.compose.runtime.Composable

@Composable
fun ControlActivityContent(activity: ControlActivity) {
    ControlScreen(
        deviceName = activity.deviceName,
        connectionStatus = activity.connectionStatus,
        isReconnecting = activity.isReconnecting(),
        onSendCommand1 = {
            // 前慢速前进
            activity.sendHexData(byteArrayOf(0x40.toByte(), 0x96.toByte(), 0x01.toByte(), 0xff.toByte()))
        },
        onSendCommand2 = {
            // 后慢速前进
            activity.sendHexData(byteArrayOf(0x40.toByte(), 0x96.toByte(), 0xff.toByte(), 0x01.toByte()))
        },
        onSendCommand3 = {
            // 停止指令
            activity.stopContinuousSending()
        },
        onSendCommand4 = {
            // 语音模式1 - 智能跟随（发送一次数据）
            activity.sendCommand4OneShot()
        },
        onSendCommand5 = {
            // 语音模式2 - 自动骑行（发送一次数据）
            activity.sendCommand5OneShot()
        },
        onJoystickCommand = { x, y -> activity.sendJoystickCommand(x, y) },
        isListening = activity.isListening(),
        voiceCommandResult = activity.voiceCommandResult,
        onStartListen = { activity.startVoiceRecognition() },
        onStopListen = { activity.stopVoiceRecognition() },
        onRetryRecognition = { activity.startVoiceRecognition() },
        onCancelListen = { activity.cancelVoiceRecognition() },
        currentAssistMode = activity.currentAssistMode,
        currentGear = activity.currentGear,
        onGearChange = { activity.handleGearChange(it) },
        assistSensitivity = activity.assistSensitivity,
        onSensitivityChange = { activity.handleSensitivityChange(it) },
        currentSystemMode = activity.currentSystemMode, // 系统模式
        onSystemModeChange = { activity.handleSystemModeChange() }, // 系统模式变更回调
        therapyGear = activity.therapyGear, // 治疗档位
        onTherapyGearChange = { activity.handleTherapyGearChange() }, // 治疗档位变更回调
        onEngineOn = { activity.sendEngineOnCommand() },
        onEngineOff = { activity.sendEngineOffCommand() },
        onSystemSelfCheck = { activity.sendSystemSelfCheckCommand() },
        onFitnessControl = { enabled -> activity.sendFitnessControlCommand(enabled) },
        onHeartRateToggle = { action -> activity.sendHeartRateMonitoringCommand(action) },
        onSystemReset = { activity.sendSystemResetCommand() }
    )
}
