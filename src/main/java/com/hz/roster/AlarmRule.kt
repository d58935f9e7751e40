/*
 * A rule places an alarm at a minute offset from a shift's start or end and names the action to
 * fire there. `matches` decides on which rostered days it applies.
 */
package com.hz.roster

/**
 * 一条闹钟规则。系统对每个排班日按规则自动生成闹钟。
 */
data class AlarmRule(
    val id: String,
    val label: String,
    val anchor: Anchor,
    val offsetMinutes: Int,          // 相对锚点的偏移（负数=提前）
    val action: AlarmAction = AlarmAction.RING,
    val targetShiftCodes: Set<String> = emptySet(), // 空 = 全部排班
    val enabled: Boolean = true
) {
    /** 调用方写法：[action] 为 null 时响铃，[shiftContains] 即 [targetShiftCodes]。 */
    constructor(id: String, label: String, anchor: Anchor, offsetMinutes: Int, action: AlarmAction? = null, shiftContains: Set<String>) :
        this(id, label, anchor, offsetMinutes, action ?: AlarmAction.RING, shiftContains)

    enum class Anchor { START, END }

    /**
     * A disabled rule never matches. An empty code set matches every shift, and otherwise the
     * shift's code must be listed.
     */
    fun matches(shift: ShiftType): Boolean =
        enabled && (targetShiftCodes.isEmpty() || shift.code in targetShiftCodes)
}
