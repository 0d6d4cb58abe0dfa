/*
 * Turns comma-separated motor frames into per-leg lists of motion cycles, publishes them through
 * StateFlows, and keeps a capped per-leg history in a Room database. init must run before any
 * history is saved. It builds the database, starts one collector per leg that copies database rows
 * into the history flows, and launches a one-time import of older SharedPreferences history.
 * parseMotionData updates the live flow for the leg named by the frame, queues the cycles for
 * storage and bumps dataUpdateVersion. Database work runs on a shared IO scope whose SupervisorJob
 * keeps one failed job from cancelling the others.
 */
package com.example.myapplication

import android.content.Context
import android.util.Log
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONArray

/**
 * 运动数据管理器
 * 负责解析和管理电机运动数据
 */
object MotionDataManager {
    
    private const val TAG = "MotionDataManager"
    
    // 常量定义
    private const val MAX_POSITION = 5f        // 最大位置值 (圈)
    private const val MAX_ANGLE = 220f         // 最大角度 (°)
    /**
     * 220 / 5 gives 44 degrees per turn, so a position of 2.5 turns maps to 110 degrees.
     */
    private const val POSITION_TO_ANGLE_RATIO = MAX_ANGLE / MAX_POSITION // 转换比例 (44°/圈)
    private const val PREFS_NAME = "MotionHistoryPrefs"
    private const val KEY_LEFT_LEG_HISTORY = "left_leg_history"
    private const val KEY_RIGHT_LEG_HISTORY = "right_leg_history"
    private const val KEY_DB_MIGRATED = "motion_history_room_migrated"
    /**
     * Per-leg row cap, applied when the history flows are filled and passed to pruneKeepLatest
     * after each insert.
     */
    private const val MAX_HISTORY_RECORDS = 50000
    private const val DB_NAME = "motion_history.db"

    private lateinit var database: MotionHistoryDatabase
    /**
     * Assigned only inside init, so reading it earlier throws
     * UninitializedPropertyAccessException; the write paths check initialized first for that
     * reason.
     */
    internal lateinit var dao: MotionHistoryDao

    /**
     * Volatile so that the unlocked check in init and the checks in persistHistory and clearData
     * see the value written under the lock.
     */
    @Volatile
    private var initialized = false

    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    // 角度周期数据类
    data class MotionCycle(
        val startPos: Float,    // 起始位置 (圈)
        val stopPos: Float,     // 停止位置 (圈)
        val duration: Int       // 持续时间 (毫秒)
    ) {
        // 计算起始角度
        val startAngle: Float
            get() = positionToAngle(startPos)
        
        // 计算停止角度
        val stopAngle: Float
            get() = positionToAngle(stopPos)
        
        // 计算角度变化量
        val angleDelta: Float
            get() = stopAngle - startAngle
            
        // Shared conversion used by startAngle and stopAngle: for startPos 1.0 and stopPos 2.5 the
        // angles are 44 and 110, so angleDelta is 66.
        companion object {
            fun positionToAngle(position: Float): Float {
                return position * POSITION_TO_ANGLE_RATIO
            }
        }
    }
    
    // 右腿角度周期数据
    private val _rightLegData = MutableStateFlow<List<MotionCycle>>(emptyList())
    /**
     * Holds the cycles of the latest right-leg frame only; each accepted M1 frame replaces the
     * whole list.
     */
    val rightLegData: StateFlow<List<MotionCycle>> = _rightLegData.asStateFlow()
    
    // 左腿角度周期数据
    private val _leftLegData = MutableStateFlow<List<MotionCycle>>(emptyList())
    val leftLegData: StateFlow<List<MotionCycle>> = _leftLegData.asStateFlow()

    // 历史曲线数据
    internal val _rightLegHistory = MutableStateFlow<List<MotionCycle>>(emptyList())
    /**
     * Filled by the collectors started in init; the backing flows are internal, so other code in
     * the module can also write them.
     */
    val rightLegHistory: StateFlow<List<MotionCycle>> = _rightLegHistory.asStateFlow()

    internal val _leftLegHistory = MutableStateFlow<List<MotionCycle>>(emptyList())
    val leftLegHistory: StateFlow<List<MotionCycle>> = _leftLegHistory.asStateFlow()

    // 数据更新版本计数
    private val _dataUpdateVersion = MutableStateFlow(0L)
    /**
     * Rises by one for each accepted M1 or M2 frame, so observers react even when a frame repeats
     * the previous cycles, which StateFlow would not re-emit as an equal value.
     */
    val dataUpdateVersion: StateFlow<Long> = _dataUpdateVersion.asStateFlow()

    /**
     * Double-checked locking: the first check skips the lock once set up, and the second stops two
     * threads that both passed the first from building two databases.
     */
    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // The application context keeps the singleton from holding an Activity.
            val appContext = context.applicationContext
            // With fallbackToDestructiveMigration, a schema version change with no migration drops
            // the stored history instead of failing.
            database = Room.databaseBuilder(
                appContext,
                MotionHistoryDatabase::class.java,
                DB_NAME
            ).fallbackToDestructiveMigration()
                .build()
            dao = database.motionHistoryDao()
            initialized = true

            // 初始化历史曲线数据流
            managerScope.launch {
                // collectLatest abandons an unfinished mapping when a newer emission arrives; each
                // emission is cut to its last MAX_HISTORY_RECORDS rows and converted back to
                // cycles.
                dao.observeRecordsByLeg(MotionLeg.RIGHT.name).collectLatest { records ->
                    _rightLegHistory.value = records.takeLast(MAX_HISTORY_RECORDS).map { it.toMotionCycle() }
                }
            }
            managerScope.launch {
                dao.observeRecordsByLeg(MotionLeg.LEFT.name).collectLatest { records ->
                    _leftLegHistory.value = records.takeLast(MAX_HISTORY_RECORDS).map { it.toMotionCycle() }
                }
            }

            // Runs in a coroutine, so init returns before the import finishes.
            migrateLegacyHistoryIfNeeded(appContext)
        }
    }
    
    /**
     * On invalid JSON or a malformed element, it returns the cycles read so far. If the third
     * element lacks duration, only the first two come back. Errors are logged, not thrown.
     */
    private fun deserializeHistory(json: String): List<MotionCycle> {
        val result = mutableListOf<MotionCycle>()
        try {
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                result.add(
                    MotionCycle(
                        obj.getDouble("startPos").toFloat(),
                        obj.getDouble("stopPos").toFloat(),
                        obj.getInt("duration")
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "JSON解析失败", e)
        }
        return result
    }
    
    /**
     * 解析运动数据字符串
     * 数据格式：M1,1.2,3.5,1000,1.8,4.0,1200,2.0,3.8,1500,1.5,4.2,1100,1.0,3.5,1300
     */
    fun parseMotionData(data: String, context: Context? = null) {
        // The frame is a motor ID followed by five start, stop and duration triples, 16 fields in
        // all; any later fields are ignored. Passing a context also runs init and enables step
        // counting.
        try {
            context?.let { init(it.applicationContext) }
            val cleanData = data.trim()
            Log.d(TAG, "解析运动数据: $cleanData")
            
            val parts = cleanData.split(",")
            // With fewer than 16 fields nothing is updated, so the previous frame's data stays
            // visible.
            if (parts.size < 16) {
                Log.w(TAG, "数据格式不正确，长度: ${parts.size}")
                return
            }
            
            val motorId = parts[0]
            val cycles = mutableListOf<MotionCycle>()
            
            // 解析5组数据
            for (i in 0 until 5) {
                // Group i reads indices 1+3i to 3+3i: group 0 uses fields 1 to 3, and group 4 uses
                // fields 13 to 15.
                val startPosIndex = 1 + i * 3
                try {
                    val startPos = parts[startPosIndex].toFloat()
                    val stopPos = parts[startPosIndex + 1].toFloat()
                    val duration = parts[startPosIndex + 2].toInt()
                    
                    // A group with a non-numeric field is logged and skipped, so a frame can
                    // publish fewer than five cycles, or none.
                    cycles.add(MotionCycle(startPos, stopPos, duration))                } catch (e: Exception) {
                    Log.e(TAG, "解析第${i+1}组数据失败", e)
                }
            }
            
            // 根据电机ID更新对应的数据
            when (motorId) {
                "M1" -> {
                    // The live flow is set before saving. persistHistory returns at once if cycles
                    // is empty or init has not run, so the live data updates either way.
                    _rightLegData.value = cycles
                    persistHistory(MotionLeg.RIGHT, cycles)
                    // 增加数据更新版本
                    incrementDataUpdateVersion()
                    Log.d(TAG, "更新右腿数据，共${cycles.size}个周期")
                    // 增加步数统计：M1一次数据帧增加5步
                    if (context != null) {
                        // Adds five steps per accepted frame however many cycles parsed, and only
                        // when a context was passed.
                        DataStatsManager.addSteps(context, 5)
                        Log.d(TAG, "右腿数据接收成功，增加5步")
                    }
                }
                "M2" -> {
                    _leftLegData.value = cycles
                    persistHistory(MotionLeg.LEFT, cycles)
                    // 增加数据更新版本
                    incrementDataUpdateVersion()
                    Log.d(TAG, "更新左腿数据，共${cycles.size}个周期")
                    // 增加步数统计：M2一次数据帧增加5步
                    if (context != null) {
                        DataStatsManager.addSteps(context, 5)
                        Log.d(TAG, "左腿数据接收成功，增加5步")
                    }
                }
                else -> {
                    // Frames with any other ID change no state and leave the version unchanged.
                    Log.w(TAG, "未知的电机ID: $motorId")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析运动数据失败", e)
        }
    }
    
    /**
     * The compare-and-set loop makes two frames handled on different threads each add one; a plain
     * read-then-write could lose an increment.
     */
    private fun incrementDataUpdateVersion() {
        while (true) {
            val current = _dataUpdateVersion.value
            if (_dataUpdateVersion.compareAndSet(current, current + 1L)) break
        }
    }
    
    /**
     * Each cycle gets baseTimestamp plus its index, so a frame's cycles have distinct, ascending
     * recordedAt values in frame order. pruneKeepLatest runs after the insert in the same
     * coroutine.
     */
    private fun persistHistory(leg: MotionLeg, newCycles: List<MotionCycle>) {
        if (newCycles.isEmpty() || !initialized) return
        managerScope.launch {
            try {
                val baseTimestamp = System.currentTimeMillis()
                val entities = newCycles.mapIndexed { index, cycle ->
                    cycle.toEntity(leg, recordedAt = baseTimestamp + index)
                }
                dao.insertAll(entities)
                dao.pruneKeepLatest(leg.name, MAX_HISTORY_RECORDS)
            } catch (e: Exception) {
                Log.e(TAG, "保存${leg.name}历史数据失败", e)
            }
        }
    }

    /**
     * 生成测试数据
     */
    fun generateTestData() {
        // Writes only the live flows: nothing is stored and dataUpdateVersion is unchanged.
        val testRightCycles = listOf(
            MotionCycle(1.0f, 2.5f, 800),
            MotionCycle(0.8f, 3.0f, 1000),
            MotionCycle(1.2f, 2.8f, 900),
            MotionCycle(0.9f, 2.6f, 850),
            MotionCycle(1.1f, 2.9f, 950)
        )
        
        val testLeftCycles = listOf(
            MotionCycle(1.2f, 2.8f, 850),
            MotionCycle(0.9f, 3.1f, 1050),
            MotionCycle(1.0f, 2.7f, 920),
            MotionCycle(1.1f, 2.9f, 880),
            MotionCycle(0.8f, 3.0f, 970)
        )
        
        _rightLegData.value = testRightCycles
        _leftLegData.value = testLeftCycles
        
        Log.d(TAG, "已生成测试数据")
    }

    /**
     * 清除所有数据
     */
    fun clearData(context: Context? = null) {
        // The flows empty at once, but the database delete runs later, after which the history
        // collectors emit again from the database.
        _rightLegData.value = emptyList()
        _leftLegData.value = emptyList()
        _rightLegHistory.value = emptyList()
        _leftLegHistory.value = emptyList()
        if (initialized) {
            managerScope.launch {
                try {
                    dao.clearAll()
                } catch (e: Exception) {
                    Log.e(TAG, "清除数据库历史数据失败", e)
                }
            }
        }
        // Also marks migration done, so the old preferences history cannot be imported after a
        // clear.
        context?.let { clearLegacyPreferences(it.applicationContext) }
        Log.d(TAG, "已清除所有运动数据")
    }
    
    /**
     * 将角度周期转换为图表数据
     */
    fun generateChartData(cycles: List<MotionCycle>): Pair<List<Float>, List<Float>> {
        // Each cycle adds three points: zero at the current x, angleDelta one duration later, and
        // zero after another duration. Cycles (1.0, 2.5, 800) then (0.8, 3.0, 1000) give x 0, 800,
        // 1600, 1600, 2600, 3600 and y 0, 66, 0, 0, 96.8, 0.
        val xData = mutableListOf<Float>()
        val yData = mutableListOf<Float>()
        
        var currentX = 0f
        
        cycles.forEach { cycle ->
            val duration = cycle.duration.toFloat()
            
            // 添加起始点（角度=0）
            xData.add(currentX)
            yData.add(0f)
            
            // 添加停止点（角度=实际值）
            currentX += duration
            xData.add(currentX)
            yData.add(cycle.angleDelta)  // 使用角度变化量
            
            // 添加返回点（角度=0）
            currentX += duration
            xData.add(currentX)
            yData.add(0f)
        }
        
        return Pair(xData, yData)
    }
    
    /**
     * 将位置值转换为角度
     */
    private fun positionToAngle(position: Float): Float {
        // Uses the same 44-per-turn ratio as MotionCycle.positionToAngle.
        return position * POSITION_TO_ANGLE_RATIO
    }

    private fun migrateLegacyHistoryIfNeeded(context: Context) {
        managerScope.launch {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // If reading, inserting or pruning throws, the flag stays unset and the import is
            // tried again on the next init.
            if (prefs.getBoolean(KEY_DB_MIGRATED, false)) return@launch
            try {
                val rightJson = prefs.getString(KEY_RIGHT_LEG_HISTORY, null)
                val leftJson = prefs.getString(KEY_LEFT_LEG_HISTORY, null)
                val rightCycles = rightJson?.let { deserializeHistory(it) } ?: emptyList()
                val leftCycles = leftJson?.let { deserializeHistory(it) } ?: emptyList()

                if (rightCycles.isNotEmpty()) {
                    val baseTimestamp = System.currentTimeMillis()
                    val entities = rightCycles.takeLast(MAX_HISTORY_RECORDS).mapIndexed { idx, cycle ->
                        cycle.toEntity(MotionLeg.RIGHT, baseTimestamp + idx)
                    }
                    dao.insertAll(entities)
                    dao.pruneKeepLatest(MotionLeg.RIGHT.name, MAX_HISTORY_RECORDS)
                }
                if (leftCycles.isNotEmpty()) {
                    // Left rows start 100,000 ms after the right rows' base time, so in this
                    // import their recordedAt values follow the right leg's.
                    val baseTimestamp = System.currentTimeMillis() + 100_000L
                    val entities = leftCycles.takeLast(MAX_HISTORY_RECORDS).mapIndexed { idx, cycle ->
                        cycle.toEntity(MotionLeg.LEFT, baseTimestamp + idx)
                    }
                    dao.insertAll(entities)
                    dao.pruneKeepLatest(MotionLeg.LEFT.name, MAX_HISTORY_RECORDS)
                }
                // The old keys are removed and the flag is set only after both inserts. The flag
                // is also set when there was nothing to import.
                prefs.edit()
                    .remove(KEY_RIGHT_LEG_HISTORY)
                    .remove(KEY_LEFT_LEG_HISTORY)
                    .putBoolean(KEY_DB_MIGRATED, true)
                    .apply()
                Log.d(TAG, "已完成运动历史数据迁移到 Room")
            } catch (e: Exception) {
                Log.e(TAG, "迁移旧运动历史数据失败", e)
            }
        }
    }

    /**
     * apply writes to disk in the background; any exception raised here is logged, not rethrown.
     */
    private fun clearLegacyPreferences(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .remove(KEY_RIGHT_LEG_HISTORY)
                .remove(KEY_LEFT_LEG_HISTORY)
                .putBoolean(KEY_DB_MIGRATED, true)
                .apply()
            Log.d(TAG, "已清除旧 SharedPreferences 历史数据")
        } catch (e: Exception) {
            Log.e(TAG, "清除旧 SharedPreferences 数据失败", e)
        }
    }
}
