/*
 * Expands a date-to-shift map and a list of rules into concrete alarm times. `plan` walks each day
 * from `from` to `until` inclusive and applies the rules that match that day's shift. It resolves
 * each rule's reference time through `anchorTime`, drops triggers not after `now`, sorts by time,
 * and keeps one alarm per trigger time. `next` returns the first alarm after a moment, so it
 * expects a time-sorted list such as the one `plan` returns.
 */
package com.hz.roster

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/** 把班次 + 规则展开为可调度的具体闹钟时间点。 */
object AlarmPlanner {

    /**
     * 生成 [from, until] 范围内的全部闹钟（含响铃与静音开/关）。
     * [now] 作为"已过期"判定基准；同一触发时间只保留一个，响铃优先。
     */
    fun plan(
        days: Map<LocalDate, ShiftType>,
        rules: List<AlarmRule>,
        from: LocalDate,
        until: LocalDate,
        now: LocalDateTime = LocalDateTime.now()
    ): List<PlannedAlarm> {
        val out = ArrayList<PlannedAlarm>()
        var d = from
        while (!d.isAfter(until)) {
            // Days missing from the map produce no alarms.
            val shift = days[d]
            if (shift != null) {
                // 仅考虑匹配的规则
                val matched = rules.filter { it.matches(shift) }
                // 此锚点已有"适用特定班次"的同动作规则 → 同锚点上跳过通用（全部班次）的同动作规则，避免重复
                val specificSlots = matched.filter { it.targetShiftCodes.isNotEmpty() }
                    .map { it.anchor to it.action }
                    .toSet()
                for (rule in matched) {
                    // For example, suppose a generic START/RING rule and a START/RING rule for
                    // code "N" both match an "N" day. Only the specific rule fires on that day,
                    // while other anchor or action pairs still fire.
                    if (rule.targetShiftCodes.isEmpty() && (rule.anchor to rule.action) in specificSlots) continue
                    // A shift lacking the time its anchor needs simply skips the rule.
                    val base = anchorTime(d, shift, rule.anchor) ?: continue
                    val trigger = base.plusMinutes(rule.offsetMinutes.toLong())
                    // A trigger equal to `now` counts as past and is dropped.
                    if (!trigger.isAfter(now)) continue
                    out += PlannedAlarm(trigger, d, shift.code, shift.name, rule.anchor, rule.action, rule.label)
                }
            }
            d = d.plusDays(1)
        }
        // Ranking RING ahead of SILENT_ON or SILENT_OFF at the same instant makes `distinctBy`,
        // which keeps the first element, retain the ring.
        return out.sortedWith(compareBy({ it.triggerAt }, { if (it.action == AlarmAction.RING) 0 else 1 }))
            .distinctBy { it.triggerAt }
    }

    /** 计算锚点的参考时间（班次开始/结束）。结束时间不晚于开始时间视为次日。 */
    fun anchorTime(date: LocalDate, shift: ShiftType, anchor: AlarmRule.Anchor): LocalDateTime? =
        when (anchor) {
            AlarmRule.Anchor.START -> {
                val st = shift.startTime ?: return null
                LocalDateTime.of(date, parseTime(st))
            }
            AlarmRule.Anchor.END -> {
                val et = shift.endTime ?: return null
                val end = parseTime(et)
                val dt = LocalDateTime.of(date, end)
                val st = shift.startTime
                if (st != null) {
                    val start = parseTime(st)
                    // A start of 22:00 and an end of 06:00 on day d gives an end of d+1 06:00.
                    // Equal start and end also roll to the next day.
                    if (!end.isAfter(start)) dt.plusDays(1) else dt
                } else if (shift.crossDay) {
                    dt.plusDays(1)
                } else dt
            }
        }

    private fun parseTime(s: String): LocalTime {
        // The hour is the text before the first colon, and the minute is the text between the
        // first and second colons, so "08:30:00" gives 08:30. Non-numeric parts throw
        // NumberFormatException.
        val h = s.substringBefore(":").trim().toInt()
        val m = s.substringAfter(":").substringBefore(":").trim().toInt()
        return LocalTime.of(h, m)
    }

    /** 找出下一次在 [now] 之后的闹钟 */
    fun next(alarms: List<PlannedAlarm>, now: LocalDateTime): PlannedAlarm? =
        alarms.firstOrNull { it.triggerAt.isAfter(now) }
}
