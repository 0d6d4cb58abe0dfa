package com.example.myapplication

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.SharedPreferences
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ExecutorService

/**
 * MissingPermission is silenced for the whole class, so Lint does not check the Bluetooth calls
 * here. The permissions must already be granted at runtime, or those calls throw
 * SecurityException.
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
         * These are the 16-bit UUIDs 0xFFE0, 0xFFE1 and 0xFFE2, expanded with the Bluetooth base
         * UUID.
         */
        private val TX_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB") // Write
        private val RX_CHARACTERISTIC_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805F9B34FB") // Notify

        /**
         * Keep this distinct from any other request code this activity handles in its result
         * callback.
         */
        private const val SPEECH_REQUEST_CODE = 100
        private const val PREFS_NAME = "ControlPrefs"
        /**
         * These keys name values stored in the PREFS_NAME file, and renaming one means settings
         * saved under the old name are no longer found.
         */
        private const val KEY_CURRENT_GEAR = "current_gear"
        private const val KEY_CURRENT_ASSIST_MODE = "current_assist_mode"
        private const val KEY_SYSTEM_MODE = "system_mode"
        private const val KEY_ASSIST_SENSITIVITY = "assist_sensitivity"
        private const val KEY_THERAPY_GEAR = "therapy_gear"
        
        // 音频录制参数
        private const val SAMPLE_RATE = 16000
        /**
         * At 16,000 samples per second, mono, with 2 bytes per sample, one second of speech is
         * 32,000 bytes of PCM.
         */
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        
        // 指令常量
        private const val CMD_START = "START"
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

    }

    // UI状态
    private var deviceName by mutableStateOf("未知设备")
    private var deviceAddress by mutableStateOf("")
    private var connectionStatus by mutableStateOf(ControlConnectionState.CONNECTED) // 默认已连接
    private var isReconnecting by mutableStateOf(false) // 是否正在重连

    // 蓝牙相关
    private val bluetoothAdapter by lazy { 
        (getSystemService(BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter 
    }
    private var bluetoothGatt: BluetoothGatt? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * these flags let teardown skip receivers that were never registered.
     */
    private var stateReceiverRegistered = false
    private var gearReceiverRegistered = false
    private var isScanning = false
    /**
     * Every handler here posts to the main looper, so their runnables run one at a time on the UI
     * thread and never in parallel with each other.
     */
    private val scanHandler = Handler(Looper.getMainLooper())
    private var continuousSendTask: Runnable? = null
    private var continuousSendData: ByteArray? = null
    private val continuousSendHandler = Handler(Looper.getMainLooper())
    
    // 数据写入队列，确保数据发送的顺序性
    private val pendingWrites = ArrayDeque<PendingWrite>()
    private var activeWrite: PendingWrite? = null
    
    /**
     * Android GATT allows only one outstanding operation per connection, so a new write should
     * start only after the previous write's callback has cleared this flag.
     */
    private var isWriteInFlight = false
    private val writeHandler = Handler(Looper.getMainLooper())

    
    // 连接监控相关
    private val connectionMonitorRunnable: Runnable
    private val connectionMonitorHandler = Handler(Looper.getMainLooper())
    private var consecutiveDisconnectCount = 0
    private val DISCONNECT_CONFIRM_THRESHOLD = 3 // 需要连续确认的次数
    
    // 语音识别状态
    private var isListening by mutableStateOf(false)
    private var recognizedText by mutableStateOf("")
    private var voiceCommandResult by mutableStateOf("")

    
    // 状态管理
    private var currentAssistMode by mutableStateOf("助力模式")
    private var currentGear by mutableStateOf(1)
    private var currentSystemMode by mutableStateOf("手动模式")
    private var assistSensitivity by mutableStateOf(2) // 1: 低, 2: 中, 3: 高，默认中档
    private var therapyGear by mutableStateOf(1) // 治疗指令档位
    
    // UI状态
    private var currentPageIndex by mutableStateOf(0) // 当前显示的页面索引
    /**
     * This is a plain field rather than mutableStateOf, so changing it never triggers
     * recomposition.
     */
    private var isRecording = false
    
    // 偏好设置
    private lateinit var sharedPreferences: SharedPreferences
    
    // 音频录制
    private var audioRecord: AudioRecord? = null
    private val recordingThread: ExecutorService
    private val baiduVoiceService: BaiduVoiceService
    private val audioBuffer: MutableList<ByteArray>
    private val requestPermissionLauncher: ActivityResultLauncher<String>

    // 蓝牙回调与广播接收器
    private val gattCallback: BluetoothGattCallback
    private val bluetoothStateReceiver: BroadcastReceiver
    private val gearUpdateReceiver: BroadcastReceiver

    // 百度语音识别模式
    private var useIntentRecognizer = false

}
