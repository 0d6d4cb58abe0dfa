package com.example.myapplication

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * Focus mode screen. It forwards BLE commands from the parser to the device, routes parsed status
 * frames into the view model, and shows the stats, the start/stop control and the per-leg bars.
 */
@Composable
fun FocusScreen(
    onBackClick: () -> Unit,
    activity: FocusActivity,
    viewModel: FocusViewModel = viewModel()
) {
    // Runs once while FocusScreen stays composed, so the callback is set and both collectors start
    // only once, and they are cancelled when the screen leaves composition. Each collector needs
    // its own launch because collect suspends for as long as the flow lasts, and a second collect
    // after it would never start.
    LaunchedEffect(Unit) {
        // Send errors from the view model's commands are posted to the UI thread before the Toast
        // is shown, because the error callback may not run on the main thread.
        viewModel.setSendCommandCallback { command ->
            BLEConnectManager.sendCommand(command) { error ->
                activity.runOnUiThread {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Null emissions are skipped. This path passes an empty error callback, so only exceptions
        // thrown by sendCommand reach the log, and errors reported through the callback are
        // dropped.
        launch {
            S7BleParser.sendCommands.collect { command ->
                if (command != null) {
                    // Send command directly when received from RehabCard
                    try {
                        BLEConnectManager.sendCommand(command) {}
                        viewModel.addLog("Sent from RehabCard: $command")
                    } catch (e: Exception) {
                        viewModel.addLog("Send failed: ${e.message}")
                    }
                }
            }
        }
        // Each emission is a list of frames. STATUS_LOSE_ACK and STATUS_UPLOAD go to their own
        // handlers. Any other frame is offered to both parsers; a null result means that parser
        // did not accept it, and if both accept it, both handlers run.
        launch {
            S7BleParser.receiveCommands.collect { frames ->
                frames.forEach { frame ->
                    when (frame.cmd) {
                        S7BleParser.Cmd.STATUS_LOSE_ACK -> {
                            viewModel.handleStatusLoseAck(frame)
                        }
                        S7BleParser.Cmd.STATUS_UPLOAD -> {
                            viewModel.handleStatusUpload(frame)
                        }
                        else -> {
                            S7BleParser.parseStatusLose(frame)?.let { data ->
                                viewModel.handleStatusLoseFrame(data, frame.cmd)
                            }
                            S7BleParser.parseStatusUpload(frame)?.let { upload ->
                                viewModel.handleStatusUploadFrame(upload)
                            }
                        }
                    }
                    // Logged for every frame, whether or not any handler used it. The cmd is shown
                    // as two uppercase hex digits, e.g. 10 becomes "0x0A".
                    viewModel.addLog("S7 已解析: ${String.format("0x%02X", frame.cmd)}")
                }
            }
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(text = "专注达标模式") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            if (!BLEConnectManager.isConnected) {
                                // The icon acts only while disconnected, opening the device list
                                // with "from_focus" set. A tap while connected does nothing.
                                val intent = android.content.Intent(activity, DeviceListActivity::class.java)
                                intent.putExtra("from_focus", true)
                                activity.startActivity(intent)
                            }
                        },
                        modifier = Modifier.size(56.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Bluetooth,
                            contentDescription = if (BLEConnectManager.isConnected) "已连接" else "未连接",
                            tint = if (BLEConnectManager.isConnected) Color(0xFF4CAF50) else Color(0xFFF44336),
                            modifier = Modifier.size(36.dp)
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            // Stats Card
            StatsCard(viewModel)

            Spacer(modifier = Modifier.height(32.dp))

            // Focus Control
            FocusControl(viewModel) {
                // Stop: send stop command and disable features
                val stopCmd = S7BleParser.buildCommand(S7BleParser.Cmd.STOP, partIdx = 0x03, value = 0x00)
                // The stop command is sent before stopFocusMode updates the state, and the idle
                // command after it. Only the stop command's errors are shown to the user.
                BLEConnectManager.sendCommand(stopCmd) { error ->
                    activity.runOnUiThread {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                    }
                }
                viewModel.stopFocusMode()
                // Disable all features after stop
                val idleCmd = S7BleParser.buildCommand(changeMode = 0x02, odd = false, feedback = false, manual = false, status = MovementStatus.IDLE)
                BLEConnectManager.sendCommand(idleCmd) {}
            }

            // The weighted spacer takes the leftover height, so the leg bars sit near the bottom
            // of the screen.
            Spacer(modifier = Modifier.weight(1f))

            // Leg Indicators
            LegIndicators(viewModel)

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * Shows speed, target angle, force and completion rate. The adjusting buttons are active only
 * while currentLeg is LegState.None.
 */
@Composable
fun StatsCard(viewModel: FocusViewModel) {
    val speed by viewModel.rehabSpeed.collectAsState()
    val angle by viewModel.targetAngle.collectAsState()
    val force by viewModel.rehabForce.collectAsState()
    val completion by viewModel.completionRate.collectAsState()
    val currentLeg by viewModel.currentLeg.collectAsState()

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Speed
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "$speed 档",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = "康复速度",
                    fontSize = 12.sp
                )
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Speed can change only while no leg is active. The 1..5 range is kept only by
                    // these enabled flags, because setSpeed receives the raw value ± 1. The click
                    // reads rehabSpeed.value rather than the collected snapshot, so it always
                    // starts from the latest value.
                    val isIdle = currentLeg == LegState.None
                    IconButton(
                        onClick = { viewModel.setSpeed(viewModel.rehabSpeed.value - 1) },
                        modifier = Modifier.size(32.dp),
                        enabled = isIdle && speed > 1
                    ) {
                        Icon(
                            imageVector = Icons.Default.Remove,
                            contentDescription = "减速",
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    IconButton(
                        onClick = { viewModel.setSpeed(viewModel.rehabSpeed.value + 1) },
                        modifier = Modifier.size(32.dp),
                        enabled = isIdle && speed < 5
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "加速",
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }

            // Vertical Divider
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(40.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant)
            )

            // Angle
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Shows the angle with one decimal, e.g. 45.0°.
                Text(
                    text = String.format("%.1f°", angle),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = "康复角度",
                    fontSize = 12.sp
                )
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val isIdle = currentLeg == LegState.None
                    // The angle moves in 1° steps and is clamped to 0..130. For example, 129.5 + 1
                    // becomes 130. Both buttons are disabled at the bounds and whenever a leg is
                    // active.
                    IconButton(
                        onClick = { viewModel.updateTargetAngle((viewModel.targetAngle.value - 1f).coerceAtLeast(0f)) },
                        modifier = Modifier.size(32.dp),
                        enabled = isIdle && angle > 0f
                    ) {
                        Icon(
                            imageVector = Icons.Default.ChevronLeft,
                            contentDescription = "上一个角度",
                            modifier = Modifier.size(18.dp),
                            tint = if (isIdle && angle > 0f) MaterialTheme.colorScheme.primary else Color.Gray
                        )
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    IconButton(
                        onClick = { viewModel.updateTargetAngle((viewModel.targetAngle.value + 1f).coerceAtMost(130f)) },
                        modifier = Modifier.size(32.dp),
                        enabled = isIdle && angle < 130f
                    ) {
                        Icon(
                            imageVector = Icons.Default.ChevronRight,
                            contentDescription = "下一个角度",
                            modifier = Modifier.size(18.dp),
                            tint = if (isIdle && angle < 130f) MaterialTheme.colorScheme.primary else Color.Gray
                        )
                    }
                }
            }

            // Vertical Divider
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(40.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant)
            )

            // Force
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "$force 档",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = "康复力度",
                    fontSize = 12.sp
                )
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Force is kept in 3..5 by the enabled flags alone, as with speed. The tint
                    // repeats the same condition so the disabled state looks grey.
                    val isIdle = currentLeg == LegState.None
                    IconButton(
                        onClick = { viewModel.setForce(viewModel.rehabForce.value - 1) },
                        modifier = Modifier.size(32.dp),
                        enabled = isIdle && force > 3
                    ) {
                        Icon(
                            imageVector = Icons.Default.Remove,
                            contentDescription = "减力度",
                            modifier = Modifier.size(18.dp),
                            tint = if (isIdle && force > 3) MaterialTheme.colorScheme.primary else Color.Gray
                        )
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    IconButton(
                        onClick = { viewModel.setForce(viewModel.rehabForce.value + 1) },
                        modifier = Modifier.size(32.dp),
                        enabled = isIdle && force < 5
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "加力度",
                            modifier = Modifier.size(18.dp),
                            tint = if (isIdle && force < 5) MaterialTheme.colorScheme.primary else Color.Gray
                        )
                    }
                }
            }

            // Vertical Divider
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(40.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant)
            )

            // Completion
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Completion is formatted by the view model so the screen and any other caller use
                // the same text.
                Text(
                    text = viewModel.formatCompletionRate(completion),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = "达成率",
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Switches between the start and stop buttons depending on whether a leg is active.
 */
@Composable
fun FocusControl(viewModel: FocusViewModel, onStopClick: () -> Unit) {
    val currentLeg by viewModel.currentLeg.collectAsState()

    // Start is shown only when no leg is active. Otherwise Stop takes its place and runs the
    // caller's stop sequence.
    if (currentLeg == LegState.None) {
        Button(
            onClick = { viewModel.startFocusMode() },
            modifier = Modifier.size(160.dp, 56.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary
            )
        ) {
            Text(
                text = "开始",
                fontSize = 18.sp
            )
        }
    } else {
        Button(
            onClick = onStopClick,
            modifier = Modifier.size(160.dp, 56.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error
            )
        ) {
            Text(
                text = "停止",
                fontSize = 18.sp
            )
        }
    }
}

/**
 * Left and right bars take equal weight, with a fixed 24 dp gap between them.
 */
@Composable
fun LegIndicators(viewModel: FocusViewModel) {
    val leftProgress by viewModel.leftProgress.collectAsState()
    val rightProgress by viewModel.rightProgress.collectAsState()
    val leftStatus by viewModel.leftLegStatus.collectAsState()
    val rightStatus by viewModel.rightLegStatus.collectAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Left Leg
        LegIndicatorItem(
            text = "左",
            progress = leftProgress,
            status = leftStatus,
            viewModel = viewModel,
            modifier = Modifier.weight(1f)
        )

        Spacer(modifier = Modifier.width(24.dp))

        // Right Leg
        LegIndicatorItem(
            text = "右",
            progress = rightProgress,
            status = rightStatus,
            viewModel = viewModel,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * One leg's bar. It fills from the bottom by progress, tints by status, and shows the status label
 * from the view model below.
 */
@Composable
fun LegIndicatorItem(
    text: String,
    progress: Float,
    status: FocusLegStatus,
    viewModel: FocusViewModel,
    modifier: Modifier = Modifier
) {
    // Calculate bar color based on status and progress with green-red gradient
    val barColor = when (status) {
        FocusLegStatus.Idle, FocusLegStatus.Stopped -> Color.LightGray
        // progress blends the colour linearly. At 0 the bar is green, at 1 it is red, and at 0.5
        // it sits halfway between them.
        FocusLegStatus.Running -> {
            // Gradient from green (#66BB6A) to red (#E53935)
            val green = Color(0xFF66BB6A)
            val red = Color(0xFFE53935)
            lerp(green, red, progress)
        }
        FocusLegStatus.Achieved -> Color(0xFF2E7D32) // Green
        FocusLegStatus.Missed -> Color(0xFFC62828) // Red
    }

    // Text color on the bar
    val textOnBarColor = when (status) {
        // Black text is used on the coloured and dark-green bars. Idle, stopped and missed states
        // get white text.
        FocusLegStatus.Running, FocusLegStatus.Achieved -> Color.Black
        else -> Color.White
    }

    // aspectRatio(0.85f) makes the height about 1.18 times the width. RoundedCornerShape(28)
    // rounds each corner by 28 percent of the smaller side.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fill bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.85f)
                .background(Color.LightGray, RoundedCornerShape(28))
                .clip(RoundedCornerShape(28)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Fill from bottom
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(progress)
                    .background(barColor)
            )

            // Text on top
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = text,
                    fontSize = 80.sp,
                    fontWeight = FontWeight.Black,
                    color = textOnBarColor,
                    style = MaterialTheme.typography.displayLarge
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Status text - 使用 viewModel 方法获取标签
        val statusText = viewModel.getLegStatusLabel(status)

        Text(
            text = statusText,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
