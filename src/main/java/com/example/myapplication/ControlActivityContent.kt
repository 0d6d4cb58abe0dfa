/*
 * Connects ControlActivity to ControlScreen by passing the activity's current values for display
 * and a callback for every screen action. Each callback is either a lambda that calls the activity
 * or a small action object that wraps it. The first two command buttons send fixed four-byte
 * frames through sendHexData, and the third stops continuous sending. The movement and lift
 * buttons send named string commands through sendCommand.
 */
package com.example.myapplication

import androidx.compose.runtime.Composable

@Composable
fun ControlActivityContent(activity: ControlActivity) {
    // The start and retry voice callbacks both call startVoiceRecognition, so retrying starts
    // listening again in the same way. Every value argument is read from the activity each time
    // this composable runs.
    ControlScreen(
        deviceName = activity.deviceName,
        connectionStatus = activity.connectionStatus,
        isReconnecting = activity.isReconnecting,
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
        onJoystickCommand = { x, y -> activity.sendJoystickCommand(x, y) },
        isListening = activity.isListening,
        voiceCommandResult = activity.voiceCommandResult,
        onStartListen = { activity.startVoiceRecognition() },
        onStopListen = StopVoiceRecognitionAction(activity),
        onRetryRecognition = { activity.startVoiceRecognition() },
        onCancelListen = { activity.cancelVoiceRecognition() },
        currentAssistMode = activity.currentAssistMode,
        currentGear = activity.currentGear,
        onGearUpClick = SpeedUpAction(activity),
        onGearDownClick = SpeedDownAction(activity),
        getTorqueForGear = GetTorqueForGearReference(activity),
        assistSensitivity = activity.assistSensitivity,
        onAssistSensitivityChange = AssistSensitivityChangedAction(activity),
        currentSystemMode = activity.currentSystemMode, // 系统模式
        onModeToggle = SwitchSystemModeAction(activity), // 系统模式变更回调
        therapyGear = activity.therapyGear, // 治疗档位
        onTherapyGearUpClick = IncreaseTherapyGearAction(activity), // 治疗档位变更回调
        onTherapyGearDownClick = DecreaseTherapyGearAction(activity),
        onAssistModeChange = AssistModeSelectedAction(activity),
        onStartClick = SendStartAction(activity),
        onStopClick = SendStopAction(activity),
        onTherapyStartClick = SendHexCode013Action(activity),
        onTherapyStopClick = SendHexCode014Action(activity),
        onFocusModeClick = StartFocusModeAction(activity),
        onPageChanged = PageChangedAction(activity),
        onForward = { activity.sendCommand("FORWARD") },
        onBackward = { activity.sendCommand("BACKWARD") },
        onLiftUp = { activity.sendCommand("LIFT_UP") },
        onLiftDown = { activity.sendCommand("LIFT_DOWN") },
        onLiftStop = { activity.sendCommand("LIFT_STOP") },
        onBackPressed = FinishActivityAction(activity)
    )
}
