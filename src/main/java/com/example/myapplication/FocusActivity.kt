/*
 * Runs the focus-mode screen for a Bluetooth LE device. The activity borrows the GATT connection
 * and write characteristic that MainActivity holds, listens for gear and incoming-data broadcasts,
 * forwards them to FocusViewModel, and writes fixed command bytes to the device. The Compose tree
 * reads the view model's StateFlows to show speed, angle, force, completion and two leg bars, and
 * turns taps into view model calls or activity sends. onCreate creates the view model before
 * registering either receiver, and both receivers also check isInitialized. Each send re-fetches
 * the connection first, so a link that was dropped or rebuilt elsewhere is seen before any write.
 */
package com.example.myapplication

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.myapplication.ui.theme.MyApplicationTheme
import kotlinx.coroutines.launch

class FocusActivity : ComponentActivity() {

    /**
     * Tag shared by every Log call in the activity, so all of its messages can be filtered
     * together.
     */
    private val TAG = "FocusActivity"
    /**
     * These are cached copies of objects owned by MainActivity. refreshBluetoothConnection
     * overwrites both before each use and clears both whenever the link is unusable, so sendData
     * never writes through a stale pair.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * This is lateinit because ViewModelProvider needs a created activity. The receivers test
     * isInitialized rather than risk an UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: FocusViewModel

    // 基础指令：停止
    private val focusStopCommand = byteArrayOf(0x30, 0x30, 0x43) // "00C"

    // 返回指令
    private val focusBackCommand = byteArrayOf(0x30, 0x30, 0x44) // "00D"

    /**
     * Pushes gear changes broadcast inside the app into the view model's speed while this screen
     * is alive.
     */
    private val gearUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter already limits delivery to this action, so this check is a second guard
            // against other intents.
            if (intent.action == "com.example.myapplication.GEAR_UPDATE") {
                // A missing extra falls back to gear 1, the same default onCreate uses.
                val receivedGear = intent.getIntExtra("gear_value", 1)
                if (::viewModel.isInitialized) {
                    viewModel.updateSpeed(receivedGear)
                }
            }
        }
    }

    // 数据接收广播
    private val dataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a "data" string extra is dropped by the elvis return, so the
            // view model only ever sees non-null text.
            if (intent.action == "com.example.myapplication.BLUETOOTH_DATA_RECEIVED") {
                val rawData = intent.getStringExtra("data") ?: return

                if (::viewModel.isInitialized) {
                    // 转交给 ViewModel 处理
                    viewModel.onBluetoothDataReceived(rawData)
                }
                }
        }
    }

    /**
     * Resources for this activity resolve through the context that LocaleHelper returns. This has
     * to happen here, before any string or layout is loaded.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapContextWithSavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // History storage gets the application context before the view model exists. The
        // application context avoids holding this activity beyond its lifetime.
        FocusHistoryManager.init(applicationContext)
        viewModel = ViewModelProvider(this).get(FocusViewModel::class.java)
        // The launching intent's gear seeds the speed shown on screen. An intent without the extra
        // gives gear 1.
        viewModel.updateSpeed(intent.getIntExtra("current_gear", 1))

        // 注册档位广播
        val gearFilter = IntentFilter("com.example.myapplication.GEAR_UPDATE")
        // From Android 13 (API 33), a receiver registered at runtime must say whether it is
        // exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gearUpdateReceiver, gearFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(gearUpdateReceiver, gearFilter)
        }

        // 注册数据广播
        val dataFilter = IntentFilter("com.example.myapplication.BLUETOOTH_DATA_RECEIVED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataReceiver, dataFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(dataReceiver, dataFilter)
        }

        setContent {
            MyApplicationTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The back arrow sends the back command before finish(), while the activity
                    // can still reach the connection. System back is not routed here.
                    FocusScreen(
                        // 返回时发送返回指令并关闭页面
                        onBackClick = {
                            sendBackCommand()
                            finish()
                        },
                        activity = this,
                        viewModel = viewModel
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The link is checked each time the screen returns to the foreground, for example after
        // coming back from MainActivity. A dead link only produces a toast and does not block the
        // screen.
        val isConnected = refreshBluetoothConnection()

        if (!isConnected) {
            Toast.makeText(this, "蓝牙未连接", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // runCatching swallows the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered, so teardown cannot crash here.
        runCatching { unregisterReceiver(gearUpdateReceiver) }
        runCatching { unregisterReceiver(dataReceiver) }
    }

    /**
     * Lint's permission warning is suppressed. A SecurityException or any other failure from the
     * write is caught below and becomes a log line and a toast.
     */
    @SuppressLint("MissingPermission")
    fun sendData(data: ByteArray) {
        // Refreshing first makes the write use MainActivity's current objects. A false result
        // means both cached fields were just cleared.
        val connected = refreshBluetoothConnection()
        if (!connected) {
            Log.w(TAG, "发送数据前检测到蓝牙未连接")
            Toast.makeText(this, "蓝牙未连接，指令未发送", Toast.LENGTH_SHORT).show()
            return
        }

        // The fields are copied to locals so the null check smart-casts. After a true refresh both
        // are non-null, so this branch is a second guard.
        val gatt = bluetoothGatt
        val char = txCharacteristic
        if (gatt == null || char == null) {
            Log.e(TAG, "发送数据失败：GATT 或特征值为空")
            Toast.makeText(this, "蓝牙未连接，指令未发送", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // The value is set on the characteristic before the write is queued. The logged
            // Boolean only says whether Android started the write, not whether the device received
            // it.
            char.value = data
            val result = gatt.writeCharacteristic(char)
            Log.d(TAG, "发送数据结果: $result")
        } catch (e: Exception) {
            Log.e(TAG, "发送数据失败", e)
            Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fixed-command wrapper so callers outside the activity can stop without touching the byte
     * arrays. It shares sendData's connection check and toasts.
     */
    fun sendStopCommand() {
        sendData(focusStopCommand)
    }

    /**
     * Used by the back arrow in onCreate, just before finish().
     */
    fun sendBackCommand() {
        sendData(focusBackCommand)
    }

    /**
     * Returns true only when three conditions hold: MainActivity supplies a GATT, the system
     * reports that device as connected on the GATT profile, and a write characteristic exists. For
     * example, a GATT whose device reads STATE_DISCONNECTED, or a state lookup that throws,
     * returns false and clears both fields.
     */
    private fun refreshBluetoothConnection(): Boolean {
        bluetoothGatt = MainActivity.getBluetoothGatt()
        txCharacteristic = MainActivity.getTxCharacteristic()

        val gatt = bluetoothGatt
        if (gatt == null) {
            txCharacteristic = null
            return false
        }

        // Asks BluetoothManager instead of trusting the held object, because a BluetoothGatt
        // instance can outlive its connection.
        val connectionState = try {
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            manager.getConnectionState(gatt.device, BluetoothProfile.GATT)
        } catch (e: Exception) {
            Log.e(TAG, "获取专注模式蓝牙状态失败", e)
            BluetoothProfile.STATE_DISCONNECTED
        }

        val isAlive = connectionState == BluetoothProfile.STATE_CONNECTED

        // Holding a live GATT is not enough: a connected device with no characteristic still
        // counts as disconnected, and both fields are cleared.
        return if (isAlive && txCharacteristic != null) {
            true
        } else {
            bluetoothGatt = null
            txCharacteristic = null
            false
        }
    }
}

/**
 * Focus mode screen. It hands the view model's commands to the activity's sendData, routes the
 * motion data of both legs into the view model, and shows the stats, the start/stop control and
 * the per-leg bars.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FocusScreen(
    onBackClick: () -> Unit,
    activity: FocusActivity,
    viewModel: FocusViewModel = viewModel()
) {
    // Keyed on Unit, so this runs once when FocusScreen enters composition. Both child coroutines
    // run in the effect's scope and are cancelled when the screen leaves composition.
    LaunchedEffect(Unit) {
        // The view model's commands (start, speed steps) go out through the activity's sendData,
        // which shows a toast when the link is down.
        viewModel.sendCommandCallback = SendDataLambda(activity)
        // Each leg is collected in its own coroutine, so a collector that suspends for one leg
        // does not hold up the other.
        launch {
            collectLeftLegData(viewModel)
        }
        launch {
            collectRightLegData(viewModel)
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { FocusActivityTitle() },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        FocusActivityBackIcon()
                    }
                },
                actions = {
                    HistoryButtonContent(activity) {
                        FocusActivityHistoryIcon()
                    }
                    val isConnected = BluetoothSessionManager.connectionState == MainActivity.ConnectionState.CONNECTED
                    IconButton(
                        onClick = {
                            if (!isConnected) {
                                // A tap opens MainActivity only while disconnected, with a
                                // from_focus extra set to true. While connected, the icon ignores
                                // taps and just shows green.
                                val intent = Intent(activity, MainActivity::class.java)
                                intent.putExtra("from_focus", true)
                                activity.startActivity(intent)
                            }
                        },
                        modifier = Modifier.size(56.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Bluetooth,
                            contentDescription = if (isConnected) "已连接" else "未连接",
                            tint = if (isConnected) Color(0xFF4CAF50) else Color(0xFFF44336),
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
            // Stop: the legs stop, then the activity sends the stop command
            FocusControl(viewModel, StopFocusClick(viewModel, activity))

            // The weighted spacer takes all remaining height, which pushes the leg indicators to
            // the bottom of the column.
            Spacer(modifier = Modifier.weight(1f))

            // Leg Indicators
            LegIndicators(viewModel)

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

@Composable
fun StatsCard(viewModel: FocusViewModel) {
    // Speed is shown as a gear number, and the buttons below compare it with the 1 and 5 bounds.
    val speed by viewModel.rehabSpeed.collectAsState()
    // The labels read the same States, so each flow is collected once.
    val angleState = viewModel.targetAngle.collectAsState()
    val forceState = viewModel.rehabForce.collectAsState()
    val angle by angleState
    val force by forceState
    // completionRate holds the raw value. Its text comes from the view model's
    // formatCompletionRate, not from a format here.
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
                    // Speed can change only while no leg is active. The view model keeps it in 1..5
                    // and sends "004"/"003" for each step it makes.
                    val isIdle = currentLeg == LegState.None
                    IconButton(
                        onClick = DecreaseSpeedClick(viewModel),
                        modifier = Modifier.size(32.dp).semantics { contentDescription = "减速" },
                        enabled = isIdle && speed > 1
                    ) {
                        FocusActivityMinusLabel()
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    IconButton(
                        onClick = IncreaseSpeedClick(viewModel),
                        modifier = Modifier.size(32.dp).semantics { contentDescription = "加速" },
                        enabled = isIdle && speed < 5
                    ) {
                        FocusActivityPlusLabel()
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
                // String.format uses the default locale, so the decimal separator follows the
                // device; the angle always shows one decimal place, e.g. 47.5°.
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
                    // The angle moves in 5° steps within 0..130. Both buttons are disabled at the
                    // bounds and whenever a leg is active.
                    IconButton(
                        onClick = DecreaseTargetAngleClick(viewModel),
                        modifier = Modifier.size(32.dp).semantics { contentDescription = "上一个角度" },
                        enabled = isIdle && angle > 0f
                    ) {
                        // The labels get the State object rather than its value, so they read it
                        // inside their own composition scope.
                        DecreaseAngleLabel(isIdle, angleState)
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    IconButton(
                        onClick = IncreaseTargetAngleClick(viewModel),
                        modifier = Modifier.size(32.dp).semantics { contentDescription = "下一个角度" },
                        enabled = isIdle && angle < 130f
                    ) {
                        IncreaseAngleLabel(isIdle, angleState)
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
                // Force is shown as a gear number like speed; the buttons below test it against 3
                // and 5.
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
                    // Force is kept in 3..5 by the view model, as with speed. The labels repeat the
                    // enabled condition so the disabled state looks grey.
                    val isIdle = currentLeg == LegState.None
                    IconButton(
                        onClick = DecreaseForceClick(viewModel),
                        modifier = Modifier.size(32.dp).semantics { contentDescription = "减力度" },
                        enabled = isIdle && force > 3
                    ) {
                        DecreaseForceLabel(isIdle, forceState)
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    // At force 5 this button is disabled even when idle, and at 3 the decrease
                    // button is; between them both work while no leg is active.
                    IconButton(
                        onClick = IncreaseForceAction(viewModel),
                        modifier = Modifier.size(32.dp).semantics { contentDescription = "加力度" },
                        enabled = isIdle && force < 5
                    ) {
                        PlusLabel(isIdle, forceState)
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
                // Completion has no buttons; it only changes when the view model updates
                // completionRate.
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

@Composable
fun FocusControl(viewModel: FocusViewModel, onStopClick: () -> Unit) {
    val currentLeg by viewModel.currentLeg.collectAsState()

    // Start and stop share one slot. The start button exists only while no leg is active, so a
    // second start cannot be tapped during a run.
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
        // Stop uses the error color and runs the handler passed in by FocusScreen.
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

@Composable
fun LegIndicators(viewModel: FocusViewModel) {
    // Each of the four flows is collected separately. A change in either leg's progress or status
    // recomposes this row and passes fresh values down.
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
 * progress is used both as the fill's share of the bar height and as the blend factor for the
 * running color. For example, 0.5 while Running fills half the bar with a color halfway between
 * green and red.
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
        // Idle and Stopped fill with the same light grey as the track, so the bar looks empty and
        // only the letter stands out.
        FocusLegStatus.Idle, FocusLegStatus.Stopped -> Color.LightGray
        FocusLegStatus.Running -> {
            // Gradient from green (#66BB6A) to red (#E53935)
            val green = Color(0xFF66BB6A)
            val red = Color(0xFFE53935)
            // At progress 0 the fill is pure green and at 1 pure red, so the color shifts as the
            // leg moves through its range.
            lerp(green, red, progress)
        }
        FocusLegStatus.Achieved -> Color(0xFF2E7D32) // Green
        FocusLegStatus.Missed -> Color(0xFFC62828) // Red
    }

    // Text color on the bar
    val textOnBarColor = when (status) {
        // Black text for Running and Achieved, white for every other status: Idle, Stopped and
        // Missed.
        FocusLegStatus.Running, FocusLegStatus.Achieved -> Color.Black
        else -> Color.White
    }

    // The background draws the rounded grey track, and clip keeps the bottom-aligned fill inside
    // the same corners. aspectRatio 0.85 makes the bar's height follow its width.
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
                // The leg letter sits centred over the fill at a fixed 80sp. It stays in place at
                // any progress, and only its color changes with the status.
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

        // The label under the bar comes from getLegStatusLabel, so the status wording lives in the
        // view model.
        Text(
            text = statusText,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
