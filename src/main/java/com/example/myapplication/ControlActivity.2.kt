package com.example.myapplication

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import java.util.ArrayDeque
import java.util.UUID

// This file is one part of the ControlActivity class, which is split across several files.
// It holds the class's companion constants, its state and handler fields, and the setup
// that runs when the activity is constructed: permission launcher, GATT callback and broadcast receivers.
// Members used here but declared in other parts:
//   private fun getDeviceAddress(): String
//   private fun setConnectionStatus(state: ControlConnectionState)
//   fun isReconnecting(): Boolean
//   private fun setReconnecting(reconnecting: Boolean)
//   fun setCurrentGear(gear: Int)
//   private fun startReconnection()
//   private fun reconnectToDevice()
//   private fun stopBluetoothScan()
//   private fun connectToDevice(device: BluetoothDevice)
//   fun showToast(message: String)
//   private fun completeWrite(success: Boolean)
//   private fun manuallyGetCharacteristic()
//   fun bytesToHex(bytes: ByteArray): String
//   private fun printGattInfo()
//   private fun monitorConnectionState()
//   private class PendingWrite
class ControlActivity : ComponentActivity() {
    companion object {
        /**
         * TX and RX share this service's UUID base. The app writes commands to TX and receives
         * notifications on RX.
         */
        private val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val TX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        private val RX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    }

    @SuppressLint("MissingPermission")
    private val bluetoothAdapter: BluetoothAdapter? by lazy { BluetoothAdapter.getDefaultAdapter() }
    private var bluetoothGatt: BluetoothGatt? = null
    lateinit var sharedPreferences: SharedPreferences
    private var txCharacteristic: BluetoothGattCharacteristic? = null        // 用于发送指令的蓝牙特征值。
    private val isReconnectingState = mutableStateOf(false)                  //false, 表示《表示当前没有执行重连逻辑》
    private val scanHandler = Handler(Looper.getMainLooper())                 //自动重连蓝牙-主线程Handler
    private val continuousSendHandler = Handler(Looper.getMainLooper())
    private val writeHandler = Handler(Looper.getMainLooper())               //(写入特征值专用的主线程 Handler)
    private val connectionMonitorHandler = Handler(Looper.getMainLooper())   //(定期 轮询/监视 GATT 连接状态的Handler)
    /**
     * pendingWrites, activeWrite and isWriteInFlight describe one serialized write pipeline and
     * are always reset together on disconnect.
     */
    private val pendingWrites = ArrayDeque<PendingWrite>()                   //等待写入的队列
    private var activeWrite: PendingWrite? = null                            //当前正在进行的写入
    private var isWriteInFlight = false
    private val DISCONNECT_CONFIRM_THRESHOLD = 3

    /**
     * Polls the link every 500 ms on the main looper. It stops rescheduling itself once the
     * activity is finishing or destroyed.
     */
    private val connectionMonitorRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                monitorConnectionState() //监测蓝牙连接状态
                connectionMonitorHandler.postDelayed(this, 500)
            }
        }
    }

    // 是否监听语音识别
    private val isListeningState = mutableStateOf(false)
    // 语音识别文本缓存
    private val recognizedTextState = mutableStateOf("")
    // 语音识别执行结果
    private val voiceCommandResultState = mutableStateOf("")

    private val currentAssistModeState = mutableStateOf("全助力")
    private val currentGearState = mutableStateOf(1)
    private val currentSystemModeState = mutableStateOf(0)
    private val assistSensitivityState = mutableStateOf(2)
    private val therapyGearState = mutableStateOf(1)

    // 记录当前所在页面索引
    private val currentPageIndexState = mutableStateOf(0)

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
            Log.d("ControlActivity", "录音权限已授予")
        } else {
            showToast(getString(R.string.voice_permission_required))
        }
    }


    //---------------- (GATT 回调) ----------------
    private val gattCallback = object : BluetoothGattCallback() {
        // BluetoothGattCallback methods run on a Binder thread, not the main thread. For that
        // reason, UI state, toasts and receiver-facing updates below are posted to the main
        // looper.
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i("ControlActivity", "Connected to GATT server.")
                    stopBluetoothScan()
                    // Cancels any pending scan timeout, so it cannot fire and restart searching
                    // after the link is up.
                    scanHandler.removeCallbacksAndMessages(null)
                    // 设置连接优先级为高优先级
                    try {
                        // Failure or an exception here is only logged, so the rest of the
                        // connected handling still runs.
                        val priorityResult = gatt.requestConnectionPriority(
                            BluetoothGatt.CONNECTION_PRIORITY_HIGH
                        )
                        Log.d("ControlActivity", "请求高优先级连接结果: $priorityResult")
                    } catch (e: Exception) {
                        Log.e("ControlActivity", "请求高优先级连接失败", e)
                    }

                    // Stored both locally and in BluetoothSessionManager, so other screens reuse
                    // this same connection.
                    bluetoothGatt = gatt
                    BluetoothSessionManager.bluetoothGatt = gatt
                    BluetoothSessionManager.lastConnectedTime = System.currentTimeMillis()
                    BluetoothSessionManager.connectionStartedAt = System.currentTimeMillis() // 记录连接开始时间
                    MainActivity.updateConnectionState(MainActivity.ConnectionState.CONNECTED)
                    // Restricted to this package, so only the app's own receivers see connection
                    // changes.
                    sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                        putExtra("state", MainActivity.ConnectionState.CONNECTED.name)
                        setPackage(packageName)
                    })
                    Handler(Looper.getMainLooper()).post {
                        setReconnecting(false)
                        setConnectionStatus(ControlConnectionState.CONNECTED)
                        DataStatsManager.startTracking(this@ControlActivity)
                        Log.d("ControlActivity", "蓝牙连接成功，开始追踪使用时长")
                    }

                    // Posted to the same main looper after the status update above, so service
                    // discovery always starts after the UI has switched to CONNECTED.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            val discoverResult = gatt.discoverServices()
                            Log.d("ControlActivity", "开始发现服务: $discoverResult")
                        } catch (e: Exception) {
                            Log.e("ControlActivity", "发现服务异常", e)
                        }
                    }
                }

                BluetoothProfile.STATE_CONNECTING -> {
                    Handler(Looper.getMainLooper()).post {
                        setConnectionStatus(ControlConnectionState.CONNECTING)
                    }
                }

                else -> {
                    Log.i("ControlActivity", "Disconnected from GATT server.")
                    scanHandler.removeCallbacksAndMessages(null)
                    // 停止可能正在进行的扫描
                    stopBluetoothScan()
                    // Drops every queued and active write together with the in-flight flag, so a
                    // later connection starts with an empty queue. The next line cancels anything
                    // still scheduled on writeHandler for the old link.
                    pendingWrites.clear()
                    activeWrite = null
                    isWriteInFlight = false
                    writeHandler.removeCallbacksAndMessages(null)
                    // Lets the coordinator clear shared references only for this gatt instance, so
                    // the old handle isn't reused.
                    BluetoothConnectionCoordinator.clearSharedConnection(gatt)

                    Handler(Looper.getMainLooper()).post {
                        setConnectionStatus(ControlConnectionState.DISCONNECTED)
                        // 停止追踪使用时长
                        DataStatsManager.stopTracking(this@ControlActivity)
                        Log.d("ControlActivity", "蓝牙连接断开，停止追踪使用时长")
                        MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                        sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                            putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
                            setPackage(packageName)
                        })
                        // No reconnection is started once the activity is finishing, so a closing
                        // screen does not reopen the link.
                        if (!isFinishing) {
                            reconnectToDevice()
                        }
                    }
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            // Every write callback, successful or not, ends in exactly one completeWrite call.
            // Skipping it for any status would leave the active write unfinished.
            when (status) {
                // 在 Android 中，status == 0 (即 BluetoothGatt.GATT_SUCCESS) 就表示写入操作已经成功完成。
                BluetoothGatt.GATT_SUCCESS -> {
                    Log.d("ControlActivity", "特征值写入成功: ${bytesToHex(characteristic.value)}")
                    completeWrite(true)
                }

                else -> {
                    Log.e("ControlActivity", "特征值写入失败，状态码: $status")
                    completeWrite(false)

                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)

            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    Log.i("ControlActivity", "服务发现成功")

                    // 打印所有服务和特征值，以便调试
                    printGattInfo()
                    // 查找目标服务
                    val expressionService =
                        gatt.getService(SERVICE_UUID)
                    if (expressionService != null) {
                        Log.d(
                            "ControlActivity", "找到服务: ${expressionService.uuid}"
                        )
                        // 找到服务后，查找TX特征值
                        val txChar =
                            expressionService.getCharacteristic(TX_CHARACTERISTIC_UUID)
                        if (txChar != null) {
                            Log.d(
                                "ControlActivity", "找到TX特征值: ${txChar.uuid}"
                            )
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
                                Log.d(
                                    "ControlActivity", "强制设置写入类型为DEFAULT"
                                )

                                // 更新MainActivity中的txCharacteristic
                                MainActivity.txCharacteristic = txChar
                            } catch (e: Exception) {
                                Log.e("ControlActivity", "设置写入类型失败", e)
                            }
                        } else {
                            Log.e("ControlActivity", "TX特征值未找到")
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(
                                    applicationContext,
                                    getString(R.string.toast_cant_find_tx),
                                    Toast.LENGTH_LONG
                                ).show()
                                setConnectionStatus(ControlConnectionState.ERROR)
                            }
                        }

                        // 设置RX特征值通知
                        val rxChar = expressionService.getCharacteristic(
                            RX_CHARACTERISTIC_UUID
                        )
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

                            try {
                                // setCharacteristicNotification only enables delivery on the phone
                                // side. The peripheral starts sending RX notifications only after
                                // its Client Characteristic Configuration Descriptor (0x2902) is
                                // written with ENABLE_NOTIFICATION_VALUE.
                                val descriptor = rxChar.getDescriptor(
                                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                                )
                                if (descriptor != null) {
                                    descriptor.value =
                                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    // The result is only logged. If it returns false,
                                    // notifications stay off, and nothing here retries.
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
                            setConnectionStatus(ControlConnectionState.ERROR)
                        }
                    }

                    // 短暂延迟后再次检查TX特征值，确保它已准备好
                    Handler(Looper.getMainLooper()).postDelayed({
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
                    Log.e("ControlActivity", "服务发现失败，状态码: $status")
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.toast_service_discovery_failed),
                            Toast.LENGTH_LONG
                        ).show()
                        setConnectionStatus(ControlConnectionState.ERROR)
                    }
                }
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)

            // If it's the RX characteristic we care about
            if (characteristic.uuid == RX_CHARACTERISTIC_UUID) { // The UUID of the notify characteristic
                val data = characteristic.value
                // Trimming strips trailing newlines and padding so that the prefix checks and the
                // float parse below see the bare text.
                val dataStr = String(data, Charsets.UTF_8).trim()
                Log.d("ControlActivity", "接收到设备数据: $dataStr")

                // --- 运动数据解析 ---
                if (dataStr.startsWith("M1") || dataStr.startsWith("M2")) {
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
                            val newGear = gearFromDial.toInt().coerceIn(1, 5)
                            Log.d("ControlActivity", "ControlActivity - 解析到挡位数据: $floatValue -> $newGear")
                            Handler(Looper.getMainLooper()).post {
                                setCurrentGear(newGear)
                                // Uses the same "current_gear" key as gearUpdateReceiver, so both
                                // sources of gear changes persist to one value.
                                sharedPreferences.edit().putInt("current_gear", newGear).apply()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("ControlActivity", "ControlActivity - 解析挡位数据失败", e)
                    }
                }

                // 通过广播将数据发送给其他Activity
                val intent = Intent("com.example.myapplication.BLUETOOTH_DATA_RECEIVED")
                intent.putExtra("data", dataStr)
                // Every RX message is forwarded as text under "data", including messages already
                // handled above.
                intent.setPackage(packageName) // 确保只发送给自己的应用
                sendBroadcast(intent)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // The MTU result is only logged, and no write size is changed here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("ControlActivity", "MTU 更改成功: $mtu")
            } else {
                Log.w("ControlActivity", "MTU 更改失败: $status")
            }
        }
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Log.d("ControlActivity", "扫描完成")
                }

                BluetoothDevice.ACTION_FOUND -> {
                    // Scan results are ignored unless a reconnection is in progress, so scans
                    // started for other purposes never trigger a connection from here.
                    if (!isReconnecting()) return

                    val device = IntentExt.getParcelableExtraCompat<BluetoothDevice>(
                        intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                    )
                    device?.let {
                        val address = it.address
                        val name = it.name ?: "未知设备"
                        Log.d(
                            "ControlActivity",
                            "发现设备: $name - $address, 目标设备地址: ${getDeviceAddress()}"
                        )

                        // Compared case-insensitively, so the stored address matches however its
                        // letters are cased.
                        if (address.equals(getDeviceAddress(), ignoreCase = true)) {
                            Log.d("ControlActivity", "找到目标设备 $name，尝试连接")
                            // 停止扫描
                            stopBluetoothScan()
                            // 移除扫描超时回调
                            scanHandler.removeCallbacksAndMessages(null)
                            // 更新UI状态，确保用户能看到连接中提示
                            Handler(Looper.getMainLooper()).post {
                                setConnectionStatus(ControlConnectionState.CONNECTING)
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

                    // The coordinator decides from the target address, the reported device address
                    // and the last connection time whether this ACL event should be acted on.
                    // Otherwise it is dropped.
                    if (!BluetoothConnectionCoordinator.shouldHandleAclDisconnect(
                            getDeviceAddress(),
                            device?.address,
                            MainActivity.lastConnectedTime
                        )
                    ) {
                        return
                    }

                    Log.d(
                        "ControlActivity",
                        "蓝牙设备断开连接: ${getDeviceAddress()}"
                    )
                    BluetoothConnectionCoordinator.clearSharedConnection(bluetoothGatt)

                    Handler(Looper.getMainLooper()).post {
                        setConnectionStatus(ControlConnectionState.DISCONNECTED)
                        MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                        sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                            putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
                            setPackage(packageName)
                        })
                        // Guarded so that repeated disconnect events do not start a second
                        // reconnection while one is already running.
                        if (!isReconnecting()) startReconnection()
                    }
                }


                "com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED" -> {
                    // valueOf throws for unknown names, so runCatching turns a missing or
                    // unrecognised state into null. Null then falls through to the else branch and
                    // is ignored.
                    when (
                        intent.getStringExtra("state")?.let {
                            runCatching { MainActivity.ConnectionState.valueOf(it) }.getOrNull()
                        }
                    ) {
                        MainActivity.ConnectionState.CONNECTED -> {
                            Handler(Looper.getMainLooper()).post {
                                setReconnecting(false)   // ✅ 关闭重连
                                setConnectionStatus(ControlConnectionState.CONNECTED)  // ✅ UI同步变为已连接
                                stopBluetoothScan()      // ✅ 停止扫描
                                scanHandler.removeCallbacksAndMessages(null)  // ✅ 清除旧扫描超时回调
                            }
                        }

                        MainActivity.ConnectionState.DISCONNECTED -> {
                            Handler(Looper.getMainLooper()).post {
                                // While a reconnection is running, a disconnect is shown as
                                // SEARCHING rather than DISCONNECTED.
                                setConnectionStatus(
                                    if (isReconnecting()) ControlConnectionState.SEARCHING else ControlConnectionState.DISCONNECTED
                                )
                            }
                        }

                        MainActivity.ConnectionState.CONNECTING -> {
                            Handler(Looper.getMainLooper()).post {
                                setConnectionStatus(ControlConnectionState.CONNECTING)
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
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.example.myapplication.GEAR_UPDATE") {
                // -1 is the "extra missing" default, so a broadcast without gear_value changes
                // nothing. Unlike the dial path, no 1 to 5 clamp is applied here.
                val gear = intent.getIntExtra("gear_value", -1)
                if (gear != -1) {
                    Log.d("ControlActivity", "收到挡位更新广播: $gear")
                    setCurrentGear(gear)
                    // 同时更新本地存储
                    sharedPreferences.edit().putInt("current_gear", gear).apply()
                }
            }
        }
    }

    // 是否使用意图识别器
    private var useIntentRecognizer = true
}
