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
    enum class Anchor { START, END }

    /**
     * Disabled rules never match. An empty target set matches every shift code.
     */
    fun matches(shift: ShiftType): Boolean =
        enabled && (targetShiftCodes.isEmpty() || shift.code in targetShiftCodes)
}
