/*
 * Pairs a date kind with its reminder minutes, which are empty by default.
 */
package com.hz.roster.android.data

data class ShiftAlarmException(
    val dateKind: String,
    val remindMinutes: List<Int> = emptyList(),
) {
    /**
     * Unknown kinds fall back to the raw kind string.
     */
    val label: String get() = when (dateKind) {
        "weekend" -> "周末"
        "holiday" -> "法定节假日"
        "makeup" -> "调休补班"
        else -> dateKind
    }
}
