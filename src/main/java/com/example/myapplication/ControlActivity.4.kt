package com.example.myapplication

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.os.BuildCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

class ControlActivity : ComponentActivity() {
    companion object {
        private const val TAG = "ControlActivity"
    }
    
    private var bluetoothGatt: BluetoothGatt? = null
    lateinit var sharedPreferences: SharedPreferences
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    private val continuousSendHandler = Handler(Looper.getMainLooper())
    private var continuousSendTask: Runnable? = null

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
        bluetoothGatt = MainActivity.bluetoothGatt
        txCharacteristic = MainActivity.txCharacteristic
        
        // 初始化连接状态
        setConnectionStatus(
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
                ControlScreen(
                    deviceName = deviceName,
                    currentGear = currentGear,
                    therapyGear = therapyGear,
                    continuousContractionGear = continuousContractionGear,
                    fitnessLevel = fitnessLevel,
                    dynamicNumber = dynamicNumber,
                    currentSystemMode = currentSystemMode,
                    currentAssistMode = currentAssistMode,
                    assistSensitivity = assistSensitivity,
                    selectedGears = selectedGears,
                    selectedAssistGears = selectedAssistGears,
                    isLooping = isLooping,
                    currentLoopGear = currentLoopGear,
                    onGearSelected = { gear ->
                        sendCommand("03$gear")
                    },
                    onModeSelected = { mode ->
                        sendCommand(when (mode) {
                            0 -> "SWITCH_TO_ASSIST"
                            1 -> "SWITCH_TO_RESISTANCE"
                            else -> "SWITCH_TO_ASSIST"
                        })
                    },
                    onAssistModeToggled = { selected ->
                        sendCommand(if (selected) "SWITCH_TO_LEARNING" else "SWITCH_TO_ASSIST")
                    },
                    onSensitivityChanged = { sensitivity ->
                        sendCommand(when (sensitivity) {
                            3 -> "SENSITIVITY_HIGH"
                            2 -> "SENSITIVITY_MEDIUM"
                            1 -> "SENSITIVITY_LOW"
                            else -> "SENSITIVITY_MEDIUM"
                        })
                    },
                    onStart = { sendCommand("START") },
                    onStop = { sendCommand("STOP") },
                    onForward = { sendCommand("FORWARD") },
                    onBackward = { sendCommand("BACKWARD") },
                    onLiftUp = { sendCommand("LIFT_UP") },
                    onLiftDown = { sendCommand("LIFT_DOWN") },
                    onLiftStop = { sendCommand("LIFT_STOP") },
                    onSpeedUp = { sendCommand("SPEED_UP") },
                    onSpeedDown = { sendCommand("SPEED_DOWN") },
                    onResistanceLeft = { sendCommand("RESISTANCE_LEFT") },
                    onResistanceRight = { sendCommand("RESISTANCE_RIGHT") },
                    onResistanceFull = { sendCommand("RESISTANCE_FULL") },
                    onLearningLeft = { sendCommand("LEARNING_LEFT") },
                    onLearningRight = { sendCommand("LEARNING_RIGHT") },
                    onLearningFull = { sendCommand("LEARNING_FULL") },
                    onAssistLeft = { sendCommand("ASSIST_LEFT") },
                    onAssistRight = { sendCommand("ASSIST_RIGHT") },
                    onAssistFull = { sendCommand("ASSIST_FULL") },
                    onSwitchToAssist = { sendCommand("SWITCH_TO_ASSIST") },
                    onSwitchToLearning = { sendCommand("SWITCH_TO_LEARNING") },
                    onSwitchToResistance = { sendCommand("SWITCH_TO_RESISTANCE") },
                    onFitnessLevelChanged = { fitnessLevelChanged: Int -> fitnessLevel = fitnessLevelChanged },
                    onDynamicNumberChanged = { dynamicNumberChanged: Int -> dynamicNumber = dynamicNumberChanged },
                    onContinuousContractionGearChanged = { gear: Int -> continuousContractionGear = gear },
                    onTherapyGearChanged = { gear: Int -> therapyGear = gear },
                    onAssistGearSelected = { gear: Int ->
                        sendCommand("03$gear")
                    },
                    onToggleLearningLoop = { isLooping = it },
                    onBackPressed = { finish() },
                    historyLogs = homeHistoryLogs,
                    isConnected = isConnected,
                    targetGear = 1
                )
            }
        }

        // 首次启动时确认连接状态；未连接时触发重连
        window.decorView.post {
            syncConnectionState(triggerReconnect = bluetoothGatt == null)
        }
    }

    fun getTorqueForGear(gear: Int): String {
        val validGear = if (gear < 1) 1 else gear
        return if (validGear == 1) "1" else "${(validGear - 1) * 8}"
    }

    fun showToast(message: String) {
        if (isFinishing) return
        val activity = this
        Handler(Looper.getMainLooper()).post {
            if (isFinishing) return@post
            try {
                Toast.makeText(activity.applicationContext, "", Toast.LENGTH_SHORT).cancel()
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }
        }
    }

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
                val data = "001".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送启动命令: 001")
                DataStatsManager.startTracking(this)
            }
            
            "STOP" -> {
                val data = "002".toByteArray()
                sendHexData(data)
                Log.d(TAG, "发送停止命令: 002")
                DataStatsManager.stopTracking(this)
            }
            
            "SWITCH_TO_ASSIST" -> {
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
}
