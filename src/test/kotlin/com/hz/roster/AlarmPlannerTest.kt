/*
 * Unit tests for AlarmPlanner and the ShiftType time helpers. They use a day shift from 08:00 to
 * 20:00 and a night shift from 20:00 to 08:00 marked crossDay. at() builds October 2026
 * timestamps.
 */
package com.hz.roster

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlarmPlannerTest {

    private val day = ShiftType("白", "白班", startTime = "08:00", endTime = "20:00")
    private val night = ShiftType("夜", "夜班", startTime = "20:00", endTime = "08:00", crossDay = true)
    private fun at(d: Int, h: Int, m: Int) = LocalDateTime.of(2026, 10, d, h, m)

    /**
     * Expected trace: on the 1st the general rule r1 fires at 08:00 - 60 = 07:00. On the 2nd the
     * night-specific r2 replaces r1, giving 20:00 - 90 = 18:30. r3 is anchored on the end, 08:00
     * on the 3rd, minus 30, giving 07:30.
     */
    @Test fun plansSpecificRulesOverGeneralAndCrossDayEnd() {
        val rules = listOf(
            AlarmRule("r1", "上班提醒", AlarmRule.Anchor.START, -60),
            AlarmRule("r2", "夜班提前 90", AlarmRule.Anchor.START, -90, null, setOf("夜")),
            AlarmRule("r3", "夜班下班", AlarmRule.Anchor.END, -30, null, setOf("夜")),
        )
        val days = mapOf(LocalDate.of(2026, 10, 1) to day, LocalDate.of(2026, 10, 2) to night)
        val alarms = AlarmPlanner.plan(days, rules, LocalDate.of(2026, 10, 1), LocalDate.of(2026, 10, 3), at(1, 0, 0))
        assertEquals(
            listOf(Triple(at(1, 7, 0), "白", "上班提醒"), Triple(at(2, 18, 30), "夜", "夜班提前 90"), Triple(at(3, 7, 30), "夜", "夜班下班")),
            alarms.map { Triple(it.triggerAt, it.shiftCode, it.label) },
        )
        // The end alarm fires on the 3rd but stays dated to the 2nd, the day its shift belongs to.
        assertEquals(LocalDate.of(2026, 10, 2), alarms.last().date)
        // next returns the first alarm strictly after the given time. Asked at 18:30 it gives
        // 07:30, and asked at the last trigger time it gives null.
        assertEquals(at(3, 7, 30), AlarmPlanner.next(alarms, at(2, 18, 30))?.triggerAt)
        assertNull(AlarmPlanner.next(alarms, at(3, 7, 30)))
        // 已过的触发时间不生成
        assertEquals(2, AlarmPlanner.plan(days, rules, LocalDate.of(2026, 10, 1), LocalDate.of(2026, 10, 3), at(1, 7, 0)).size)
    }

    @Test fun sameInstantKeepsRing() {
        val rules = listOf(
            AlarmRule("s", "静音", AlarmRule.Anchor.START, -60, AlarmAction.SILENT_ON),
            AlarmRule("r", "响铃", AlarmRule.Anchor.START, -60),
        )
        val alarms = AlarmPlanner.plan(mapOf(LocalDate.of(2026, 10, 1) to day), rules,
            LocalDate.of(2026, 10, 1), LocalDate.of(2026, 10, 1), at(1, 0, 0))
        // Two rules land on the same instant, one silent and one ringing, and only the ringing one
        // is expected to survive.
        assertEquals(listOf(AlarmAction.RING), alarms.map { it.action })
    }

    @Test fun shiftDurationAndTimes() {
        // 22:00 to 06:00 wraps midnight: 120 + 360 = 480 minutes. 08:20 to 17:50 is 570, and a
        // missing start time gives null.
        assertEquals(480, ShiftType("夜", "夜", startTime = "22:00", endTime = "06:00").durationMinutes())
        assertEquals(570, ShiftType("娱", "娱", startTime = "08:20", endTime = "17:50").durationMinutes())
        assertNull(ShiftType("下", "下", endTime = "08:00").durationMinutes())
        // parseMinutes accepts " 8:30" as 510 minutes. It rejects 24:00, a bare hour without a
        // colon, and non-digit text.
        assertEquals(listOf(510, null, null, null), listOf(" 8:30", "24:00", "8", "ab:cd").map(ShiftType::parseMinutes))
    }
}
