/*
 * Chooses and renders one pager page from an index, passing the screen's values and callbacks on
 * to that page's composable. The constructor collects what every page needs, and Content then
 * turns a page index into the matching page. The therapy page works on two MutableState holders
 * owned outside this class and hands them to small callback objects, so page changes land in that
 * shared state. The standard mode page gets only plain values and callbacks, and the map page
 * shows placeholder text.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * 渲染控制页面各分页内容的Composable函数
 *
 * 显示治疗页、标准模式页和地图模式页
 */
class ControlScreenPageContent(
    // 控制页面状态
    private val currentSystemMode: Int,
    private val currentAssistMode: String,
    private val currentGear: Int,
    private val assistSensitivity: Int,
    // 治疗页面状态
    private val therapyGear: Int,
    private val isTherapyRunningState: MutableState<Boolean>,
    private val therapyModeState: MutableState<String>,
    // 方法引用
    private val getTorqueForGear: (Int) -> String,
    // 标准模式页回调函数
    private val onAssistModeChange: (String) -> Unit,
    private val onModeToggle: () -> Unit,
    /**
     * 助力调整档位变化回调
     */
    private val onAssistSensitivityChange: (Int) -> Unit,
    private val onGearUpClick: () -> Unit,
    private val onGearDownClick: () -> Unit,
    private val onStartClick: () -> Unit,
    private val onStopClick: () -> Unit,
    // 治疗页面点击回调
    private val onTherapyGearUpClick: () -> Unit,
    private val onTherapyGearDownClick: () -> Unit,
    private val onTherapyStartClick: () -> Unit,
    private val onTherapyStopClick: () -> Unit,
    private val onFocusModeClick: () -> Unit,
    // 语音命令相关状态
    private val voiceCommandResult: String?,
    private val isListening: Boolean,
    private val onVoiceButtonPress: () -> Unit,
    private val onVoiceButtonRelease: () -> Unit,
) {
    /**
     * 页面内容渲染
     * @param pagerScope HorizontalPager提供的PagerScope
     * @param page 页面索引 (0=治疗页, 1=标准模式页, 2=地图模式页)
     */
    @Composable
    fun Content(pagerScope: PagerScope, page: Int) {
        // Indexes 0, 1 and 2 each have a branch, matching the count of 3 from
        // ControlScreenPageCount; any other index matches no branch, so nothing is emitted.
        when (page) {
            0 -> {
                // 治疗页 - 使用外部传入的治疗状态
                var isTherapyRunning by isTherapyRunningState
                var therapyMode by therapyModeState
                
                // The MutableState holders themselves, not their read values, go to the toggle and
                // mode-select objects so those work on the same state this page reads. therapyGear
                // and the therapy click callbacks are a set kept apart from the standard page's
                // currentGear and callbacks.
                TherapyPage(
                    currentGear = therapyGear,
                    isTherapyRunning = isTherapyRunning,
                    onTherapyRunningChange = ControlScreenTherapyToggle(isTherapyRunningState),
                    therapyMode = therapyMode,
                    onTherapyModeChange = ControlScreenTherapyModeSelect(therapyModeState),
                    isListening = isListening,
                    onVoiceButtonPress = onVoiceButtonPress,
                    onVoiceButtonRelease = onVoiceButtonRelease,
                    voiceCommandResult = voiceCommandResult,
                    onGearUpClick = onTherapyGearUpClick,
                    onGearDownClick = onTherapyGearDownClick,
                    onStartClick = onTherapyStartClick,
                    onStopClick = onTherapyStopClick,
                    onFocusModeClick = onFocusModeClick
                )
            }
            // Nothing is held here; every value comes from constructor vals, so new values reach
            // this page only through a new ControlScreenPageContent.
            1 -> {
                // 标准模式页 - 无状态，直接使用传入参数
                ControlPage(
                    currentSystemMode = currentSystemMode,
                    currentAssistMode = currentAssistMode,
                    onAssistModeChange = onAssistModeChange,
                    onModeToggle = onModeToggle,
                    currentGear = currentGear,
                    assistSensitivity = assistSensitivity,
                    onAssistSensitivityChange = onAssistSensitivityChange,
                    getTorqueForGear = getTorqueForGear,
                    onStartClick = onStartClick,
                    onStopClick = onStopClick,
                    onGearUpClick = onGearUpClick,
                    onGearDownClick = onGearDownClick
                )
            }
            2 -> {
                // 地图模式页占位
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // stringResource must be called during composition, which holds because
                    // Content is @Composable.
                    Text(text = stringResource(R.string.page_map_placeholder))
                }
            }
        }
    }
}
