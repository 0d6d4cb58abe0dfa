/*
 * Renders the therapy page as a lazy list of four cards: the gear with down and up buttons, mode
 * and running status with start and stop, the focus-mode item, and a hold-to-talk voice button.
 * The page keeps no therapy state of its own. Gear, mode, running flag, listening flag and
 * recognition result all come in as parameters, and every button only reports to a callback. Only
 * the voice button's pressed flag is held locally, shared by the press handler and the button's
 * color.
 */
package com.example.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * 治疗页：电疗档位加减、开始/停止治疗、治疗模式、聚焦模式按钮和按住说话的语音按钮
 */
@Composable
fun TherapyPage(
    currentGear: Int,
    isTherapyRunning: Boolean,
    onTherapyRunningChange: (Boolean) -> Unit,
    therapyMode: String,
    onTherapyModeChange: (String) -> Unit,
    isListening: Boolean,
    onVoiceButtonPress: () -> Unit,
    onVoiceButtonRelease: () -> Unit,
    voiceCommandResult: String?,
    onGearUpClick: () -> Unit,
    onGearDownClick: () -> Unit,
    onStartClick: () -> Unit,
    onStopClick: () -> Unit,
    onFocusModeClick: () -> Unit
) {
    // Built anew on every composition with the current focus callback, and composed inside the
    // focus card below.
    val focusButtonItem = TherapyPageFocusButtonItem(onFocusModeClick)
    // 按下/松开的回调取最新的，按住期间重组也不会打断手势
    val isPressed = remember { mutableStateOf(false) }
    val currentOnPress by rememberUpdatedState(onVoiceButtonPress)
    val currentOnRelease by rememberUpdatedState(onVoiceButtonRelease)
    // Remembered once, with lambdas that read the delegated states at call time. Its identity, and
    // so the pointerInput key, never changes, yet each press reaches the newest callbacks.
    val pressHandler = remember {
        VoiceControlPressHandler({ currentOnPress() }, { currentOnRelease() }, isPressed)
    }

    // Each card is one item, so the 12.dp spacing separates whole cards, and items are composed
    // only as they scroll into view.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 电疗档位 1..15
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The number is shown exactly as passed; keeping it within range is left to the
                // gear callbacks.
                Text(text = "治疗档位：$currentGear", style = MaterialTheme.typography.titleLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Equal weights give the two buttons the same width inside the row.
                    Button(onClick = onGearDownClick, modifier = Modifier.weight(1f)) { Text("治疗减档") }
                    Button(onClick = onGearUpClick, modifier = Modifier.weight(1f)) { Text("治疗加档") }
                }
            }
        }
        // 治疗模式和开始/停止
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(text = "治疗模式：$therapyMode")
                    Text(text = if (isTherapyRunning) "治疗中" else "治疗未开始")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button reports twice, first the command and then the new running flag.
                    // The status text above changes only when the caller passes the new
                    // isTherapyRunning back in.
                    Button(
                        onClick = {
                            onStartClick()
                            onTherapyRunningChange(true)
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text("开始治疗") }
                    Button(
                        onClick = {
                            onStopClick()
                            onTherapyRunningChange(false)
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) { Text("停止治疗") }
                }
            }
        }
        // 聚焦模式
        item {
            // The card's content comes from focusButtonItem, composed within this item's scope.
            with(focusButtonItem) { invoke() }
        }
        // 语音控制：按住说话，松开识别
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The color changes while the finger is down or while isListening is true, so a
                // press shows at once, before the caller reports that listening has started.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .background(
                            color = if (isPressed.value || isListening) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(28.dp)
                        )
                        .pointerInput(pressHandler) {
                            // onPress hands each press, with its offset, to handlePress running in
                            // the press gesture scope; because the key never changes,
                            // recomposition does not restart this gesture detector.
                            detectTapGestures(onPress = { offset ->
                                with(pressHandler) { handlePress(offset) }
                            })
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "按住说话", color = MaterialTheme.colorScheme.onPrimary)
                }
                // The hint appears only while the caller reports listening.
                if (isListening) {
                    Text(text = "正在聆听…")
                }
                // A null or empty result shows nothing, so clearing the result removes the line.
                if (!voiceCommandResult.isNullOrEmpty()) {
                    Text(text = voiceCommandResult)
                }
            }
        }
    }
}
