package com.example.myapplication

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.ArrayDeque

class ControlActivity : ComponentActivity() {
    companion object {
        private const val TAG = "ControlActivity"
        private const val RECONNECT_DELAY_MS = 800L

        /** 兜底重连间隔 */
        private const val RECONNECT_RETRY_INTERVAL_MS = 10000L
    }
    
    // Bluetooth相关
    private var bluetoothGatt: BluetoothGatt? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    
    var deviceName by mutableStateOf("未知设备")
        private set
    
    private var deviceAddress by mutableStateOf("")
    var connectionStatus by mutableStateOf(ControlConnectionState.CONNECTED) // 默认已连接
        private set
    var isReconnecting by mutableStateOf(false)
        private set
    private var isScanning = false
    private var isWriteInFlight = false
    
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        getSystemService(BluetoothManager::class.java)?.adapter
    }
    /**
     * Both handlers use the main looper, so posted blocks run on the thread that owns the Compose
     * state they change.
     */
    private val scanHandler = Handler(Looper.getMainLooper())
    private val writeHandler = Handler(Looper.getMainLooper())
    private val pendingWrites = ArrayDeque<PendingWrite>()
    private var activeWrite: PendingWrite? = null

    var isListening by mutableStateOf(false)
        private set
    private var recognizedText by mutableStateOf("")
    var voiceCommandResult by mutableStateOf("")
        private set
    var currentAssistMode by mutableStateOf("")
    var currentGear by mutableStateOf(0)
    var currentSystemMode by mutableStateOf(0)
    var assistSensitivity by mutableStateOf(0)
    var therapyGear by mutableStateOf(0)
    var currentPageIndex by mutableStateOf(0)

    private val gattCallback = object : BluetoothGattCallback() {
    }

    /**
     * 启动重连流程：使用 connectGatt(autoConnect=true) 重连已获取的设备
     */
    private fun startReconnection() {
        reconnectToDevice()
    }

    /**
     * 使用 connectGatt(autoConnect=true) 直接重连已获取的设备，不需要扫描
     */
    private fun reconnectToDevice() {
        // This check comes before the isReconnecting guard, so an empty address always ends in
        // ERROR with isReconnecting reset.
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
        stopBluetoothScan()
        // Queued and in-flight writes are dropped because they target the characteristic of the
        // GATT being discarded.
        pendingWrites.clear()
        activeWrite = null
        isWriteInFlight = false
        writeHandler.removeCallbacksAndMessages(null)

        isReconnecting = true
        connectionStatus = ControlConnectionState.SEARCHING
        
        // 同步更新 MainActivity 状态为断开（等待重连）
        MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
        // setPackage limits delivery of this broadcast to receivers in this app.
        val intent = Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED")
        intent.putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
        intent.setPackage(packageName)
        sendBroadcast(intent)

        Log.d(TAG, "开始直接重连设备: $deviceAddress")

        // 只关闭本 Activity 自有的旧 GATT；共享连接不关闭，仅释放本地引用
        val sharedGatt = BluetoothSessionManager.getBluetoothGatt()
        // Only a GATT that is not the very same object held by BluetoothSessionManager is closed,
        // since closing the shared one would tear down the connection other screens still use.
        // Either way the local reference is dropped below.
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
            // Re-checking isReconnecting lets a stop during the 800 ms delay cancel this attempt.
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
                    // getRemoteDevice throws on a malformed address; this ends reconnection with
                    // ERROR instead of retrying.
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
        // Fallback loop: the first attempt comes 10 s after reconnection starts, then every 10 s
        // (10 s, 20 s, 30 s…). It keeps going until isReconnecting is false or the activity is
        // finishing or destroyed.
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
                val shared = BluetoothSessionManager.getBluetoothGatt()
                // Closing our own previous client before connecting again keeps at most one
                // non-shared GATT open per round.
                if (bluetoothGatt != null && bluetoothGatt !== shared) {
                    runCatching { bluetoothGatt?.close() }
                }
                bluetoothGatt = safeConnectGatt(device)
                connectionStatus = ControlConnectionState.SEARCHING
                Log.d(TAG, "兜底重发 connectGatt(autoConnect=true): $deviceAddress")
            } catch (e: Exception) {
                // Unlike the first delayed attempt, a failure here neither sets ERROR nor stops
                // reconnecting; the loop simply tries again next round.
                Log.e(TAG, "兜底重连失败", e)
            }

            // 继续下一轮兜底重试
            scheduleReconnectRetry(adapter, intervalMs)
        }, intervalMs)
    }

    /**
     * Reports false when the permission is missing, so the caller skips cancelDiscovery.
     */
    private fun safeIsDiscovering(adapter: BluetoothAdapter): Boolean {
        return try {
            adapter.isDiscovering
        } catch (e: SecurityException) {
            Log.e(TAG, "读取蓝牙扫描状态失败", e)
            false
        }
    }

    private fun safeCancelDiscovery(adapter: BluetoothAdapter) {
        try {
            if (safeIsDiscovering(adapter)) {
                adapter.cancelDiscovery()
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "停止蓝牙扫描失败", e)
        }
    }

    private fun safeStartDiscovery(adapter: BluetoothAdapter): Boolean {
        return try {
            adapter.startDiscovery()
        } catch (e: SecurityException) {
            Log.e(TAG, "启动蓝牙扫描失败", e)
            false
        }
    }

    private fun safeConnectGatt(device: BluetoothDevice): BluetoothGatt? {
        return try {
            // autoConnect=true lets the system connect whenever the device becomes reachable
            // rather than failing on a direct-connect timeout. TRANSPORT_LE forces LE on dual-mode
            // devices. Returns null if the Bluetooth permission is missing.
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
        // The isScanning guard keeps a second call from restarting a discovery this activity
        // already owns.
        if (isScanning || isFinishing()) return
        
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.e(TAG, "蓝牙适配器不可用")
            connectionStatus = ControlConnectionState.ERROR
            isReconnecting = false
            return
        }
        
        // A discovery already running is cancelled first, so the one started next begins fresh.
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
        bluetoothAdapter?.let { adapter ->
            safeCancelDiscovery(adapter)
            Log.d(TAG, "停止蓝牙扫描")
        }
        // Cleared even without an adapter, so a later startBluetoothScan is not blocked.
        isScanning = false
    }
    
    /**
     * 连接到设备
     */
    private fun connectToDevice(device: BluetoothDevice) {
        Log.d(TAG, "尝试连接到设备: ${device.name ?: "未知设备"} - ${device.address}")
        // Cancels any pending reconnect or fallback callbacks so they cannot replace the GATT
        // opened here.
        scanHandler.removeCallbacksAndMessages(null)
        stopBluetoothScan()
        connectionStatus = ControlConnectionState.CONNECTING
        
        try {
            val sharedGatt = BluetoothSessionManager.getBluetoothGatt()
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
            // On failure, scanning is the fallback unless the activity is closing.
            if (!isFinishing()) {
                startBluetoothScan()
            }
        }
    }
    
}
