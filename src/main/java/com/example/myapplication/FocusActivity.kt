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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.example.myapplication.ui.theme.MyApplicationTheme

class FocusActivity : ComponentActivity() {

    private val TAG = "FocusActivity"
    private var bluetoothGatt: BluetoothGatt? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null

    internal lateinit var viewModel: FocusViewModel

    // 基础指令：停止
    private val focusStopCommand = byteArrayOf(0x30, 0x30, 0x43) // "00C"

    // 返回指令
    private val focusBackCommand = byteArrayOf(0x30, 0x30, 0x44) // "00D"

    private val gearUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.example.myapplication.GEAR_UPDATE") {
                // A missing extra falls back to gear 1, the same gear set in onCreate.
                val receivedGear = intent.getIntExtra("gear_value", 1)
                // Broadcasts that arrive before the view model is assigned are dropped.
                if (::viewModel.isInitialized) {
                    viewModel.updateSpeed(receivedGear)
                }
            }
        }
    }

    // 数据接收广播
    private val dataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.example.myapplication.BLUETOOTH_DATA_RECEIVED") {
                val rawData = intent.getStringExtra("data") ?: return

                if (::viewModel.isInitialized) {
                    // 转交给 ViewModel 处理
                    viewModel.onBluetoothDataReceived(rawData)
                }
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FocusHistoryManager.init(applicationContext)
        viewModel = ViewModelProvider(this).get(FocusViewModel::class.java)
        viewModel.updateSpeed(1)

        // 注册档位广播
        val gearFilter = IntentFilter("com.example.myapplication.GEAR_UPDATE")
        // On Android 13 and later the receiver must declare its export state; NOT_EXPORTED keeps
        // these broadcasts inside the app.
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
                    FocusScreen(
                        // 返回时发送返回指令并关闭页面
                        onBack = {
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
        // Refreshed on every resume, since the connection may have changed while this screen was
        // hidden.
        val isConnected = refreshBluetoothConnection()

        if (!isConnected) {
            Toast.makeText(this, "蓝牙未连接", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver is not registered, so each call is wrapped
        // separately and one failure does not skip the other.
        runCatching { unregisterReceiver(gearUpdateReceiver) }
        runCatching { unregisterReceiver(dataReceiver) }
    }

    @SuppressLint("MissingPermission")
    fun sendData(data: ByteArray) {
        // The connection is re-checked before every write, because the link can drop while this
        // screen is open.
        val connected = refreshBluetoothConnection()
        if (!connected) {
            Log.w(TAG, "发送数据前检测到蓝牙未连接")
            Toast.makeText(this, "蓝牙未连接，指令未发送", Toast.LENGTH_SHORT).show()
            return
        }

        val gatt = bluetoothGatt
        val char = txCharacteristic
        if (gatt == null || char == null) {
            Log.e(TAG, "发送数据失败：GATT 或特征值为空")
            Toast.makeText(this, "蓝牙未连接，指令未发送", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            char.value = data
            // Only the returned flag is logged; a false result shows no toast.
            val result = gatt.writeCharacteristic(char)
            Log.d(TAG, "发送数据结果: $result")
        } catch (e: Exception) {
            Log.e(TAG, "发送数据失败", e)
            Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun sendStopCommand() {
        sendData(focusStopCommand)
    }

    fun sendBackCommand() {
        sendData(focusBackCommand)
    }

    private fun refreshBluetoothConnection(): Boolean {
        // Re-reads the shared GATT and characteristic from MainActivity on every call, so a
        // reconnect made there is picked up here.
        bluetoothGatt = MainActivity.bluetoothGatt
        txCharacteristic = MainActivity.txCharacteristic

        val gatt = bluetoothGatt
        if (gatt == null) {
            txCharacteristic = null
            return false
        }

        val connectionState = try {
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            manager.getConnectionState(gatt.device, BluetoothProfile.GATT)
        } catch (e: Exception) {
            Log.e(TAG, "获取专注模式蓝牙状态失败", e)
            BluetoothProfile.STATE_DISCONNECTED
        }

        val isAlive = connectionState == BluetoothProfile.STATE_CONNECTED

        // Both cached references are cleared unless the device reports STATE_CONNECTED and a
        // characteristic exists, so a later send never writes through a stale handle.
        return if (isAlive && txCharacteristic != null) {
            true
        } else {
            bluetoothGatt = null
            txCharacteristic = null
            false
        }
    }
}
