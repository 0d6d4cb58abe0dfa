package com.example.myapplication

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.util.ArrayDeque
import java.util.UUID

class ControlActivity : ComponentActivity() {
    private val writeHandler = Handler(Looper.getMainLooper())
    private val pendingWrites = ArrayDeque<PendingWrite>()
    private var isWriteInFlight: Boolean = false
    private var activeWrite: PendingWrite? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    private var bluetoothGatt: BluetoothGatt? = null

    fun sendHexData(data: ByteArray) {
        enqueueWrite(data, showUserError = true)
    }

    // 尝试发送对焦指令，带重试
    private fun sendFocusModeCommandWithRetry(retryCount: Int = 2, retryDelayMs: Long = 400, onResult: (Boolean) -> Unit) {
        // Retries only when enqueueWrite refuses the data because there is no GATT or TX
        // characteristic. Once queued, it reports success right away.
        val success = trySendFocusModeCommand()
        if (success) {
            onResult(true)
        } else if (retryCount > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                // If the activity is finishing, the retry chain stops and onResult is never
                // called.
                if (!isFinishing) sendFocusModeCommandWithRetry(retryCount - 1, retryDelayMs, onResult)
            }, retryDelayMs)
        } else {
            onResult(false)
        }
    }

    // 实际发送对焦指令
    private fun trySendFocusModeCommand(): Boolean {
        // Sent as the three ASCII bytes of "00B".
        val focusData = "00B".toByteArray(Charsets.UTF_8)
        return enqueueWrite(focusData, showUserError = false)
    }

    private fun enqueueWrite(data: ByteArray, showUserError: Boolean): Boolean {
        // This activity's own GATT and characteristic take priority over the ones shared by
        // MainActivity.
        val gatt = bluetoothGatt ?: MainActivity.bluetoothGatt
        val tx = txCharacteristic ?: MainActivity.txCharacteristic

        if (gatt == null) {
            setConnectionStatus(ControlConnectionState.DISCONNECTED)
            MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
            // Avoids starting a second reconnect while one is already running or connecting.
            if (!isReconnecting() && getConnectionStatus() != ControlConnectionState.CONNECTING) {
                reconnectToDevice()
            }
            if (showUserError) {
                Toast.makeText(this, getString(R.string.toast_cant_send_command), Toast.LENGTH_SHORT).show()
            }
            return false
        }

        if (tx == null) {
            manuallyGetCharacteristic()
            if (showUserError) {
                Toast.makeText(this, getString(R.string.toast_cant_find_tx), Toast.LENGTH_SHORT).show()
            }
            return false
        }

        pendingWrites.addLast(PendingWrite(data, showUserError))
        drainPendingWrites()
        // True means the data was queued, not that it reached the device.
        return true
    }

    private fun drainPendingWrites() {
        // Only one GATT write is ever outstanding. The rest wait in pendingWrites until
        // completeWrite releases the slot.
        if (isWriteInFlight) return
        if (pendingWrites.isEmpty()) return

        val gatt = bluetoothGatt ?: MainActivity.bluetoothGatt
        val tx = txCharacteristic ?: MainActivity.txCharacteristic
        if (gatt == null || tx == null) {
            // Resets the in-flight state so the queue can drain once a connection is back. Queued
            // writes are kept.
            activeWrite = null
            isWriteInFlight = false
            setConnectionStatus(ControlConnectionState.DISCONNECTED)
            MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
            if (!isReconnecting() && getConnectionStatus() != ControlConnectionState.CONNECTING) {
                reconnectToDevice()
            }
            return
        }

        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Any failure to read the connection state is treated as disconnected.
        val actualState = try {
            bluetoothManager.getConnectionState(gatt.device, BluetoothProfile.GATT)
        } catch (e: Exception) {
            Log.e("ControlActivity", "获取GATT连接状态时出错", e)
            BluetoothProfile.STATE_DISCONNECTED
        }

        if (actualState != BluetoothProfile.STATE_CONNECTED) {
            // The queued write is only looked at and stays queued. A toast appears only if that
            // head write asked for user errors.
            val nextWrite = pendingWrites.firstOrNull()
            setConnectionStatus(ControlConnectionState.DISCONNECTED)
            MainActivity.updateConnectionState(MainActivity.ConnectionState.DISCONNECTED)
            sendBroadcast(Intent("com.example.myapplication.BLUETOOTH_CONNECTION_STATE_CHANGED").apply {
                putExtra("state", MainActivity.ConnectionState.DISCONNECTED.name)
                // Restricts the broadcast to this app's own receivers.
                setPackage(packageName)
            })
            if (!isReconnecting()) reconnectToDevice()
            if (nextWrite != null && nextWrite.showUserError) {
                Toast.makeText(this, getString(R.string.toast_cant_send_command), Toast.LENGTH_SHORT).show()
            }
            return
        }

        val write = pendingWrites.removeFirst()
        activeWrite = write
        // Marked in flight before the write is issued, so a drain reached from completeWrite or
        // the timeout cannot start a second write.
        isWriteInFlight = true
        try {
            // Prefers write-without-response whenever the characteristic supports it.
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
            if (!result) {
                completeWrite(success = false)
                return
            }

            // Drops any earlier timeout so it cannot complete this newer write.
            writeHandler.removeCallbacksAndMessages(null)
            val timeoutMs = if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) 120L else 1_200L
            // If the write is still in flight when this fires, a no-response write counts as
            // delivered after 120 ms, while a default write counts as failed after 1200 ms and is
            // retried.
            writeHandler.postDelayed({
                if (isWriteInFlight) completeWrite(success = writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            }, timeoutMs)
        } catch (e: Exception) {
            Log.e("ControlActivity", "队列写入异常", e)
            completeWrite(success = false)
        }
    }

    private fun completeWrite(success: Boolean) {
        // Clears every callback on writeHandler, both the pending timeout and any delayed drain,
        // before the next write starts.
        writeHandler.removeCallbacksAndMessages(null)
        val finished = activeWrite
        activeWrite = null
        isWriteInFlight = false

        if (!success && finished != null) {
            // A failed write is retried at most twice, so three attempts in all. It goes back to
            // the front of the queue so later writes keep their order.
            if (finished.retryCount < 2) {
                finished.retryCount += 1
                pendingWrites.addFirst(finished)
                writeHandler.postDelayed({ drainPendingWrites() }, 120L)
                return
            }
            if (finished.showUserError && getConnectionStatus() == ControlConnectionState.DISCONNECTED) {
                Toast.makeText(this, getString(R.string.toast_cant_send_command), Toast.LENGTH_SHORT).show()
            }
        }
        drainPendingWrites()
    }
    
    // 线程安全的状态更新
    private fun updateConnectionStatusOnMainThread(newStatus: ControlConnectionState) {
        // The new status is applied on a later main-loop turn, not before this method returns.
        Handler(Looper.getMainLooper()).post {
            setConnectionStatus(newStatus)
        }
    }
    
    // 获取连接状态的可读名称
    private fun getConnectionStateName(state: Int?): String {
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
        if (MainActivity.txCharacteristic != null) {
            // The shared characteristic wins over a lookup on this activity's GATT.
            Log.d("ControlActivity", "从MainActivity获取TX特征值")
            return MainActivity.txCharacteristic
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
        try {
            // 停止设备发现
            getBluetoothAdapter()?.cancelDiscovery()
            
            Log.d("ControlActivity", "初始化蓝牙服务...")
            
            // 如果MainActivity中有可用的特征值，首先使用它
            if (MainActivity.txCharacteristic != null) {
                Log.d("ControlActivity", "从MainActivity获取到共享特征值")
                txCharacteristic = MainActivity.txCharacteristic
                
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
                            val sharedGatt = MainActivity.bluetoothGatt
                            // Falls back to the shared GATT only when it is a different object,
                            // which adds a second 1000 ms wait.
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
    
    companion object {
        // 蓝牙服务和特征UUID常量 - Nordic UART Service
        private val SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val TX_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    }
}
