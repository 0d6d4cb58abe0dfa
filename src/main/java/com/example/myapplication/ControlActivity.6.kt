package com.example.myapplication

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import java.util.UUID
import kotlin.math.abs

class ControlActivity : ComponentActivity() {
    companion object {
        private val SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val TX_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb") // 发送数据
        private val RX_CHARACTERISTIC_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb") // 接收数据
    }

    private var bluetoothGatt: BluetoothGatt? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null

    // 手动获取特征值
    private fun manuallyGetCharacteristic() {
        Log.d("ControlActivity", "尝试手动获取特征值...")

        // Any exception aborts the remaining steps, including notification setup, and is only
        // logged.
        try {
            // 1. 首先尝试使用共享的特征值
            val sharedCharacteristic = MainActivity.txCharacteristic
            if (sharedCharacteristic != null) {
                Log.d("ControlActivity", "从MainActivity获取到共享特征值")
                txCharacteristic = sharedCharacteristic

                // 确保写入类型正确
                try {
                    val properties = sharedCharacteristic.properties
                    Log.d("ControlActivity", "共享特征值属性: $properties")

                    // NO_RESPONSE wins when both flags are set. If neither is set, writeType is
                    // left unchanged.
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

                    // This return is reached only when the shared characteristic was set up
                    // without an exception. It skips the GATT lookup and the RX notification
                    // setup. If the write-type block throws, execution falls through to the GATT
                    // path below.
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
                val mainGatt = MainActivity.bluetoothGatt
                if (mainGatt != null) {
                    Log.d("ControlActivity", "从MainActivity获取GATT连接")
                    // Later calls use MainActivity's GATT too, because it is stored in
                    // bluetoothGatt.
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
                // This path always returns before the RX notification setup. The TX lookup runs 1
                // s later, after discoverServices, and finds nothing unless discovery has finished
                // by then. In that case txCharacteristic keeps its previous value.
                return
            }

            // 4. 获取服务
            val service = gatt.getService(SERVICE_UUID)

            if (service == null) {
                Log.e("ControlActivity", "未找到服务")

                val refreshed = refreshDeviceCache()
                Log.d("ControlActivity", "刷新设备缓存结果: $refreshed")

                gatt.discoverServices()

                // 嘟嘟！尝试从MainActivity获取GATT服务
                val mainActivityGatt = MainActivity.bluetoothGatt
                // This is skipped when MainActivity's GATT is the same one already asked to
                // rediscover above.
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
                // This call gives up after a missing service. Cache refresh and rediscovery only
                // help a later call, or the delayed lookup on MainActivity's GATT.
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
                val mainActivityGatt = MainActivity.bluetoothGatt
                // Unlike the missing-service branch, there is no rediscovery or delay here. Only
                // services MainActivity's GATT has already discovered are searched.
                if (mainActivityGatt != null && mainActivityGatt != gatt) {
                    val mainService = mainActivityGatt.getService(SERVICE_UUID)
                    if (mainService != null) {
                        val mainCharacteristic = mainService.getCharacteristic(TX_CHARACTERISTIC_UUID)
                        if (mainCharacteristic != null) {
                            Log.d("ControlActivity", "从MainActivity的GATT获取到TX特征值")
                            txCharacteristic = mainCharacteristic

                            try {
                                val properties = mainCharacteristic.properties
                                // Here any characteristic without WRITE_NO_RESPONSE gets
                                // WRITE_TYPE_DEFAULT, even if PROPERTY_WRITE is not set.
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

            // RX is always looked up on this activity's own service, even when TX came from
            // MainActivity's GATT.
            val rxCharacteristic = service.getCharacteristic(RX_CHARACTERISTIC_UUID)
            if (rxCharacteristic == null) {
                Log.e("ControlActivity", "未找到RX特征值")
                return
            }

            Log.d("ControlActivity", "找到RX特征值: ${rxCharacteristic.uuid}")

            // 设置notify
            try {
                // This only enables local callbacks. The remote side starts notifying only after
                // the descriptor write below.
                val enabled = gatt.setCharacteristicNotification(rxCharacteristic, true)
                Log.d("ControlActivity", "通知设置结果: $enabled")

                try {
                    // 0x2902 is the standard Client Characteristic Configuration descriptor.
                    val clientConfig = rxCharacteristic.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                    )

                    if (clientConfig != null) {
                        clientConfig.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        // The result only says whether the write was started. Its outcome arrives
                        // later through the GATT callback.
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
        try {
            // If bluetoothGatt is null, localMethod is null and the result is false. A missing
            // method throws NoSuchMethodException, and a non-Boolean result throws
            // ClassCastException. Both are caught and also give false.
            val localMethod = bluetoothGatt?.javaClass?.getMethod("refresh")
            if (localMethod != null) {
                return localMethod.invoke(bluetoothGatt) as Boolean
            }
        } catch (e: Exception) {
            Log.e("ControlActivity", "刷新设备缓存失败", e)
        }
        return false
    }

    // 嘟嘟！根据摇杆方向发送对应指令
    private fun sendJoystickCommand(x: Float, y: Float) {
        // All five commands are 9-byte frames that differ only in bytes 4 to 6. The stop frame is
        // identical to the last entry of the test list in testSendData.
        val cmdFront = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0x05.toByte(), 0x64.toByte(), 0x88.toByte(), 0x00.toByte(), 0x00.toByte())
        val cmdBack = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0xD7.toByte(), 0x64.toByte(), 0x14.toByte(), 0x00.toByte(), 0x00.toByte())
        val cmdLeft = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0xFA.toByte(), 0x0E.toByte(), 0x64.toByte(), 0x00.toByte(), 0x00.toByte())
        val cmdRight = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0x3C.toByte(), 0xB6.toByte(), 0x64.toByte(), 0x00.toByte(), 0x00.toByte())
        val cmdStop = byteArrayOf(0xA5.toByte(), 0x01.toByte(), 0x81.toByte(), 0x04.toByte(), 0x9F.toByte(), 0x64.toByte(), 0x64.toByte(), 0x00.toByte(), 0x00.toByte())
        var direction: String
        val cmd: ByteArray
        // This is a dead zone of 0.1 on each axis. For example, x = 0.05, y = 0.08 sends stop,
        // while x = 0.05, y = 0.2 does not.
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
        // A failed send is only logged, so the debug line below still reports the chosen direction
        // and bytes.
        try {
            sendHexData(cmd)
        } catch (e: Exception) {
            Log.e("ControlActivity", "发送摇杆数据($direction)异常", e)
        }
        val logMsg =
            String.format("摇杆: x=%.2f, y=%.2f -> Direction: %s, Sent: %s", x, y, direction, bytesToHex(cmd))
        Log.d("ControlActivity", logMsg)
    }

    private fun bytesToHex(bytes: ByteArray): String {
        // %02X on a Byte prints negative values as their unsigned form, so [0xA5, 0x01] gives "A5
        // 01".
        return bytes.joinToString(" ") { String.format("%02X", it) }
    }

    // 打印GATT连接信息
    private fun printGattInfo() {
        Log.d("ControlActivity", "=== 打印GATT信息 ===")

        val gatt = bluetoothGatt
        if (gatt == null) {
            Log.e("ControlActivity", "GATT连接不可用")
            Log.d("ControlActivity", "=== GATT信息结束 ===")
            return
        }

        // The name can be null, so a placeholder is shown. The address is printed as-is.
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
                            // Printing also stores the TX characteristic it finds. Its writeType
                            // is not set here.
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
                    // currentIndex lives outside the Runnable, so each run picks up where the last
                    // stopped. With 3 commands and totalSends = 6 the order is 0,1,2,0,1,2. The
                    // first send is immediate and the rest are 500 ms apart, so the last goes out
                    // about 2.5 s after start. When currentIndex reaches 6 the Runnable stops
                    // reposting itself.
                    if (currentIndex < totalSends) {
                        val command = commands[currentIndex % commands.size]
                        Log.d(
                            "ControlActivity",
                            "发送命令 ${currentIndex + 1}: ${bytesToHex(command)}"
                        )

                        // If sendHexData throws, currentIndex is not advanced and the Runnable is
                        // not reposted, so the sequence ends at that command.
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
}
