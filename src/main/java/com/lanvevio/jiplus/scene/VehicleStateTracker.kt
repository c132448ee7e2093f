/*
 * Turns door, window, lock and seatbelt signals into tri-state flags, where null means unknown or
 * unparseable. A pending flag is set only when the window opens and then closes while the door
 * reads closed. When all conditions hold, a six-minute deadline is set. Callers feed signals
 * through ingest and poll advance with the current time; advance sets active once the deadline has
 * passed and the conditions still hold. ingest clears active only when isClosed reports a
 * definitely failed condition, so unknown values keep it.
 */
package com.lanvevio.jiplus.scene

/**
 * 车辆状态监测器
 *
 * 前提条件：
 * - 车门：已关闭
 * - 车窗：车门关闭期间先开启后关闭，当前已关闭
 * - 门锁：已锁车
 * - 安全带：信号值为 0
 * 全部满足后开始 6 分钟倒计时，倒计时结束且条件仍满足时进入激活状态。
 */
class VehicleStateTracker {

    /**
     * True when open, false when closed, and null for an unrecognized value.
     */
    private var windowOpen: Boolean? = null
    /**
     * Whether the door read closed when the window last opened.
     */
    private var wasOpenBefore: Boolean = false
    private var pendingOpen: Boolean = false
    /**
     * The door closed flag from parseClosedFlag, or null for a non-integer value.
     */
    private var lastNumericState: Boolean? = null
    private var lockState: Boolean? = null
    private var seatbeltState: Boolean? = null
    /**
     * Zero means not armed; otherwise it holds the deadline, not the time of arming.
     */
    private var armedAtMs: Long = 0L
    private var active: Boolean = false

    private fun isConditionMet(): Boolean {
        return lastNumericState == true && windowOpen == false && lockState == true && seatbeltState == true && pendingOpen
    }

    fun ingest(propertyId: Int, areaId: Int, raw: String, initial: Boolean, nowMs: Long) {
        val v = raw.trim().lowercase()
        
        when {
            VehicleEventTracker.isDoorCode(propertyId) && areaId == 0 -> {
                val parsed = v.toDoubleOrNull()
                // "1" goes to parseClosedFlag, while "1.5", NaN or infinity give null; NaN and
                // infinity are checked before toInt.
                val numericState = if (parsed == null || parsed.isNaN() || parsed.isInfinite() || parsed != parsed.toInt().toDouble()) null else VehicleEventTracker.parseClosedFlag(propertyId, v)
                
                if (numericState == true) {
                    // A new transition to closed that is not an initial value restarts the
                    // sequence, so the window must open after the door closes; an initial reading
                    // keeps any pending state.
                    if (!initial && lastNumericState != true) {
                        pendingOpen = false
                        wasOpenBefore = false
                    }
                } else {
                    pendingOpen = false
                    wasOpenBefore = false
                }
                lastNumericState = numericState
            }
            
            propertyId == 641758088 && areaId == 1 -> {
                // 解析窗户值
                val isOpen = when (v) {
                    "0", "0.0", "open", "opened", "false" -> true
                    "1", "1.0", "close", "closed", "true" -> false
                    else -> null
                }
                
                // 车门关闭时窗户开启，随后在车门仍关闭时关上，才记为待触发
                if (!initial && isOpen == true) {
                    // Opening the window records whether the door was closed at that moment and
                    // cancels any earlier pending close.
                    wasOpenBefore = lastNumericState == true
                    pendingOpen = false
                } else if (!initial && windowOpen == true && isOpen == false) {
                    // A close counts only if the previous window value was open and the door still
                    // reads closed; initial values never change the sequence.
                    if (wasOpenBefore && lastNumericState == true) {
                        pendingOpen = true
                    }
                }
                
                windowOpen = isOpen
            }
            
            // 门锁
            propertyId == 555774820 && areaId == 0 -> {
                val isLocked = when (v) {
                    "1", "1.0", "lock", "locked", "true", "on" -> true
                    "0", "0.0", "unlock", "unlocked", "false", "off" -> false
                    else -> null
                }
                lockState = isLocked
                
                // 解锁时清除待触发状态
                if (isLocked == false) {
                    pendingOpen = false
                    wasOpenBefore = false
                }
            }
            
            // 安全带
            (propertyId == 624980762 && areaId == 2) || (propertyId == 557871657 && areaId == 0) -> {

                // "0" gives true, "2" gives false, and "-1" or text gives null; both seatbelt
                // properties write the same flag, so the latest one wins.
                val numericState = v.toDoubleOrNull()?.let { numeric ->
                    if (numeric.isNaN() || numeric.isInfinite() || numeric < 0.0) null else numeric == 0.0
                }
                seatbeltState = numericState
            }

            else -> return
        }
        
        // 检查是否满足全部前提条件
        val premonitionMet = lastNumericState == true && windowOpen == false && lockState == true && seatbeltState == true && pendingOpen

        // The deadline is set only when the conditions first hold, so later signals that still
        // meet them do not push it back.
        if (!premonitionMet) {
            // 如果条件不满足，清除引信
            armedAtMs = 0L
            // 任一条件明确不成立时取消激活
            if (isClosed()) {
                active = false
            }
        } else {
            // 满足前提条件
            if (armedAtMs == 0L) {
                // 只有新满足时才填装倒计时 (6分钟 = 360 000ms)
                armedAtMs = nowMs + 360_000L
            }
        }
    }

    /**
     * 任一前提条件明确不成立时为 true。
     */
    fun isClosed(): Boolean {
        // Null flags do not count, so an unknown value neither meets nor breaks a condition.
        return lastNumericState == false || windowOpen == true || lockState == false || seatbeltState == false
    }

    fun isActive(): Boolean {
        return active
    }

    /**
     * 获取引信结算时间戳
     */
    fun getArmedAtMs(): Long {
        return armedAtMs
    }

    /**
     * Returns every flag to unknown and clears the deadline and activation.
     */
    fun reset() {
        lastNumericState = null
        windowOpen = null
        lockState = null
        seatbeltState = null
        wasOpenBefore = false
        pendingOpen = false
        armedAtMs = 0L
        active = false
    }

    /**
     * 该信号是否由本监测器处理。
     */
    fun isTracked(propertyId: Int, areaId: Int): Boolean {
        // Lists the same signals that ingest handles; ingest returns early on any other signal.
        return VehicleEventTracker.isDoorCode(propertyId) && areaId == 0 ||
            propertyId == 641758088 && areaId == 1 ||
            propertyId == 555774820 && areaId == 0 ||
            propertyId == 624980762 && areaId == 2 ||
            propertyId == 557871657 && areaId == 0
    }

    /**
     * 条件仍满足且已到达倒计时时刻时置为激活，返回当前激活状态。
     */
    fun advance(nowMs: Long): Boolean {
        // The range 1..nowMs excludes the unarmed 0. If armed at 1000, the deadline is 361000:
        // advance(360999) leaves active unchanged and advance(361000) sets it; it stays set until
        // ingest or reset clears it.
        if (isConditionMet() && armedAtMs in 1..nowMs) {
            active = true
        }
        return active
    }
}
