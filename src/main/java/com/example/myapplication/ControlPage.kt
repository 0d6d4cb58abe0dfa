/*
 * Draws the standard-mode controls as one stateless column: the mode header with a toggle, three
 * sub-mode choices, a three-level sensitivity picker, the gear with its torque, gear down/up and
 * start/stop. Every value arrives as a parameter, and each tap only calls the matching callback.
 * The caller must therefore update currentSystemMode, currentAssistMode, assistSensitivity and
 * currentGear and recompose before any selection moves. The sub-mode labels depend on the system
 * mode, so after a toggle the stored currentAssistMode can match none of the new labels, and then
 * no choice shows as selected.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 标准模式页：系统模式切换、助力模式选择、助力灵敏度、档位和启动/停止。
 * 无状态，所有变化经回调交给调用方。
 */
@Composable
fun ControlPage(
    currentSystemMode: Int,
    currentAssistMode: String,
    onAssistModeChange: (String) -> Unit,
    onModeToggle: () -> Unit,
    currentGear: Int,
    assistSensitivity: Int,
    onAssistSensitivityChange: (Int) -> Unit,
    getTorqueForGear: (Int) -> String,
    onStartClick: () -> Unit,
    onStopClick: () -> Unit,
    onGearUpClick: () -> Unit,
    onGearDownClick: () -> Unit
) {
    // 系统模式索引：0 助力、1 阻力、2 学习（见 SwitchSystemModeAction）
    val systemModeName = when (currentSystemMode) {
        1 -> "阻力模式"
        2 -> "学习模式"
        else -> "助力模式"
    }
    // Selection compares exact strings with currentAssistMode, so these labels are also the values
    // sent to onAssistModeChange. For example, mode 1 offers 全阻力, 左腿阻力 and 右腿阻力, and any index
    // other than 1 or 2 falls back to the assist list.
    val assistModes = when (currentSystemMode) {
        1 -> listOf("全阻力", "左腿阻力", "右腿阻力")
        2 -> listOf("全学习", "左腿学习", "右腿学习")
        else -> listOf("全助力", "左腿助力", "右腿助力")
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "当前模式：$systemModeName",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            Button(onClick = onModeToggle) { Text("切换模式") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each choice has weight 1f, so the three split the row width evenly.
            assistModes.forEach { mode ->
                ControlPageChoice(
                    text = mode,
                    selected = currentAssistMode == mode,
                    onClick = { onAssistModeChange(mode) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "助力灵敏度")
            // Levels 1 to 3 are the values onAssistSensitivityChange receives. A sensitivity
            // outside that range leaves all three choices unselected.
            listOf(1 to "低", 2 to "中", 3 to "高").forEach { (level, label) ->
                ControlPageChoice(
                    text = label,
                    selected = assistSensitivity == level,
                    onClick = { onAssistSensitivityChange(level) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "档位：$currentGear",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            // The torque text is whatever getTorqueForGear returns for the current gear, and it is
            // asked again on every recomposition.
            Text(text = "扭矩：${getTorqueForGear(currentGear)}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onGearDownClick, modifier = Modifier.weight(1f)) { Text("减档") }
            Button(onClick = onGearUpClick, modifier = Modifier.weight(1f)) { Text("加档") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onStartClick, modifier = Modifier.weight(1f)) { Text("启动") }
            // Stop uses the theme's error color, which sets it apart from the start button beside
            // it.
            Button(
                onClick = onStopClick,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) { Text("停止") }
        }
    }
}

/**
 * 选项按钮：选中时为实心按钮，否则为描边按钮
 */
@Composable
private fun ControlPageChoice(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // Both branches share the modifier and the 4 dp padding, so a change of selection only swaps
    // filled for outlined and never changes the size.
    if (selected) {
        Button(onClick = onClick, modifier = modifier, contentPadding = PaddingValues(4.dp)) { Text(text) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier, contentPadding = PaddingValues(4.dp)) { Text(text) }
    }
}
