/*
 * Holds one shift's alarm settings and derives display labels from its enabled flag, minute lists
 * and exceptions.
 */
package com.hz.roster.android.data

data class ShiftAlarmRow(
    val code: String,
    val name: String,
    val color: String,
    val enabled: Boolean,
    val remindMinutes: List<Int>,
    val endMinutes: List<Int>,
    val exceptions: List<ShiftAlarmException>,
    val channel: String,
    val ringtone: String,
    val hasTime: Boolean,
    val inRecent: Boolean,
) {
    val summary: String
        get() = when {
            // A disabled row overrides any minute lists.
            !enabled -> "不提醒"
            remindMinutes.isEmpty() && endMinutes.isEmpty() -> "已开启"
            remindMinutes.isEmpty() -> "下班前 ${endMinutes.joinToString("、")} 分"
            // Example: remindMinutes [30, 10] with empty endMinutes joins as 30、10 in the
            // before-start label.
            endMinutes.isEmpty() -> "上班前 ${remindMinutes.joinToString("、")} 分"
            else -> "上班前 ${remindMinutes.joinToString("、")} 分 · 下班前 ${endMinutes.joinToString("、")} 分"
        }

    /**
     * Each exception shows its label and its minutes joined by slashes, e.g. 15/5.
     */
    val exceptionSummary: String get() = exceptions.joinToString("、") { "${it.label} ${it.remindMinutes.joinToString("/")} 分" }
}
