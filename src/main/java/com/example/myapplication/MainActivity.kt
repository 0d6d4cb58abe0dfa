/*
 * Scans for nearby Bluetooth devices with BLE and classic discovery at the same time, lists them
 * in a Compose screen, and connects over GATT to a chosen device. When an XLBLE-named device
 * connects, it opens ControlActivity or a save-device dialog. Results from the BLE callback and
 * the ACTION_FOUND receiver go into a synchronized buffer, which a main-looper handler drains into
 * the Compose lists in coalesced batches. Connection state is kept twice, as the activity's own
 * Compose state and as the shared copy in BluetoothSessionManager, and the code sets both together
 * and broadcasts each change inside the package. Discovery passes permission checks, then the
 * Bluetooth-enabled check, then a five-second throttle before anything starts.
 */
package com.example.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

import com.example.myapplication.IntentExt.getParcelableExtraCompat
import com.example.myapplication.ui.theme.MyApplicationTheme

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashSet
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * Created once, on first access, by the MainActivityBluetoothAdapter initializer. A null value
     * makes checkPermissionsAndStartDiscovery show the unsupported-device toast and stop, and
     * makes the scan helpers skip their work.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(MainActivityBluetoothAdapter)
    /**
     * Every unique device found by either scan, observed by Compose. Only processBufferedDevices
     * adds to it, on the UI thread, and it skips addresses already present;
     * startBluetoothDiscovery and handlePermissionDenied clear it.
     */
    internal val discoveredDevices = mutableStateListOf<BluetoothDevice>()
    internal val nbDevices = mutableStateListOf<BluetoothDevice>() // XLBLE设备列表
    /**
     * True while a scan is believed to be running. It is set from whether BLE or classic discovery
     * started, and cleared by stopAllScanning, by a BLE scan failure and by auto-connect. The GATT
     * disconnect callback and the throttle retry read it so they don't start a second scan.
     */
    internal var isDiscovering by mutableStateOf(false)
    /**
     * This activity's own GATT handle, set from connectGatt in connectToDevice and in
     * onServicesDiscovered. BluetoothSessionManager.bluetoothGatt holds the shared copy, and
     * verifyBluetoothResources and writeData copy one into the other.
     */
    internal var bluetoothGatt: BluetoothGatt? = null
    /**
     * Local copy of the write characteristic, taken in onServicesDiscovered and refreshed from the
     * shared one by writeData and verifyBluetoothResources.
     */
    private var txCharacteristic: BluetoothGattCharacteristic? = null  // 发送特征值
    private var rxCharacteristic: BluetoothGattCharacteristic? = null  // 接收特征值
    /**
     * Raised by processBufferedDevices when a new XLBLE device that isn't saved appears. While it
     * is true, further XLBLE finds are added to the list but trigger neither auto-connect nor
     * another dialog.
     */
    internal var showNbDevicesDialog by mutableStateOf(false)
    /**
     * Assigned in onCreate, so saveDevice, forgetDevice and the save dialog, which all write
     * through it, must not run before onCreate.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Address loaded from preferences in onCreate. A found XLBLE device with this address is
     * connected automatically, and a connected XLBLE device with this address skips the save
     * dialog.
     */
    internal var savedDeviceAddress by mutableStateOf<String?>(null)
    private var receiverRegistered: Boolean = false
    /**
     * Set when an XLBLE device shows up in a batch or a connect to one starts. While true,
     * connectToDevice stops scanning even for targets that aren't XLBLE. It is reset at every
     * discovery restart and when an XLBLE device disconnects.
     */
    private var hasFoundNbDevice = false
    /**
     * Set by handleConnectedStandingDevice, and cleared by checkPermissionsAndStartDiscovery,
     * startBluetoothDiscovery, onResume when not connected, and the XLBLE disconnect path.
     */
    private var hasConnectedToNbDevice = false  // 跟踪是否已连接到NB设备
    /**
     * Staging area between the scan callbacks and the Compose lists. As a synchronized
     * LinkedHashSet it drops duplicate devices and keeps arrival order. Compound steps, such as
     * copy-then-clear in processBufferedDevices, still lock it explicitly.
     */
    private val bufferedFoundDevices = Collections.synchronizedSet(LinkedHashSet<BluetoothDevice>())
    // --- Scan throttling ---
    @Volatile private var lastScanStartTimeMs = 0L
    /**
     * The pending no-result check, held here so stopAllScanning, handleBleScanFailed and a
     * rescheduled timeout can remove exactly this callback without touching the handler's other
     * tasks.
     */
    private var scanTimeoutRunnable: Runnable? = null
    /**
     * Main-looper handler shared by list updates, scan timeouts and throttle retries. A
     * removeCallbacksAndMessages(null) call on it, as in connectToDevice and
     * startBluetoothDiscovery, cancels all three kinds at once.
     */
    internal val updateDevicesHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a list update is queued; scheduleDeviceListUpdate uses it to coalesce bursts.
     * Code that clears the handler also nulls it, so the next device can queue a fresh update.
     */
    private var updateDevicesRunnable: Runnable? = null
    /**
     * Batching delay for devices that aren't XLBLE: everything that arrives within 30 ms of the
     * first find is drained by one processBufferedDevices call.
     */
    private val UPDATE_DEVICES_DELAY_MS = 30L
    /**
     * If both the visible list and the buffer are still empty this long after a scan starts,
     * scheduleNoResultTimeout stops the scan.
     */
    private val SCAN_NO_RESULT_TIMEOUT_MS = 10_000L
    /**
     * Minimum spacing between scan starts. With a start at t=1000 ms, a request at t=3000 ms is
     * refused and retried after 5000−2000 = 3000 ms.
     */
    private val MIN_SCAN_INTERVAL_MS = 5_000L

    // 共享的连接状态与 GATT 由 BluetoothSessionManager 保存
    companion object {
        /**
         * Action of the in-package broadcast sent by broadcastConnectionState; the enum name
         * travels in the "state" extra.
         */
        const val ACTION_CONNECTION_STATE_CHANGED = "com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED"
        private const val TAG = "BluetoothController"
        private const val REQUEST_ENABLE_BT = 1
        /**
         * Read-only views of the shared state in BluetoothSessionManager. In instance code the
         * bare name connectionState resolves to the instance Compose property instead, which is
         * why callers set that property and then call updateConnectionState for the shared copy.
         */
        val connectionState: ConnectionState
            get() = BluetoothSessionManager.connectionState
        /**
         * Stamped by updateConnectionState(CONNECTED) and by the GATT connected callback, and
         * passed to the ACL-disconnect check.
         */
        val lastConnectedTime: Long
            get() = BluetoothSessionManager.lastConnectedTime
        /**
         * Preferences file and key for the saved device address. saveDevice and the save dialog
         * write it, and forgetDevice removes it.
         */
        private const val PREFS_NAME = "BluetoothPrefs"
        private const val KEY_SAVED_DEVICE = "saved_device_address"
        
        // 蓝牙服务和特征值 UUID
        private val SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805F9B34FB")
        /**
         * Both are looked up on the service found by SERVICE_UUID. TX is written to, and RX is
         * subscribed to for notifications in onServicesDiscovered.
         */
        private val TX_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB")
        private val RX_CHARACTERISTIC_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805F9B34FB")

        // 获取共享的 txCharacteristic，带有自动恢复机制
        @SuppressLint("MissingPermission")
        fun getTxCharacteristic(): BluetoothGattCharacteristic? {
            // Returns the cached shared TX characteristic if there is one. Otherwise it reads it
            // from the shared GATT's service, picks the write type and caches it. A missing GATT,
            // service or characteristic, or an exception, gives null and caches nothing.
            if (BluetoothSessionManager.txCharacteristic != null) {
                return BluetoothSessionManager.txCharacteristic
            }
            val gatt = BluetoothSessionManager.bluetoothGatt ?: return null
            try {
                val service = gatt.getService(SERVICE_UUID) ?: return null
                val characteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID) ?: return null
                // Uses write-without-response when the characteristic advertises it, and
                // acknowledged writes otherwise. The same rule appears in setTxCharacteristic and
                // onServicesDiscovered, so every path caches the characteristic with a matching
                // write type.
                if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                } else {
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                }
                BluetoothSessionManager.txCharacteristic = characteristic
                Log.d(TAG, "成功从GATT获取并缓存TX特征值: ${characteristic.uuid}")
                return characteristic
            } catch (e: Exception) {
                Log.e(TAG, "从GATT获取TX特征值时发生异常", e)
                return null
            }
        }

        // 服务发现后调用来保存特征值
        @SuppressLint("MissingPermission")
        fun setTxCharacteristic(characteristic: BluetoothGattCharacteristic) {
            try {
                Log.d(TAG, "设置共享TX特征值: ${characteristic.uuid}")
                // Applies the write-type rule, then stores the characteristic as the shared one.
                // If an exception is thrown before the store, it is logged and the previous shared
                // value stays in place.
                if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                } else {
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                }
                BluetoothSessionManager.txCharacteristic = characteristic
            } catch (e: Exception) {
                Log.e(TAG, "设置共享TX特征值失败", e)
            }
        }

        // 获取共享的 GATT
        fun getBluetoothGatt(): BluetoothGatt? = BluetoothSessionManager.bluetoothGatt

        // 更新共享连接状态
        fun updateConnectionState(state: ConnectionState) {
            // Writes only the shared state; activity code sets its own Compose state separately. A
            // CONNECTED update also stamps lastConnectedTime.
            BluetoothSessionManager.connectionState = state
            Log.d(TAG, "更新共享连接状态为: $state")
            if (state == ConnectionState.CONNECTED) {
                BluetoothSessionManager.lastConnectedTime = System.currentTimeMillis()
            }
        }

    }

    // 权限对话框状态
    private var showPermissionDialog by mutableStateOf(false)
    /**
     * Permission dialog state. deniedPermissions holds the latest denied list, and
     * shouldShowRationale chooses whether PermissionDialog offers a retry or a jump to settings.
     */
    private var permissionDialogMessage by mutableStateOf("")
    private var deniedPermissions by mutableStateOf<List<String>>(emptyList())
    private var shouldShowRationale by mutableStateOf(false)

    // BLE 扫描设置
    @get:SuppressLint("MissingPermission")
    private val bleScanSettings: ScanSettings? by lazy {
        // Built lazily in low-latency mode. If the builder throws, or the SDK is below Lollipop,
        // the value is null and startBleScan falls back to the startScan overload without
        // settings.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * Returns null without BLUETOOTH_SCAN permission (on S and up) or without an adapter. Callers
     * that chain ?.stopScan or ?.startScan therefore do nothing in those cases.
     */
    @SuppressLint("MissingPermission")
    private fun getBleScanner(): BluetoothLeScanner? {
        if (!hasBluetoothScanPermission()) return null
        return bluetoothAdapter?.bluetoothLeScanner
    }

    /**
     * Each BLE result, single or batched, goes through addDiscoveredDeviceToBuffer, the same entry
     * point the classic ACTION_FOUND receiver uses. Results without a device are dropped.
     */
    private val bleScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            addDiscoveredDeviceToBuffer(device)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { r ->
                r.device?.let { d -> addDiscoveredDeviceToBuffer(d) }
            }
        }

        // Failure handling is posted to the main looper because it changes isDiscovering, which is
        // Compose state, and removes callbacks from the main-thread handler.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "BLE scan failed: $errorCode (1=ALREADY_STARTED,2=APP_REG_FAILED,3=INTERNAL_ERR,4=FEATURE_UNSUPPORTED,5=OUT_OF_RESOURCES)")
            Handler(Looper.getMainLooper()).post { handleBleScanFailed(errorCode) }
        }
    }

    /**
     * Cancels the no-result timeout and clears isDiscovering after a BLE start fails. Only
     * ALREADY_STARTED leads to a stop call; other codes are only logged.
     */
    private fun handleBleScanFailed(errorCode: Int) {
        scanTimeoutRunnable?.let { updateDevicesHandler.removeCallbacks(it) }
        scanTimeoutRunnable = null
        isDiscovering = false
        when (errorCode) {
            ScanCallback.SCAN_FAILED_ALREADY_STARTED -> {
                Log.w(TAG, "BLE 已在扫描（状态泄漏），强制停止以清理")
                // Stops the scan registered under bleScanCallback, so the callback is no longer
                // registered when the next scan starts. runCatching keeps any exception from
                // escaping the posted block.
                runCatching { getBleScanner()?.stopScan(bleScanCallback) }
            }
            ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                Log.w(TAG, "BLE 应用注册失败，请稍后重试")
            }
            else -> {
                Log.w(TAG, "BLE 扫描失败($errorCode)，请重试")
            }
        }
    }

    // 需要的权限列表：API31+ 需 SCAN/CONNECT，低版本使用旧蓝牙权限，均附带位置权限
    private val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On S (API 31) and up, scanning and connecting need the runtime BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT permissions. Both location permissions are requested too, and
        // hasRequiredPermissions demands all four.
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    } else {
        // Below S the set is the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions plus both
        // location permissions.
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    // 权限中文名称
    private val permissionNameMap = mapOf(
        Manifest.permission.BLUETOOTH_SCAN to "蓝牙扫描",
        Manifest.permission.BLUETOOTH_CONNECT to "蓝牙连接",
        Manifest.permission.ACCESS_FINE_LOCATION to "精确位置",
        Manifest.permission.ACCESS_COARSE_LOCATION to "大致位置",
        Manifest.permission.BLUETOOTH to "蓝牙",
        Manifest.permission.BLUETOOTH_ADMIN to "蓝牙管理"
    )


    // 设备扫描接收器
    private val deviceReceiver = object : BroadcastReceiver() {
        // Handles the three actions registered in registerReceiver. Classic finds go into the
        // shared buffer, the end of a classic discovery cycle flushes the buffer, and an ACL
        // disconnect of the connected device resets the connection and restarts discovery.
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device = getParcelableExtraCompat(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    device?.let {
                        // 添加到已发现设备缓存
                        addDiscoveredDeviceToBuffer(it)
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // 系统一次 Classic 发现周期结束（BLE 扫描仍可能继续）
                    Log.d(TAG, "经典蓝牙扫描结束 (ACTION_DISCOVERY_FINISHED)，保持 BLE 扫描继续")
                    // Flushes the buffer at once instead of waiting for the 30 ms update; BLE
                    // scanning and isDiscovering are left as they are.
                    processBufferedDevices(finalUpdate = true) // 处理最后一批设备
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val disconnectedDevice = getParcelableExtraCompat(intent,
                        BluetoothDevice.EXTRA_DEVICE,
                        BluetoothDevice::class.java
                    )
                    // Prefers the activity's own GATT address and falls back to the shared one, so
                    // a disconnect can still be matched when only BluetoothSessionManager holds
                    // the connection.
                    val currentAddress = bluetoothGatt?.device?.address
                        ?: BluetoothSessionManager.bluetoothGatt?.device?.address
                    // BluetoothConnectionCoordinator decides whether this ACL event belongs to the
                    // live connection, using the current address, the disconnected address and the
                    // last connect time. When it declines, the broadcast is ignored.
                    if (!BluetoothConnectionCoordinator.shouldHandleAclDisconnect(
                            currentAddress,
                            disconnectedDevice?.address,
                            BluetoothSessionManager.lastConnectedTime
                        )
                    ) {
                        return
                    }
                    // 通过 post 保证主线程更新UI/状态
                    Log.d(TAG, "收到 ACL 断开广播，回到扫描状态")
                    // Runs in this order: local Compose state, shared state, broadcast, release of
                    // GATT and characteristic references, and then a fresh discovery unless the
                    // activity is finishing.
                    Handler(Looper.getMainLooper()).post {
                        connectionState = ConnectionState.DISCONNECTED
                        updateConnectionState(ConnectionState.DISCONNECTED)
                        broadcastConnectionState(ConnectionState.DISCONNECTED)
                        cleanupBluetoothResources()
                        if (!isFinishing) {
                            checkPermissionsAndStartDiscovery()
                        }
                    }
                }


            }
        }
    }

    /**
     * Setting the package keeps the intent inside the app; receivers read the enum name from the
     * "state" extra.
     */
    private fun broadcastConnectionState(state: ConnectionState) {
        val intent = Intent(ACTION_CONNECTION_STATE_CHANGED).apply {
            putExtra("state", state.name)
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

    /**
     * Skips the call entirely without BLUETOOTH_SCAN and catches any exception from stopScan, so
     * lifecycle callbacks can call it freely.
     */
    @SuppressLint("MissingPermission")
    private fun stopBleScan() {
        if (!hasBluetoothScanPermission()) return
        try {
            getBleScanner()?.stopScan(bleScanCallback)
        } catch (e: SecurityException) {
            Log.e(TAG, "停止 BLE 扫描失败", e)
        } catch (e: Exception) {
            Log.e(TAG, "停止 BLE 扫描异常", e)
        }
    }
    
    // 权限请求结果处理
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // 检查被拒绝的权限
        val denied = permissions.entries.filter { !it.value }.map { it.key }
        
        // When every requested permission is granted, the flow goes on to the Bluetooth-enabled
        // check. Otherwise it fills the dialog state and enters the restricted mode of
        // handlePermissionDenied. Only the results for the batch actually requested are checked
        // here.
        if (denied.isEmpty()) {
            // 所有权限已授予，继续扫描流程（先检查蓝牙是否开启）
            Log.d(TAG, "所有权限已授予，开始蓝牙扫描")
            requestEnableBluetoothIfNeededOrStartDiscovery()
        } else {
            // 保存被拒绝的权限
            deniedPermissions = denied
            Log.w(TAG, "权限被拒绝: ${denied.joinToString(", ")}")
            
            // 判断是临时拒绝还是永久拒绝
            val isPermanentlyDenied = denied.none { perm ->
                shouldShowRequestPermissionRationale(perm)
            }
            
            // The denial counts as permanent when none of the denied permissions asks for a
            // rationale. The dialog then offers only app settings, while the other branch lets
            // PermissionDialog relaunch the request.
            if (isPermanentlyDenied) {
                // 永久拒绝：引导用户去设置
                shouldShowRationale = false
                permissionDialogMessage = "检测到必要权限被永久拒绝。\n\n" +
                        "应用需要蓝牙和位置权限才能正常工作。\n\n" +
                        "请点击\"去设置\"按钮，在应用权限设置中手动开启：\n" +
                        "• 位置信息权限\n" +
                        "• 附近的设备权限（蓝牙）\n\n" +
                        "开启后请返回应用重试。"
                showPermissionDialog = true
            } else {
                // 临时拒绝：说明需要这些权限
                shouldShowRationale = true
                
                // 构建权限名称列表
                val deniedNames = denied.mapNotNull { permissionNameMap[it] }
                
                // Only permissions with an entry in permissionNameMap are listed. For example,
                // denying BLUETOOTH_SCAN and ACCESS_FINE_LOCATION gives "• 蓝牙扫描\n• 精确位置" ahead of
                // the fixed explanation lines.
                permissionDialogMessage = "应用需要以下权限才能正常工作：\n\n" +
                        deniedNames.joinToString("\n• ", prefix = "• ") +
                        "\n\n" +
                        "• 蓝牙权限：用于扫描和连接蓝牙设备\n" +
                        "• 位置权限：Android系统要求蓝牙扫描必须有位置权限\n\n" +
                        "请在设置中开启这些权限，否则应用可能无法正常使用。"
                showPermissionDialog = true
            }
            
            // 处理权限被拒绝的情况
            handlePermissionDenied(denied)
        }
    }

    /**
     * Shared callback for every GATT connection this activity opens, including the background
     * reconnect. It copies the connection into BluetoothSessionManager and drives UI state on the
     * main looper. It also discovers services, caches TX, enables RX notifications and turns
     * incoming RX text into in-app broadcasts.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i(TAG, "Connected to GATT server.")
                    // 在回调中先解析设备类型，确保跨线程时状态一致
                    val connectedDevice = gatt.device
                    // Worked out here, before the post, so the main-thread block uses the device
                    // type as it was when the connection came up.
                    val isStandingKang = isStandingKangDevice(connectedDevice)
                    // 立即保存到共享管理器，防止切换页面时丢失
                    BluetoothSessionManager.bluetoothGatt = gatt
                    // The shared GATT and timestamp are written before any post, so other code
                    // reading BluetoothSessionManager sees the connection without waiting for the
                    // main looper.
                    BluetoothSessionManager.lastConnectedTime = System.currentTimeMillis()
                    Log.d(TAG, "更新连接时间戳: ${BluetoothSessionManager.lastConnectedTime}")
                    // 尝试请求较高连接优先级，降低延迟
                    try {
                        // Asks for a high-priority connection for lower latency. The returned flag
                        // is only logged, and an exception leaves the connection unchanged.
                        val granted = gatt.requestConnectionPriority(
                            BluetoothGatt.CONNECTION_PRIORITY_HIGH
                        )
                        Log.d(TAG, "请求高优先级连接结果: $granted")
                    } catch (e: Exception) {
                        Log.e(TAG, "请求高优先级连接失败", e)
                    }

                    // 所有连接状态更新都放在主线程
                    Handler(Looper.getMainLooper()).post {
                        // Runs first of the two posts. It sets CONNECTED in both places,
                        // broadcasts, and stops any scan. For an XLBLE device it then opens
                        // ControlActivity or shows the save dialog.
                        connectionState = ConnectionState.CONNECTED
                        updateConnectionState(ConnectionState.CONNECTED)
                        broadcastConnectionState(ConnectionState.CONNECTED)
                        // 连接成功后停止所有扫描与回调
                        stopAllScanning()
                        if (isStandingKang) {
                            handleConnectedStandingDevice(connectedDevice)
                        }
                    }
                    // GATT 操作回到主线程执行
                    Handler(Looper.getMainLooper()).post {
                        // Posted after the state block, so service discovery starts only once that
                        // block has run. It is skipped if the activity's GATT reference was
                        // cleared in between.
                        try {
                            if (bluetoothGatt != null) {
                                gatt.discoverServices()
                                Log.d(TAG, "开始发现服务...")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "发现服务异常", e)
                        }
                    }
                }
                // Clears the shared connection for this gatt right away, on the callback's thread;
                // the UI and state work follows on the main looper.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i(TAG, "Disconnected from GATT server.")
                    Handler(Looper.getMainLooper()).removeCallbacksAndMessages(null)
                    // 清理共享资源，避免残留
                    BluetoothConnectionCoordinator.clearSharedConnection(gatt)
                    // 确保状态更新在主线程
                    Handler(Looper.getMainLooper()).post {
                        // Both states go to DISCONNECTED and listeners hear about it before the
                        // restart decision below.
                        connectionState = ConnectionState.DISCONNECTED
                        updateConnectionState(ConnectionState.DISCONNECTED)
                        broadcastConnectionState(ConnectionState.DISCONNECTED)
                        val disconnectedDevice = gatt.device
                        // Losing an XLBLE device resets the found and connected flags, so the next
                        // XLBLE find can auto-connect or show the dialog again.
                        if (isStandingKangDevice(disconnectedDevice)) {
                            hasConnectedToNbDevice = false
                            hasFoundNbDevice = false
                        }
                        // 检查当前是否正在扫描，如果不是，才安排重新扫描
                        if (!isDiscovering) {
                            // 延迟一点再重新开始扫描
                            Handler(Looper.getMainLooper()).postDelayed({
                                // Checked again after 500 ms because a new connection or a finish
                                // may have happened meanwhile; discovery restarts only if the
                                // state is still disconnected.
                                if (!isFinishing && (connectionState == ConnectionState.DISCONNECTED)) {
                                    checkPermissionsAndStartDiscovery()
                                }
                            }, 500)
                        }
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            Log.i(TAG, "onServicesDiscovered status: $status")

            // On success, both GATT references are refreshed, TX is cached locally and shared, and
            // RX notifications are turned on. A missing TX characteristic does not stop the RX
            // setup, but a missing service skips both.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "服务发现成功")
                // 更新共享的 GATT 对象
                BluetoothSessionManager.bluetoothGatt = gatt
                bluetoothGatt = gatt

                // 查找服务
                val service = gatt.getService(SERVICE_UUID)
                if (service != null) {
                    Log.d(TAG, "找到服务: ${service.uuid}")

                    // 查找TX特征值
                    val txChar = service.getCharacteristic(TX_CHARACTERISTIC_UUID)
                    if (txChar != null) {
                        Log.d(TAG, "找到TX特征值: ${txChar.uuid}")
                        txCharacteristic = txChar
                        // 更新共享的 TX 特征值
                        BluetoothSessionManager.txCharacteristic = txChar
                        
                        // 确保写入类型正确
                        try {
                            // Same write-type rule as the companion helpers; setTxCharacteristic
                            // applies it once more when it stores the shared copy.
                            if ((txChar.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                txChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                            } else {
                                txChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                            }
                            
                            // 调用共享保存方法
                            setTxCharacteristic(txChar)
                        } catch (e: Exception) {
                            Log.e(TAG, "设置写入类型失败", e)
                        }
                    } else {
                        Log.e(TAG, "未找到TX特征值")
                    }

                    // 查找RX特征值
                    val rxChar = service.getCharacteristic(RX_CHARACTERISTIC_UUID)
                    if (rxChar != null) {
                        Log.d(TAG, "找到RX特征值: ${rxChar.uuid}")

                        // 订阅通知
                        val setNotifyResult = gatt.setCharacteristicNotification(rxChar, true)
                        Log.d(TAG, "设置通知结果: $setNotifyResult")

                        // 写入通知描述符
                        try {
                            // After enabling notification locally, the code writes
                            // ENABLE_NOTIFICATION_VALUE into this descriptor of RX. If the
                            // descriptor is absent, only the local setting is made.
                            val descriptor = rxChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                            if (descriptor != null) {
                                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                val writeResult = gatt.writeDescriptor(descriptor)
                                Log.d(TAG, "写入通知描述符结果: $writeResult")
                            } else {
                                Log.e(TAG, "无法获取通知描述符")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "设置描述符失败", e)
                        }
                    } else {
                        Log.e(TAG, "RX特征值未找到")
                    }
                } else {
                    Log.e(TAG, "服务未找到")
                }
            } else {
                Log.e(TAG, "服务发现失败，状态码: $status")
            }
        }

        // 写入回调转交给 ControlActivity 的写入队列
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Write completions go to whatever listener BluetoothSessionManager holds; with no
            // listener set, they are dropped.
            BluetoothSessionManager.writeListener?.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            
            // Only RX changes are handled. The bytes are decoded as UTF-8 and trimmed, then
            // matched by prefix. Every RX message, whatever its prefix, is also rebroadcast
            // in-app.
            if (characteristic.uuid == RX_CHARACTERISTIC_UUID) {
                val data = characteristic.value
                val receivedData = String(data, Charsets.UTF_8).trim()
                Log.d(TAG, "Received data: $receivedData")
                
                // 处理电机数据
                if (receivedData.startsWith("M1") || receivedData.startsWith("M2")) {
                    // Lines starting with M1 or M2 go to MotionDataManager along with the
                    // application context.
                    MotionDataManager.parseMotionData(receivedData, applicationContext)
                }
                
                // 处理挡位数据 (从单片机返回)
                if (receivedData.startsWith("dw:")) {
                    try {
                        val ratioStr = receivedData.substringAfter("dw:").trim()
                        val ratio = ratioStr.toFloatOrNull()
                        // The gear is (ratio−1)·2+1.5 truncated to an integer, then clamped to
                        // 1–5. So 1.0→1.5→1, 1.5→2.5→2, 2.0→3.5→3 and 3.0→5.5→5, while 0.0→−0.5→0
                        // is raised to 1. A value after "dw:" that isn't a number sends nothing.
                        if (ratio != null) {
                            // 将倍率转换为1-5的挡位值
                            // 1.0倍->1档, 3.0倍->5挡
                            val gear = ((ratio - 1.0f) * 2 + 1.5f).toInt().coerceIn(1, 5)
                            Log.d(TAG, "解析到挡位数据: $ratio -> $gear")
                            
                            // 发送挡位更新广播
                            val intent = Intent("com.example.myapplication.GEAR_UPDATE").apply {
                                putExtra("gear_value", gear)
                            }
                            sendBroadcast(intent)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析挡位数据失败", e)
                    }
                }
                
                // 发送广播到应用内
                val intent = Intent("com.example.myapplication.BLUETOOTH_DATA_RECEIVED").apply {
                    putExtra("data", receivedData)
                    // 指定包名，确保仅在应用内接收
                    setPackage(packageName)
                }
                // Sent for every RX message, limited to this package, with the text in the "data"
                // extra.
                sendBroadcast(intent)
                
                Handler(Looper.getMainLooper()).post {
                }
            }
        }
    }

    /**
     * Wraps the base context with the locale LocaleHelper saved, before any resources load, so
     * getString in onCreate already uses that language.
     */
    override fun attachBaseContext(newBase: Context) {
        Log.d("MainActivity", "attachBaseContext - Wrapping context with saved locale.")
        super.attachBaseContext(LocaleHelper.wrapContextWithSavedLocale(newBase))
    }

    /**
     * Loads the saved address before composition, so the first frame knows which device is saved.
     * If another screen left a shared GATT behind, no automatic scan is scheduled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val locale = resources.configuration.locales[0]
        val appName = getString(R.string.app_name)
        Log.d("MainActivity", "onCreate - Context locale: ${locale.toLanguageTag()}, Test string (app_name): $appName")

        // 读取已保存的设备地址
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        savedDeviceAddress = sharedPreferences.getString(KEY_SAVED_DEVICE, null)
        handleConnectionStateFromIntent(intent)

        // 没有共享连接时，稍后开始扫描
        if (BluetoothSessionManager.bluetoothGatt == null) {
            // Delayed 500 ms and checked again, so a connection made meanwhile, or a finishing
            // activity, cancels the scan start.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isFinishing && (connectionState == ConnectionState.DISCONNECTED)) {
                    checkPermissionsAndStartDiscovery()
                }
            }, 500)
        }

        // MainActivityContent builds the screen from this activity inside the app theme.
        setContent {
            MyApplicationTheme { MainActivityContent(this)() }
        }
    }
    
    // 在onResume中检查连接状态
    @SuppressLint("MissingPermission")
    override fun onResume() {
        // Each resume re-registers the receiver, compares the shared GATT's real link state with
        // the stored state, and corrects the stored state before deciding whether to scan.
        super.onResume()
        // 重新注册广播接收器
        registerReceiver()
        Log.d(TAG, "onResume - sharedGatt=${BluetoothSessionManager.bluetoothGatt != null}, tx=${BluetoothSessionManager.txCharacteristic != null}, sharedState=${BluetoothSessionManager.connectionState}")

        // 检查实际蓝牙连接状态
        val isActuallyConnected = BluetoothSessionManager.bluetoothGatt?.let { gatt ->
            try {
                // Asks BluetoothManager for the GATT profile state of the shared device, and asks
                // the GATT object itself when there is no manager. Any exception counts as not
                // connected.
                val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                val device = gatt.device
                val state = when {
                    manager != null && device != null ->
                        manager.getConnectionState(device, BluetoothProfile.GATT)
                    device != null ->
                        gatt.getConnectionState(device)
                    else -> BluetoothProfile.STATE_DISCONNECTED
                }
                Log.d(TAG, "onResume - 蓝牙实际连接状态: ${getConnectionStateName(state)}")
                state == BluetoothProfile.STATE_CONNECTED
            } catch (e: Exception) {
                Log.e(TAG, "onResume - 检查连接状态时出错", e)
                false
            }
        } ?: false

        Log.d(TAG, "onResume - 当前状态：$connectionState，实际连接：$isActuallyConnected")
        
        // 根据实际连接状态修正UI状态
        if (isActuallyConnected) {
            if (connectionState != ConnectionState.CONNECTED) {
                Log.d(TAG, "onResume - 检测到实际仍在连接，更新状态为已连接")
            }
            // Still connected: the state is forced to CONNECTED in both places, references are
            // synced by verifyBluetoothResources, and any running scan is stopped.
            connectionState = ConnectionState.CONNECTED
            updateConnectionState(ConnectionState.CONNECTED)
            verifyBluetoothResources()

            // 若当前扫描处于进行中，立即停止
            if (isDiscovering) {
                stopAllScanning()
            }
        } else {
            // Not connected: a stale state is corrected, the auto-connect flags are reset, and
            // discovery starts after 300 ms if nothing has changed by then.
            if (connectionState != ConnectionState.DISCONNECTED) {
                Log.d(TAG, "onResume - 实际未连接，修正状态为断开")
                connectionState = ConnectionState.DISCONNECTED
                updateConnectionState(ConnectionState.DISCONNECTED)
            }
            // 自动连接重置
            hasFoundNbDevice = false
            hasConnectedToNbDevice = false

            // 延迟一点开始扫描，确保Activity完全resume
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isFinishing && (connectionState == ConnectionState.DISCONNECTED)) {
                    checkPermissionsAndStartDiscovery()
                }
            }, 300)
        }
    }
    
    // 获取连接状态名称
    private fun getConnectionStateName(state: Int?): String {
        // Readable names for log lines; null and unknown integers get labels instead of failing.
        return when (state) {
            BluetoothProfile.STATE_CONNECTED -> "已连接"
            BluetoothProfile.STATE_CONNECTING -> "连接中"
            BluetoothProfile.STATE_DISCONNECTING -> "断开中"
            BluetoothProfile.STATE_DISCONNECTED -> "已断开"
            null -> "状态未知（null）"
            else -> "未知状态($state)"
        }
    }

    // 在onPause中保持连接
    override fun onPause() {
        // Unregisters the receiver and stops scanning but leaves the GATT open, so the shared
        // connection survives a switch to another activity.
        super.onPause()
        // 注销广播接收器
        unregisterReceiver()
        // 停止所有扫描活动避免残留任务
        stopAllScanning()
    }

    // 在 onDestroy 方法中处理资源释放
    override fun onDestroy() {
        // Stops scanning and drops every queued list update, timeout and retry on the shared
        // handler. The GATT is not closed here.
        super.onDestroy()
        stopAllScanning()
        // 清理Handler任务
        updateDevicesHandler.removeCallbacksAndMessages(null)
    }

    // 注册接收器
    private fun registerReceiver() {
        // The receiverRegistered guard stops repeated onResume calls from registering twice. A
        // failed registration leaves the flag false, so the next resume tries again.
        if (!receiverRegistered) {
            try {
                val filter = IntentFilter().apply {
                    addAction(BluetoothDevice.ACTION_FOUND)
                    addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                    addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                }
                registerReceiver(deviceReceiver, filter)
                receiverRegistered = true
            } catch (e: Exception) {
                Log.e("Bluetooth", "注册广播接收器失败", e)
            }
        }
    }

    // 注销接收器
    private fun unregisterReceiver() {
        // The flag stops unregisterReceiver from being called on a receiver that isn't registered,
        // which throws.
        if (receiverRegistered) {
            try {
                unregisterReceiver(deviceReceiver)
                receiverRegistered = false
            } catch (e: Exception) {
                Log.e("Bluetooth", "注销广播接收器失败", e)
            }
        }
    }

    /**
     * Used by every restart path. It drops an existing connection and resets the XLBLE flags. With
     * no adapter it shows a toast and stops; otherwise it continues to the permission check, the
     * enable check and startBluetoothDiscovery.
     */
    internal fun checkPermissionsAndStartDiscovery() {
        // If already connected, disconnect first
        if (connectionState == ConnectionState.CONNECTED) {
            disconnectDevice()
            connectionState = ConnectionState.DISCONNECTED
        }

        // 重置发现状态
        hasFoundNbDevice = false
        hasConnectedToNbDevice = false

        if (bluetoothAdapter == null) {
            showToast(getString(R.string.toast_device_unsupported))
            return
        }
        
        // 检查并请求蓝牙与定位权限
        checkRuntimePermissions()
    }

    private fun checkRuntimePermissions() {
        // BluetoothConnectionCoordinator picks the next permissions to request from
        // requiredPermissions, given a check for the ones already granted. A non-empty batch goes
        // to the launcher, whose callback carries the flow on; an empty batch means all are
        // granted.
        val permissionsToRequest = BluetoothConnectionCoordinator.getNextPermissionBatch(requiredPermissions) { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PermissionChecker.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            Log.d(TAG, "请求权限: ${permissionsToRequest.joinToString(", ")}")
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            // 所有权限已授予，开始扫描
            Log.d(TAG, "所有权限已授予")
            requestEnableBluetoothIfNeededOrStartDiscovery()
        }
    }

    private fun requestEnableBluetoothIfNeededOrStartDiscovery() {
        // With Bluetooth off, the system prompt to enable it is shown and this method starts no
        // scan.
        if (!safeIsBluetoothEnabled()) {
            // 蓝牙未开启，引导用户开启；用户可选择拒绝
            requestEnableBluetooth()
        } else {
            // 蓝牙已开启，直接扫描
            startBluetoothDiscovery()
        }
    }

    /**
     * Cancels classic discovery, empties both device lists and sets the local state to
     * DISCONNECTED; the shared state is left untouched.
     */
    private fun handlePermissionDenied(deniedPermissions: List<String>) {
        // 权限被拒绝，停止蓝牙相关操作
        Log.w(TAG, "处理权限拒绝: ${deniedPermissions.joinToString(", ")}")
        try {
            bluetoothAdapter?.let { adapter -> safeCancelDiscovery(adapter) }
            isDiscovering = false
        } catch (e: Exception) {
            Log.e(TAG, "停止蓝牙扫描时出错", e)
        }
        
        // 清空设备列表
        discoveredDevices.clear()
        nbDevices.clear()
        
        // 禁用相关功能
        connectionState = ConnectionState.DISCONNECTED
        
        // 记录权限拒绝事件
        Log.i(TAG, "权限被拒绝，应用进入受限模式")
    }
    
    /**
     * Opens this app's details page in system settings. If that can't be started, a toast gives
     * the manual path instead.
     */
    private fun openAppSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "无法打开应用设置", e)
            showToast("无法打开设置页面，请手动前往设置 > 应用 > ${getString(R.string.app_name)} > 权限")
        }
    }

    @SuppressLint("MissingPermission")
    private fun startBluetoothDiscovery() {
        // Guards run in order: all permissions, Bluetooth on, not connected, throttle. Only when
        // all pass are the lists, buffer and pending handler work cleared and both scans
        // restarted.
        if (!hasRequiredPermissions()) return

        // 确保蓝牙已开启
        if (!safeIsBluetoothEnabled()) {
            requestEnableBluetooth()
            return
        }
        
        // 如果已连接，不进行扫描
        if (connectionState == ConnectionState.CONNECTED) {
            Log.d(TAG, "当前已连接设备，不进行扫描")
            return
        }

        // 扫描节流，避免频繁开启/停止造成系统忙
        val now = System.currentTimeMillis()
        // Requests inside the five-second window are dropped. For example, with
        // lastScanStartTimeMs 1000 and now 3000 the gap is 2000 ms, so this returns. The initial
        // value 0 lets the first request through.
        if (now - lastScanStartTimeMs < MIN_SCAN_INTERVAL_MS) {
            Log.d(TAG, "扫描节流：距上次扫描不足 ${MIN_SCAN_INTERVAL_MS}ms，忽略本次请求")
            if (!isDiscovering) {
                // 若未在扫描，稍后重试一次
                updateDevicesHandler.removeCallbacksAndMessages(null)
                // When no scan is running, one retry is queued for the rest of the window.
                // Clearing the handler first keeps at most one retry pending, but it also drops
                // any queued list update and timeout.
                updateDevicesHandler.postDelayed({
                    if (!isFinishing && !isDiscovering && (connectionState != ConnectionState.CONNECTED)) {
                        startBluetoothDiscovery()
                    }
                }, MIN_SCAN_INTERVAL_MS - (now - lastScanStartTimeMs))
            }
            return
        }

        // 清空设备缓存后再开始新的扫描
        Log.d(TAG, "Clearing device lists and buffer for new scan")
        // Starting from empty lists keeps devices from an earlier scan from counting as new finds.
        discoveredDevices.clear()
        nbDevices.clear()
        synchronized(bufferedFoundDevices) { bufferedFoundDevices.clear() } // Clear buffer
        updateDevicesHandler.removeCallbacksAndMessages(null) // Clear pending updates
        updateDevicesRunnable = null
        hasFoundNbDevice = false
        hasConnectedToNbDevice = false

        // 先全部停止再重新开始
        stopAllScanning()

        // 同时开启 Classic 与 BLE 扫描
        startBleAndClassicScan()
    }

    @Suppress("DEPRECATION")
    private fun requestEnableBluetooth() {
        // Uses the deprecated startActivityForResult with REQUEST_ENABLE_BT to show the system
        // prompt for turning Bluetooth on.
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }
@SuppressLint("MissingPermission")
private fun hasBluetoothScanPermission(): Boolean {
    // Below S there is no BLUETOOTH_SCAN runtime permission, so the check passes there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || 
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PermissionChecker.PERMISSION_GRANTED
}

    @SuppressLint("MissingPermission")
    private fun safeIsBluetoothEnabled(): Boolean {
        return try {
            // A missing adapter or a SecurityException both count as disabled.
            bluetoothAdapter?.isEnabled == true
        } catch (e: SecurityException) {
            Log.e(TAG, "读取蓝牙启用状态失败", e)
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun safeIsDiscovering(adapter: BluetoothAdapter): Boolean {
        return try {
            adapter.isDiscovering
        } catch (e: SecurityException) {
            Log.e(TAG, "读取扫描状态失败", e)
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun safeCancelDiscovery(adapter: BluetoothAdapter) {
        try {
            // Cancels classic discovery only while it is running; both the state read and the
            // cancel are guarded against SecurityException.
            if (safeIsDiscovering(adapter)) {
                adapter.cancelDiscovery()
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "停止经典蓝牙扫描失败", e)
        }
    }

    @SuppressLint("MissingPermission")
    private fun safeStartClassicDiscovery(adapter: BluetoothAdapter): Boolean {
        return try {
            // Returns the adapter's own start result, or false on SecurityException, so the caller
            // can combine it with the BLE result.
            adapter.startDiscovery()
        } catch (e: SecurityException) {
            Log.e(TAG, "启动经典蓝牙扫描失败", e)
            false
        }
    }

    // 同时尝试 BLE + 经典扫描
    @SuppressLint("MissingPermission")
    private fun startBleAndClassicScan() {
        // Stops any earlier BLE and classic scans first, then starts both. With a null adapter it
        // only clears isDiscovering.
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.e(TAG, "startBleAndClassicScan: 蓝牙适配器为空")
            isDiscovering = false
            return
        }
        // 先停止历史扫描
        runCatching { getBleScanner()?.stopScan(bleScanCallback) }
        safeCancelDiscovery(adapter)

        val bleStarted = startBleScan()
        val classicStarted = safeStartClassicDiscovery(adapter)

        // Discovery counts as running when either scan started. The throttle timestamp and the
        // no-result timeout are set only then, so an attempt where both fail does not block the
        // next request for five seconds.
        isDiscovering = bleStarted || classicStarted
        if (isDiscovering) {
            lastScanStartTimeMs = System.currentTimeMillis()
            scheduleNoResultTimeout()
        }
        Log.d(TAG, "开始扫描蓝牙设备，BLE=$bleStarted Classic=$classicStarted, isDiscovering=$isDiscovering")
    }

    @SuppressLint("MissingPermission")
    private fun startBleScan(): Boolean {
        // The result only says whether startScan returned without throwing; a failure after the
        // start arrives later through onScanFailed.
        if (!hasBluetoothScanPermission()) {
            Log.w(TAG, "startBleScan: 无 BLUETOOTH_SCAN 权限")
            return false
        }
        val scanner = getBleScanner() ?: run {
            Log.w(TAG, "startBleScan: BluetoothLeScanner 为 null（蓝牙可能未完全就绪）")
            return false
        }
        return try {
            // 不做服务 UUID 过滤
            if (bleScanSettings != null) {
                // A null filter list means no service UUID filtering, so every advertising device
                // is reported to the callback.
                scanner.startScan(null, bleScanSettings, bleScanCallback)
            } else {
                @Suppress("DEPRECATION")
                scanner.startScan(bleScanCallback)
            }
            true
        } catch (e: SecurityException) {
            Log.e(TAG, "启动 BLE 扫描失败", e)
            false
        } catch (e: Exception) {
            Log.e(TAG, "启动 BLE 扫描异常", e)
            false
        }
    }


    /**
     * Stops classic discovery, BLE scanning and the pending no-result timeout, and clears
     * isDiscovering. Queued list updates stay in place.
     */
    @SuppressLint("MissingPermission")
    private fun stopAllScanning() {
        // Classic
        bluetoothAdapter?.let { adapter -> safeCancelDiscovery(adapter) }
        // BLE
        stopBleScan()
        // Timeout
        scanTimeoutRunnable?.let { updateDevicesHandler.removeCallbacks(it) }
        scanTimeoutRunnable = null
        isDiscovering = false
    }

    /**
     * Replaces any earlier timeout with one new check. After 10 s it stops scanning only if
     * nothing was found; once any device has been found, this check leaves the scan running.
     */
    private fun scheduleNoResultTimeout() {
        scanTimeoutRunnable?.let { updateDevicesHandler.removeCallbacks(it) }
        val task = Runnable {
            if (discoveredDevices.isEmpty() && bufferedFoundDevices.isEmpty()) {
                Log.d(TAG, "${SCAN_NO_RESULT_TIMEOUT_MS/1000}s 内无扫描结果，自动停止扫描")
                stopAllScanning()
            }
        }
        scanTimeoutRunnable = task
        updateDevicesHandler.postDelayed(task, SCAN_NO_RESULT_TIMEOUT_MS)
    }

    /**
     * Entry point for both BLE and classic results. Adding under the lock returns false for a
     * device already waiting in the buffer, so repeated advertisements don't queue extra updates.
     * Devices already shown are filtered out later, by address.
     */
    @SuppressLint("MissingPermission")
    private fun addDiscoveredDeviceToBuffer(device: BluetoothDevice) {
        // Add device to the buffer set. Set ensures uniqueness within the buffer.
        val added = synchronized(bufferedFoundDevices) {
            bufferedFoundDevices.add(device) // Returns true if the device was not already in the set
        }

        // Schedule an update only if a new device was added
        if (added) {
            // XLBLE devices are drained on the next pass of the main loop instead of after the 30
            // ms batching delay.
            scheduleDeviceListUpdate(immediate = isStandingKangDevice(device)) // Trigger immediate for important devices
        }
    }

    @SuppressLint("MissingPermission")
    private fun isStandingKangDevice(device: BluetoothDevice): Boolean {
        // A device with no name is never treated as XLBLE. The prefix match ignores case, so
        // "xlble-01" and "XLBLE_A" both count.
        val deviceName = device.name ?: return false
        return deviceName.startsWith("XLBLE", ignoreCase = true)
    }

    @SuppressLint("MissingPermission")
    private fun handleConnectedStandingDevice(device: BluetoothDevice) {
        // Runs on the main looper after an XLBLE connection. navigateToControl opens
        // ControlActivity with the device name (or the unknown-device label), the address and
        // SKIP_CONNECT_TOAST set to true.
        hasConnectedToNbDevice = true
        val navigateToControl: () -> Unit = {
            val intent = Intent(this@MainActivity, ControlActivity::class.java).apply {
                putExtra("deviceName", device.name ?: getString(R.string.unknown_device))
                putExtra("deviceAddress", device.address)
                putExtra("SKIP_CONNECT_TOAST", true)
            }
            startActivity(intent)
        }

        // The saved device goes to ControlActivity at once. Any other device shows the save dialog
        // first, with the navigation lambda and the handler passed to MainActivitySaveDialogDone
        // as its completion. Both branches first cancel pending list updates, timeouts and
        // retries.
        if (savedDeviceAddress != null && savedDeviceAddress == device.address) {
            updateDevicesHandler.removeCallbacksAndMessages(null)
            navigateToControl()
        } else {
            updateDevicesHandler.removeCallbacksAndMessages(null)
            showSaveDeviceDialog(device, MainActivitySaveDialogDone(navigateToControl, updateDevicesHandler))
        }
    }

    @SuppressLint("MissingPermission")
    internal fun connectToDevice(device: BluetoothDevice) {
        // Without all permissions the attempt ends with a toast posted to the main looper.
        if (!hasRequiredPermissions()) {
            Handler(Looper.getMainLooper()).post {
                showToast(getString(R.string.toast_permission_denied))
            }
            return
        }

        val isStandingDevice = isStandingKangDevice(device)
        // Stops scans early for XLBLE targets; the stopAllScanning call below repeats this for
        // every target.
        if (isStandingDevice || hasFoundNbDevice) {
            stopAllScanning()
        }

        // CONNECTING is set locally and in the shared state and is broadcast; connectionStartedAt
        // records when the attempt began.
        connectionState = ConnectionState.CONNECTING
        updateConnectionState(ConnectionState.CONNECTING)
        broadcastConnectionState(ConnectionState.CONNECTING)
        BluetoothSessionManager.connectionStartedAt = System.currentTimeMillis()


        // 在连接设备前，停止所有活动，避免干扰
        Log.d(TAG, "Connecting to device: ${device.address}, stopping scan and updates")
        // Drops queued list updates, no-result timeouts and throttle retries before the connection
        // starts.
        updateDevicesHandler.removeCallbacksAndMessages(null) // 清除待处理的更新
        updateDevicesRunnable = null
        stopAllScanning() // 已包含停止扫描和UI状态更新

        // 如果之前有连接，先断开
        bluetoothGatt?.close()
        // The previous GATT is closed and the local and shared references are cleared, so no old
        // handle or characteristic carries over into the new connection.
        bluetoothGatt = null
        BluetoothSessionManager.bluetoothGatt = null
        BluetoothSessionManager.txCharacteristic = null

        // 连接到新设备
        try {
            // Connects directly (autoConnect false) over the LE transport, and the result arrives
            // in gattCallback. The XLBLE flag is set only after connectGatt returns without
            // throwing.
            bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            if (isStandingDevice) {
                hasFoundNbDevice = true
            }
        } catch (e: Exception) {
            Log.e("Bluetooth", "连接失败", e)
            // 确保UI状态更新
            Handler(Looper.getMainLooper()).post {
                Log.d(TAG, "连接失败: ${e.message}")
                // If connectGatt throws, the state goes back to DISCONNECTED locally, in the
                // shared copy and by broadcast.
                connectionState = ConnectionState.DISCONNECTED
                updateConnectionState(ConnectionState.DISCONNECTED)
                broadcastConnectionState(ConnectionState.DISCONNECTED)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun showSaveDeviceDialog(device: BluetoothDevice, onComplete: (Boolean) -> Unit) {
        // Framework AlertDialog. Confirm persists the address, updates savedDeviceAddress, shows a
        // toast and reports true to onComplete; cancel reports false.
        val deviceName = device.name ?: getString(R.string.unknown_device)
        android.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.save_device_dialog_title))
            .setMessage(getString(R.string.save_device_dialog_message, deviceName))
            .setPositiveButton(getString(R.string.save_dialog_confirm)) { _, _ ->
                sharedPreferences.edit().putString(KEY_SAVED_DEVICE, device.address).apply()
                savedDeviceAddress = device.address
                showToast(getString(R.string.toast_device_saved, deviceName))
                onComplete(true)
            }
            .setNegativeButton(getString(R.string.dialog_cancel)) { dialog, _ ->
                dialog.dismiss()
                onComplete(false)
            }
            .create()
            .show()
    }

    @SuppressLint("MissingPermission")
    private fun writeData(data: String) {
        // 优先使用本地变量，避免跨线程访问问题
        val localTxC = txCharacteristic
        // Writes the UTF-8 bytes of data to TX. The local pair is tried first; if it is incomplete
        // or throws, the shared pair from getTxCharacteristic and getBluetoothGatt is tried next.
        val localGatt = bluetoothGatt
        
        if (localTxC != null && localGatt != null) {
            try {
                Log.d(TAG, "使用本地特征值发送数据: $data")
                localTxC.value = data.toByteArray(Charsets.UTF_8)
                val success = localGatt.writeCharacteristic(localTxC)
                Log.d(TAG, "本地特征值发送结果: $success")
                // A local attempt returns here whatever writeCharacteristic reported; only an
                // exception falls through to the shared path.
                return
            } catch (e: Exception) {
                Log.e(TAG, "使用本地特征值发送数据失败", e)
            }
        }
        
        // 如果本地变量不可用，尝试使用共享变量
        val sharedTxC = getTxCharacteristic()
        val sharedGatt = getBluetoothGatt()
        
        // On the shared path, the local references take over the shared ones for later writes. A
        // false result or an exception calls verifyBluetoothResources, which acts only while
        // CONNECTED.
        if (sharedTxC != null && sharedGatt != null) {
            try {
                Log.d(TAG, "使用共享特征值发送数据: $data")
                sharedTxC.value = data.toByteArray(Charsets.UTF_8)
                val result = sharedGatt.writeCharacteristic(sharedTxC)
                Log.d(TAG, "共享特征值发送结果: $result")
                
                // 更新本地变量以供后续使用
                txCharacteristic = sharedTxC
                bluetoothGatt = sharedGatt
                
                // 如果写入失败，可能需要重新发现服务
                if (!result) {
                    Log.d(TAG, "发送失败，尝试重新发现服务...")
                    verifyBluetoothResources()
                }
            } catch (e: Exception) {
                Log.e(TAG, "使用共享特征值发送数据失败", e)
                // 尝试重新获取资源
                verifyBluetoothResources()
            }
        } else {
            Log.e(TAG, "无法发送数据，特征值或GATT不可用")
            // 尝试重新获取资源
            verifyBluetoothResources()
        }
    }

    private fun hasRequiredPermissions(): Boolean {
        // Every entry of requiredPermissions must be granted, so the location permissions are
        // needed here on S and up as well.
        return requiredPermissions.all {
            ContextCompat.checkSelfPermission(
                this,
                it
            ) == PermissionChecker.PERMISSION_GRANTED
        }
    }

    @SuppressLint("MissingPermission")
    private fun disconnectDevice() {
        // Closes the local GATT and has the coordinator clear the shared connection for it;
        // connection state is not changed here.
        bluetoothGatt?.close()
        BluetoothConnectionCoordinator.clearSharedConnection(bluetoothGatt)
        bluetoothGatt = null
    }

    /**
     * Compose-observed state read by BluetoothUI. In instance code it hides the companion's
     * connectionState.
     */
    internal var connectionState by mutableStateOf(ConnectionState.DISCONNECTED)

    @Composable
    internal fun BluetoothUI(
        devices: List<BluetoothDevice>,
        nbDevices: List<BluetoothDevice>,
        showNbDevicesDialog: Boolean,
        onDismissNbDialog: () -> Unit,
        onScanClick: () -> Unit,
        onDeviceClick: (BluetoothDevice) -> Unit,
        onNbDeviceClick: (BluetoothDevice) -> Unit,
        isScanning: Boolean,
        connectionState: ConnectionState,
        savedDeviceAddress: String?,
        onSaveDevice: (BluetoothDevice) -> Unit,
        onForgetDevice: (BluetoothDevice) -> Unit
    ) {
        // Animates from 0 to 1 each time scanning turns on while not connected, and snaps back to
        // 0 otherwise. The effect is keyed only on isScanning, so a change of connectionState
        // alone doesn't restart it.
        val scanAnimation = remember { Animatable(0f) }
        LaunchedEffect(isScanning) {
            if (isScanning && connectionState != ConnectionState.CONNECTED) {
                scanAnimation.animateTo(1f)
            } else {
                scanAnimation.snapTo(0f)
            }
        }
        val context = LocalContext.current

        Scaffold(
            topBar = {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = context.getString(R.string.app_name),
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f)
                        )
                        // The spinner shows only while scanning and not connected; the label next
                        // to it comes from the state's string resource.
                        if (isScanning && connectionState != ConnectionState.CONNECTED) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp
                            )
                        }
                        Text(
                            text = context.getString(connectionState.displayResId),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The settings button opens SettingsActivity.
                        IconButton(onClick = { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }) {
                            Icon(Icons.Default.Settings, context.getString(R.string.settings_title))
                        }
                    }
                }
            },
            content = { innerPadding ->
                BluetoothUIContent(
                    connectionState, isScanning, onScanClick, devices, this@MainActivity,
                    savedDeviceAddress, onDeviceClick, onSaveDevice, onForgetDevice
                )(innerPadding)
            }
        )

        // The XLBLE dialog needs both the flag and at least one device, so an empty list hides it
        // even while the flag is set.
        if (showNbDevicesDialog && nbDevices.isNotEmpty()) {
            NbDevicesDialog(
                nbDevices = nbDevices,
                onDismiss = onDismissNbDialog,
                onDeviceSelected = onNbDeviceClick
            )
        }

        // Retry requests the whole requiredPermissions set again, not just the denied ones; each
        // button hides the dialog first.
        if (showPermissionDialog) {
            PermissionDialog(
                message = permissionDialogMessage,
                shouldShowRationale = shouldShowRationale,
                onDismiss = { showPermissionDialog = false },
                onRetry = {
                    showPermissionDialog = false
                    permissionLauncher.launch(requiredPermissions)
                },
                onGoToSettings = {
                    showPermissionDialog = false
                    openAppSettings()
                }
            )
        }
    }

    @Composable
    private fun PermissionDialog(
        message: String,
        shouldShowRationale: Boolean,
        onDismiss: () -> Unit,
        onRetry: () -> Unit,
        onGoToSettings: () -> Unit
    ) {
        // The confirm slot shows retry when a rationale may be shown, and a settings button
        // otherwise. The dismiss button and body text come from
        // MainActivityPermissionDismissButton and MainActivityPermissionText.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                // 可再次请求时重试，否则引导去设置
                if (shouldShowRationale) {
                    TextButton(onClick = onRetry) { Text("重试") }
                } else {
                    TextButton(onClick = onGoToSettings) { Text("去设置") }
                }
            },
            dismissButton = { MainActivityPermissionDismissButton(onDismiss)() },
            title = { Text("需要权限") },
            text = { MainActivityPermissionText(message)() },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            textContentColor = MaterialTheme.colorScheme.onSurface
        )
    }

    @SuppressLint("MissingPermission")
    @Composable
    internal fun DeviceItem(
        device: BluetoothDevice,
        onClick: () -> Unit,
        isSaved: Boolean,
        onSave: () -> Unit,
        onForget: () -> Unit
    ) {
        // A tap anywhere on the card selects the device. The trailing button forgets a saved
        // device or saves one that isn't saved, and DeviceItemSaveIcon draws its icon from
        // isSaved.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable(onClick = onClick),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = device.name ?: stringResource(R.string.unknown_device),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = device.address,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (isSaved) {
                    IconButton(onClick = onForget) {
                        DeviceItemSaveIcon(isSaved)()
                    }
                } else {
                    IconButton(onClick = onSave) {
                        DeviceItemSaveIcon(isSaved)()
                    }
                }
            }
        }
    }

    @Composable
    private fun NbDevicesDialog(
        nbDevices: List<BluetoothDevice>,
        onDismiss: () -> Unit,
        onDeviceSelected: (BluetoothDevice) -> Unit
    ) {
        // Lists every XLBLE device above a cancel button. Choosing a device calls
        // onDeviceSelected, and the dialog itself stays open until onDismiss hides it.
        Dialog(onDismissRequest = onDismiss) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    nbDevices.forEach { device ->
                        NbDeviceItem(device = device, onClick = { onDeviceSelected(device) })
                    }
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text(stringResource(R.string.dialog_cancel))
                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Composable
    private fun NbDeviceItem(device: BluetoothDevice, onClick: () -> Unit) {
        // Tinted, outlined row that shows the name (or the unknown-device label) and the address;
        // the whole row is clickable.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.3f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondary)
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = device.name ?: stringResource(R.string.unknown_device),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = device.address,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    /**
     * Kept so a new message cancels the previous toast instead of queueing behind it.
     */
    private var lastToast: Toast? = null

    // 仅在 MainActivity 中显示 Toast，并先取消上一条
    internal fun showToast(message: String) {
        // Skipped while the activity is finishing; exceptions are logged so a toast problem
        // doesn't reach the caller.
        if (isFinishing) return
        try {
            lastToast?.cancel()
            // Shows the toast only when the component's class name ends with "MainActivity";
            // otherwise the message is only logged.
            if (componentName.className.endsWith("MainActivity")) {
                lastToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
            } else {
                Log.d(TAG, "忽略Toast: $message (当前不在MainActivity中)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "显示Toast失败", e)
        }
    }

    // 根据实际 GATT 连接状态同步UI状态
    @SuppressLint("MissingPermission")
    private fun syncBluetoothConnectionState() {
        // Brings the stored state in line with the real link. No adapter, Bluetooth off, no GATT
        // or no device each force DISCONNECTED.
        if (bluetoothAdapter == null || !safeIsBluetoothEnabled()) {
            Log.d(TAG, "蓝牙适配器不可用或未启用，设置状态为断开")
            connectionState = ConnectionState.DISCONNECTED
            updateConnectionState(ConnectionState.DISCONNECTED)
            return
        }
        val gatt = bluetoothGatt
        if (gatt == null) {
            Log.d(TAG, "GATT为null，设置状态为断开")
            connectionState = ConnectionState.DISCONNECTED
            updateConnectionState(ConnectionState.DISCONNECTED)
            return
        }
        try {
            val device = gatt.device
            if (device == null) {
                Log.d(TAG, "蓝牙设备为null，设置状态为断开")
                connectionState = ConnectionState.DISCONNECTED
                updateConnectionState(ConnectionState.DISCONNECTED)
                return
            }
            val state = bluetoothGatt?.getConnectionState(device)
            Log.d(TAG, "实际蓝牙连接状态: ${getConnectionStateName(state)}")
            // Downgrades only when the link isn't connected while the local or shared state still
            // says CONNECTED; a CONNECTING state is left alone.
            if (state != BluetoothProfile.STATE_CONNECTED &&
                (connectionState == ConnectionState.CONNECTED ||
                        BluetoothSessionManager.connectionState == ConnectionState.CONNECTED)
            ) {
                Log.d(TAG, "检测到实际蓝牙状态为未连接，但UI显示已连接，更新状态")
                connectionState = ConnectionState.DISCONNECTED
                updateConnectionState(ConnectionState.DISCONNECTED)
                cleanupBluetoothResources()
            }
        } catch (e: Exception) {
            // Any failure while reading the state is treated as a lost link: both states go to
            // DISCONNECTED and the references are released.
            Log.e(TAG, "获取蓝牙连接状态时出错", e)
            connectionState = ConnectionState.DISCONNECTED
            updateConnectionState(ConnectionState.DISCONNECTED)
            cleanupBluetoothResources()
        }
    }

    @SuppressLint("MissingPermission")
    private fun cleanupBluetoothResources() {
        // Closes the local GATT, clears the local characteristics and has BluetoothSessionManager
        // drop its references. Connection state is left to the caller.
        bluetoothGatt?.close()
        bluetoothGatt = null
        txCharacteristic = null
        rxCharacteristic = null
        BluetoothSessionManager.clearConnectionReferences()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it.
        setIntent(intent)
    }
    
    private fun handleConnectionStateFromIntent(intent: Intent) {
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Leaving with Back also closes the connection, unlike onPause, which keeps it open.
        super.onBackPressed()
        // 离开时释放蓝牙资源
        cleanupBluetoothResources()
    }

    /**
     * 保存已发现的设备地址，用于自动连接功能
     * 设备地址以字符串形式保存在SharedPreferences中
     * @param device 要保存的蓝牙设备
     */
    @SuppressLint("MissingPermission")
    internal fun saveDevice(device: BluetoothDevice) {
        // 更新savedDeviceAddress字段
        savedDeviceAddress = device.address

        // 将地址保存到SharedPreferences
        sharedPreferences.edit().putString(KEY_SAVED_DEVICE, device.address).apply()

        // 显示保存成功的Toast
        val deviceName = device.name ?: getString(R.string.unknown_device)
        // Unlike the save dialog, this path only stores the address and shows a toast; it doesn't
        // navigate.
        showToast(getString(R.string.toast_device_saved, deviceName))
    }

    /**
     * 忘记（取消保存）已保存的设备地址，移除自动连接功能
     * 从SharedPreferences中删除设备地址
     * @param device 要取消保存的蓝牙设备
     */
    internal fun forgetDevice(device: BluetoothDevice) {
        // 检查当前设备是否是已保存的设备
        if (device.address == savedDeviceAddress) {
            // 清空内存中的设备地址
            savedDeviceAddress = null

            // 从SharedPreferences中移除设备地址
            sharedPreferences.edit().remove(KEY_SAVED_DEVICE).apply()

            // 显示取消保存成功的Toast
            showToast(getString(R.string.toast_device_forgotten))
        }
    }

    /**
     * Coalesces list updates: while one is queued, further normal requests are dropped, and an
     * immediate request replaces the queued one. For example, three ordinary finds within 30 ms
     * cause one drain, and an XLBLE find inside that window cancels it and drains on the next loop
     * pass.
     */
    private fun scheduleDeviceListUpdate(immediate: Boolean = false) {
        // An update is already pending: keep it unless an immediate one is requested
        if (updateDevicesRunnable != null) {
            if (!immediate) return
            updateDevicesHandler.removeCallbacks(updateDevicesRunnable!!)
            updateDevicesRunnable = null
        }


        // Clearing the field after the drain lets the next found device queue a new update.
        updateDevicesRunnable = Runnable {
            processBufferedDevices(finalUpdate = false)
             updateDevicesRunnable = null // Clear the runnable after execution
        }

        if (immediate) {
             updateDevicesHandler.post(updateDevicesRunnable!!)
        } else {
             updateDevicesHandler.postDelayed(updateDevicesRunnable!!, UPDATE_DEVICES_DELAY_MS)
        }
         Log.d(TAG, "Scheduled device list update, immediate=$immediate")
    }

    /**
     * Works in two stages: under the lock the buffer is copied and emptied, then the UI thread
     * merges the copy. Devices that arrive during the merge wait in the buffer for the next
     * update.
     */
    private fun processBufferedDevices(finalUpdate: Boolean) {
        val devicesToAdd: MutableList<BluetoothDevice>
        synchronized(bufferedFoundDevices) {
            if (bufferedFoundDevices.isEmpty()) {
                 Log.d(TAG, "Processing buffered devices: None found")
                if (finalUpdate) {
                    Log.d(TAG, "Final update, no new buffered devices.")
                }
                return // Nothing to process
            }
            devicesToAdd = ArrayList(bufferedFoundDevices)
            bufferedFoundDevices.clear() // Clear buffer after copying
             Log.d(TAG, "Processing ${devicesToAdd.size} buffered devices")
        }

        // Duplicates are checked by address against what is already shown, so a device reported in
        // two batches appears once.
        runOnUiThread { // Ensure UI updates happen on the main thread
            // Filter out devices already in the main discoveredDevices list for UI efficiency
            val newDeviceUiList = devicesToAdd.filter { buffered ->
                discoveredDevices.none { it.address == buffered.address }
            }
             // XLBLE candidates come only from devices new to the main list that are not yet in
             // nbDevices.
             val newStandingDeviceUiList = newDeviceUiList.filter { device ->
                 isStandingKangDevice(device) && nbDevices.none { it.address == device.address }
             }

             if (newDeviceUiList.isNotEmpty()) {
                 Log.d(TAG, "Adding ${newDeviceUiList.size} unique devices to UI list")
                 discoveredDevices.addAll(newDeviceUiList) // Add only the new ones in bulk
             }

             // Only the first new XLBLE device of the batch is used for auto-connect or the
             // dialog; any others are just added to nbDevices. While the dialog is open, neither
             // step happens.
             if (newStandingDeviceUiList.isNotEmpty()) {
                 Log.d(TAG, "Adding ${newStandingDeviceUiList.size} new XLBLE devices")
                 nbDevices.addAll(newStandingDeviceUiList)

                 // --- Auto-connect/dialog logic for XLBLE devices ---
                 val newlyFoundStandingDevice = newStandingDeviceUiList.first()
                 hasFoundNbDevice = true

                 // Automatically connect or show dialog
                 if (!showNbDevicesDialog) {
                     // A match with the saved address cancels pending handler work and classic
                     // discovery, then connects; connectToDevice stops the BLE scan itself.
                     if (savedDeviceAddress != null && savedDeviceAddress == newlyFoundStandingDevice.address) {
                         Log.d(TAG, "Found saved XLBLE device: ${newlyFoundStandingDevice.address}, attempting auto-connect")
                         // Stop all subsequent operations before connecting
                         updateDevicesHandler.removeCallbacksAndMessages(null)
                         updateDevicesRunnable = null
                         // Stop discovery *before* connecting
                         val adapterStopForConnect = bluetoothAdapter
                         if (adapterStopForConnect != null) {
                             safeCancelDiscovery(adapterStopForConnect)
                         }
                         isDiscovering = false
                         showToast(getString(R.string.toast_found_saved_device))
                         connectToDevice(newlyFoundStandingDevice) // Connect now
                     } else {
                         // Any other XLBLE device opens the selection dialog, which lists every
                         // XLBLE device found so far.
                         Log.d(TAG, "Found new XLBLE device: ${newlyFoundStandingDevice.address}, showing dialog")
                         showNbDevicesDialog = true // Show dialog
                     }
                 }
             }
        }
    }

    /**
     * 验证蓝牙资源是否存在，如果不存在则尝试重新获取
     * 用于处理后台切换后资源可能被清理的问题
     */
    @SuppressLint("MissingPermission")
    internal fun verifyBluetoothResources() {
        // 只有在连接状态为已连接时才进行操作
        if (connectionState == ConnectionState.CONNECTED) {
            // 确保特征值存在
            if (BluetoothSessionManager.bluetoothGatt == null) {
                // Runs only while CONNECTED. A null shared GATT is refilled from the local one,
                // or, when both are null, a reconnect to the saved address is tried. Otherwise the
                // local reference takes over the shared one.
                Log.d(TAG, "共享 GATT 为 null，连接可能丢失")
                // 尝试使用本地连接
                if (bluetoothGatt != null) {
                    // 同步回共享实例
                    BluetoothSessionManager.bluetoothGatt = bluetoothGatt
                } else {
                    // 如果连接已丢失，尝试重新连接上次知的设备
                    reconnectGattIfNeeded()
                }
            } else {
                // 同步引用
                bluetoothGatt = BluetoothSessionManager.bluetoothGatt
            }

            // 检查TX特征值
            if (BluetoothSessionManager.txCharacteristic == null) {
                // A missing shared TX is read again from the shared GATT's service. If the service
                // or the characteristic is absent, service discovery starts again, and
                // onServicesDiscovered fills in TX once it completes.
                Log.d(TAG, "共享 TX 特征值为 null，尝试重新获取")
                // 尝试再次发现服务
                BluetoothSessionManager.bluetoothGatt?.let { gatt ->
                    val service = gatt.getService(SERVICE_UUID)
                    if (service != null) {
                        val txChar = service.getCharacteristic(TX_CHARACTERISTIC_UUID)
                        if (txChar != null) {
                            Log.d(TAG, "重新获取 TX 特征值成功: ${txChar.uuid}")
                            // 保存到共享实例
                            setTxCharacteristic(txChar)
                        } else {
                            Log.e(TAG, "无法获取 TX 特征值，服务发现可能不完整")
                            gatt.discoverServices()
                        }
                    } else {
                        Log.e(TAG, "无法获取服务，尝试重新发现服务")
                        gatt.discoverServices()
                    }
                }
            } else {
                // 同步引用
                txCharacteristic = BluetoothSessionManager.txCharacteristic
            }
        }
    }

    /**
     * 尝试重新连接GATT设备（如果连接丢失）
     */
    @SuppressLint("MissingPermission")
    private fun reconnectGattIfNeeded() {
        // 如果已保存相同的地址，尝试重新连接
        savedDeviceAddress?.let { address ->
            Log.d(TAG, "尝试根据保存的地址重新建立 GATT 连接: $address")

            // Reconnects only to a bonded device whose address matches the saved one; the attempt
            // does nothing when no bonded device has that address. The connect runs on a new
            // thread with the default transport and reports back through gattCallback.
            bluetoothAdapter?.let { bluetoothAdapter ->
                try {
                    val deviceList = bluetoothAdapter.bondedDevices
                    val device = deviceList.find { it.address == address }

                    if (device != null) {
                        Log.d(TAG, "找到设备，尝试重新连接: ${device.name}")
                        // 这会异步进行，稍后应该通过回调更新连接状态
                        Thread {
                            try {
                                if (bluetoothAdapter.isDiscovering && hasRequiredPermissions()) {
                                    bluetoothAdapter.cancelDiscovery()
                                }
                                // bluetoothGatt is assigned on this background thread; if
                                // connectGatt throws, the state is reset on the UI thread.
                                bluetoothGatt = device.connectGatt(this, false, gattCallback)
                            } catch (e: Exception) {
                                Log.e(TAG, "重新连接设备失败", e)
                                runOnUiThread {
                                    connectionState = ConnectionState.DISCONNECTED
                                    updateConnectionState(ConnectionState.DISCONNECTED)
                                }
                            }
                        }.start()
                    } else {
                        Log.d(TAG, "在已绑定设备中未找到保存的设备，无法重连")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "获取已绑定设备出错", e)
                }
            }
        }
    }

    /**
     * 测试特征值是否可写，用于调试连接问题
     */
    @SuppressLint("MissingPermission")
    private fun testTxCharacteristic(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Writes one zero byte to the given characteristic. If writeCharacteristic returns false,
        // it tries once more after 500 ms on the main looper; results are only logged.
        try {
            // 测试写入一个小数据包
            val testBytes = byteArrayOf(0)
            characteristic.value = testBytes
            val result = gatt.writeCharacteristic(characteristic)
            Log.d(TAG, "TX 特征值测试写入结果: $result")
            
            // 如果失败，稍后重试一次
            if (!result) {
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        try {
                            characteristic.value = testBytes
                            val retryResult = gatt.writeCharacteristic(characteristic)
                            Log.d(TAG, "TX 特征值重试写入结果: $retryResult")
                        } catch (e: Exception) {
                            Log.e(TAG, "TX 特征值重试写入失败", e)
                        }
                    }, 500
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "TX 特征值测试写入异常", e)
        }
    }

    /**
     * The three connection states the UI shows, each tied to the string resource displayed in the
     * top bar.
     */
    enum class ConnectionState(val displayResId: Int) {
        DISCONNECTED(R.string.state_disconnected),
        CONNECTING(R.string.state_connecting),
        CONNECTED(R.string.state_connected)
    }
}
