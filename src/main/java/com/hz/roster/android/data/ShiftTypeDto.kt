/*
 * Models a serializable shift template whose time span comes from either a period list or a single
 * start/end pair. The derived properties read effectivePeriods, then parse each "H:mm" endpoint
 * through minutesOf to build display text and total minutes. Any endpoint that cannot be parsed
 * makes the duration null.
 */
package com.hz.roster.android.data

import kotlinx.serialization.Serializable

/**
 * [ShiftTypeDto] —— 班次模板。
 *
 * 支持：多时段 [periods]、可用性开关 [enabled]。
 */
@Serializable
data class ShiftTypeDto(
    val code: String,
    val name: String,
    val color: String = "#C9C9C0",
    val startTime: String? = null,
    val endTime: String? = null,
    val crossDay: Boolean = false,
    /** 多时段定义；空表示单段。 */
    val periods: List<PeriodDto> = emptyList(),
    /** 是否启用：false=停用。 */
    val enabled: Boolean = true,
) {
    /** 实际生效的时段列表：periods 非空优先，否则用 start/end。 */
    val effectivePeriods: List<PeriodDto>
        get() = when {
            // A non-empty period list wins even when startTime and endTime are also set.
            periods.isNotEmpty() -> periods
            // Both ends are required; with only one of them, the shift has no periods.
            startTime != null && endTime != null -> listOf(PeriodDto(startTime, endTime))
            else -> emptyList()
        }

    /** 主时段首起点。 */
    val firstStart: String?
        get() = effectivePeriods.firstOrNull()?.start

    /** 末时段末点。 */
    val lastEnd: String?
        get() = effectivePeriods.lastOrNull()?.end

    /** 时段展示："07:30–12:00  /  13:30–次日 02:00"（跨天加标记）；无时段回落展示下班时刻。 */
    val timeText: String
        get() {
            val ps = effectivePeriods
            if (ps.isEmpty()) return endTime?.let { "$it 下班" } ?: "—"
            return ps.joinToString("  /  ") { p ->
                val s = minutesOf(p.start)
                val e = minutesOf(p.end)
                // An end at or before the start, such as 22:00 to 06:00, gets the next-day mark.
                val cross = s != null && e != null && e <= s
                "${p.start}${if (cross) "–次日 " else "–"}${p.end}"
            }
        }

    /** 总时长（分钟）：各时段相加；含无效时段或无时段返回 null。跨零点按 +24h 算。 */
    val durationMinutes: Int?
        get() {
            val ps = effectivePeriods
            if (ps.isEmpty()) return null
            var total = 0
            for (p in ps) {
                val s = minutesOf(p.start) ?: return null
                val e = minutesOf(p.end) ?: return null
                var d = e - s
                // Wraps overnight spans: 22:00 to 06:00 gives 360 - 1320 = -960, plus 1440 = 480
                // minutes.
                if (d < 0) d += 24 * 60
                // Equal start and end give zero, which makes the whole duration null.
                if (d <= 0) return null
                total += d
            }
            return if (total > 0) total else null
        }

    /** "HH:mm" → 当日分钟；不合规返回 null。 */
    private fun minutesOf(t: String): Int? {
        val parts = t.split(":")
        if (parts.size != 2) return null
        val h = parts[0].trim().toIntOrNull() ?: return null
        val m = parts[1].trim().toIntOrNull() ?: return null
        return h * 60 + m
    }
}
