/*
 * Builds the control screen in three parts. A top bar shows the device name, the connection text
 * and the voice retry/cancel actions. A horizontal pager draws its pages through
 * ControlScreenPageContent, and a bottom navigation bar receives the same pager state. The caller
 * owns most values and callbacks; this function keeps only the pager state, the therapy running
 * and mode state objects, and the joystick knob position. Page changes flow out through
 * onPageChanged. Page 1 also carries the movement buttons and a joystick, which turns drags into
 * normalized x/y values for onJoystickCommand.
 */
package com.example.myapplication

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * 控制页面：顶部显示设备名称和连接状态，中间是分页（治疗页、标准模式页、地图模式页），
 * 底部是导航栏。分页内容由 ControlScreenPageContent 绘制，标准模式页下方放移动控制。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ControlScreen(
    deviceName: String,
    connectionStatus: ControlConnectionState,
    isReconnecting: Boolean,
    // 标准模式页状态
    currentSystemMode: Int,
    currentAssistMode: String,
    currentGear: Int,
    assistSensitivity: Int,
    getTorqueForGear: (Int) -> String,
    // 治疗页状态
    therapyGear: Int,
    // 语音命令相关状态
    isListening: Boolean,
    voiceCommandResult: String?,
    // 标准模式页回调
    onModeToggle: () -> Unit,
    onAssistSensitivityChange: (Int) -> Unit,
    onGearUpClick: () -> Unit,
    onGearDownClick: () -> Unit,
    // 治疗页回调
    onTherapyGearUpClick: () -> Unit,
    onTherapyGearDownClick: () -> Unit,
    // 语音回调：按下开始监听，松开停止并识别
    onStartListen: () -> Unit,
    onStopListen: () -> Unit,
    onRetryRecognition: () -> Unit,
    onCancelListen: () -> Unit,
    // 移动控制
    onSendCommand1: () -> Unit,
    onSendCommand2: () -> Unit,
    onSendCommand3: () -> Unit,
    onJoystickCommand: (Float, Float) -> Unit,
    // ControlActivityContent 不传的回调，默认不做事
    onStartClick: () -> Unit = ControlScreenNoOp,
    onStopClick: () -> Unit = ControlScreenNoOp,
    onFocusModeClick: () -> Unit = ControlScreenNoOp,
    onAssistModeChange: (String) -> Unit = ControlScreenNoOpString,
    onPageChanged: (Int) -> Unit = ControlScreenNoOpInt,
    onTherapyStartClick: () -> Unit = ControlScreenNoOp,
    onTherapyStopClick: () -> Unit = ControlScreenNoOp,
    onBackPressed: () -> Unit = ControlScreenNoOp,
    onForward: () -> Unit = {},
    onBackward: () -> Unit = {},
    onLiftUp: () -> Unit = {},
    onLiftDown: () -> Unit = {},
    onLiftStop: () -> Unit = {}
) {
    // context and coroutineScope are handed on to ControlScreenNavBarContent together with
    // pagerState.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // ControlScreenPageCount fixes the number of pages. The when further down singles out only
    // page 1; every other page goes straight to pageContent.
    val pagerState = rememberPagerState(pageCount = ControlScreenPageCount)
    // 治疗状态放在这里，分页切走后仍然保留
    val isTherapyRunningState = remember { ControlScreenIsTherapyRunningInit() }
    val therapyModeState = remember { ControlScreenTherapyModeInit() }

    // 页面切换时通知调用方
    val currentOnPageChanged by rememberUpdatedState(onPageChanged)
    // Keyed on pagerState, so the collector starts once, and rememberUpdatedState lets it call the
    // latest onPageChanged without restarting. snapshotFlow emits the current page first and then
    // only when it changes, so the starting page is reported as well.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect { currentOnPageChanged(it) }
    }

    // Rebuilt on every recomposition from the current parameters. This one object draws every page
    // through Content, which receives the pager scope and the page index.
    val pageContent = ControlScreenPageContent(
        currentSystemMode = currentSystemMode,
        currentAssistMode = currentAssistMode,
        currentGear = currentGear,
        assistSensitivity = assistSensitivity,
        therapyGear = therapyGear,
        isTherapyRunningState = isTherapyRunningState,
        therapyModeState = therapyModeState,
        getTorqueForGear = getTorqueForGear,
        onAssistModeChange = onAssistModeChange,
        onModeToggle = onModeToggle,
        onAssistSensitivityChange = onAssistSensitivityChange,
        onGearUpClick = onGearUpClick,
        onGearDownClick = onGearDownClick,
        onStartClick = onStartClick,
        onStopClick = onStopClick,
        onTherapyGearUpClick = onTherapyGearUpClick,
        onTherapyGearDownClick = onTherapyGearDownClick,
        onTherapyStartClick = onTherapyStartClick,
        onTherapyStopClick = onTherapyStopClick,
        onFocusModeClick = onFocusModeClick,
        voiceCommandResult = voiceCommandResult,
        isListening = isListening,
        onVoiceButtonPress = onStartListen,
        onVoiceButtonRelease = onStopListen
    )

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = deviceName)
                        // The status comes from the string resource of connectionStatus, with the
                        // reconnecting suffix appended only while isReconnecting is true.
                        Text(
                            text = stringResource(connectionStatus.displayResId) +
                                if (isReconnecting) "（正在重连…）" else "",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBackPressed) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                },
                // 语音识别重试/取消
                actions = {
                    IconButton(onClick = onRetryRecognition) {
                        // These actions always show, whatever the page, and they call the caller's
                        // retry and cancel callbacks directly.
                        Icon(imageVector = Icons.Filled.Replay, contentDescription = "重新识别")
                    }
                    IconButton(onClick = onCancelListen) {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = "取消识别")
                    }
                }
            )
        },
        bottomBar = {
            NavigationBar {
                // The bar receives the same pagerState that drives the pager below, rather than a
                // separate one.
                ControlScreenNavBarContent(pagerState, coroutineScope, context)
            }
        }
    ) { paddingValues ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) { page ->
            when (page) {
                // 标准模式页下方是移动控制，一起滚动
                1 -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                ) {
                    // this@HorizontalPager passes the pager item scope instead of the Column
                    // scope, matching what the else branch passes with this.
                    pageContent.Content(this@HorizontalPager, page)
                    // The movement controls sit after page 1's content inside the same vertical
                    // scroll, so a tall page pushes them further down rather than clipping them.
                    ControlScreenMovementControls(
                        onSendCommand1 = onSendCommand1,
                        onSendCommand2 = onSendCommand2,
                        onSendCommand3 = onSendCommand3,
                        onJoystickCommand = onJoystickCommand,
                        onForward = onForward,
                        onBackward = onBackward,
                        onLiftUp = onLiftUp,
                        onLiftDown = onLiftDown,
                        onLiftStop = onLiftStop
                    )
                }
                else -> pageContent.Content(this, page)
            }
        }
    }
}

/**
 * 移动控制：慢速前进/后退、停止、前进/后退、升降和摇杆
 */
@Composable
private fun ControlScreenMovementControls(
    onSendCommand1: () -> Unit,
    onSendCommand2: () -> Unit,
    onSendCommand3: () -> Unit,
    onJoystickCommand: (Float, Float) -> Unit,
    onForward: () -> Unit,
    onBackward: () -> Unit,
    onLiftUp: () -> Unit,
    onLiftDown: () -> Unit,
    onLiftStop: () -> Unit
) {
    // 一行三个按钮，减小内边距以免文字折行
    val buttonPadding = PaddingValues(horizontal = 4.dp)
    // The column is centered horizontally, which also centers the fixed-size joystick at its end.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "移动控制", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button has weight 1f and only 4 dp horizontal padding, so three share the row
            // evenly with room for their labels.
            Button(onClick = onSendCommand1, modifier = Modifier.weight(1f), contentPadding = buttonPadding) { Text("前慢速") }
            Button(onClick = onSendCommand2, modifier = Modifier.weight(1f), contentPadding = buttonPadding) { Text("后慢速") }
            Button(onClick = onSendCommand3, modifier = Modifier.weight(1f), contentPadding = buttonPadding) { Text("停止移动") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With two weighted buttons, each takes half the row.
            Button(onClick = onForward, modifier = Modifier.weight(1f), contentPadding = buttonPadding) { Text("前进") }
            Button(onClick = onBackward, modifier = Modifier.weight(1f), contentPadding = buttonPadding) { Text("后退") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The lift stop is its own button, separate from the 停止移动 stop in the first row.
            Button(onClick = onLiftUp, modifier = Modifier.weight(1f), contentPadding = buttonPadding) { Text("上升") }
            Button(onClick = onLiftDown, modifier = Modifier.weight(1f), contentPadding = buttonPadding) { Text("下降") }
            Button(onClick = onLiftStop, modifier = Modifier.weight(1f), contentPadding = buttonPadding) { Text("升降停止") }
        }
        // The joystick reports through the same onJoystickCommand for every drag step and on
        // release.
        ControlScreenJoystick(onMove = onJoystickCommand)
    }
}

/**
 * 摇杆：拖动时报告 (x, y)，范围 -1..1（y 向下为正），松开后回到中心并报告 (0, 0)
 */
@Composable
private fun ControlScreenJoystick(onMove: (Float, Float) -> Unit) {
    // The dp size is converted to pixels with the current density. centerPx is both the base
    // radius and the center coordinate; for example, 160 dp at density 2 is 320 px, so centerPx is
    // 160.
    val size = 160.dp
    val centerPx = with(LocalDensity.current) { size.toPx() } / 2
    // The knob starts at the center. The state is recreated when centerPx changes, for example
    // after a density change.
    val knobPosition = remember(centerPx) { mutableStateOf(Offset(centerPx, centerPx)) }
    val currentOnMove by rememberUpdatedState(onMove)
    // recenter is the pointerInput key and is rebuilt only when centerPx changes, so a new onMove
    // lambda does not restart drag detection. It calls through currentOnMove, which reaches the
    // latest callback.
    val recenter = remember(centerPx) {
        JoystickRecenter(centerPx, { x, y -> currentOnMove(x, y) }, knobPosition)
    }
    val knobColor = MaterialTheme.colorScheme.primary
    Canvas(
        modifier = Modifier
            .size(size)
            .semantics { contentDescription = "摇杆" }
            .pointerInput(recenter) {
                // The same handler serves both end and cancel, so an interrupted drag recenters
                // just like a release.
                detectDragGestures(onDragEnd = recenter, onDragCancel = recenter) { change, dragAmount ->
                    change.consume()
                    val center = Offset(centerPx, centerPx)
                    // The new offset from the center is the previous knob position plus this
                    // step's movement, so steps accumulate across the drag.
                    var delta = knobPosition.value + dragAmount - center
                    // 摇杆头不超出底盘
                    if (delta.getDistance() > centerPx) delta *= centerPx / delta.getDistance()
                    // Example: centerPx 160 and delta (240, 0) is longer than 160, so it is scaled
                    // by 160/240 to (160, 0) and the knob sits on the rim.
                    knobPosition.value = center + delta
                    // Dividing by centerPx maps the rim to ±1. The clamped (160, 0) reports (1,
                    // 0), and an upward delta (0, -80) reports (0, -0.5).
                    currentOnMove(delta.x / centerPx, delta.y / centerPx)
                }
            }
    ) {
        // The base fills the canvas. The knob is a third of the base radius and is drawn second,
        // so it appears on top.
        drawCircle(color = Color.LightGray, radius = centerPx)
        drawCircle(color = knobColor, radius = centerPx / 3, center = knobPosition.value)
    }
}
