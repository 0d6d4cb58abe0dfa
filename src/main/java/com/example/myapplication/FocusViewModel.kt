/*
 * Runs an alternating left/right leg exercise session over a text protocol exchanged through
 * sendCommandCallback and onBluetoothDataReceived, and exposes its state as StateFlows for the UI.
 * startFocusMode sends a start command and waits; a "zrd" or "yrd" reply starts the first leg.
 * Each leg then runs a coroutine that fills its progress over a duration picked by speed gear, and
 * marks the leg missed if the bar fills. A "zok" or "yok" signal that arrives in time marks the
 * leg achieved, updates the success percentage, saves a record to FocusHistoryManager and hands
 * over to the other leg. activeFocusAction together with a rising action id tells current work
 * from stale work.
 */
package com.example.myapplication

import android.os.SystemClock
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class FocusViewModel : ViewModel() {
    // 动作状态（用于显示颜色）
    private val _leftColor = MutableStateFlow(Color.Gray)
    val leftColor = _leftColor.asStateFlow()

    private val _rightColor = MutableStateFlow(Color.Gray)
    val rightColor = _rightColor.asStateFlow()

    // 状态流（UI直接监听）
    private val _currentLeg = MutableStateFlow(LegState.None)
    val currentLeg = _currentLeg.asStateFlow()

    // 康复参数
    private val _rehabSpeed = MutableStateFlow(1)
    val rehabSpeed = _rehabSpeed.asStateFlow()

    private val _rehabAngle = MutableStateFlow(0f)
    val rehabAngle = _rehabAngle.asStateFlow()

    private val _targetAngle = MutableStateFlow(5f) // 默认目标角度 5度
    val targetAngle = _targetAngle.asStateFlow()

    private val _rehabForce = MutableStateFlow(3)
    val rehabForce = _rehabForce.asStateFlow()

    private val _completionRate = MutableStateFlow(0f)
    val completionRate = _completionRate.asStateFlow()

    // 为每条腿保存各自的进度
    private val _leftProgress = MutableStateFlow(0f)
    val leftProgress = _leftProgress.asStateFlow()

    private val _rightProgress = MutableStateFlow(0f)
    val rightProgress = _rightProgress.asStateFlow()

    private val _leftLegStatus = MutableStateFlow(FocusLegStatus.Idle)
    val leftLegStatus = _leftLegStatus.asStateFlow()

    private val _rightLegStatus = MutableStateFlow(FocusLegStatus.Idle)
    val rightLegStatus = _rightLegStatus.asStateFlow()

    /**
     * The attempt currently being timed. actionId lets the progress loop and markLegMissedIfNeeded
     * ignore an attempt that a newer one has replaced. The elapsed-clock start gives the recorded
     * duration, and the wall-clock start gives the recorded time of the action.
     */
    private data class ActiveFocusAction(
        val actionId: Long,
        val leg: FocusLeg,
        val targetAngle: Float,
        val startedAtElapsedMs: Long,
        val startedAtWallClockMs: Long
    )

    private var leftProgressJob: Job? = null
    private var rightProgressJob: Job? = null
    /**
     * Increases once for every leg start and goes back to 0 in resetFocusSession, so ids are
     * unique only within one session.
     */
    private var actionIdCounter = 0L
    /**
     * Debounce state for handleSignal. It uses the elapsedRealtime timebase captured in
     * onBluetoothDataReceived.
     */
    private var lastSignalLeg: LegState? = null
    private var lastSignalAt: Long = 0L
    /**
     * completedAttempts counts both achieved and missed legs, while successfulAttempts counts only
     * achieved ones. Both feed updateRate.
     */
    private var completedAttempts = 0
    private var successfulAttempts = 0
    private var activeFocusAction: ActiveFocusAction? = null

    // Store the last seen lists for each leg
    private var lastLeftList: List<MotionDataManager.MotionCycle>? = null
    private var lastRightList: List<MotionDataManager.MotionCycle>? = null

    // 输出到蓝牙的回调
    var sendCommandCallback: ((ByteArray) -> Unit)? = null

    // 开始专注
    fun startFocusMode() {
        // Must run first, so that jobs from an earlier session are cancelled and counters are zero
        // before the new command goes out.
        resetFocusSession()
        // 记录当前 StateFlow 内容作为基准
        lastLeftList = MotionDataManager.leftLegData.value
        lastRightList = MotionDataManager.rightLegData.value
        // 发送启动指令
        val command = buildFocusStartCommand()
        sendCommandCallback?.invoke(command)
        // Only in Waiting do "zrd"/"yrd" start a leg. A second ready reply is ignored once a leg
        // is active.
        _currentLeg.value = LegState.Waiting // 等待下位机反馈后启动进度
        // reset leg colors
        _leftColor.value = Color.Gray
        _rightColor.value = Color.Gray
    }

    // 停止专注
    fun stopFocusMode() {
        // Only legs still Running become Stopped. Achieved and Missed results and their colours
        // stay visible. Setting None also makes startNextLeg a no-op.
        cancelProgressJobs()
        _currentLeg.value = LegState.None
        if (_leftLegStatus.value == FocusLegStatus.Running) {
            _leftLegStatus.value = FocusLegStatus.Stopped
            _leftColor.value = Color.Gray
        }
        if (_rightLegStatus.value == FocusLegStatus.Running) {
            _rightLegStatus.value = FocusLegStatus.Stopped
            _rightColor.value = Color.Gray
        }
    }

    // 新数据到来时更新当前角度，并记录每条腿最近收到的列表
    fun onMotionDataReceived(isLeft: Boolean, cycles: List<MotionDataManager.MotionCycle>) {
        // An empty list leaves the displayed angle unchanged. Otherwise the newest cycle's
        // angleDelta is shown.
        if (cycles.isEmpty()) return
        val lastCycle = cycles.last()
        // 更新 UI 显示的当前角度
        _rehabAngle.value = lastCycle.angleDelta

        if (isLeft) {
            // 如果新列表和上次保存的不是同一个引用，说明是新数据
            if (cycles !== lastLeftList) {
                lastLeftList = cycles
            }
        } else {
            if (cycles !== lastRightList) {
                lastRightList = cycles
            }
        }
    }

    fun onBluetoothDataReceived(data: String) {
        // The time is captured before parsing, so the 300 ms debounce measures arrival time.
        val eventTime = SystemClock.elapsedRealtime()
        val normalized = data.lowercase()
        // Branches are tested in order on the lowercased text, so "ZRD" also matches. A message
        // that contains both "zrd" and "zok" only takes the "zrd" branch.
        when {
            normalized.contains("zrd") -> {
                if (_currentLeg.value == LegState.Waiting) startLeftLeg()
            }
            normalized.contains("yrd") -> {
                if (_currentLeg.value == LegState.Waiting) startRightLeg()
            }
            normalized.contains("zok") -> {
                handleSignal(LegState.Left, eventTime)
            }
            normalized.contains("yok") -> {
                handleSignal(LegState.Right, eventTime)
            }
        }
    }

    // 忽略 300ms 内同一条腿的重复信号
    private fun handleSignal(targetLeg: LegState, now: Long) {
        // A done signal for the leg that is not active is dropped. This includes any signal while
        // Waiting or None.
        if (_currentLeg.value != targetLeg) return
        // Example: an accepted "zok" at 1000 ms blocks another at 1250 ms. One at 1300 ms passes
        // because 300 is not below 300.
        if (lastSignalLeg == targetLeg && now - lastSignalAt < 300L) return
        lastSignalLeg = targetLeg
        lastSignalAt = now
        when (targetLeg) {
            LegState.Left -> completeLegIfInTime(isLeft = true)
            LegState.Right -> completeLegIfInTime(isLeft = false)
            else -> Unit
        }
    }

    private fun buildFocusStartCommand(): ByteArray {
        // Each value is clamped to the range the protocol expects. With speed 2, angle 5f and
        // force 3 the command is "ks2kj005kl3".
        val speed = _rehabSpeed.value.coerceIn(1, 5)
        val angle = _targetAngle.value.roundToInt().coerceIn(0, 130)
        // Locale.ROOT keeps the zero-padded three-digit token in ASCII digits whatever the device
        // locale is.
        val angleToken = "%03d".format(Locale.ROOT, angle)
        val force = _rehabForce.value.coerceIn(3, 5)
        return ("ks${speed}kj${angleToken}kl${force}").toByteArray()
    }

    fun increaseSpeed() {
        if (_rehabSpeed.value < 5) {
            _rehabSpeed.value = _rehabSpeed.value + 1
            // The step command is sent only when the value really changes. At gear 5 nothing is
            // sent.
            sendCommandCallback?.invoke("003".toByteArray())
        }
    }

    fun decreaseSpeed() {
        if (_rehabSpeed.value > 1) {
            _rehabSpeed.value = _rehabSpeed.value - 1
            sendCommandCallback?.invoke("004".toByteArray())
        }
    }

    fun updateSpeed(speed: Int) {
        // This changes only local state and sends no command. It takes effect on the next start
        // command or leg duration.
        _rehabSpeed.value = speed.coerceIn(1, 5)
    }

    // 增加专注强度
    fun increaseForce() {
        if (_rehabForce.value < 5) {
            // Force stays within 3..5, the same range buildFocusStartCommand clamps to.
            _rehabForce.value++
        }
    }

    // 降低专注强度
    fun decreaseForce() {
        if (_rehabForce.value > 3) {
            _rehabForce.value--
        }
    }

    private fun resetFocusSession() {
        cancelProgressJobs()
        _completionRate.value = 0f
        _leftProgress.value = 0f
        _rightProgress.value = 0f
        _leftLegStatus.value = FocusLegStatus.Idle
        _rightLegStatus.value = FocusLegStatus.Idle
        _leftColor.value = Color.Gray
        _rightColor.value = Color.Gray
        completedAttempts = 0
        successfulAttempts = 0
        activeFocusAction = null
        actionIdCounter = 0L
        lastSignalLeg = null
        lastSignalAt = 0L
    }

    // 开始左腿进度
    private fun startLeftLeg() {
        // A new id is taken before activeFocusAction is replaced, so the loop of any earlier
        // attempt fails its guard and stops.
        val actionId = ++actionIdCounter
        _currentLeg.value = LegState.Left
        _leftLegStatus.value = FocusLegStatus.Running
        _leftProgress.value = 0f
        _leftColor.value = Color.Green
        // The idle leg's colour reflects its last result. Idle and Running both fall to LightGray.
        _rightColor.value = when (_rightLegStatus.value) {
            FocusLegStatus.Achieved -> Color(0xFF2E7D32) // Green
            FocusLegStatus.Missed -> Color.Red
            FocusLegStatus.Stopped -> Color.Gray
            else -> Color.LightGray // Pending
        }
        // The target angle is copied here, so changing it mid-attempt does not alter what this
        // attempt records.
        activeFocusAction = ActiveFocusAction(
            actionId = actionId,
            leg = FocusLeg.LEFT,
            targetAngle = _targetAngle.value,
            startedAtElapsedMs = SystemClock.elapsedRealtime(),
            startedAtWallClockMs = System.currentTimeMillis()
        )
        startLegProgress(isLeft = true, actionId = actionId)
    }

    // 开始右腿进度
    private fun startRightLeg() {
        val actionId = ++actionIdCounter
        _currentLeg.value = LegState.Right
        _rightLegStatus.value = FocusLegStatus.Running
        _rightProgress.value = 0f
        _rightColor.value = Color.Green
        _leftColor.value = when (_leftLegStatus.value) {
            FocusLegStatus.Achieved -> Color(0xFF2E7D32) // Green
            FocusLegStatus.Missed -> Color.Red
            FocusLegStatus.Stopped -> Color.Gray
            else -> Color.LightGray // Pending
        }
        activeFocusAction = ActiveFocusAction(
            actionId = actionId,
            leg = FocusLeg.RIGHT,
            targetAngle = _targetAngle.value,
            startedAtElapsedMs = SystemClock.elapsedRealtime(),
            startedAtWallClockMs = System.currentTimeMillis()
        )
        startLegProgress(isLeft = false, actionId = actionId)
    }

    // 按档位时长推进进度，到时仍未达成则记为未达成
    private fun startLegProgress(isLeft: Boolean, actionId: Long) {
        // The duration is read once per leg, so a speed change during a leg applies from the next
        // leg. Gear 3 gives 6000 ms.
        val targetDuration = getDurationForGear(_rehabSpeed.value).toLong()
        val startedAt = SystemClock.elapsedRealtime()
        val job = viewModelScope.launch {
            // The loop ends once this attempt is no longer the active one. That happens when a
            // newer leg replaces it or when persistAction clears it.
            while (activeFocusAction?.actionId == actionId &&
                activeFocusAction?.leg == if (isLeft) FocusLeg.LEFT else FocusLeg.RIGHT
            ) {
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                // Example: 3000 ms elapsed of 6000 ms gives 0.5. The value is updated about every
                // 80 ms.
                val progress = (elapsed.toFloat() / targetDuration).coerceIn(0f, 1f)
                updateLegProgress(isLeft, progress)
                if (progress >= 1f) {
                    // On timeout the leg is only marked missed. The next leg starts when the late
                    // "zok"/"yok" arrives, because currentLeg still names this leg.
                    markLegMissedIfNeeded(isLeft, actionId)
                    break
                }
                delay(80)
            }
        }
        // The previous job for the same leg is cancelled and replaced. The other leg's job is left
        // alone.
        if (isLeft) {
            leftProgressJob?.cancel()
            leftProgressJob = job
        } else {
            rightProgressJob?.cancel()
            rightProgressJob = job
        }
    }

    private fun updateLegProgress(isLeft: Boolean, progress: Float) {
        if (isLeft) {
            _leftProgress.value = progress
        } else {
            _rightProgress.value = progress
        }
    }

    private fun completeLegIfInTime(isLeft: Boolean) {
        val legStatus = if (isLeft) _leftLegStatus.value else _rightLegStatus.value
        val currentProgress = if (isLeft) _leftProgress.value else _rightProgress.value
        val action = activeFocusAction
        val expectedLeg = if (isLeft) FocusLeg.LEFT else FocusLeg.RIGHT

        // Signals for finished, stopped or not-yet-started legs have no effect.
        if (legStatus == FocusLegStatus.Achieved || legStatus == FocusLegStatus.Stopped || legStatus == FocusLegStatus.Idle) {
            return
        }
        // A late signal advances to the other leg without counting a success. The progress check
        // covers the window where the bar is full but markLegMissedIfNeeded has not yet set
        // Missed.
        if (legStatus == FocusLegStatus.Missed || currentProgress >= 1f) {
            // 超时后收到信号：不记为“已达成”，直接开始下一条腿。
            startNextLeg(fromLeft = isLeft)
            return
        }
        // Past this point the leg is Running and owns the active action, so a success can be
        // counted.
        if (action == null || action.leg != expectedLeg || legStatus != FocusLegStatus.Running) {
            return
        }
        if (isLeft) {
            _leftLegStatus.value = FocusLegStatus.Achieved
            _leftColor.value = Color(0xFF2E7D32)
            leftProgressJob?.cancel()
            _leftProgress.value = 1f
        } else {
            _rightLegStatus.value = FocusLegStatus.Achieved
            _rightColor.value = Color(0xFF2E7D32)
            rightProgressJob?.cancel()
            _rightProgress.value = 1f
        }
        // Example: two achieved and one missed give 200 / 3 ≈ 66.67.
        completedAttempts++
        successfulAttempts++
        updateRate()
        // Saving comes before startNextLeg, because starting the next leg replaces
        // activeFocusAction with a new id.
        persistAction(action, achieved = true)
        startNextLeg(fromLeft = isLeft)
    }

    private fun markLegMissedIfNeeded(isLeft: Boolean, actionId: Long) {
        val action = activeFocusAction
        val expectedLeg = if (isLeft) FocusLeg.LEFT else FocusLeg.RIGHT
        // A timeout from a superseded attempt is ignored.
        if (action == null || action.actionId != actionId || action.leg != expectedLeg) return
        if (isLeft) {
            _leftProgress.value = 1f
            // Only a Running leg becomes Missed, so a leg already achieved is never counted twice.
            if (_leftLegStatus.value == FocusLegStatus.Running) {
                _leftLegStatus.value = FocusLegStatus.Missed
                _leftColor.value = Color.Red
                completedAttempts++
                updateRate()
                persistAction(action, achieved = false)
            }
        } else {
            _rightProgress.value = 1f
            if (_rightLegStatus.value == FocusLegStatus.Running) {
                _rightLegStatus.value = FocusLegStatus.Missed
                _rightColor.value = Color.Red
                completedAttempts++
                updateRate()
                persistAction(action, achieved = false)
            }
        }
    }

    // 更新完成率
    private fun updateRate() {
        // The result is a percentage from 0 to 100, and 0 when nothing has finished yet.
        _completionRate.value = if (completedAttempts == 0) 0f else {
            (successfulAttempts * 100f) / completedAttempts
        }
    }

    private fun startNextLeg(fromLeft: Boolean) {
        // After stopFocusMode the currentLeg is None, so a pending signal cannot chain into a new
        // leg.
        if (_currentLeg.value == LegState.None) return
        if (fromLeft) {
            startRightLeg()
        } else {
            startLeftLeg()
        }
    }

    private fun cancelProgressJobs() {
        leftProgressJob?.cancel()
        rightProgressJob?.cancel()
        leftProgressJob = null
        rightProgressJob = null
    }

    override fun onCleared() {
        super.onCleared()
        cancelProgressJobs()
    }

    // Helper to get a human-readable string for the completion rate (two decimals)
    fun formatCompletionRate(rate: Float): String {
        // The default locale is used, so the decimal separator can differ by device. 66.666f
        // becomes "66.67%" with a dot separator.
        return String.format("%.2f%%", rate)
    }

    // Helper to check whether the focus mode is running
    fun isFocusRunning(): Boolean {
        // Waiting also counts as running, since only None means stopped.
        return _currentLeg.value != LegState.None
    }

    // Helper to obtain a localized-name for the status (simple mapping for Chinese)
    fun getLegStatusLabel(status: FocusLegStatus): String {
        return when (status) {
            FocusLegStatus.Achieved -> "已达成"
            FocusLegStatus.Missed -> "未达成"
            FocusLegStatus.Stopped -> "已停止"
            FocusLegStatus.Idle -> "待开始"
            FocusLegStatus.Running -> "进行中"
        }
    }

    private fun persistAction(action: ActiveFocusAction, achieved: Boolean) {
        // Clamped so the recorded duration is never negative. The stored rate already includes
        // this attempt, because updateRate runs before this call.
        val elapsedDuration = (SystemClock.elapsedRealtime() - action.startedAtElapsedMs).coerceAtLeast(0L)
        FocusHistoryManager.addRecord(
            FocusActionRecord(
                System.currentTimeMillis(),
                action.leg,
                action.targetAngle,
                elapsedDuration,
                _completionRate.value,
                achieved,
                // 记录动作发生在什么时间，而不只是动作完成的保存时间。
                action.startedAtWallClockMs
            )
        )
        // The active action is cleared only if it is still this attempt, so a newer one that
        // replaced it is kept.
        if (activeFocusAction?.actionId == action.actionId) {
            activeFocusAction = null
        }
    }

    // 目标角度调整
    fun increaseTargetAngle() {
        // Moves in steps of 5. From the default of 5 the value stays a multiple of 5 and tops out
        // at 130.
        if (_targetAngle.value < 130f) {
            _targetAngle.value += 5f
        }
    }

    fun decreaseTargetAngle() {
        // Stops at 0, the lower bound used by the start command.
        if (_targetAngle.value > 0f) {
            _targetAngle.value -= 5f
        }
    }

    // 根据档位计算时长
    fun getDurationForGear(gear: Int): Int {
        // A higher gear gives a shorter time window. Any other gear value falls back to the gear 1
        // time of 10 seconds.
        return when (gear) {
            1 -> 10000 // 10s
            2 -> 8000  // 8s
            3 -> 6000  // 6s
            4 -> 4000  // 4s
            5 -> 2000  // 2s
            else -> 10000
        }
    }
}
