package com.example.myapplication

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ExecutorService

/**
 * Screen that drives the device over the GATT connection held by MainActivity; it keeps its own
 * copies of the GATT and TX characteristic in step with that shared state.
 */
class ControlActivity : ComponentActivity() {

    private var bluetoothGatt: BluetoothGatt? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    private var continuousSendTask: Runnable? = null
    private val continuousSendHandler = Handler(Looper.getMainLooper())
    private var continuousSendData: ByteArray? = null
    private var stateReceiverRegistered = false
    private var gearReceiverRegistered = false
    private lateinit var scanHandler: Handler
    private lateinit var writeHandler: Handler
    private var activeWrite: PendingWrite? = null
    private lateinit var pendingWrites: ArrayDeque<PendingWrite>
    private var isWriteInFlight = false
    /**
     * Counts disconnected readings in a row; any connected or connecting reading resets it, so a
     * brief drop does not trigger a reconnect.
     */
    private var consecutiveDisconnectCount = 0
    private val DISCONNECT_CONFIRM_THRESHOLD: Int
    private lateinit var connectionMonitorHandler: Handler
    private lateinit var connectionMonitorRunnable: Runnable
    private var audioRecord: AudioRecord? = null
    private var isRecording = false
    private lateinit var recordingThread: ExecutorService
    private lateinit var audioBuffer: MutableList<ByteArray>

    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    private lateinit var bluetoothStateReceiver: BroadcastReceiver
    private lateinit var gearUpdateReceiver: BroadcastReceiver

    companion object {
        private lateinit var SERVICE_UUID: UUID
        private lateinit var RX_CHARACTERISTIC_UUID: UUID
    }

    override fun onResume() {
        super.onResume()
        Log.d("ControlActivity", "onResume - 开始")
        // Removing before posting keeps a single monitor loop even if onResume runs again without
        // onPause.
        connectionMonitorHandler.removeCallbacks(connectionMonitorRunnable)
        connectionMonitorHandler.post(connectionMonitorRunnable)
        if (!stateReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED")
            }
            // From API 33 the not-exported flag keeps other apps from delivering these actions;
            // older versions take no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(bluetoothStateReceiver, filter)
            }
            // The flags keep each receiver from being registered twice and are checked again in
            // onPause and onDestroy.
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
        syncConnectionState(true)
        Log.d("ControlActivity", "onResume - 结束")
    }

    private fun syncConnectionState(triggerReconnect: Boolean) {
        Log.d("ControlActivity", "syncConnectionState - 开始")
        // Local references are overwritten from MainActivity on every sync, so a connection made
        // elsewhere is picked up here.
        bluetoothGatt = MainActivity.bluetoothGatt
        txCharacteristic = MainActivity.txCharacteristic
        val gatt = bluetoothGatt
        if (gatt == null) {
            Log.w("ControlActivity", "syncConnectionState - 共享 GATT 为空")
            setConnectionStatus(ControlConnectionState.DISCONNECTED)
            MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
            if (triggerReconnect) reconnectToDevice()
            return
        }
        // A failed state query counts as disconnected, which leads to the reconnect branch when
        // triggerReconnect is true.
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
                setConnectionStatus(ControlConnectionState.CONNECTED)
                setReconnecting(false)
                // Pending scan callbacks are dropped once connected so a delayed scan does not
                // start again.
                scanHandler.removeCallbacksAndMessages(null)
                stopBluetoothScan()
                MainActivity.updateConnectionState(MainActivity.ConnectionState.CONNECTED)
                // Services are rediscovered only when the TX characteristic is still unknown.
                if (txCharacteristic == null) gatt.discoverServices()
            }
            BluetoothGatt.STATE_CONNECTING -> {
                setConnectionStatus(ControlConnectionState.CONNECTING)
                MainActivity.updateConnectionState(MainActivity.ConnectionState.CONNECTING)
            }
            else -> {
                setConnectionStatus(ControlConnectionState.DISCONNECTED)
                MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                // Restricted to this package; this activity's own receiver also listens for this
                // action.
                sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                    putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
                    setPackage(packageName)
                })
                if (triggerReconnect) reconnectToDevice()
            }
        }
    }

    private fun monitorConnectionState() {
        // Falls back to the shared GATT when the local copy was never set.
        val gatt = bluetoothGatt ?: MainActivity.bluetoothGatt
        if (gatt == null) {
            if (getConnectionStatus() == ControlConnectionState.CONNECTED ||
                getConnectionStatus() == ControlConnectionState.CONNECTING
            ) {
                Log.d("ControlActivity", "monitorConnectionState - GATT 为空，切换为断开")
                setConnectionStatus(ControlConnectionState.DISCONNECTED)
                MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                consecutiveDisconnectCount = 0
                // Reconnect starts here at once, without waiting for the threshold, because there
                // is no GATT to poll.
                if (!isReconnecting()) reconnectToDevice()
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
                // While a reconnect is running the displayed status is left alone.
                if (getConnectionStatus() != ControlConnectionState.CONNECTED && !isReconnecting()) {
                    setConnectionStatus(ControlConnectionState.CONNECTED)
                }
            }
            BluetoothGatt.STATE_CONNECTING -> {
                consecutiveDisconnectCount = 0
                if (getConnectionStatus() != ControlConnectionState.CONNECTING && !isReconnecting()) {
                    setConnectionStatus(ControlConnectionState.CONNECTING)
                }
            }
            else -> {
                // Reconnect only after several consecutive disconnected readings
                consecutiveDisconnectCount++
                Log.d(
                    "ControlActivity",
                    "monitorConnectionState - 检测到未连接 ($consecutiveDisconnectCount/$DISCONNECT_CONFIRM_THRESHOLD)"
                )
                // The status shows disconnected from the first reading; only the reconnect waits
                // for the threshold. SEARCHING is kept so an active scan stays visible.
                if (getConnectionStatus() != ControlConnectionState.DISCONNECTED &&
                    getConnectionStatus() != ControlConnectionState.SEARCHING
                ) {
                    setConnectionStatus(ControlConnectionState.DISCONNECTED)
                    MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
                }
                if (consecutiveDisconnectCount >= DISCONNECT_CONFIRM_THRESHOLD && !isReconnecting()) {
                    // Reset before reconnecting so a further attempt needs another full run of
                    // disconnected readings.
                    consecutiveDisconnectCount = 0
                    reconnectToDevice()
                }
            }
        }
    }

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
            // The flag is cleared even if unregistering throws, so onResume registers again.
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

    override fun onDestroy() {
        Log.d("ControlActivity", "onDestroy")
        DataStatsManager.stopTracking(this)
        stopBluetoothScan()
        scanHandler.removeCallbacksAndMessages(null)
        continuousSendHandler.removeCallbacksAndMessages(null)
        writeHandler.removeCallbacksAndMessages(null)
        connectionMonitorHandler.removeCallbacks(connectionMonitorRunnable)
        // The queue and in-flight state are cleared so no queued write continues after the
        // handlers are emptied.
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
        // Only the local references are cleared; the GATT held by MainActivity is not closed here.
        bluetoothGatt = null
        txCharacteristic = null
        super.onDestroy()
    }

    /**
     * Sends once right away, then every 50 ms (20 writes a second) until stopped; stopping first
     * keeps a single repeating task.
     */
    fun startContinuousSending(data: ByteArray) {
        stopContinuousSending()
        continuousSendData = data
        continuousSendTask = object : Runnable {
            override fun run() {
                // The field is read on each tick, so the task sends nothing while it is null but
                // still reposts itself.
                continuousSendData?.let { sendHexData(it) }
                continuousSendHandler.postDelayed(this, 50)
            }
        }
        sendHexData(data)
        continuousSendHandler.postDelayed(continuousSendTask!!, 50)
        Log.d("ControlActivity", "开始持续发送数据: ${bytesToHex(data)}")
    }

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
        // Stops at the first method that returns true; a false result moves on to the next one.
        try {
            characteristic.value = data
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            val success = gatt.writeCharacteristic(characteristic)
            Log.d("ControlActivity", "WRITE_TYPE_DEFAULT发送结果: $success")
            if (success) return true

            characteristic.value = data
            // The characteristic keeps this write type after the call returns.
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            val success2 = gatt.writeCharacteristic(characteristic)
            Log.d("ControlActivity", "WRITE_TYPE_NO_RESPONSE发送结果: $success2")
            if (success2) return true

            // Returns false if the service, the RX characteristic or its 0x2902 descriptor is
            // absent.
            val service = gatt.getService(SERVICE_UUID)
            val rxChar = service?.getCharacteristic(RX_CHARACTERISTIC_UUID)
            if (rxChar != null) {
                val descriptor = rxChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                if (descriptor != null) {
                    descriptor.value = data
                    val success3 = gatt.writeDescriptor(descriptor)
                    Log.d("ControlActivity", "通过描述符发送结果: $success3")
                    return success3
                }
            }
            return false
        } catch (e: Exception) {
            Log.e("ControlActivity", "尝试所有发送方法时出错", e)
            return false
        }
    }

    override fun attachBaseContext(newBase: Context) {
        Log.d("ControlActivity", "attachBaseContext - Wrapping context with saved locale.")
        // The saved locale is applied before super so this activity's resources resolve in that
        // language.
        val updatedContext = LocaleHelper.wrapContextWithSavedLocale(newBase)
        super.attachBaseContext(updatedContext)
    }

    private fun checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    fun startVoiceRecognition() {
        Log.d("ControlActivity", "startVoiceRecognition() 被调用")
        // Repeated start calls are ignored while listening.
        if (isListening()) {
            Log.d("ControlActivity", "已经在监听中，忽略重复调用")
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d("ControlActivity", "录音权限未授予，请求权限")
            val permissionMsg = getString(R.string.voice_permission_required)
            showToast(permissionMsg)
            // This call only asks for the permission and returns; recording does not start here.
            requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        try {
            Log.d("ControlActivity", "开始语音识别...")
            setListening(true)
            setRecognizedText("")
            setVoiceCommandResult("")
            audioBuffer.clear()
            startRecording()
            Log.d("ControlActivity", "语音识别启动成功")
        } catch (e: Exception) {
            Log.e("ControlActivity", "语音识别启动失败", e)
            setListening(false)
            showToast("语音识别启动失败: ${e.message}")
        }
    }

    fun stopVoiceRecognition() {
        Log.d("ControlActivity", "stopVoiceRecognition() 被调用")
        if (!isListening()) {
            Log.d("ControlActivity", "当前未在监听，忽略停止调用")
            return
        }
        Log.d("ControlActivity", "停止语音识别...")
        setListening(false)
        stopRecording()
        Log.d("ControlActivity", "语音识别已停止")
    }

    private fun startRecording() {
        try {
            // 16 kHz mono 16-bit PCM is 32000 bytes per second. A negative result is an error
            // code, so values of zero or below end the start.
            val bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (bufferSize <= 0) {
                Log.e("ControlActivity", "无效的缓冲区大小: $bufferSize")
                showToast("设备不支持录音功能")
                setListening(false)
                return
            }
            audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            // The constructor can return an unusable recorder instead of throwing, so its state is
            // checked.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                Log.e("ControlActivity", "AudioRecord初始化失败")
                showToast("录音初始化失败")
                setListening(false)
                return
            }
            audioBuffer.clear()
            // The read loop runs while this is true; stopRecording clears it to end the loop.
            isRecording = true
            audioRecord?.startRecording()
            recordingThread.execute {
                val buffer = ByteArray(bufferSize)
                while (isRecording) {
                    // A null recorder reads as -1, which is skipped, and the loop continues until
                    // isRecording is false.
                    val bytesRead = audioRecord?.read(buffer, 0, bufferSize) ?: -1
                    if (bytesRead > 0) {
                        // The read buffer is reused, so only the bytes read are copied before
                        // being stored.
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
            setListening(false)
        }
    }

    private fun stopRecording() {
        try {
            // The flag is cleared before stop and release so the loop leaves off reading.
            isRecording = false
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            Log.d("ControlActivity", "录音停止")
            // Runs on every stop, including the call from onDestroy when nothing was recorded.
            processAudioData()
        } catch (e: Exception) {
            Log.e("ControlActivity", "录音停止失败", e)
            setListening(false)
        }
    }
}
