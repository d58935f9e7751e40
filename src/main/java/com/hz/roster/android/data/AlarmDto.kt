/*
 * Serializable value for one alarm: a time of day, which day's roster it reads, and which shift
 * codes trigger it, plus display text and a shift filter.
 */
package com.hz.roster.android.data

import kotlinx.serialization.Serializable

/** 一个闹钟：触发时刻 + 提醒哪些班次 + 标签 + 哪天班表（当天/前一天/后一天）。 */
@Serializable
data class AlarmDto(
    val id: String,
    val hour: Int, val minute: Int,   // 触发时刻
    val dayOffset: Int = 0,           // -1 前一天 / 0 当天 / 1 后一天
    val shiftCodes: List<String> = emptyList(),  // 提醒哪些班次 code，空=任意班次
    val label: String = "",
    val enabled: Boolean = true,
    val normal: Boolean = false,      // 普通闹钟：不按班次过滤
    val soundUri: String? = null      // 闹钟铃声 uri
) {
    /**
     * Zero-padded, so 7 and 5 give 07:05.
     */
    val timeText: String get() = "%02d:%02d".format(hour, minute)

    val offsetText: String get() = when (dayOffset) {
        -1 -> "前一天"
        1  -> "后一天"
        else -> "当天"
    }

    /**
     * Normal alarms and an empty code list match any shift, even a null code.
     */
    fun matchesShift(code: String?): Boolean =
        normal || shiftCodes.isEmpty() || (code != null && code in shiftCodes)
}
