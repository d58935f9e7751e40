/*
 * A serializable reminder rule that scores how well it fits a shift occurrence and renders its
 * settings as Chinese display text. The label properties and shiftLabel read only the rule's
 * fields, plus a shift catalog for names. matchesOn applies the date-kind filter first, then
 * delegates to matches, so a score of 0 always means no match.
 */
package com.hz.roster.android.data

import com.hz.roster.WorkCalendar
import java.time.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class RuleDto(
    val id: String,
    val name: String,
    val shiftCodes: List<String> = emptyList(),
    val daysOfWeek: Set<Int> = emptySet(),
    val dateKind: String = "any",
    val extraRemindMinutes: List<Int> = emptyList(),
    val useCalendar: Boolean = false,
    val ringtone: String = "sound",
    val event: String = "before_start",
    val periodIndex: Int? = null,
    val actionRemind: Boolean = true,
    val remindMinutes: Int = 30,
    val actionDnd: Boolean = false,
    val dndStartHour: Int = 8,
    val dndStartMinute: Int = 0,
    val dndEndHour: Int = 15,
    val dndEndMinute: Int = 0,
    val keepPhoneAlarm: Boolean? = null,
    val keepAppAlarm: Boolean? = null,
    val enabled: Boolean = true,
) {
    /**
     * Unknown event codes are shown as the raw code rather than failing.
     */
    val eventLabel: String
        get() = when (event) {
            "before_start" -> "上班前"
            "before_end" -> "下班前"
            "after_end" -> "下班后"
            else -> event
        }

    val dayLabel: String
        get() = when {
            // An empty set means no weekday filter, so it reads the same as all seven days.
            daysOfWeek.isEmpty() || daysOfWeek.size == 7 -> "每天"
            daysOfWeek == setOf(6, 7) -> "周六 + 周日"
            daysOfWeek == setOf(1, 2, 3, 4, 5) -> "周一 ~ 周五"
            else -> {
                val names = listOf("一", "二", "三", "四", "五", "六", "日")
                // Position i maps to ISO day i + 1, so Monday is 1 and Sunday is 7, matching
                // dayOfWeek.value; values outside 1 to 7 are not shown.
                names.mapIndexed { i, n -> if (daysOfWeek.contains(i + 1)) n else null }
                    .filterNotNull()
                    .joinToString("、")
            }
        }

    fun shiftLabel(catalog: List<ShiftTypeDto>): String {
        if (shiftCodes.isEmpty()) return "所有班型"
        return shiftCodes.joinToString("、") {
            // A code missing from the catalog falls back to the code itself.
            catalog.firstOrNull { s -> s.code == it }?.name ?: it
        }
    }

    val actionLabel: String
        get() {
            val parts = mutableListOf<String>()
            if (actionRemind) {
                parts += when {
                    // A negative value means after the event, so -15 renders as a delay of 15
                    // minutes.
                    remindMinutes > 0 -> "⏰ 提前 $remindMinutes 分钟"
                    remindMinutes == 0 -> "⏰ 正点"
                    else -> "⏰ 延后 ${-remindMinutes} 分钟"
                }
            }
            if (actionDnd) {
                // Only the end time is shown, with minutes zero-padded, e.g. 15:00.
                parts += "🌙 免打扰到 $dndEndHour:${dndEndMinute.toString().padStart(2, '0')}"
            }
            return parts.joinToString(" + ")
        }

    /**
     * The primary offset stays first, and duplicates from extraRemindMinutes are dropped.
     */
    val remindMinutesAll: List<Int> get() =
        (listOf(remindMinutes) + extraRemindMinutes).distinct()

    /**
     * 规则在某日期上的匹配分数（含日期类型过滤 + shiftCode / dow / event / period），不匹配时为 0。
     */
    fun matchesOn(code: String, date: LocalDate, ev: String, period: Int?): Int {
        if (!WorkCalendar.matches(dateKind, date)) return 0
        val base = matches(code, date.dayOfWeek.value, ev, period)
        // 日期类型过滤成立时，比"全年生效"的规则稍高
        return if (base > 0 && dateKind.isNotEmpty() && dateKind != "any") base + 8 else base
    }

    // 越具体的规则分数越高：班型 +4，星期 +2，时段 +1
    fun matches(code: String, dayOfWeek: Int, ev: String, period: Int?): Int {
        if (!enabled) return 0
        if (event != ev) return 0
        if (shiftCodes.isNotEmpty() && code !in shiftCodes) return 0
        if (daysOfWeek.isNotEmpty() && dayOfWeek !in daysOfWeek) return 0
        // If either period is null, the period check is skipped.
        if (periodIndex != null && period != null && periodIndex != period) return 0
        var s = 1
        if (shiftCodes.isNotEmpty()) s += 4
        if (daysOfWeek.isNotEmpty()) s += 2
        // For example, a rule with shift codes and a period scores 1 + 4 + 1 = 6, or 14 via
        // matchesOn with a specific dateKind.
        if (periodIndex != null) s += 1
        return s
    }
}
