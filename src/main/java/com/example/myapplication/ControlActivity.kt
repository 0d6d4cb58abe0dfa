/*
 * Runs the control screen for one Bluetooth LE device: it holds a GATT link, turns buttons,
 * joystick moves and recognised speech into byte commands, and exposes connection state as Compose
 * state. Command bytes from sendHexData and executeTimedCommand go through enqueueWrite into
 * pendingWrites, and drainPendingWrites sends one at a time, with completeWrite releasing the
 * next. gattCallback, bluetoothStateReceiver and a 500 ms poll can each start reconnectToDevice,
 * whose isReconnecting flag absorbs repeats. A GATT shared through MainActivity and
 * BluetoothSessionManager is not closed here. Speech is recorded as 16 kHz PCM on one worker
 * thread and parsed into single, timed or sequenced commands.
 */
package com.example.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.core.os.BuildCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import kotlin.math.abs

/**
 * Lint's MissingPermission check is switched off for the whole class. The calls that start or
 * cancel discovery or open a connection go through safeIsDiscovering, safeCancelDiscovery,
 * safeStartDiscovery and safeConnectGatt, which turn a SecurityException into a logged false or
 * null result.
 */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
class ControlActivity : ComponentActivity() {

    // 系统配置
    companion object {
        private const val TAG = "ControlActivity"
        
        // 连接状态常量
        const val STATUS_CONNECTED = "已连接"
        const val STATUS_DISCONNECTED = "已断开"
        const val STATUS_CONNECTING = "正在连接"
        const val STATUS_ERROR = "连接失败"
        const val STATUS_SEARCHING = "正在搜索设备"
        const val STATUS_TIMEOUT = "连接超时"
        
        // 蓝牙UUID
        private val SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805F9B34FB")
        /**
         * The service with SERVICE_UUID must hold both characteristics. TX_CHARACTERISTIC_UUID is
         * the one drainPendingWrites writes command bytes to. RX_CHARACTERISTIC_UUID is the one
         * whose notifications onCharacteristicChanged reads as UTF-8 text.
         */
        private val TX_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB") // Write
        private val RX_CHARACTERISTIC_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805F9B34FB") // Notify

        private const val SPEECH_REQUEST_CODE = 100
        /**
         * onCreate, onCharacteristicChanged and gearUpdateReceiver use the literal strings
         * "ControlPrefs", "current_gear", "assist_sensitivity" and "therapy_gear" rather than
         * these constants. A value changed here must also be changed at those call sites, or
         * stored settings stop lining up.
         */
        private const val PREFS_NAME = "ControlPrefs"
        private const val KEY_CURRENT_GEAR = "current_gear"
        private const val KEY_CURRENT_ASSIST_MODE = "current_assist_mode"
        private const val KEY_SYSTEM_MODE = "system_mode"
        private const val KEY_ASSIST_SENSITIVITY = "assist_sensitivity"
        private const val KEY_THERAPY_GEAR = "therapy_gear"
        
        // 音频录制参数
        private const val SAMPLE_RATE = 16000
        /**
         * With SAMPLE_RATE 16000, mono and 16-bit samples, the recorder produces 16000 × 2 = 32000
         * bytes per second. Three seconds of speech therefore gives about 96000 bytes in
         * audioBuffer.
         */
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        
        // 指令常量
        private const val CMD_START = "START"
        /**
         * sendCommand and the voice parsers match on string literals equal to these values, not on
         * the constants. Changing a value here does not change which words sendCommand accepts.
         */
        private const val CMD_STOP = "STOP"
        private const val CMD_JOYSTICK = "JOY"
        private const val CMD_BACKWARD = "BACKWARD"
        private const val CMD_FORWARD = "FORWARD"
        private const val CMD_SPEED_UP = "SPEED_UP"
        private const val CMD_SPEED_DOWN = "SPEED_DOWN"
        private const val CMD_HORN = "HORN"
        private const val CMD_LIFT_UP = "LIFT_UP"
        private const val CMD_LIFT_DOWN = "LIFT_DOWN"
        private const val CMD_LIFT_STOP = "LIFT_STOP"
        private const val CMD_ASSIST_FULL = "ASSIST_FULL"
        private const val CMD_ASSIST_RIGHT = "ASSIST_RIGHT"
        private const val CMD_ASSIST_LEFT = "ASSIST_LEFT"
        private const val CMD_RESISTANCE_FULL = "RESISTANCE_FULL"
        private const val CMD_RESISTANCE_RIGHT = "RESISTANCE_RIGHT"
        private const val CMD_RESISTANCE_LEFT = "RESISTANCE_LEFT"
        private const val CMD_LEARNING_FULL = "LEARNING_FULL"
        private const val CMD_LEARNING_RIGHT = "LEARNING_RIGHT"
        private const val CMD_LEARNING_LEFT = "LEARNING_LEFT"
        
        // 模式切换和灵敏度指令
        private const val CMD_SWITCH_TO_ASSIST = "SWITCH_TO_ASSIST"
        private const val CMD_SWITCH_TO_RESISTANCE = "SWITCH_TO_RESISTANCE"
        private const val CMD_SWITCH_TO_LEARNING = "SWITCH_TO_LEARNING"
        private const val CMD_SENSITIVITY_LOW = "SENSITIVITY_LOW"
        private const val CMD_SENSITIVITY_MEDIUM = "SENSITIVITY_MEDIUM"
        private const val CMD_SENSITIVITY_HIGH = "SENSITIVITY_HIGH"
        
        // 配置参数
        private const val CONTINUOUS_SEND_DELAY = 50L

        /**
         * This is the pause between reconnectToDevice dropping the old GATT reference and issuing
         * the new connectGatt. The pending call sits on scanHandler, so any
         * removeCallbacksAndMessages(null) on that handler before it fires cancels the attempt.
         */
        private const val RECONNECT_DELAY_MS = 800L

        /** 兜底重连间隔 */
        private const val RECONNECT_RETRY_INTERVAL_MS = 10000L

    }

    // UI状态
    var deviceName by mutableStateOf("未知设备")
        private set
    /**
     * The address comes from the launching intent. reconnectToDevice refuses to run while it is
     * empty and sets connectionStatus to ERROR instead. ACTION_FOUND matches scanned devices
     * against it, ignoring case.
     */
    var deviceAddress by mutableStateOf("")
    /**
     * Starts as CONNECTED, but onCreate replaces it at once with CONNECTED or CONNECTING,
     * depending on whether MainActivity.getBluetoothGatt() returned a connection. The GATT
     * callbacks post their changes to the main looper before setting it.
     */
    var connectionStatus by mutableStateOf(ControlConnectionState.CONNECTED) // 默认已连接
        private set
    /**
     * True from the moment reconnectToDevice commits to reconnecting until a CONNECTED state
     * arrives through gattCallback, the connection-state broadcast or syncConnectionState. While
     * it is true, further reconnectToDevice calls return at once, ACTION_FOUND results are acted
     * on, and scheduleReconnectRetry keeps rescheduling itself.
     */
    var isReconnecting by mutableStateOf(false)
        private set

    // 蓝牙相关
    private val bluetoothAdapter by lazy { 
        (getSystemService(BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter 
    }
    /**
     * Holds either the shared connection from MainActivity.getBluetoothGatt() or one this activity
     * opened itself with safeConnectGatt. reconnectToDevice, scheduleReconnectRetry and
     * connectToDevice compare it by identity with BluetoothSessionManager.bluetoothGatt and close
     * it only when it is not that shared object.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * The characteristic that queued writes go to. It is refilled from
     * MainActivity.getTxCharacteristic(), from onServicesDiscovered, from printGattInfo's walk
     * over services, and from the fallbacks in manuallyGetCharacteristic and
     * initializeBluetoothServices. enqueueWrite falls back to the shared one while this is null.
     */
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * These two flags let onResume, onPause and onDestroy register and unregister each receiver at
     * most once. unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private var stateReceiverRegistered = false
    private var gearReceiverRegistered = false
    /**
     * Set only after safeStartDiscovery succeeds, and cleared by stopBluetoothScan.
     * startBluetoothScan checks it so that a second discovery is not started.
     */
    private var isScanning = false
    /**
     * Hosts the delayed connectGatt from reconnectToDevice and the whole scheduleReconnectRetry
     * chain. Each removeCallbacksAndMessages(null) on it, as done on connection, in
     * connectToDevice and in reconnectToDevice, cancels every pending reconnect attempt together.
     */
    private val scanHandler = Handler(Looper.getMainLooper())
    /**
     * continuousSendTask is the self-reposting runnable built by startContinuousSending, and
     * continuousSendData holds the bytes it resends. stopContinuousSending nulls both. The
     * runnable reads the data field on each tick rather than capturing the array.
     */
    private var continuousSendTask: Runnable? = null
    private var continuousSendData: ByteArray? = null
    /**
     * A separate handler for the repeat loop, so clearing it in onCreate and onDestroy does not
     * touch the reconnect or write-timeout callbacks on the other handlers.
     */
    private val continuousSendHandler = Handler(Looper.getMainLooper())
    
    // 数据写入队列，确保数据发送的顺序性
    private val pendingWrites = ArrayDeque<PendingWrite>()
    /**
     * The write currently handed to the GATT. It is kept so that completeWrite can push it back to
     * the front of pendingWrites with a higher retryCount when it fails.
     */
    private var activeWrite: PendingWrite? = null
    
    /**
     * Guards drainPendingWrites so that only one characteristic write is outstanding at a time,
     * because the Android GATT client refuses a new writeCharacteristic while another operation is
     * pending. It is reset by completeWrite, by disconnects, by reconnectToDevice and in
     * onDestroy.
     */
    private var isWriteInFlight = false
    /**
     * Carries the per-write timeout and the 120 ms retry delay. completeWrite clears it first, so
     * a late timeout cannot complete the following write.
     */
    private val writeHandler = Handler(Looper.getMainLooper())

    
    // 连接监控相关
    private val connectionMonitorRunnable = object : Runnable {
        // Re-posts itself every 500 ms while the activity is alive. onResume removes any earlier
        // copy before posting, and onPause and onDestroy remove it.
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                monitorConnectionState() //监测蓝牙连接状态
                connectionMonitorHandler.postDelayed(this, 500)
            }
        }
    }
    private val connectionMonitorHandler = Handler(Looper.getMainLooper())
    /**
     * Counts the consecutive monitor readings that found the GATT not connected. Any CONNECTED or
     * CONNECTING reading resets it to 0.
     */
    private var consecutiveDisconnectCount = 0
    /**
     * With the 500 ms poll, monitorConnectionState needs three not-connected readings in a row, at
     * about 0, 500 and 1000 ms, before it calls reconnectToDevice. A single stale reading does not
     * start a reconnect.
     */
    private val DISCONNECT_CONFIRM_THRESHOLD = 3 // 需要连续确认的次数
    
    // 语音识别状态
    // 是否监听语音识别
    var isListening by mutableStateOf(false)
        private set
    // 语音识别文本缓存
    var recognizedText by mutableStateOf("")
    // 语音识别执行结果
    var voiceCommandResult by mutableStateOf("")
        private set

    
    // 状态管理
    var currentAssistMode by mutableStateOf("助力模式")
    /**
     * The shown gear. Dial data from the device is clamped to 1–5, and the voice SPEED_UP and
     * SPEED_DOWN branches keep it within 1–5. gearUpdateReceiver stores any value other than -1 as
     * received.
     */
    var currentGear by mutableStateOf(1)
    /**
     * processVoiceCommand sets this to 0 for the assist commands, 1 for the resistance commands
     * and 2 for the learning commands. onCreate resets it to 0 on every launch.
     */
    var currentSystemMode by mutableStateOf(0)
    var assistSensitivity by mutableStateOf(2) // 1: 低, 2: 中, 3: 高，默认中档
    var therapyGear by mutableStateOf(1) // 治疗指令档位
    
    // UI状态
    // 记录当前所在页面索引
    var currentPageIndex by mutableStateOf(0) // 当前显示的页面索引
    @Volatile private var isRecording = false
    
    // 偏好设置
    lateinit var sharedPreferences: SharedPreferences
    
    // 音频录制
    private var audioRecord: AudioRecord? = null
    // 单线程池
    private val recordingThread = java.util.concurrent.Executors.newSingleThreadExecutor()

    // 百度语音服务
    private val baiduVoiceService = BaiduVoiceService()

    // 音频缓存相关
    private val audioBuffer = mutableListOf<ByteArray>()

    // 权限申请启动器
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // A grant only logs here and does not start recording, so startVoiceRecognition has to
            // be called again after the user allows access.
            Log.d("ControlActivity", "录音权限已授予")
        } else {
            showToast(getString(R.string.voice_permission_required))
        }
    }

    // 蓝牙回调与广播接收器

    //---------------- (GATT 回调) ----------------
    private val gattCallback = object : BluetoothGattCallback() {
        // Handles link changes on the thread the Bluetooth stack calls back on. Compose state is
        // changed inside posts to the main looper, while the shared-session fields and the write
        // queue are updated directly on this thread. DISCONNECTING falls into the else branch,
        // like DISCONNECTED.
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i("ControlActivity", "Connected to GATT server.")
                    // Once connected, any discovery started for reconnection is stopped. The
                    // pending callbacks on scanHandler, including the scheduleReconnectRetry
                    // chain, are dropped.
                    stopBluetoothScan()
                    scanHandler.removeCallbacksAndMessages(null)
                    // 设置连接优先级为高优先级
                    try {
                        // A refused or failing priority request is only logged, and the connection
                        // goes ahead either way.
                        val priorityResult = gatt.requestConnectionPriority(
                            BluetoothGatt.CONNECTION_PRIORITY_HIGH
                        )
                        Log.d("ControlActivity", "请求高优先级连接结果: $priorityResult")
                    } catch (e: Exception) {
                        Log.e("ControlActivity", "请求高优先级连接失败", e)
                    }

                    // Storing the GATT in both places makes this connection the shared one. Later
                    // identity checks against BluetoothSessionManager.bluetoothGatt then treat it
                    // as shared and do not close it.
                    bluetoothGatt = gatt
                    BluetoothSessionManager.bluetoothGatt = gatt
                    BluetoothSessionManager.lastConnectedTime = System.currentTimeMillis()
                    BluetoothSessionManager.connectionStartedAt = System.currentTimeMillis() // 记录连接开始时间
                    MainActivity.updateConnectionState(MainActivity.ConnectionState.CONNECTED)
                    sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                        putExtra("state", MainActivity.ConnectionState.CONNECTED.name)
                        setPackage(packageName)
                    })
                    // isReconnecting is cleared here on the main thread. Only after that does the
                    // next scheduleReconnectRetry round end its chain and reconnectToDevice accept
                    // new requests.
                    Handler(Looper.getMainLooper()).post {
                        isReconnecting = false
                        connectionStatus = ControlConnectionState.CONNECTED
                        DataStatsManager.startTracking(this@ControlActivity)
                        Log.d("ControlActivity", "蓝牙连接成功，开始追踪使用时长")
                    }

                    // Service discovery is requested from a separate post after the state update.
                    // Its result arrives in onServicesDiscovered, which fills txCharacteristic and
                    // enables RX notifications.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            val discoverResult = gatt.discoverServices()
                            Log.d("ControlActivity", "开始发现服务: $discoverResult")
                        } catch (e: Exception) {
                            Log.e("ControlActivity", "发现服务异常", e)
                        }
                    }
                }

                // Only the UI state changes here. isReconnecting and the write queue are left as
                // they are.
                BluetoothProfile.STATE_CONNECTING -> {
                    Handler(Looper.getMainLooper()).post {
                        connectionStatus = ControlConnectionState.CONNECTING
                    }
                }

                else -> {
                    Log.i("ControlActivity", "Disconnected from GATT server.")
                    // Queued writes are dropped on any state that is not connected or connecting,
                    // so commands issued before the drop are not sent after reconnection.
                    scanHandler.removeCallbacksAndMessages(null)
                    // 停止可能正在进行的扫描
                    stopBluetoothScan()
                    pendingWrites.clear()
                    activeWrite = null
                    isWriteInFlight = false
                    writeHandler.removeCallbacksAndMessages(null)
                    BluetoothConnectionCoordinator.clearSharedConnection(gatt)

                    // Tracking stops, and other screens are told DISCONNECTED through the
                    // package-limited broadcast. A reconnect then starts unless the activity is
                    // finishing; reconnectToDevice returns early if one is already running.
                    Handler(Looper.getMainLooper()).post {
                        connectionStatus = ControlConnectionState.DISCONNECTED
                        // 停止追踪使用时长
                        DataStatsManager.stopTracking(this@ControlActivity)
                        Log.d("ControlActivity", "蓝牙连接断开，停止追踪使用时长")
                        MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                        sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                            putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
                            setPackage(packageName)
                        })
                        if (!isFinishing) {
                            reconnectToDevice()
                        }
                    }
                }
            }
        }

        // Reports the result of the single outstanding write to completeWrite. GATT_SUCCESS
        // finishes the write. Any other status counts as a failure and may put the write back in
        // the queue for another try.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            when (status) {
                // 在 Android 中，status == 0 (即 BluetoothGatt.GATT_SUCCESS) 就表示写入操作已经成功完成。
                BluetoothGatt.GATT_SUCCESS -> {
                    // characteristic.value holds the bytes last set on this characteristic object,
                    // which on the queued path are those of the write that just finished.
                    Log.d("ControlActivity", "特征值写入成功: ${bytesToHex(characteristic.value)}")
                    completeWrite(true)
                }

                else -> {
                    Log.e("ControlActivity", "特征值写入失败，状态码: $status")
                    completeWrite(false)

                }
            }
        }

        // On success it runs printGattInfo, then looks up SERVICE_UUID for TX and RX; a missing
        // service or TX sets ERROR and shows a toast. A second check one second later calls
        // manuallyGetCharacteristic if txCharacteristic is still null. A failed discovery status
        // only reports ERROR and is not retried here.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)

            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    Log.i("ControlActivity", "服务发现成功")

                    // 打印所有服务和特征值，以便调试
                    printGattInfo()
                    // 查找目标服务
                    val targetService =
                        gatt.getService(SERVICE_UUID)
                    if (targetService != null) {
                        Log.d(
                            "ControlActivity", "找到服务: ${targetService.uuid}"
                        )
                        // 找到服务后，查找TX特征值
                        val txChar =
                            targetService.getCharacteristic(TX_CHARACTERISTIC_UUID)
                        if (txChar != null) {
                            Log.d(
                                "ControlActivity", "找到TX特征值: ${txChar.uuid}"
                            )
                            // printGattInfo may already have set txCharacteristic from whichever
                            // service it met first with this UUID. This assignment takes the one
                            // inside the SERVICE_UUID service.
                            txCharacteristic = txChar

                            // 确认特征值属性
                            try {
                                val properties = txChar.properties
                                Log.d(
                                    "ControlActivity", "TX特征值属性: $properties"
                                )

                                // 检查TX特征值是否支持写入操作
                                if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 &&
                                    (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0
                                ) {
                                    Log.w(
                                        "ControlActivity",
                                        "警告：TX特征值不支持标准写入操作，但我们仍将尝试写入"
                                    )
                                }

                                // 强制设置写入类型为DEFAULT
                                txChar.writeType =
                                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                // The WRITE_TYPE_DEFAULT set here does not last.
                                // drainPendingWrites sets writeType again before every write and
                                // chooses WRITE_TYPE_NO_RESPONSE whenever the characteristic
                                // advertises it.
                                Log.d(
                                    "ControlActivity", "强制设置写入类型为DEFAULT"
                                )

                                // 更新MainActivity中的txCharacteristic
                                MainActivity.setTxCharacteristic(txChar)
                            } catch (e: Exception) {
                                Log.e("ControlActivity", "设置写入类型失败", e)
                            }
                        } else {
                            Log.e("ControlActivity", "TX特征值未找到")
                            // A missing TX is reported as ERROR, but the RX notifications below
                            // are still set up, so incoming data can arrive while sending is not
                            // possible.
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(
                                    applicationContext,
                                    getString(R.string.toast_cant_find_tx),
                                    Toast.LENGTH_LONG
                                ).show()
                                connectionStatus = ControlConnectionState.ERROR
                            }
                        }

                        // 设置RX特征值通知
                        val rxChar = targetService.getCharacteristic(
                            RX_CHARACTERISTIC_UUID
                        )
                        // Enabling notifications takes two steps. setCharacteristicNotification
                        // tells the local stack to deliver them. Writing ENABLE_NOTIFICATION_VALUE
                        // to the standard client characteristic configuration descriptor, UUID
                        // 2902, asks the device to send them.
                        if (rxChar != null) {
                            Log.d(
                                "ControlActivity", "找到RX特征值: ${rxChar.uuid}"
                            )
                            // 确保已设置RX特征值通知
                            val notificationSet =
                                gatt.setCharacteristicNotification(rxChar, true)
                            Log.d(
                                "ControlActivity", "设置通知结果: $notificationSet"
                            )

                            // The descriptor write is a GATT operation of its own. A queued
                            // characteristic write issued while it is pending is refused by
                            // writeCharacteristic and goes through completeWrite's retry after 120
                            // ms.
                            try {
                                val descriptor = rxChar.getDescriptor(
                                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                                )
                                if (descriptor != null) {
                                    descriptor.value =
                                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    val writeDescriptorResult =
                                        gatt.writeDescriptor(descriptor)
                                    Log.d(
                                        "ControlActivity",
                                        "写入通知描述符结果: $writeDescriptorResult"
                                    )
                                } else {
                                    Log.e(
                                        "ControlActivity", "无法获取通知描述符"
                                    )
                                }
                            } catch (e: Exception) {
                                Log.e("ControlActivity", "设置描述符失败", e)
                            }
                        } else {
                            Log.e("ControlActivity", "RX特征值未找到")
                        }
                    } else {
                        Log.e("ControlActivity", "服务未找到")
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                applicationContext,
                                getString(R.string.toast_cant_find_service),
                                Toast.LENGTH_LONG
                            ).show()
                            connectionStatus = ControlConnectionState.ERROR
                        }
                    }

                    // 短暂延迟后再次检查TX特征值，确保它已准备好
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The delayed check runs one second after discovery whether or not TX was
                        // found. If txCharacteristic is still null, manuallyGetCharacteristic
                        // tries the shared and cached sources.
                        if (!isFinishing && txCharacteristic != null) {
                            Log.d(
                                "ControlActivity", "服务发现完成，特征值已就绪"
                            )
                        } else if (txCharacteristic == null) {
                            Log.e(
                                "ControlActivity",
                                "服务发现完成但TX特征值仍然不可用，尝试手动获取"
                            )
                            manuallyGetCharacteristic()
                        }
                    }, 1000)
                }

                else -> {
                    // A failed discovery leaves txCharacteristic as it was. sendCommand and
                    // enqueueWrite try to recover it when the next command is sent.
                    Log.e("ControlActivity", "服务发现失败，状态码: $status")
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.toast_service_discovery_failed),
                            Toast.LENGTH_LONG
                        ).show()
                        connectionStatus = ControlConnectionState.ERROR
                    }
                }
            }
        }

        // Only notifications from RX_CHARACTERISTIC_UUID are handled. The bytes are read as UTF-8
        // and trimmed, then checked against two prefixes. The same text is always rebroadcast
        // afterwards, so other screens also see motion and dial lines.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)

            // If it's the RX characteristic we care about
            if (characteristic.uuid == RX_CHARACTERISTIC_UUID) { // The UUID of the notify characteristic
                val data = characteristic.value
                val dataStr = String(data, Charsets.UTF_8).trim()
                Log.d("ControlActivity", "接收到设备数据: $dataStr")

                // --- 运动数据解析 ---
                if (dataStr.startsWith("M1") || dataStr.startsWith("M2")) {
                    // Lines beginning with M1 or M2 are passed to
                    // MotionDataManager.parseMotionData together with this activity. The dial
                    // check below still runs on the same text.
                    Log.d("ControlActivity", "检测到运动数据，开始解析")
                    MotionDataManager.parseMotionData(dataStr, this@ControlActivity) // this@ControlActivity 指向当前 Activity
                }
                // --- 运动数据解析结束 ---

                // Process data
                if (dataStr.startsWith("dw:")) {
                    try {
                        val numericValue = dataStr.substringAfter("dw:").trim()
                        val floatValue = numericValue.toFloatOrNull()
                        if (floatValue != null) {
                            // 转换旋钮值到档位(1-5)
                            val gearFromDial = (floatValue - 1.0f) * 2 + 1.5f // +1.5f for rounding to nearest gear
                            // Maps the dial value v to a gear with toInt((v − 1) × 2 + 1.5), then
                            // clamps it to 1–5; toInt truncates toward zero. Examples: 1.0 → 1.5 →
                            // 1; 2.0 → 3.5 → 3; 2.5 → 4.5 → 4; 3.0 → 5.5 → 5; 0.0 → −0.5 → 0,
                            // clamped to 1. Text after "dw:" that is not a number is ignored.
                            val newGear = gearFromDial.toInt().coerceIn(1, 5)
                            Log.d("ControlActivity", "ControlActivity - 解析到挡位数据: $floatValue -> $newGear")
                            // The gear and its stored copy change on the main thread because this
                            // callback runs on another thread. The key is the same one onCreate
                            // reads.
                            Handler(Looper.getMainLooper()).post {
                                currentGear = newGear
                                sharedPreferences.edit().putInt("current_gear", newGear).apply()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("ControlActivity", "ControlActivity - 解析挡位数据失败", e)
                    }
                }

                // 通过广播将数据发送给其他Activity
                val intent = Intent("com.example.myapplication.BLUETOOTH_DATA_RECEIVED")
                // This data broadcast goes out for every RX notification, including ones that trim
                // to nothing. setPackage limits delivery to this app's package.
                intent.putExtra("data", dataStr)
                intent.setPackage(packageName) // 确保只发送给自己的应用
                sendBroadcast(intent)
            }
        }

        // Only logs the outcome. The MTU value is not stored or used to size writes.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("ControlActivity", "MTU 更改成功: $mtu")
            } else {
                Log.w("ControlActivity", "MTU 更改失败: $status")
            }
        }
    }

    /**
     * Handles the four actions registered in onResume. Discovery results count only while
     * reconnecting. An ACL disconnect is filtered through
     * BluetoothConnectionCoordinator.shouldHandleAclDisconnect. The app's connection-state
     * broadcast keeps this screen in step with changes announced anywhere in the app, including by
     * this activity itself.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Log.d("ControlActivity", "扫描完成")
                }

                BluetoothDevice.ACTION_FOUND -> {
                    // Outside a reconnect, ACTION_FOUND results are ignored.
                    if (!isReconnecting) return

                    val device = IntentExt.getParcelableExtraCompat<BluetoothDevice>(
                        intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                    )
                    device?.let {
                        val address = it.address
                        val name = it.name ?: "未知设备"
                        Log.d(
                            "ControlActivity",
                            "发现设备: $name - $address, 目标设备地址: ${deviceAddress}"
                        )

                        // A match on the saved address stops discovery and its pending scanHandler
                        // callbacks, then connects; connectToDevice repeats those two steps
                        // itself.
                        if (address.equals(deviceAddress, ignoreCase = true)) {
                            Log.d("ControlActivity", "找到目标设备 $name，尝试连接")
                            // 停止扫描
                            stopBluetoothScan()
                            // 移除扫描超时回调
                            scanHandler.removeCallbacksAndMessages(null)
                            // 更新UI状态，确保用户能看到连接中提示
                            Handler(Looper.getMainLooper()).post {
                                connectionStatus = ControlConnectionState.CONNECTING
                            }
                            // 连接设备
                            connectToDevice(it)
                        }
                    }
                }

                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device = IntentExt.getParcelableExtraCompat<BluetoothDevice>(
                        intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                    )

                    // shouldHandleAclDisconnect receives the saved address, the disconnected
                    // device's address and MainActivity.lastConnectedTime. When it returns false,
                    // the event is dropped with no change of state.
                    if (!BluetoothConnectionCoordinator.shouldHandleAclDisconnect(
                            deviceAddress,
                            device?.address,
                            MainActivity.lastConnectedTime
                        )
                    ) {
                        return
                    }

                    Log.d(
                        "ControlActivity",
                        "蓝牙设备断开连接: ${deviceAddress}"
                    )
                    // After the shared connection is cleared, the UI shows DISCONNECTED, and a
                    // reconnect starts only if none is running. reconnectToDevice would also
                    // refuse a duplicate.
                    BluetoothConnectionCoordinator.clearSharedConnection(bluetoothGatt)

                    Handler(Looper.getMainLooper()).post {
                        connectionStatus = ControlConnectionState.DISCONNECTED
                        MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                        sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                            putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
                            setPackage(packageName)
                        })
                        if (!isReconnecting) startReconnection()
                    }
                }


                "com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED" -> {
                    // The state name is parsed with valueOf inside runCatching, so a missing extra
                    // or an unknown name yields null and falls through to else with no effect.
                    when (
                        intent.getStringExtra("state")?.let {
                            runCatching { MainActivity.ConnectionState.valueOf(it) }.getOrNull()
                        }
                    ) {
                        // A CONNECTED announcement, whether from this activity's own callback or
                        // from elsewhere, ends any reconnect here and stops discovery.
                        // bluetoothGatt is not refreshed here; syncConnectionState in onResume
                        // picks up the shared GATT.
                        MainActivity.ConnectionState.CONNECTED -> {
                            Handler(Looper.getMainLooper()).post {
                                isReconnecting = false   // ✅ 关闭重连
                                connectionStatus = ControlConnectionState.CONNECTED  // ✅ UI同步变为已连接
                                stopBluetoothScan()      // ✅ 停止扫描
                                scanHandler.removeCallbacksAndMessages(null)  // ✅ 清除旧扫描超时回调
                            }
                        }

                        // reconnectToDevice sets isReconnecting before it broadcasts DISCONNECTED,
                        // so its own broadcast shows up here as SEARCHING rather than
                        // DISCONNECTED.
                        MainActivity.ConnectionState.DISCONNECTED -> {
                            Handler(Looper.getMainLooper()).post {
                                connectionStatus = (
                                    if (isReconnecting) ControlConnectionState.SEARCHING else ControlConnectionState.DISCONNECTED
                                )
                            }
                        }

                        MainActivity.ConnectionState.CONNECTING -> {
                            Handler(Looper.getMainLooper()).post {
                                connectionStatus = ControlConnectionState.CONNECTING
                            }
                        }

                        else -> Unit
                    }
                }
            }
        }
    }

    // 广播接收器：监听档位更新广播
    private val gearUpdateReceiver = object : BroadcastReceiver() {
        // Takes the gear from a GEAR_UPDATE broadcast. -1 is the default for a missing extra and
        // is ignored. Registered without a handler, so this runs on the main thread and can set
        // the Compose state directly.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.example.myapplication.GEAR_UPDATE") {
                val gear = intent.getIntExtra("gear_value", -1)
                if (gear != -1) {
                    Log.d("ControlActivity", "收到挡位更新广播: $gear")
                    currentGear = gear
                    // 同时更新本地存储
                    sharedPreferences.edit().putInt("current_gear", gear).apply()
                }
            }
        }
    }

    // 百度语音识别模式
    private var useIntentRecognizer = false

    /**
     * One queued command. retryCount is mutable, so completeWrite raises it on the same object
     * when it requeues a failed write. showUserError decides whether a final failure shows a
     * toast. Because data is a ByteArray, the generated equals compares arrays by reference.
     */
    private data class PendingWrite(
        val data: ByteArray,
        val showUserError: Boolean,
        var retryCount: Int = 0
    )

    /**
     * 启动重连流程：使用 connectGatt(autoConnect=true) 重连已获取的设备
     */
    private fun startReconnection() {
        /**
         * Only forwards to reconnectToDevice, so callers get the same early returns for an empty
         * address, a missing adapter or a reconnect already running.
         */
        reconnectToDevice()
    }

    /**
     * 使用 connectGatt(autoConnect=true) 直接重连已获取的设备，不需要扫描
     */
    private fun reconnectToDevice() {
        // The checks run in this order. An empty address and a missing adapter both end in ERROR
        // with isReconnecting false. A reconnect already running returns without changing
        // anything.
        if (deviceAddress.isEmpty()) {
            Log.e(TAG, "无法重连: 设备地址为空")
            isReconnecting = false
            connectionStatus = ControlConnectionState.ERROR
            return
        }

        // 如果已经在重连中，忽略新的请求
        if (isReconnecting) {
            Log.d(TAG, "重连已在进行中，忽略重复请求")
            return
        }

        val adapter = bluetoothAdapter
        if (adapter == null) {
            isReconnecting = false
            connectionStatus = ControlConnectionState.ERROR
            Log.e(TAG, "无法重连: 蓝牙适配器不可用")
            return
        }

        // 停止扫描，避免冲突
        scanHandler.removeCallbacksAndMessages(null)
        // Before reconnecting, discovery stops and every queued or in-flight write is discarded.
        // Stale commands are not sent on the new link, and drainPendingWrites starts from a clean
        // state.
        stopBluetoothScan()
        pendingWrites.clear()
        activeWrite = null
        isWriteInFlight = false
        writeHandler.removeCallbacksAndMessages(null)

        // The flag is set before the broadcast below, so this activity's own receiver maps the
        // DISCONNECTED it gets to SEARCHING.
        isReconnecting = true
        connectionStatus = ControlConnectionState.SEARCHING
        
        // 同步更新 MainActivity 状态为断开（等待重连）
        MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
        val intent = Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED")
        intent.putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
        intent.setPackage(packageName)
        sendBroadcast(intent)

        Log.d(TAG, "开始直接重连设备: $deviceAddress")

        // 只关闭本 Activity 自有的旧 GATT；共享连接不关闭，仅释放本地引用
        val sharedGatt = BluetoothSessionManager.bluetoothGatt
        // Only a GATT this activity opened is closed. The shared GATT stays open for its other
        // holders, and only the local references are dropped. Meanwhile enqueueWrite falls back to
        // MainActivity's objects.
        if (bluetoothGatt != null && bluetoothGatt !== sharedGatt) {
            try {
                bluetoothGatt?.close()
                Log.d(TAG, "关闭 ControlActivity 自有的旧 GATT")
            } catch (e: Exception) {
                Log.e(TAG, "关闭旧 GATT 失败", e)
            }
        } else {
            Log.d(TAG, "当前 GATT 为共享连接，不关闭，仅解除本地引用")
        }
        bluetoothGatt = null
        txCharacteristic = null

        // 延迟后重新 connectGatt
        scanHandler.postDelayed({
            // The delayed attempt runs only if the activity is not finishing and nothing ended the
            // reconnect during the 800 ms wait. getRemoteDevice builds a device object from the
            // saved address, so no scan is needed. An exception sets ERROR and clears
            // isReconnecting, which also ends the retry chain.
            if (!isFinishing() && isReconnecting) {
                try {
                    val device = adapter.getRemoteDevice(deviceAddress)
                    connectionStatus = ControlConnectionState.CONNECTING

                    // 同步更新 MainActivity 状态
                    MainActivity.updateConnectionState(MainActivity.ConnectionState.CONNECTING)
                    val intent = Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED")
                    intent.putExtra("state", MainActivity.ConnectionState.CONNECTING.name)
                    intent.setPackage(packageName)
                    sendBroadcast(intent)

                    // 直接使用保存的 gattCallback 重连，无需扫描
                    // 使用 autoConnect=true 使系统在设备可达时自动连接
                    bluetoothGatt = safeConnectGatt(device)
                    Log.d(TAG, "已发起重连请求(autoConnect=true): $deviceAddress")
                } catch (e: Exception) {
                    Log.e(TAG, "重连设备失败", e)
                    connectionStatus = ControlConnectionState.ERROR
                    isReconnecting = false
                }
            }
        }, RECONNECT_DELAY_MS)

        // 兜底：定期检查并重发 connectGatt，直到重连结束
        scheduleReconnectRetry(adapter)
    }

    /** 兜底重试：使用 autoConnect=true 保证在设备可达后尽早恢复连接。 */
    private fun scheduleReconnectRetry(adapter: BluetoothAdapter, intervalMs: Long = RECONNECT_RETRY_INTERVAL_MS) {
        // While isReconnecting stays true, each round closes any GATT that is not the shared one,
        // calls connectGatt again and schedules the next round, every 10 s by default. The chain
        // ends when the flag is false, the activity is finishing, or scanHandler is cleared.
        // Example: a reconnect begun at 0 s issues connectGatt at 0.8 s, 10 s, 20 s, 30 s and so
        // on.
        scanHandler.postDelayed({
            if (isFinishing() || isDestroyed) return@postDelayed
            // 不在重连中（已连接或已停止）时结束兜底重试
            if (!isReconnecting) {
                Log.d(TAG, "兜底重连：已连接或已停止重连，结束兜底")
                return@postDelayed
            }

            try {
                val device = adapter.getRemoteDevice(deviceAddress)
                
                // 关闭非共享的旧 GATT
                val shared = BluetoothSessionManager.bluetoothGatt
                if (bluetoothGatt != null && bluetoothGatt !== shared) {
                    runCatching { bluetoothGatt?.close() }
                }
                // Each round replaces bluetoothGatt with a new pending connection. A
                // SecurityException leaves it null until the next round.
                bluetoothGatt = safeConnectGatt(device)
                // SEARCHING is set again on every round, replacing the CONNECTING shown after the
                // first attempt.
                connectionStatus = ControlConnectionState.SEARCHING
                Log.d(TAG, "兜底重发 connectGatt(autoConnect=true): $deviceAddress")
            } catch (e: Exception) {
                Log.e(TAG, "兜底重连失败", e)
            }

            // 继续下一轮兜底重试
            scheduleReconnectRetry(adapter, intervalMs)
        }, intervalMs)
    }

    /**
     * A SecurityException is logged and reported as not discovering.
     */
    private fun safeIsDiscovering(adapter: BluetoothAdapter): Boolean {
        return try {
            adapter.isDiscovering
        } catch (e: SecurityException) {
            Log.e(TAG, "读取蓝牙扫描状态失败", e)
            false
        }
    }

    /**
     * Cancels only when discovery is reported as running. Because safeIsDiscovering returns false
     * on error, the cancel is skipped in that case.
     */
    private fun safeCancelDiscovery(adapter: BluetoothAdapter) {
        try {
            if (safeIsDiscovering(adapter)) {
                adapter.cancelDiscovery()
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "停止蓝牙扫描失败", e)
        }
    }

    /**
     * Returns startDiscovery's own result, or false when a SecurityException is thrown. The caller
     * can tell those two cases apart only from the log.
     */
    private fun safeStartDiscovery(adapter: BluetoothAdapter): Boolean {
        return try {
            adapter.startDiscovery()
        } catch (e: SecurityException) {
            Log.e(TAG, "启动蓝牙扫描失败", e)
            false
        }
    }

    /**
     * Opens a Bluetooth LE GATT client with autoConnect true. The stack keeps the request open and
     * connects whenever the device becomes reachable, instead of failing after a short direct
     * attempt. Results arrive in gattCallback. null means a SecurityException was thrown.
     */
    private fun safeConnectGatt(device: BluetoothDevice): BluetoothGatt? {
        return try {
            device.connectGatt(this, true, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            Log.e(TAG, "发起 GATT 连接失败", e)
            null
        }
    }
    
    /**
     * 开始扫描蓝牙设备
     */
    private fun startBluetoothScan() {
        // Starts discovery unless one is marked running or the activity is finishing. Any earlier
        // discovery is cancelled first. A failed start sets ERROR and leaves isReconnecting
        // unchanged; a missing adapter also clears that flag.
        if (isScanning || isFinishing()) return
        
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.e(TAG, "蓝牙适配器不可用")
            connectionStatus = ControlConnectionState.ERROR
            isReconnecting = false
            return
        }
        
        safeCancelDiscovery(adapter)
        
        if (!safeStartDiscovery(adapter)) {
            Log.e(TAG, "无法开始蓝牙扫描")
            if (connectionStatus != ControlConnectionState.ERROR) {
                connectionStatus = ControlConnectionState.ERROR
            }
            return
        }
        
        isScanning = true
        Log.d(TAG, "开始扫描蓝牙设备...")
    }
    
    /**
     * 停止扫描蓝牙设备
     */
    private fun stopBluetoothScan() {
        // isScanning is cleared even when there is no adapter, so startBluetoothScan is not
        // blocked afterwards.
        bluetoothAdapter?.let { adapter ->
            safeCancelDiscovery(adapter)
            Log.d(TAG, "停止蓝牙扫描")
        }
        isScanning = false
    }
    
    /**
     * 连接到设备
     */
    private fun connectToDevice(device: BluetoothDevice) {
        // Reached from ACTION_FOUND. It clears pending scan callbacks and discovery, closes only a
        // GATT that is not the shared one, then opens a new one with autoConnect. If opening
        // throws, it shows ERROR, clears isReconnecting and restarts discovery.
        Log.d(TAG, "尝试连接到设备: ${device.name ?: "未知设备"} - ${device.address}")
        scanHandler.removeCallbacksAndMessages(null)
        stopBluetoothScan()
        connectionStatus = ControlConnectionState.CONNECTING
        
        try {
            val sharedGatt = BluetoothSessionManager.bluetoothGatt
            if (bluetoothGatt != null && bluetoothGatt !== sharedGatt) {
                try {
                    bluetoothGatt?.close()
                    Log.d(TAG, "关闭 ControlActivity 自有的旧 GATT")
                } catch (e: Exception) {
                    Log.e(TAG, "关闭旧连接失败", e)
                }
            } else if (bluetoothGatt != null) {
                Log.d(TAG, "当前 GATT 为共享连接，不关闭")
            }
            // 使用 autoConnect=true
            bluetoothGatt = safeConnectGatt(device)
            Log.d(TAG, "已发起连接请求 (autoConnect=true)")
        } catch (e: Exception) {
            Log.e(TAG, "连接设备失败", e)
            connectionStatus = ControlConnectionState.ERROR
            isReconnecting = false
            if (!isFinishing()) {
                startBluetoothScan()
            }
        }
    }

    /**
     * Reads the device from either pair of extra names, restores gear, therapy gear and
     * sensitivity from preferences, and adopts MainActivity's shared GATT and TX characteristic
     * before composing the UI. currentSystemMode and currentAssistMode are reset on every launch
     * rather than restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 获取传递的设备名称
        deviceName = intent.getStringExtra("DEVICE_NAME") ?:
                    intent.getStringExtra("deviceName") ?: ""
        
        // 获取传递的设备地址
        deviceAddress = intent.getStringExtra("DEVICE_ADDRESS") ?:
                       intent.getStringExtra("deviceAddress") ?: ""
        
        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences("ControlPrefs", Context.MODE_PRIVATE)
        
        // 加载保存的灵敏度
        assistSensitivity = sharedPreferences.getInt("assist_sensitivity", 2)
        
        // 设置默认模式
        currentSystemMode = 0
        currentAssistMode = ""
        
        // 初始化档位数据
        currentGear = sharedPreferences.getInt("current_gear", currentGear)
        // getInt falls back to the field's current value, so a fresh install keeps gear 1 and
        // therapy gear 1 from the field initialisers.
        therapyGear = sharedPreferences.getInt("therapy_gear", therapyGear)
        
        Log.i(TAG, "ControlActivity已创建，设备名称:$deviceName" + "" +
            "$deviceAddress"
        )
        Log.d(TAG, "" + assistSensitivity)
        Log.d(TAG, "onCreate - Context locale: ${if (BuildCompat.isAtLeastQ()) {
            resources.configuration.locales[0].toLanguageTag()
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale.toLanguageTag()
        }}")
        
        // 获取全局蓝牙连接
        bluetoothGatt = MainActivity.getBluetoothGatt()
        // txCharacteristic can be null even when a GATT is shared. sendCommand and
        // manuallyGetCharacteristic recover it later.
        txCharacteristic = MainActivity.getTxCharacteristic()
        // 共享 GATT 的写入回调到 MainActivity，由它转交写入队列
        BluetoothSessionManager.writeListener = gattCallback
        
        // 初始化连接状态
        connectionStatus = (
            if (bluetoothGatt != null) ControlConnectionState.CONNECTED
            else ControlConnectionState.CONNECTING
        )

        // 进入设备页即停止蓝牙扫描
        bluetoothAdapter?.let { adapter -> safeCancelDiscovery(adapter) }

        // 清除可能存在的旧消息
        try {
            Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT).cancel()
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }

        // 清理连续发送任务
        continuousSendHandler.removeCallbacksAndMessages(null)
        continuousSendTask = null

        // The whole screen is ControlActivityContent, which receives this activity itself rather
        // than separate state holders.
        setContent {
            val context = LocalContext.current
            val view = LocalView.current
            val window = (view.context as? Activity)?.window
            val colorScheme = lightColorScheme(
                primary = Color(0xFF4962D9),
                secondary = Color(0xFF00CEC8),
                tertiary = Color(0xFF864DA2),
                error = Color(0xFFCF2C2C)
            )

            // SideEffect runs after every successful composition. It lets content draw behind the
            // system bars, and it sets the light-appearance flags, meaning dark icons, when the
            // scheme background has luminance above 0.5.
            SideEffect {
                window?.let {
                    WindowCompat.setDecorFitsSystemWindows(it, false)
                    WindowInsetsControllerCompat(it, view).apply {
                        isAppearanceLightStatusBars = colorScheme.background.luminance() > 0.5
                        isAppearanceLightNavigationBars = colorScheme.background.luminance() > 0.5
                    }
                }
            }

            androidx.compose.material3.MaterialTheme(
                colorScheme = colorScheme
            ) {
                ControlActivityContent(this@ControlActivity)
            }
        }

        // 首次启动时确认连接状态；未连接时触发重连
        window.decorView.post {
            // Runs once the decor view is attached, which is after onResume. onResume has already
            // called syncConnectionState(true), so if that started a reconnect, a second call here
            // is stopped by reconnectToDevice's isReconnecting check.
            syncConnectionState(triggerReconnect = bluetoothGatt == null)
        }
    }

    /**
     * Returns the torque label for a gear. Gear 1, or any value below 1, gives "1"; otherwise the
     * label is (gear − 1) × 8. Examples: 0 → "1", 2 → "8", 3 → "16", 5 → "32". Values above 5 are
     * not capped, so 6 gives "40".
     */
    fun getTorqueForGear(gear: Int): String {
        val validGear = if (gear < 1) 1 else gear
        return if (validGear == 1) "1" else "${(validGear - 1) * 8}"
    }

    /**
     * Can be called from any thread, because the toast is shown from a post to the main looper.
     * The finishing check is repeated inside, since the activity may start finishing before the
     * post runs.
     */
    fun showToast(message: String) {
        if (isFinishing) return
        Handler(Looper.getMainLooper()).post {
            if (isFinishing) return@post
            try {
                Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT).cancel()
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }
        }
    }

    /**
     * Turns a command word into bytes and queues them. With no TX known, it first tries
     * getCurrentTxCharacteristic. If that fails too, it starts initializeBluetoothServices and
     * calls itself again every 500 ms, with no limit, until a characteristic is found or the
     * activity finishes. Words with no branch below send nothing.
     */
    fun sendCommand(command: String) {
        Log.d(TAG, "" + command)
        if (txCharacteristic == null) {
            Log.e(TAG, "发送命令失败: 特征值不可用，尝试重新获取")
            
            // 尝试修复
            txCharacteristic = getCurrentTxCharacteristic()
            if (txCharacteristic == null) {
                Log.e(TAG, "")
                
                // 主动触发一次蓝牙初始化，以尝试修复通道
                initializeBluetoothServices()
                
                // 延迟后重新尝试发送命令
                Handler(Looper.getMainLooper()).postDelayed({
                    // The retry runs on the main thread. Each round calls
                    // initializeBluetoothServices again, which starts new discovery timers.
                    if (!isFinishing) {
                        Log.d(TAG, "延迟后重新尝试发送命令: $command")
                        sendCommand(command)
                    }
                }, 500)
                return
            }
        }

        when (command) {
            "START" -> {
                // Each code is an ASCII string converted with toByteArray, which uses UTF-8 in
                // Kotlin. "001" therefore goes out as the three bytes 30 30 31 in the hex log, not
                // as one binary value.
                val data = "001".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送启动命令: 001")
                // START and STOP also start and stop DataStatsManager tracking here, in addition
                // to the tracking tied to the connection in gattCallback.
                DataStatsManager.startTracking(this)
            }
            
            "STOP" -> {
                val data = "002".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送停止命令: 002")
                DataStatsManager.stopTracking(this)
            }
            
            "SWITCH_TO_ASSIST" -> {
                // Mode switches are sent as codes of their own. The full, left and right commands
                // of assist, resistance and learning below share the same three codes, so the mode
                // they act in is not carried in those bytes.
                val data = "008".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送切换到助力模式命令: 008")
            }

            "SWITCH_TO_RESISTANCE" -> {
                val data = "009".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送切换到阻力模式命令: 009")
            }
            
            "SENSITIVITY_LOW" -> {
                // 低灵敏度 015
                val data = "015".toByteArray()
                // Sending a sensitivity code does not change assistSensitivity or its stored
                // value.
                sendHexData(data)
                Log.d(TAG, "发送低灵敏度命令: 015")
            }
            
            "SENSITIVITY_MEDIUM" -> {
                // 中等灵敏度 016
                val data = "016".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送中等灵敏度命令: 016")
            }
            
            "SENSITIVITY_HIGH" -> {
                // 高灵敏度 017
                val data = "017".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送高灵敏度命令: 017")
            }
            
            // 档位设置
            "SPEED_UP" -> {
                // SPEED_UP and SPEED_DOWN only send the code. currentGear changes in the voice
                // handler or through the dial notification, not here.
                val data = "003".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送加档命令: 003")
            }
            
            "SPEED_DOWN" -> {
                val data = "004".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送减档命令: 004")
            }
            
            // 按钮控制
            "LIFT_UP" -> {
                // 开始持续发送上升命令
                startContinuousSending(byteArrayOf())
                Log.d(TAG, "开始持续发送上升命令")
            }
            
            "LIFT_DOWN" -> {
                // 开始持续发送下降命令
                startContinuousSending(byteArrayOf())
                Log.d(TAG, "开始持续发送下降命令")
            }
            
            "LIFT_STOP" -> {
                // 停止持续发送，并发送空命令
                stopContinuousSending()
                sendHexData(byteArrayOf())
                Log.d(TAG, "发送抬升停止命令")
            }
            
            "FORWARD" -> {
                // 开始持续发送前进命令
                startContinuousSending(byteArrayOf())
                Log.d(TAG, "开始持续发送前进命令 (无时间限制)")
            }
            
            "BACKWARD" -> {
                // 开始持续发送后退命令
                startContinuousSending(byteArrayOf())
                Log.d(TAG, "开始持续发送后退命令 (无时间限制)")
            }
            
            // 阻力控制
            "RESISTANCE_FULL" -> {
                // 发送命令005 全阻力
                val data = "005".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送全阻力命令: 005")

            }

            "RESISTANCE_LEFT" -> {// 发送命令006 左腿阻力
                val data = "006".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送左腿阻力命令: 006")
            }

            "RESISTANCE_RIGHT" -> {// 发送命令007 右腿阻力
                val data = "007".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送右腿阻力命令: 007")
            }

            "SWITCH_TO_LEARNING" -> {
                // 切换到学习模式
                val data = "".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送切换到学习模式命令: 00A")
            }

            "LEARNING_LEFT" -> {
                // 发送命令006 左腿学习
                val data = "006".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送左腿学习命令: 006")
            }
            "LEARNING_FULL" -> {
                // 发送命令005 全学习
                val data = "005".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送全学习命令: 005")
            }
            "LEARNING_RIGHT" -> {// 发送命令007 右腿学习
                val data = "007".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送右腿学习命令: 007")
            }

            // 助力控制
            "ASSIST_FULL" -> {
                // 发送命令005 全助力
                val data = "005".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送全助力命令: 005")
            }
            "ASSIST_LEFT" -> {
                // 发送命令006 左腿助力
                val data = "006".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送左腿助力命令: 006")
            }
            "ASSIST_RIGHT" -> {
                // 发送命令007 右腿助力
                val data = "007".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送右腿助力命令: 007")
            }
          
        }
    }

    /**
     * Queues data with user-visible errors turned on. The result of enqueueWrite is dropped, so
     * callers cannot tell whether the bytes were queued.
     */
    fun sendHexData(data: ByteArray) {
        enqueueWrite(data, showUserError = true)
    }

    // 尝试发送对焦指令，带重试
    fun sendFocusModeCommandWithRetry(retryCount: Int = 2, retryDelayMs: Long = 400, onResult: (Boolean) -> Unit) {
        // Tries to queue the 00B command and reports through onResult. Only a refusal by
        // enqueueWrite (no GATT or no TX) leads to a retry; true means the command was queued, not
        // acknowledged. With the defaults there are up to three attempts, at 0, 400 and 800 ms.
        // Once the activity is finishing, retries stop and onResult is not called.
        val success = trySendFocusModeCommand()
        if (success) {
            onResult(true)
        } else if (retryCount > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isFinishing) sendFocusModeCommandWithRetry(retryCount - 1, retryDelayMs, onResult)
            }, retryDelayMs)
        } else {
            onResult(false)
        }
    }

    // 实际发送对焦指令
    private fun trySendFocusModeCommand(): Boolean {
        val focusData = "00B".toByteArray(Charsets.UTF_8)
        return enqueueWrite(focusData, showUserError = false)
    }

    /**
     * Queues one write and returns true when both a GATT and a TX characteristic can be found,
     * locally or from MainActivity. Otherwise it marks the link as disconnected or tries to
     * recover TX, may show a toast, and returns false. drainPendingWrites sends the data later, so
     * true does not mean sent.
     */
    private fun enqueueWrite(data: ByteArray, showUserError: Boolean): Boolean {
        // Local references are used first. MainActivity's shared objects are the fallback, for
        // example just after reconnectToDevice has cleared the local ones.
        val gatt = bluetoothGatt ?: MainActivity.getBluetoothGatt()
        val tx = txCharacteristic ?: MainActivity.getTxCharacteristic()

        // Having no GATT at all counts as a lost link. DISCONNECTED is shown, and
        // reconnectToDevice runs unless a reconnect is already active.
        if (gatt == null) {
            connectionStatus = ControlConnectionState.DISCONNECTED
            MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
            if (!isReconnecting && connectionStatus != ControlConnectionState.CONNECTING) {
                reconnectToDevice()
            }
            if (showUserError) {
                Toast.makeText(this, getString(R.string.toast_cant_send_command), Toast.LENGTH_SHORT).show()
            }
            return false
        }

        // A GATT without TX starts manuallyGetCharacteristic, whose lookups may finish later. This
        // call still fails, and the caller has to send again.
        if (tx == null) {
            manuallyGetCharacteristic()
            if (showUserError) {
                Toast.makeText(this, getString(R.string.toast_cant_find_tx), Toast.LENGTH_SHORT).show()
            }
            return false
        }

        // Writes go out in the order they were queued. A failed write returns to the front, so
        // later commands wait behind its retries.
        pendingWrites.addLast(PendingWrite(data, showUserError))
        drainPendingWrites()
        return true
    }

    /**
     * Sends the head of pendingWrites when nothing is in flight. It first asks BluetoothManager
     * for the real GATT connection state. If the link is not connected, the queue is left as it
     * is, the app is told DISCONNECTED and a reconnect starts, which then clears the queue. Each
     * send arms a timeout, so a missing callback cannot stall the queue.
     */
    private fun drainPendingWrites() {
        if (isWriteInFlight) return
        if (pendingWrites.isEmpty()) return

        val gatt = bluetoothGatt ?: MainActivity.getBluetoothGatt()
        val tx = txCharacteristic ?: MainActivity.getTxCharacteristic()
        if (gatt == null || tx == null) {
            activeWrite = null
            isWriteInFlight = false
            connectionStatus = ControlConnectionState.DISCONNECTED
            MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
            if (!isReconnecting && connectionStatus != ControlConnectionState.CONNECTING) {
                reconnectToDevice()
            }
            return
        }

        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // An exception while reading the state counts as disconnected and leads into the reconnect
        // branch below.
        val actualState = try {
            bluetoothManager.getConnectionState(gatt.device, BluetoothProfile.GATT)
        } catch (e: Exception) {
            Log.e("ControlActivity", "获取GATT连接状态时出错", e)
            BluetoothProfile.STATE_DISCONNECTED
        }

        if (actualState != BluetoothProfile.STATE_CONNECTED) {
            // The head is only peeked at, not removed. Whether a toast is shown depends on whether
            // that first waiting write wants user errors.
            val nextWrite = pendingWrites.firstOrNull()
            connectionStatus = ControlConnectionState.DISCONNECTED
            MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
            sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
                setPackage(packageName)
            })
            if (!isReconnecting) reconnectToDevice()
            if (nextWrite != null && nextWrite.showUserError) {
                Toast.makeText(this, getString(R.string.toast_cant_send_command), Toast.LENGTH_SHORT).show()
            }
            return
        }

        // The head leaves the queue only after the link is confirmed connected. activeWrite keeps
        // it so it can be retried.
        val write = pendingWrites.removeFirst()
        activeWrite = write
        isWriteInFlight = true
        try {
            // The write type is chosen for each write from the characteristic's properties:
            // WRITE_NO_RESPONSE if advertised, otherwise the default acknowledged write. This
            // replaces whatever onServicesDiscovered or manuallyGetCharacteristic set.
            val writeType = if (tx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
            tx.writeType = writeType
            tx.value = write.data
            val result = gatt.writeCharacteristic(tx)

            Log.d(
                "ControlActivity",
                "队列发送 ${bytesToHex(write.data)} result=$result type=$writeType"
            )
            // A false result means the request was not started, for example while another GATT
            // operation is pending. It goes straight to completeWrite(false) and the retry path.
            if (!result) {
                completeWrite(success = false)
                return
            }

            // Any leftover timeout is cleared before the new one is armed, so the timer always
            // belongs to the current write.
            writeHandler.removeCallbacksAndMessages(null)
            // A write without response times out after 120 ms and then counts as successful. An
            // acknowledged write times out after 1200 ms and then counts as failed and is retried.
            // Example: a default write sent at 0 ms with no callback is tried again at 1200 + 120
            // = 1320 ms.
            val timeoutMs = if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) 120L else 1_200L
            writeHandler.postDelayed({
                // isWriteInFlight is checked because onCharacteristicWrite may already have
                // completed this write. completeWrite also removes this timer.
                if (isWriteInFlight) completeWrite(success = writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            }, timeoutMs)
        } catch (e: Exception) {
            Log.e("ControlActivity", "队列写入异常", e)
            completeWrite(success = false)
        }
    }

    /**
     * Finishes the in-flight write and moves on. A failure with retryCount below 2 puts the same
     * write back at the head and drains again after 120 ms, so a command gets at most three
     * attempts. After the third failure it is dropped, with a toast only if it wants user errors
     * and the status is DISCONNECTED. May run on the GATT callback thread or the main thread.
     */
    private fun completeWrite(success: Boolean) {
        writeHandler.removeCallbacksAndMessages(null)
        // activeWrite is null here when a disconnect or a reconnect has already cleared it.
        // Nothing is retried in that case.
        val finished = activeWrite
        activeWrite = null
        isWriteInFlight = false

        if (!success && finished != null) {
            if (finished.retryCount < 2) {
                finished.retryCount += 1
                // addFirst puts the failed write ahead of newer commands, which keeps the original
                // order.
                pendingWrites.addFirst(finished)
                writeHandler.postDelayed({ drainPendingWrites() }, 120L)
                return
            }
            if (finished.showUserError && connectionStatus == ControlConnectionState.DISCONNECTED) {
                Toast.makeText(this, getString(R.string.toast_cant_send_command), Toast.LENGTH_SHORT).show()
            }
        }
        // Draining after every completion keeps the queue moving. With an empty queue,
        // drainPendingWrites just returns.
        drainPendingWrites()
    }
    
    // 线程安全的状态更新
    private fun updateConnectionStatusOnMainThread(newStatus: ControlConnectionState) {
        Handler(Looper.getMainLooper()).post {
            connectionStatus = newStatus
        }
    }
    
    // 获取连接状态的可读名称
    private fun getConnectionStateName(state: Int?): String {
        // Turns a BluetoothProfile state into a Chinese label for syncConnectionState's log. null
        // and unknown codes get labels of their own.
        return when (state) {
            BluetoothProfile.STATE_CONNECTED -> "已连接"
            BluetoothProfile.STATE_DISCONNECTED -> "已断开"
            BluetoothProfile.STATE_CONNECTING -> "连接中"
            BluetoothProfile.STATE_DISCONNECTING -> "断开中"
            null -> "状态未知 (null)"
            else -> "未知状态($state)"
        }
    }
    
    // 获取当前的TX特征值
    private fun getCurrentTxCharacteristic(): BluetoothGattCharacteristic? {
        // 先检查MainActivity中是否有可用的特征值
        if (MainActivity.getTxCharacteristic() != null) {
            // Prefers MainActivity's shared characteristic, then TX in the SERVICE_UUID service of
            // this activity's GATT. It reads only the services already discovered and starts no
            // discovery, so it returns null until a discovery has completed.
            Log.d("ControlActivity", "从MainActivity获取TX特征值")
            return MainActivity.getTxCharacteristic()
        }
        
        // 再检查当前GATT对象
        if (bluetoothGatt != null) {
            val service = bluetoothGatt?.getService(SERVICE_UUID)
            if (service != null) {
                val char = service.getCharacteristic(TX_CHARACTERISTIC_UUID)
                if (char != null) {
                    Log.d("ControlActivity", "从当前GATT获取TX特征值")
                    return char
                }
            }
        }
        
        // 如果都没有找到特征值，返回null
        return null
    }
    
    // 初始化蓝牙服务
    private fun initializeBluetoothServices() {
        // Tries to get a TX characteristic without blocking. If MainActivity has one, it is taken
        // at once. Otherwise the GATT cache is refreshed, discovery restarts, and one second later
        // manuallyGetCharacteristic runs. If TX is still null and MainActivity holds a different
        // GATT, that GATT is discovered and TX is read one second after that.
        try {
            // 停止设备发现
            bluetoothAdapter?.cancelDiscovery()
            
            Log.d("ControlActivity", "初始化蓝牙服务...")
            
            // 如果MainActivity中有可用的特征值，首先使用它
            if (MainActivity.getTxCharacteristic() != null) {
                Log.d("ControlActivity", "从MainActivity获取到共享特征值")
                txCharacteristic = MainActivity.getTxCharacteristic()
                
                Handler(Looper.getMainLooper()).postDelayed({
                    isFinishing
                }, 300)
                return
            }
            
            // 如果没有现成的特征值，尝试获取服务和特征值
            val gatt = bluetoothGatt
            if (gatt != null) {
                // 强制刷新服务缓存
                val refreshResult = refreshDeviceCache()
                Log.d("ControlActivity", "刷新设备缓存结果: $refreshResult")
                
                // 重新请求服务发现
                val discoverResult = gatt.discoverServices()
                Log.d("ControlActivity", "服务发现请求结果: $discoverResult")
                
                // 添加延迟让服务发现完成
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isFinishing) {
                        // 重新获取服务和特征值
                        manuallyGetCharacteristic()
                        
                        if (txCharacteristic == null) {
                            // 如果再次获取失败，尝试从MainActivity的GATT对象
                            Log.w("ControlActivity", "服务发现后特征值仍不可用，尝试从共享GATT重新获取")
                            
                            // 只使用MainActivity中的共享GATT对象
                            val sharedGatt = MainActivity.getBluetoothGatt()
                            if (sharedGatt != null && sharedGatt != gatt) {
                                sharedGatt.discoverServices()

                                // 再次延迟获取特征值
                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (!isFinishing) {
                                        val service = sharedGatt.getService(SERVICE_UUID)
                                        if (service != null) {
                                            txCharacteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID)
                                            if (txCharacteristic != null) {
                                                Log.d("ControlActivity", "从共享GATT成功获取特征值")
                                            }
                                        }
                                    }
                                }, 1000)
                            }
                        }
                    }
                }, 1000)
            }
        } catch (e: Exception) {
            Log.e("ControlActivity", "初始化蓝牙服务失败", e)
        }
    }

    // 手动获取特征值
    private fun manuallyGetCharacteristic() {
        // Looks for a usable TX characteristic in this order: MainActivity's shared one, then this
        // activity's GATT, then MainActivity's GATT when the local one is null or lacks the
        // service. Lookups on a GATT whose services are not known start discovery and read again
        // after one second. When the local GATT has the service, RX notifications are also
        // enabled.
        Log.d("ControlActivity", "尝试手动获取特征值...")

        try {
            // 1. 首先尝试使用共享的特征值
            val sharedCharacteristic = MainActivity.getTxCharacteristic()
            if (sharedCharacteristic != null) {
                Log.d("ControlActivity", "从MainActivity获取到共享特征值")
                txCharacteristic = sharedCharacteristic

                // 确保写入类型正确
                try {
                    val properties = sharedCharacteristic.properties
                    Log.d("ControlActivity", "共享特征值属性: $properties")

                    // Unlike onServicesDiscovered, this prefers WRITE_NO_RESPONSE.
                    // drainPendingWrites decides again before each write, so this setting lasts
                    // only until the next queued write.
                    if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        Log.d("ControlActivity", "设置共享特征值为WRITE_NO_RESPONSE")
                        sharedCharacteristic.writeType =
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    } else if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                        Log.d("ControlActivity", "设置共享特征值为WRITE_TYPE_DEFAULT")
                        sharedCharacteristic.writeType =
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }

                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isFinishing) {
                        }
                    }, 300)

                    // Returning here skips RX notification setup, which happens only on the
                    // local-GATT path below.
                    return
                } catch (e: Exception) {
                    Log.e("ControlActivity", "设置共享特征值属性失败", e)
                }
            }

            // 2. 如果共享特征值不可用，尝试使用现有的GATT连接
            val gatt = bluetoothGatt
            if (gatt == null) {
                Log.e("ControlActivity", "GATT连接不可用")

                // 3. 尝试从MainActivity获取GATT连接
                // 嘟嘟！创建一个局部引用
                val mainGatt = MainActivity.getBluetoothGatt()
                if (mainGatt != null) {
                    Log.d("ControlActivity", "从MainActivity获取GATT连接")
                    // Adopting MainActivity's GATT makes the local field point at the shared
                    // object, so the reconnect code later drops this reference without closing it.
                    bluetoothGatt = mainGatt

                    // 尝试重新发现服务
                    mainGatt.discoverServices()

                    // 嘟嘟！延迟一点再尝试获取特征值
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isFinishing) {
                            // 重新获取服务和特征值
                            val service = mainGatt.getService(SERVICE_UUID)
                            if (service != null) {
                                val characteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID)
                                if (characteristic != null) {
                                    Log.d("ControlActivity", "从MainActivity的GATT获取到TX特征值")
                                    txCharacteristic = characteristic
                                }
                            }
                        }
                    }, 1000)
                }
                return
            }

            // 4. 获取服务
            val service = gatt.getService(SERVICE_UUID)

            if (service == null) {
                Log.e("ControlActivity", "未找到服务")

                // With the service missing from the cache, the cache is refreshed and discovery
                // restarted, but this call returns before discovery ends. The result arrives later
                // in whichever callback the GATT was opened with.
                val refreshed = refreshDeviceCache()
                Log.d("ControlActivity", "刷新设备缓存结果: $refreshed")

                gatt.discoverServices()

                // 嘟嘟！尝试从MainActivity获取GATT服务
                val mainActivityGatt = MainActivity.getBluetoothGatt()
                if (mainActivityGatt != null && mainActivityGatt != gatt) {
                    mainActivityGatt.discoverServices()

                    // 嘟嘟！延迟一点再尝试
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isFinishing) {
                            val mainService = mainActivityGatt.getService(SERVICE_UUID)
                            if (mainService != null) {
                                val mainCharacteristic = mainService.getCharacteristic(TX_CHARACTERISTIC_UUID)
                                if (mainCharacteristic != null) {
                                    Log.d("ControlActivity", "从MainActivity的GATT获取到TX特征值")
                                    txCharacteristic = mainCharacteristic
                                } else {
                                    Log.d("ControlActivity", "未找到TX特征值")
                                }
                            } else {
                                Log.d("ControlActivity", "未找到服务")
                            }
                        }
                    }, 1000)
                } else {
                    Log.d(
                        "ControlActivity",
                        "MainActivity的GATT不可用或与当前GATT相同"
                    )
                }
                return
            }

            Log.d("ControlActivity", "找到服务: ${service.uuid}")

            val characteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID)
            if (characteristic != null) {
                Log.d("ControlActivity", "找到TX特征值: ${characteristic.uuid}")
                txCharacteristic = characteristic

                try {
                    val properties = characteristic.properties
                    Log.d("ControlActivity", "特征值属性: $properties")

                    if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        Log.d("ControlActivity", "设置WRITE_NO_RESPONSE")
                        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    } else if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                        Log.d("ControlActivity", "设置WRITE_TYPE_DEFAULT")
                        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }

                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isFinishing) {
                        }
                    }, 300)

                } catch (e: Exception) {
                    Log.e("ControlActivity", "设置特征值属性失败", e)
                }
            } else {
                Log.e("ControlActivity", "未找到TX特征值")

                // 尝试从MainActivity获取GATT服务
                val mainActivityGatt = MainActivity.getBluetoothGatt()
                // When the local GATT has the service but not TX, MainActivity's GATT is checked
                // from its cache only, with no discovery or delay.
                if (mainActivityGatt != null && mainActivityGatt != gatt) {
                    val mainService = mainActivityGatt.getService(SERVICE_UUID)
                    if (mainService != null) {
                        val mainCharacteristic = mainService.getCharacteristic(TX_CHARACTERISTIC_UUID)
                        if (mainCharacteristic != null) {
                            Log.d("ControlActivity", "从MainActivity的GATT获取到TX特征值")
                            txCharacteristic = mainCharacteristic

                            try {
                                val properties = mainCharacteristic.properties
                                if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                    mainCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                                } else {
                                    mainCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                }

                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (!isFinishing) {
                                    }
                                }, 300)

                            } catch (e: Exception) {
                                Log.e("ControlActivity", "设置MainActivity特征值属性失败", e)
                            }
                        }
                    }
                }
            }

            // RX is looked up in the local service even when TX came from elsewhere. If RX is
            // missing, this only logs.
            val rxCharacteristic = service.getCharacteristic(RX_CHARACTERISTIC_UUID)
            if (rxCharacteristic == null) {
                Log.e("ControlActivity", "未找到RX特征值")
                return
            }

            Log.d("ControlActivity", "找到RX特征值: ${rxCharacteristic.uuid}")

            // 设置notify
            try {
                // This is the same two-step subscription as in onServicesDiscovered. On a GATT
                // that is already subscribed, it writes the descriptor again.
                val enabled = gatt.setCharacteristicNotification(rxCharacteristic, true)
                Log.d("ControlActivity", "通知设置结果: $enabled")

                try {
                    val clientConfig = rxCharacteristic.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                    )

                    if (clientConfig != null) {
                        clientConfig.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        val result = gatt.writeDescriptor(clientConfig)
                        Log.d("ControlActivity", "描述符写入结果: $result")
                    } else {
                        Log.e("ControlActivity", "无法获取通知描述符")
                    }
                } catch (e: Exception) {
                    Log.e("ControlActivity", "设置描述符失败", e)
                }
            } catch (e: Exception) {
                Log.e("ControlActivity", "设置RX特征值通知失败", e)
            }

        } catch (e: Exception) {
            Log.e("ControlActivity", "手动获取特征值失败", e)
        }
    }

    // 刷新设备缓存
    private fun refreshDeviceCache(): Boolean {
        // Calls BluetoothGatt's refresh method, which is not public API, by reflection, so the
        // stack drops its cached service list before the next discoverServices.
        try {
            // If bluetoothGatt is null, refreshMethod is null and the result is false. A missing
            // method throws NoSuchMethodException, and a non-Boolean result throws
            // ClassCastException. Both are caught and also give false.
            val refreshMethod = bluetoothGatt?.javaClass?.getMethod("refresh")
            if (refreshMethod != null) {
                return refreshMethod.invoke(bluetoothGatt) as Boolean
            }
        } catch (e: Exception) {
            Log.e("ControlActivity", "刷新设备缓存失败", e)
        }
        return false
    }

    // 嘟嘟！根据摇杆方向发送对应指令
    fun sendJoystickCommand(x: Float, y: Float) {
        // Picks one of five fixed nine-byte frames from the joystick position and queues it with
        // sendHexData. A send failure is only logged, and the direction and frame are logged in
        // hex in every case.
        val cmdFront = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0x05.toByte(), 0x64.toByte(), 0x88.toByte(), 0x00.toByte(), 0x00.toByte())
        val cmdBack = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0xD7.toByte(), 0x64.toByte(), 0x14.toByte(), 0x00.toByte(), 0x00.toByte())
        val cmdLeft = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0xFA.toByte(), 0x0E.toByte(), 0x64.toByte(), 0x00.toByte(), 0x00.toByte())
        val cmdRight = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0x3C.toByte(), 0xB6.toByte(), 0x64.toByte(), 0x00.toByte(), 0x00.toByte())
        val cmdStop = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0x9F.toByte(), 0x64.toByte(), 0x64.toByte(), 0x00.toByte(), 0x00.toByte())
        var direction: String
        val cmd: ByteArray
        // When both axes are under 0.1 in size, the stick counts as centred and the stop frame is
        // sent. Otherwise the larger axis wins, and a tie goes to the horizontal test. Examples:
        // (0.05, −0.08) → Center; (0.3, −0.8) → Forward; (0.3, 0.8) → Backward; (−0.6, 0.2) →
        // Left; (0.5, 0.5) → Right.
        if (abs(x) < 0.1f && abs(y) < 0.1f) { // Threshold for center
            direction = "Center"
            cmd = cmdStop // cmdStop
        } else if (abs(y) > abs(x)) {
            if (y > 0) { // Y positive is Down
                direction = "Backward"
                cmd = cmdBack // cmdBack
            } else { // Y negative is Up
                direction = "Forward"
                cmd = cmdFront // cmdFront
            }
        } else {
            if (x < 0) { // X negative is Left
                direction = "Left"
                cmd = cmdLeft // cmdLeft
            } else { // X positive is Right
                direction = "Right"
                cmd = cmdRight // cmdRight
            }
        }
        try {
            sendHexData(cmd)
        } catch (e: Exception) {
            Log.e("ControlActivity", "发送摇杆数据($direction)异常", e)
        }
        val logMsg =
            String.format("摇杆: x=%.2f, y=%.2f -> Direction: %s, Sent: %s", x, y, direction, bytesToHex(cmd))
        Log.d("ControlActivity", logMsg)
    }

    /**
     * Joins the bytes with single spaces, each one formatted by ByteToHexFormatter.
     */
    fun bytesToHex(bytes: ByteArray): String {
        return bytes.joinToString(" ", transform = ByteToHexFormatter)
    }

    // 打印GATT连接信息
    private fun printGattInfo() {
        // Logs every discovered service, characteristic, property flag and descriptor of this
        // activity's GATT. It also sets txCharacteristic whenever it meets TX_CHARACTERISTIC_UUID
        // in any service, so calling it changes state as well as logging.
        Log.d("ControlActivity", "=== 打印GATT信息 ===")

        val gatt = bluetoothGatt
        if (gatt == null) {
            Log.e("ControlActivity", "GATT连接不可用")
            Log.d("ControlActivity", "=== GATT信息结束 ===")
            return
        }

        Log.d("ControlActivity", "设备: ${gatt.device?.name ?: "未知名称"} (${gatt.device?.address})")

        try {
            val services = gatt.services
            if (services.isEmpty()) {
                Log.d("ControlActivity", "没有找到服务")
            } else {
                Log.d("ControlActivity", "发现 ${services.size} 个服务:")

                for (service in services) {
                    Log.d("ControlActivity", "服务: ${service.uuid}")

                    val characteristics = service.characteristics
                    if (characteristics.isEmpty()) {
                        Log.d("ControlActivity", "  - 没有特征值")
                        continue
                    }

                    Log.d("ControlActivity", "  - 发现 ${characteristics.size} 个特征值:")

                    for (characteristic in characteristics) {
                        val properties = characteristic.properties
                        val props = StringBuilder()
                        if ((properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0) props.append("READ ")
                        if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) props.append("WRITE ")
                        if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) props.append("WRITE_NO_RESPONSE ")
                        if ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) props.append("NOTIFY ")
                        if ((properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) props.append("INDICATE ")

                        Log.d("ControlActivity", "    - 特征值: ${characteristic.uuid}")
                        Log.d("ControlActivity", "      属性: $props")

                        // 嘟嘟！如果是TX特征值，标记它
                        if (characteristic.uuid == TX_CHARACTERISTIC_UUID) {
                            Log.d("ControlActivity", "      这是TX特征值")
                            txCharacteristic = characteristic
                        }

                        // 嘟嘟！打印描述符
                        val descriptors = characteristic.descriptors
                        if (descriptors.isNotEmpty()) {
                            Log.d("ControlActivity", "      描述符:")
                            for (descriptor in descriptors) {
                                Log.d("ControlActivity", "        - ${descriptor.uuid}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ControlActivity", "打印GATT信息时出错", e)
        }

        Log.d("ControlActivity", "=== GATT信息结束 ===")
    }

    // 直接发送数据测试
    private fun testSendData() {
        // Runs a scripted send. It logs GATT details, then queues six frames 500 ms apart, cycling
        // through the three frames by currentIndex % 3, so the order is first, second, third,
        // first, second, third. Each send goes through sendHexData and the write queue.
        Log.d("ControlActivity", "开始测试发送数据...")

        // 嘟嘟！首先打印GATT信息
        printGattInfo()

        // 嘟嘟！准备一系列的命令
        val commands = listOf(
            byteArrayOf(
                0xA5.toByte(),
                0x01.toByte(),
                0xB3.toByte(),
                0x01.toByte(),
                0x26.toByte(),
                0x01.toByte()
            ),
            byteArrayOf(
                0xA5.toByte(),
                0x01.toByte(),
                0x80.toByte(),
                0x01.toByte(),
                0x26.toByte(),
                0x01.toByte()
            ),
            byteArrayOf(
                0xA5.toByte(),
                0x01.toByte(),
                0x81.toByte(),
                0x04.toByte(),
                0x9F.toByte(),
                0x64.toByte(),
                0x64.toByte(),
                0x00.toByte(),
                0x00.toByte()
            )
        )

        var currentIndex = 0
        // 总发送次数，按顺序循环使用命令列表
        val totalSends = 6

        val sendDataRunnable = object : Runnable {
            override fun run() {
                try {
                    if (currentIndex < totalSends) {
                        val command = commands[currentIndex % commands.size]
                        Log.d(
                            "ControlActivity",
                            "发送命令 ${currentIndex + 1}: ${bytesToHex(command)}"
                        )

                        sendHexData(command)

                        currentIndex++
                        Handler(Looper.getMainLooper()).postDelayed(this, 500)
                    }
                } catch (e: Exception) {
                    Log.e("ControlActivity", "测试发送数据异常", e)
                }
            }
        }

        // 嘟嘟！启动定时器
        Handler(Looper.getMainLooper()).post(sendDataRunnable)
    }

    /**
     * Starts the 500 ms connection monitor, registers both receivers if needed, then resyncs from
     * MainActivity's shared GATT with reconnection allowed. onPause undoes the first two steps.
     */
    override fun onResume() {
        super.onResume()
        Log.d("ControlActivity", "onResume - 开始")
        // Removing the runnable before posting it keeps a single monitor chain running.
        connectionMonitorHandler.removeCallbacks(connectionMonitorRunnable)
        connectionMonitorHandler.post(connectionMonitorRunnable)
        if (!stateReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED")
            }
            // From API 33 the receivers are registered as RECEIVER_NOT_EXPORTED, so they get only
            // system broadcasts and this app's own. The app's broadcasts here are also sent with
            // setPackage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(bluetoothStateReceiver, filter)
            }
            stateReceiverRegistered = true
        }
        if (!gearReceiverRegistered) {
            val gearFilter = IntentFilter("com.example.myapplication.GEAR_UPDATE")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(gearUpdateReceiver, gearFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(gearUpdateReceiver, gearFilter)
            }
            gearReceiverRegistered = true
        }
        // onResume always allows a reconnect. The deferred call from onCreate allows one only when
        // no shared GATT was found.
        syncConnectionState(true)
        Log.d("ControlActivity", "onResume - 结束")
    }

    /**
     * Replaces the local GATT and TX with MainActivity's, then sets the UI from BluetoothManager's
     * state for that GATT. Connected ends any reconnect and starts discovery if TX is unknown.
     * Connecting only updates state. Anything else, including no shared GATT or a query error,
     * shows DISCONNECTED and reconnects when triggerReconnect is true.
     */
    private fun syncConnectionState(triggerReconnect: Boolean) {
        Log.d("ControlActivity", "syncConnectionState - 开始")
        // Any GATT stored locally is replaced by MainActivity's, or by null when MainActivity has
        // none.
        bluetoothGatt = MainActivity.getBluetoothGatt()
        txCharacteristic = MainActivity.getTxCharacteristic()
        val gatt = bluetoothGatt
        if (gatt == null) {
            Log.w("ControlActivity", "syncConnectionState - 共享 GATT 为空")
            connectionStatus = ControlConnectionState.DISCONNECTED
            MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
            if (triggerReconnect) reconnectToDevice()
            return
        }
        val realState = try {
            val bm = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bm.getConnectionState(gatt.device, BluetoothGatt.GATT)
        } catch (e: Exception) {
            Log.e("ControlActivity", "syncConnectionState - 获取连接状态失败", e)
            BluetoothGatt.STATE_DISCONNECTED
        }
        Log.d("ControlActivity", "syncConnectionState - 实际状态: ${getConnectionStateName(realState)}")
        when (realState) {
            BluetoothGatt.STATE_CONNECTED -> {
                connectionStatus = ControlConnectionState.CONNECTED
                isReconnecting = false
                scanHandler.removeCallbacksAndMessages(null)
                stopBluetoothScan()
                MainActivity.updateConnectionState(MainActivity.ConnectionState.CONNECTED)
                // Discovery is requested only when no TX is known. Its result goes to whichever
                // callback the shared GATT was opened with.
                if (txCharacteristic == null) gatt.discoverServices()
            }
            BluetoothGatt.STATE_CONNECTING -> {
                connectionStatus = ControlConnectionState.CONNECTING
                MainActivity.updateConnectionState(MainActivity.ConnectionState.CONNECTING)
            }
            else -> {
                connectionStatus = ControlConnectionState.DISCONNECTED
                MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                    putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
                    setPackage(packageName)
                })
                if (triggerReconnect) reconnectToDevice()
            }
        }
    }

    /**
     * Called every 500 ms. With no GATT at all, it acts at once if the UI still shows CONNECTED or
     * CONNECTING. With a GATT, it reads the real state. Connected and connecting readings update
     * the UI unless a reconnect is active. Readings that are not connected show DISCONNECTED at
     * once but reconnect only on the third in a row.
     */
    private fun monitorConnectionState() {
        val gatt = bluetoothGatt ?: MainActivity.getBluetoothGatt()
        if (gatt == null) {
            if (connectionStatus == ControlConnectionState.CONNECTED ||
                connectionStatus == ControlConnectionState.CONNECTING
            ) {
                Log.d("ControlActivity", "monitorConnectionState - GATT 为空，切换为断开")
                connectionStatus = ControlConnectionState.DISCONNECTED
                MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                consecutiveDisconnectCount = 0
                if (!isReconnecting) reconnectToDevice()
            }
            return
        }
        val gattState = try {
            val bm = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bm.getConnectionState(gatt.device, BluetoothGatt.GATT)
        } catch (e: Exception) {
            Log.e("ControlActivity", "monitorConnectionState - 获取 GATT 状态失败", e)
            BluetoothGatt.STATE_DISCONNECTED
        }
        when (gattState) {
            BluetoothGatt.STATE_CONNECTED -> {
                consecutiveDisconnectCount = 0
                // While reconnecting, a CONNECTED reading leaves the UI alone. Ending the
                // reconnect is left to gattCallback, the broadcast receiver or
                // syncConnectionState.
                if (connectionStatus != ControlConnectionState.CONNECTED && !isReconnecting) {
                    connectionStatus = ControlConnectionState.CONNECTED
                }
            }
            BluetoothGatt.STATE_CONNECTING -> {
                consecutiveDisconnectCount = 0
                if (connectionStatus != ControlConnectionState.CONNECTING && !isReconnecting) {
                    connectionStatus = ControlConnectionState.CONNECTING
                }
            }
            else -> {
                // Reconnect only after several consecutive disconnected readings
                consecutiveDisconnectCount++
                Log.d(
                    "ControlActivity",
                    "monitorConnectionState - 检测到未连接 ($consecutiveDisconnectCount/$DISCONNECT_CONFIRM_THRESHOLD)"
                )
                // SEARCHING is left as it is, so a running reconnect keeps its label.
                if (connectionStatus != ControlConnectionState.DISCONNECTED &&
                    connectionStatus != ControlConnectionState.SEARCHING
                ) {
                    connectionStatus = ControlConnectionState.DISCONNECTED
                    MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                }
                // Example: readings at 0, 500 and 1000 ms all report not connected, so the count
                // goes 1, 2, 3. The third reading starts reconnectToDevice and resets the count to
                // 0. A connected reading at 500 ms would have reset it to 0 earlier.
                if (consecutiveDisconnectCount >= DISCONNECT_CONFIRM_THRESHOLD && !isReconnecting) {
                    consecutiveDisconnectCount = 0
                    reconnectToDevice()
                }
            }
        }
    }

    /**
     * While the screen is not in front, polling stops and both receivers are unregistered, so
     * their broadcasts and reconnect triggers are missed until onResume. gattCallback stays
     * registered and can still start a reconnect. Each pause passes the usage time to
     * DataStatsManager.updateUsageTime.
     */
    override fun onPause() {
        super.onPause()
        connectionMonitorHandler.removeCallbacks(connectionMonitorRunnable)
        DataStatsManager.updateUsageTime(this)
        if (stateReceiverRegistered) {
            try {
                unregisterReceiver(bluetoothStateReceiver)
            } catch (e: IllegalArgumentException) {
                Log.e("ControlActivity", "注销蓝牙状态接收器失败", e)
            }
            stateReceiverRegistered = false
        }
        if (gearReceiverRegistered) {
            try {
                unregisterReceiver(gearUpdateReceiver)
            } catch (e: Exception) {
                Log.e("ControlActivity", "注销挡位更新广播失败", e)
            }
            gearReceiverRegistered = false
        }
    }

    /**
     * Releases everything this activity scheduled or registered: tracking, discovery, all four
     * handlers' pending work, queued writes, the repeat loop, both receivers and any recording in
     * progress.
     */
    override fun onDestroy() {
        Log.d("ControlActivity", "onDestroy")
        // The listener is cleared only if it still points at this activity's callback, so a
        // listener installed by another component stays in place.
        if (BluetoothSessionManager.writeListener === gattCallback) BluetoothSessionManager.writeListener = null
        DataStatsManager.stopTracking(this)
        stopBluetoothScan()
        scanHandler.removeCallbacksAndMessages(null)
        continuousSendHandler.removeCallbacksAndMessages(null)
        writeHandler.removeCallbacksAndMessages(null)
        connectionMonitorHandler.removeCallbacks(connectionMonitorRunnable)
        pendingWrites.clear()
        activeWrite = null
        isWriteInFlight = false
        stopContinuousSending()
        if (stateReceiverRegistered) {
            try {
                unregisterReceiver(bluetoothStateReceiver)
            } catch (e: Exception) {}
            stateReceiverRegistered = false
        }
        if (gearReceiverRegistered) {
            try {
                unregisterReceiver(gearUpdateReceiver)
            } catch (e: Exception) {}
            gearReceiverRegistered = false
        }
        stopRecording()
        // The GATT references are dropped without calling close.
        bluetoothGatt = null
        txCharacteristic = null
        super.onDestroy()
    }

    /**
     * Sends data at once, then again every 50 ms until stopContinuousSending is called. Any
     * earlier loop is stopped first, so only one runs. Each tick queues another write. Because the
     * queue sends one write at a time, ticks that come faster than writes complete wait in
     * pendingWrites.
     */
    fun startContinuousSending(data: ByteArray) {
        stopContinuousSending()
        continuousSendData = data
        continuousSendTask = object : Runnable {
            override fun run() {
                continuousSendData?.let { sendHexData(it) }
                continuousSendHandler.postDelayed(this, CONTINUOUS_SEND_DELAY)
            }
        }
        sendHexData(data)
        continuousSendHandler.postDelayed(continuousSendTask!!, CONTINUOUS_SEND_DELAY)
        Log.d("ControlActivity", "开始持续发送数据: ${bytesToHex(data)}")
    }

    /**
     * Removes the pending tick and clears both fields. Timed commands from executeTimedCommand use
     * their own handler and keep running.
     */
    fun stopContinuousSending() {
        continuousSendTask?.let {
            continuousSendHandler.removeCallbacks(it)
            Log.d("ControlActivity", "停止持续发送数据")
        }
        continuousSendTask = null
        continuousSendData = null
    }

    // Tries a default write, then a write without response, then a write to the RX characteristic's descriptor
    private fun tryAllSendMethods(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray
    ): Boolean {
        // Returns true on the first attempt the stack accepts. true means only that the request
        // was accepted, since results come back through gattCallback. Unlike drainPendingWrites,
        // this goes around the queue and its in-flight guard.
        try {
            characteristic.value = data
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            val success = gatt.writeCharacteristic(characteristic)
            Log.d("ControlActivity", "WRITE_TYPE_DEFAULT发送结果: $success")
            if (success) return true

            characteristic.value = data
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            val noResponseSuccess = gatt.writeCharacteristic(characteristic)
            Log.d("ControlActivity", "WRITE_TYPE_NO_RESPONSE发送结果: $noResponseSuccess")
            if (noResponseSuccess) return true

            val service = gatt.getService(SERVICE_UUID)
            val rxChar = service?.getCharacteristic(RX_CHARACTERISTIC_UUID)
            if (rxChar != null) {
                val descriptor = rxChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                if (descriptor != null) {
                    descriptor.value = data
                    val descriptorSuccess = gatt.writeDescriptor(descriptor)
                    Log.d("ControlActivity", "通过描述符发送结果: $descriptorSuccess")
                    return descriptorSuccess
                }
            }
            return false
        } catch (e: Exception) {
            Log.e("ControlActivity", "尝试所有发送方法时出错", e)
            return false
        }
    }

    /**
     * Wraps the base context before the activity is set up, so resources and strings resolve
     * through the context returned by LocaleHelper.wrapContextWithSavedLocale. onCreate logs the
     * locale that ends up in the configuration.
     */
    override fun attachBaseContext(newBase: Context) {
        Log.d("ControlActivity", "attachBaseContext - Wrapping context with saved locale.")
        val updatedContext = LocaleHelper.wrapContextWithSavedLocale(newBase)
        super.attachBaseContext(updatedContext)
    }

    /**
     * Requests the microphone permission only when it is not granted yet. The answer arrives in
     * requestPermissionLauncher's callback.
     */
    private fun checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Begins a listening session. Repeated calls while listening are ignored. A missing permission
     * triggers the request and returns. Otherwise the results and audioBuffer are cleared and
     * startRecording begins capture. startRecording catches its own errors and resets isListening,
     * so the catch here covers only what escapes it.
     */
    fun startVoiceRecognition() {
        Log.d("ControlActivity", "startVoiceRecognition() 被调用")
        if (isListening) {
            Log.d("ControlActivity", "已经在监听中，忽略重复调用")
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d("ControlActivity", "录音权限未授予，请求权限")
            val permissionMsg = getString(R.string.voice_permission_required)
            showToast(permissionMsg)
            requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        try {
            Log.d("ControlActivity", "开始语音识别...")
            isListening = true
            recognizedText = ""
            voiceCommandResult = ""
            audioBuffer.clear()
            startRecording()
            Log.d("ControlActivity", "语音识别启动成功")
        } catch (e: Exception) {
            Log.e("ControlActivity", "语音识别启动失败", e)
            isListening = false
            showToast("语音识别启动失败: ${e.message}")
        }
    }

    /**
     * Ends a session. The flag is cleared first, then stopRecording waits for the reading thread,
     * releases the recorder and submits the audio through processAudioData.
     */
    fun stopVoiceRecognition() {
        Log.d("ControlActivity", "stopVoiceRecognition() 被调用")
        if (!isListening) {
            Log.d("ControlActivity", "当前未在监听，忽略停止调用")
            return
        }
        Log.d("ControlActivity", "停止语音识别...")
        isListening = false
        stopRecording()
        Log.d("ControlActivity", "语音识别已停止")
    }

    // 取消语音识别：停止监听，丢弃已录制的音频，不做识别
    fun cancelVoiceRecognition() {
        // Unlike stopVoiceRecognition, this neither waits for recordingThread nor processes the
        // audio. The read loop ends at its next isRecording check, and the buffer is emptied at
        // once.
        Log.d("ControlActivity", "cancelVoiceRecognition() 被调用")
        isListening = false
        isRecording = false
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            Log.e("ControlActivity", "取消录音失败", e)
        }
        audioRecord = null
        audioBuffer.clear()
    }

    /**
     * Creates an AudioRecord with the minimum buffer size for 16 kHz mono 16-bit audio, starts it,
     * and runs a read loop on recordingThread. Failures show a toast and clear isListening.
     */
    private fun startRecording() {
        try {
            // getMinBufferSize returns a negative error code when the format is not supported, and
            // this check treats that as no recording support.
            val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (bufferSize <= 0) {
                Log.e("ControlActivity", "无效的缓冲区大小: $bufferSize")
                showToast("设备不支持录音功能")
                isListening = false
                return
            }
            audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                Log.e("ControlActivity", "AudioRecord初始化失败")
                showToast("录音初始化失败")
                isListening = false
                return
            }
            audioBuffer.clear()
            isRecording = true
            audioRecord?.startRecording()
            // The loop runs on the executor's single thread until isRecording turns false.
            // stopRecording depends on that being the executor's only thread.
            recordingThread.execute {
                val buffer = ByteArray(bufferSize)
                while (isRecording) {
                    val bytesRead = audioRecord?.read(buffer, 0, bufferSize) ?: -1
                    if (bytesRead > 0) {
                        // The copy is needed because buffer is reused on the next read. Adding
                        // buffer itself would leave every chunk pointing at the same array.
                        // Example: a 1280-byte buffer with a read of 640 bytes adds a 640-byte
                        // chunk.
                        val actualData = ByteArray(bytesRead)
                        System.arraycopy(buffer, 0, actualData, 0, bytesRead)
                        audioBuffer.add(actualData)
                    }
                }
            }
            Log.d("ControlActivity", "开始录音")
        } catch (e: Exception) {
            Log.e("ControlActivity", "录音启动失败", e)
            showToast("录音启动失败: ${e.message}")
            isListening = false
        }
    }

    /**
     * The empty task submitted to the single-thread executor can only start after the read loop
     * returns. get() therefore blocks the caller until the last chunk is in audioBuffer, and only
     * then are the recorder released and the chunks merged.
     */
    private fun stopRecording() {
        try {
            isRecording = false
            // 等录音线程读完最后一块再合并，否则它仍在往 audioBuffer 里添加数据
            recordingThread.submit {}.get()
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            Log.d("ControlActivity", "录音停止")
            processAudioData()
        } catch (e: Exception) {
            Log.e("ControlActivity", "录音停止失败", e)
            isListening = false
        }
    }

    /**
     * Joins all chunks into one array and passes it to baiduVoiceService.recognize. The callback
     * is posted to the main looper: an error or null result ends the session, and text goes to
     * processVoiceCommand. With no audio, a toast is shown instead.
     */
    private fun processAudioData() {
        if (audioBuffer.isEmpty()) {
            Log.e("ControlActivity", "未获取到音频数据")
            showToast("未能录制到语音")
            isListening = false
            return
        }

        try {
            // 直接合并所有音频块
            var totalLength = 0
            // Merging takes two passes: the first adds up the sizes, the second copies each chunk
            // at a running offset. Example: chunks of 640, 640 and 320 bytes give 1600 bytes,
            // copied at offsets 0, 640 and 1280.
            audioBuffer.forEach { totalLength += it.size }

            val completeData = ByteArray(totalLength)
            var offset = 0

            audioBuffer.forEach { chunk ->
                System.arraycopy(chunk, 0, completeData, offset, chunk.size)
                offset += chunk.size
            }

            Log.d("ControlActivity", "准备发送音频数据，大小: $totalLength 字节")

            // 更新UI显示正在识别
            Handler(Looper.getMainLooper()).post {
                voiceCommandResult = "正在识别..."
            }

            // 调用百度语音识别API
            baiduVoiceService.recognize(completeData) { result, error ->
                Handler(Looper.getMainLooper()).post {
                    // isListening stays true until the text has been handled. processVoiceCommand
                    // or the helper it calls then clears it.
                    if (error != null) {
                        Log.e("ControlActivity", "语音识别错误: $error")
                        voiceCommandResult = "识别失败: $error"
                        isListening = false
                    } else if (result != null) {
                        Log.d("ControlActivity", "语音识别结果: $result")
                        recognizedText = result
                        processVoiceCommand(result)
                    } else {
                        Log.e("ControlActivity", "语音识别无结果")
                        voiceCommandResult = "识别未返回结果"
                        isListening = false
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("ControlActivity", "处理音频数据失败", e)
            Handler(Looper.getMainLooper()).post {
                voiceCommandResult = "处理音频失败: ${e.message}"
                isListening = false
            }
        }
    }

    /**
     * 处理识别出的语音命令
     */
    private fun processVoiceCommand(command: String) {
        // Chooses how to read the recognised text, in this order. Any comma, ideographic comma or
        // semicolon makes it a list for processSequenceCommand. Two or more movement words with a
        // time make it processSequentialCommand. Two or more other command words make it
        // processMultipleCommands. Anything else is matched as one command. Every path ends the
        // listening session.
        Log.d("ControlActivity", "处理语音命令: $command")

        val displayText = getString(R.string.voice_recognized, command)
        voiceCommandResult = displayText
        // 检查是否包含时间序列（如 "上升,前进"）
        val containsSequence = command.contains(",") ||
                command.contains("，") ||
                command.contains("、") ||
                command.contains("；") ||
                command.contains(";")
        // Lists take priority over the other two checks. "前进3秒，后退2秒" goes to
        // processSequenceCommand even though it also has two movement words with times.
        if (containsSequence) {
            // 这是顺序指令
            processSequenceCommand(command)
        }else if (isSequentialCommand(command)) {
            processSequentialCommand(command)
            return
        }
        else if (containsMultipleCommands(command)) {
            processMultipleCommands(command)
            return
        }
        else {
        // 转换为小写便于匹配
        val cmd = command.lowercase(Locale.getDefault()).trim()

        // 从命令中提取时间
        val timeValue = extractTimeValue(cmd)
        // The time value is taken from the whole sentence and applies to whichever movement branch
        // matches below. The other branches ignore it.
        Log.d("ControlActivity", "语音识别时间解析: 原文='$command', 标准化='$cmd', 最终时间值=$timeValue 秒")

        // Branch order matters because matching is by substring. The speed words, including 降速,
        // are checked before the bare 降 of the lowering branch, and single characters such as 升, 进
        // and 退 catch many phrases. Examples: "降速" reaches SPEED_DOWN; "升高" reaches LIFT_UP;
        // "左腿学习" is caught by its own branch before the wider 左腿 test.
        when {
            // 启动指令
            cmd.contains("启动") -> {
                sendCommand("START")
                voiceCommandResult = "执行: 启动"
            }

            // 喇叭指令
            cmd.contains("喇叭") -> {
                sendCommand("HORN")
                voiceCommandResult = "执行: 喇叭"
            }

            // 电机控制指令（非阻力/辅助模式）
            cmd.contains("加档") || cmd.contains("家当") || cmd.contains("家长") ||
                    cmd.contains("增速") || cmd.contains("加速") || cmd.contains("速度加") ||
                    cmd.contains("加挡") -> {
                // The local gear moves by one, within 1–5, right after the command is queued.
                // Later dial notifications from the device can overwrite it.
                sendCommand("SPEED_UP")
                if (currentGear < 5) {
                    currentGear++
                }
                voiceCommandResult = "执行: 加速"
            }

            cmd.contains("减档") || cmd.contains("减速") || cmd.contains("减挡") ||
                    cmd.contains("速度减") || cmd.contains("降速") -> {
                sendCommand("SPEED_DOWN")
                if (currentGear > 1) {
                    currentGear--
                }
                voiceCommandResult = "执行: 减速"
            }
            // 推杆指令 - 优先检查是否包含时间
            cmd.contains("上升") || cmd.contains("上身") || cmd.contains("上线") ||
                    cmd.startsWith("上") || cmd.contains("升") -> {
                // With a time, the lift repeats executeTimedCommand's fixed frame for that many
                // seconds. Without one, sendCommand's LIFT_UP branch calls startContinuousSending,
                // which repeats until stopContinuousSending is called.
                if (timeValue > 0) {
                    // 时间序列：启动上升并设置定时停止
                    executeTimedCommand("LIFT_UP", timeValue)
                    voiceCommandResult = "执行: 上升 ${timeValue} 秒"
                    Log.d("ControlActivity", "正在执行定时上升命令: ${timeValue} 秒")
                } else {
                    // 普通上升
                    sendCommand("LIFT_UP")
                    voiceCommandResult = "执行: 上升"
                }
            }

            cmd.contains("下降") || cmd.contains("下将") || cmd.contains("下江") ||
                    cmd.startsWith("下") || cmd.contains("降") -> {
                if (timeValue > 0) {
                    // 时间序列：启动下降并设置定时停止
                    executeTimedCommand("LIFT_DOWN", timeValue)
                    voiceCommandResult = "执行: 下降 ${timeValue} 秒"
                    Log.d("ControlActivity", "正在执行定时下降命令: ${timeValue} 秒")
                } else {
                    // 普通下降
                    sendCommand("LIFT_DOWN")
                    voiceCommandResult = "执行: 下降"
                }
            }

            // 方向控制
            cmd.contains("前进") || cmd.contains("前近") || cmd.startsWith("前") ||
                    cmd.contains("进") -> {
                if (timeValue > 0) {
                    // 时间序列：启动前进并设置定时停止
                    executeTimedCommand("FORWARD", timeValue)
                    voiceCommandResult = "执行: 前进 ${timeValue} 秒"
                    Log.d("ControlActivity", "正在执行定时前进命令: ${timeValue} 秒")
                } else {
                    // 普通前进
                    sendCommand("FORWARD")
                    voiceCommandResult = "执行: 前进"
                }
            }

            cmd.contains("后退") || cmd.contains("后腿") || cmd.startsWith("后") ||
                    cmd.contains("退") -> {
                if (timeValue > 0) {
                    // 时间序列：启动后退并设置定时停止
                    executeTimedCommand("BACKWARD", timeValue)
                    voiceCommandResult = "执行: 后退 ${timeValue} 秒"
                    Log.d("ControlActivity", "正在执行定时后退命令: ${timeValue} 秒")
                } else {
                    // 普通后退
                    sendCommand("BACKWARD")
                    voiceCommandResult = "执行: 后退"
                }
            }

            // 系统模式
            cmd.contains("全学习") -> {
                // The mode commands set currentSystemMode and currentAssistMode here and send only
                // the full, left or right code through sendCommand.
                currentSystemMode = 2  // 学习模式
                currentAssistMode = "全学习"
                sendCommand("LEARNING_FULL")
                voiceCommandResult = "执行: 切换到全学习模式"
            }

            cmd.contains("左腿学习") -> {
                currentSystemMode = 2
                currentAssistMode = "左腿学习"
                sendCommand("LEARNING_LEFT")
                voiceCommandResult = "执行: 切换到左腿学习模式"
            }

            // 右腿学习语音指令
            cmd.contains("右腿学习") -> {
                currentSystemMode = 2
                currentAssistMode = "右腿学习"
                sendCommand("LEARNING_RIGHT")
                voiceCommandResult = "执行: 切换到右腿学习模式"
            }

            cmd.contains("全阻力") -> {
                currentSystemMode = 1
                currentAssistMode = "全阻力"
                sendCommand("RESISTANCE_FULL")
                voiceCommandResult = "执行: 切换到全阻力模式"
            }

            cmd.contains("左腿阻力") -> {
                currentSystemMode = 1
                currentAssistMode = "左腿阻力"
                sendCommand("RESISTANCE_LEFT")
                voiceCommandResult = "执行: 切换到左腿阻力模式"
            }

            // 右腿阻力语音指令
            cmd.contains("右腿阻力") -> {
                currentSystemMode = 1
                currentAssistMode = "右腿阻力"
                sendCommand("RESISTANCE_RIGHT")
                voiceCommandResult = "执行: 切换到右腿阻力模式"
            }

            // 助力模式
            cmd.contains("全助力") || cmd.contains("全部助力") -> {
                currentSystemMode = 0
                currentAssistMode = "全助力"
                sendCommand("ASSIST_FULL")
                voiceCommandResult = "执行: 切换到全助力模式"
            }

            // A plain 左腿 or 右腿 falls to assist mode. The learning and resistance branches above
            // take the phrases that name those modes.
            cmd.contains("左腿助力") || cmd.contains("左腿") -> {
                currentSystemMode = 0
                currentAssistMode = "左腿助力"
                sendCommand("ASSIST_LEFT")
                voiceCommandResult = "执行: 切换到左腿助力模式"
            }

            // 右腿助力语音指令
            cmd.contains("右腿助力") || cmd.contains("右腿") -> {
                currentSystemMode = 0
                currentAssistMode = "右腿助力"
                sendCommand("ASSIST_RIGHT")
                voiceCommandResult = "执行: 切换到右腿助力模式"
            }

            // 停止
            cmd.contains("停止") || cmd.contains("停下") -> {
                sendCommand("STOP")
                voiceCommandResult = "执行: 停止"
            }

            // 其他未识别的指令
            else -> {
                voiceCommandResult = "未识别到有效命令"
            }
        }

        // 停止录音状态（完成一条命令后）
            isListening = false
            // Only this single-command path resets the session here. The other three paths reset
            // it inside their own methods.
            recognizedText = ""
        }
    }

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
        // A movement word is counted only when the whole sentence also has 秒 or 分 and either a
        // digit or one of 一 to 五; the time need not sit next to the word. The method returns true
        // as soon as a second word is counted. Example: "前进3秒后退2秒" → true; "前进后退" → false, since
        // it has no time unit.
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
        // Finds where each movement word occurs, orders the hits with SequentialCommandComparator,
        // and reads each word's time from the text starting at its own position. Commands without
        // a positive time are dropped. The rest run one after another through
        // executeCommandSequence.
        Log.d("ControlActivity", "处理顺序命令: $command")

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
            // Each full keyword is found only at its first occurrence, so a repeated action yields
            // one entry. Two different spellings of the same action can each add an entry.
            val index = cleanCommand.indexOf(keyword)
            if (index >= 0) {
                commandPositions.add(Pair(commandType, index))
                Log.d("ControlActivity", "找到命令: $keyword 在位置 $index")
            }
        }

        // 如果没找到完整的命令词，尝试单字版本
        if (commandPositions.isEmpty()) {
            // Single characters are tried only when no full keyword was found, and each is again
            // found only at its first index.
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
                // Each found word blocks its own start, its length and five more characters from
                // the single-character search. keywordLength comes from the first map entry with
                // that command type, which is two characters for each type. Example: 前进 at 0
                // blocks 0–6, and 后退 at 4 blocks 4–10.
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
                                // A single character is added only for an action not found yet, so
                                // this pass adds at most one entry each for lift up, lift down,
                                // forward and backward.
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
            commandPositions.sortWith(SequentialCommandComparator())
        }

        // 为每个命令提取时间值
        for ((commandType, pos) in commandPositions) {
            // The time is read from the text running from this command's position to the end, so a
            // command with no number of its own takes the next one found after it. Example:
            // "前进3秒后退2秒" gives the part "前进3秒后退2秒" → 3 and the part "后退2秒" → 2. A 分 anywhere later
            // in the part turns the value into minutes.
            val part = cleanCommand.substring(pos)
            val timeValue = extractTimeValueFromPart(part)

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

        // The shown result lists the parsed commands and their times in the order they run, joined
        // by arrows.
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

            voiceCommandResult = "执行顺序: ${commandNames.joinToString(" → ")}"
            Log.d("ControlActivity", "执行顺序命令: ${commandNames.joinToString(" → ")}")
        } else {
            voiceCommandResult = "未能解析顺序命令"
            Log.d("ControlActivity", "未能解析顺序命令")
        }

        isListening = false
        recognizedText = ""
    }

    // 从命令部分提取时间值
    private fun extractTimeValueFromPart(commandPart: String): Int {
        // 尝试从文本中提取数字
        val numberPattern = Regex("\\d+")
        // Works out a time in seconds. The first run of digits wins and is multiplied by 60 if 分
        // appears anywhere. Without digits, the first Chinese numeral in map order found anywhere
        // is used. Failing that, a bare 分 gives 60, a bare 秒 gives 1, and anything else gives 0.
        // Examples: "3秒" → 3, "2分" → 120, "三秒" → 3, "秒" → 1.
        val matchResult = numberPattern.find(commandPart)

        if (matchResult != null) {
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

        // The map is searched in its own order, not in text order, and only single characters are
        // listed, so the first listed numeral present decides the value.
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
            return 60 // 1分钟 = 60秒
        }

        // 如果有秒单词但没有数字，默认为1秒
        if (commandPart.contains("秒")) {
            return 1
        }

        return 0
    }

    // 检查是否包含多个命令
    private fun containsMultipleCommands(command: String): Boolean {
        // Counts how many keywords from this list appear; more than one selects
        // processMultipleCommands. Each keyword counts once however often it occurs, so "启动启动"
        // counts 1.
        val commandKeywords = listOf(
            "启动", "喇叭", "加档", "减档", "上升", "下降",
            "前进", "后退", "左转", "右转", "停止"
        )

        var count = 0
        commandKeywords.forEach { keyword ->
            if (command.contains(keyword)) count++
        }

        return count > 1
    }

    // 处理多命令
    private fun processMultipleCommands(command: String) {
        // Only 启动 and 喇叭 are acted on here, with START before HORN whatever their order in the
        // sentence. The other keywords that made containsMultipleCommands true are not sent. With
        // neither word present, the result says the combination was not recognised.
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
            voiceCommandResult = "执行: ${executedCommands.joinToString(" + ")}"
        } else {
            voiceCommandResult = "未能识别组合命令"
        }

        isListening = false
        recognizedText = ""
    }

    // 从文本中提取时间值（秒）
    private fun extractTimeValue(text: String): Int {
        // 尝试从文本中提取数字
        val numberPattern = Regex("\\d+")
        // Follows the same rules as extractTimeValueFromPart, except that a bare 分 or 秒 without a
        // number gives 0 here. Examples: "前进5秒" → 5, "上升1分" → 60, "下降两秒" → 2.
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
        // Splits the text at ASCII and full-width commas, 、 and both kinds of semicolon, parses
        // each non-empty part into one or more commands, and runs them in order. Commands without
        // a time get 1 second, while START, HORN and the two speed commands get 0, which
        // executeCommandSequence treats as instant.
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
                // takeIf turns a 0 from extractTimeValue into 1, so a bare "前进" becomes a
                // one-second forward. Example: "启动，前进3秒，上升" yields START 0, FORWARD 3 and LIFT_UP
                // 1.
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
            voiceCommandResult = "执行组合命令: ${commandList.size} 个指令"
            executeCommandSequence(commandList)
        } else {
            voiceCommandResult = "未能识别组合命令"
        }

        isListening = false
        recognizedText = ""
    }

    // 在一段文本中按关键词位置拆出多个命令
    private fun parseMultipleCommandsInPart(text: String): List<ParsedCommand> {
        // Collects every occurrence of every keyword, sorts the hits by position, removes overlaps
        // as described below, and lets each remaining command's text run up to where the next one
        // starts. The text 下一秒 is first read as a one-second lowering when only lowering words
        // come before it.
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
                // index + 3 skips the three characters of 下一秒. Text before it is dropped. The rest
                // is parsed recursively, and its commands follow the lowering command.
                val after = text.substring(index + 3).trim()
                // 前面有除下降类以外的关键词时，按普通文本处理
                val hasOtherKeyword = commandMap.keys.any { keyword ->
                    keyword != "下降" && keyword != "下将" && keyword != "下江" && keyword != "降" &&
                        before.contains(keyword)
                }
                // Example: "下一秒前进2秒" gives LIFT_DOWN with text "下降一秒", then FORWARD with "前进2秒".
                // In "前进2秒下一秒", 前进 comes before it, so the general matching below runs instead.
                if (!hasOtherKeyword) {
                    results.add(ParsedCommand("下降一秒", "LIFT_DOWN"))
                    Log.d(TAG, "将'下一秒'解析为下降命令")
                    if (after.isNotEmpty()) {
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
                // The search restarts after each hit, so every occurrence of a keyword is
                // recorded, but one hit never overlaps the next hit of the same keyword.
                start = index + keyword.length
            }
        }
        // The sort is stable, so hits at the same position keep the order of commandMap.
        matches.sortWith(KeywordPositionComparator())

        // 重叠的关键词只保留较长的一个
        val filtered = mutableListOf<Triple<Int, String, String>>()
        for (match in matches) {
            val (position, keyword, _) = match
            // Two spans overlap when each starts before the other ends. A new keyword that is not
            // longer than an overlapping kept one is skipped; a longer one calls removeIf with
            // ExistingPosPredicate on the kept entry's position. Example: in "上升3秒", 上升 at 0 is
            // kept and 升 at 1, spanning 1–2 inside 0–2, is skipped.
            val isOverlapping = filtered.any { existing ->
                val (existingPosition, existingKeyword, _) = existing
                val end = position + keyword.length
                if (position < existingPosition + existingKeyword.length && end > existingPosition) {
                    if (keyword.length <= existingKeyword.length) {
                        true
                    } else {
                        filtered.removeIf(ExistingPosPredicate(existingPosition))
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
        // Sorted again so that each entry's end can be taken from the next entry's start.
        filtered.sortWith(KeywordPositionComparator())

        // 每个命令的文本截到下一个命令的位置
        for (i in 0 until filtered.size) {
            val (position, keyword, type) = filtered[i]
            // Each command's text runs from its keyword to the next kept keyword or the end, so
            // the time words after a keyword stay with it. Example: "前进2秒后退1秒" gives "前进2秒" and
            // "后退1秒".
            val end = if (i < filtered.size - 1) filtered[i + 1].first else text.length
            val commandText = text.substring(position, end).trim()
            results.add(ParsedCommand(commandText, type))
            Log.d(TAG, "找到命令: 关键词='$keyword', 类型='$type', 文本='$commandText'")
        }

        return results
    }

    // 按给定秒数每50ms重复发送一条命令
    private fun executeTimedCommand(command: String, seconds: Int) {
        // Repeats one fixed frame for the given seconds by queueing it every 50 ms. Any open-ended
        // repeat from startContinuousSending stops first. The timer here runs on a new Handler
        // that the activity keeps no reference to, so it ends only after its count. Commands other
        // than the four movements log and return.
        Log.d(TAG, "执行时间命令: $command, 持续: $seconds 秒")
        stopContinuousSending()

        val data = when (command) {
            "BACKWARD" -> byteArrayOf(0xA5.toByte(), 0x01, 0x81.toByte(), 0x04, 0xD7.toByte(), 0x64, 0x14, 0x00, 0x00)
            "LIFT_DOWN" -> byteArrayOf(0xA5.toByte(), 0x01, 0xBD.toByte(), 0x01, 0x26, 0x01)
            "FORWARD" -> byteArrayOf(0xA5.toByte(), 0x01, 0x81.toByte(), 0x04, 0x05, 0x64, 0x88.toByte(), 0x00, 0x00)
            "LIFT_UP" -> byteArrayOf(0xA5.toByte(), 0x01, 0xBC.toByte(), 0x01, 0x26, 0x01)
            else -> null
        }
        if (data == null) {
            Log.e(TAG, "未知的时间命令: $command")
            return
        }

        val handler = Handler(Looper.getMainLooper())
        val interval = 50L
        // The number of sends is seconds × 1000 / 50. Example: 3 seconds gives 3000 / 50 = 60
        // sends, covering about 3 s if the writes keep up; 0 seconds gives no sends. The Int
        // product is divided as a Long and converted back.
        val totalCount = (seconds * 1000 / interval).toInt()
        Log.d(TAG, "定时任务配置: 间隔=${interval}ms, 总次数=$totalCount, 预计持续时间=${totalCount * interval}ms")

        var sentCount = 0
        val sendTask = object : Runnable {
            override fun run() {
                if (sentCount < totalCount) {
                    // Frames are queued without user toasts. A refused enqueue still counts toward
                    // sentCount, so missed frames are not made up.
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
        // Schedules each command at the sum of the durations before it: an instant command (0 s)
        // takes 100 ms and a timed one its full seconds. Example: START 0, FORWARD 3, LIFT_UP 2
        // run at 0, 100 and 3100 ms. All are posted at once to the main looper, and nothing here
        // cancels them.
        if (commandList.isEmpty()) return
        
        Log.d(TAG, "执行命令序列，共 ${commandList.size} 个命令")
        
        var totalDelay = 0L
        for ((command, timeSeconds) in commandList) {
            // command and timeSeconds are fresh for each loop pass, so each posted block runs its
            // own command with its own duration.
            Handler(Looper.getMainLooper()).postDelayed({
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
