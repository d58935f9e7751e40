package com.hz.roster.android.data

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesAndPayTest {
    private fun date(m: Int, d: Int) = LocalDate.of(2026, m, d)
    private fun day(m: Int, d: Int, code: String, half: Boolean = false) = ShiftDayDto(2026, m, d, code, half)

    @Test fun shiftOfPrefersOverrideThenDayThenCycle() {
        val st = AppState(
            cycle = CycleDto(listOf("白", "夜"), 2026, 3, 2, 2, 1.0),
            days = listOf(day(3, 3, "休"), day(3, 4, "休")),
            details = listOf(DayDetail(2026, 3, 4, mainOverride = "下")),
        )
        // The cycle starts on 白 at 3/2, so 3/1 steps back to 夜; 3/3 takes its stored day 休; on 3/4
        // the detail's mainOverride 下 beats the stored 休.
        assertEquals(listOf("夜", "白", "休", "下"), (1..4).map { st.shiftOf(date(3, it)) })
    }

    @Test fun todosOnRepeatsDailyWeeklyMonthlyFromTheirDay() {
        val todos = listOf("once" to null, "d" to "daily", "w" to "weekly", "m" to "monthly").map { (id, r) -> TodoDto(id, id, repeat = r) }
        val st = AppState(details = listOf(DayDetail(2026, 3, 2, todos = todos)))   // Monday
        fun ids(m: Int, d: Int) = st.todosOn(date(m, d)).map { it.first.id }
        assertEquals(listOf("once", "d", "w", "m"), ids(3, 2))
        assertEquals(listOf("d"), ids(3, 3))
        assertEquals(listOf("d", "w"), ids(3, 9))
        assertEquals(listOf("d", "m"), ids(4, 2))
        assertEquals(emptyList<String>(), ids(3, 1))
        assertEquals(date(3, 2), st.todosOn(date(3, 9))[1].second)
    }

    @Test fun effectiveRulesKeepsTheHighestScorePerEventAndTheFirstOnTies() {
        val rules = listOf(
            RuleDto("any", "a"),
            RuleDto("day1", "b", shiftCodes = listOf("白")),
            RuleDto("day2", "c", shiftCodes = listOf("白")),
            RuleDto("end", "d", event = "before_end"),
            RuleDto("wkend", "e", shiftCodes = listOf("白"), dateKind = "weekend"),
            RuleDto("off", "f", shiftCodes = listOf("白"), daysOfWeek = setOf(3, 6), enabled = false),
        )
        // 3/4 is a Wednesday: day1 and day2 both match 白 equally and day1, listed first, wins over
        // the generic any; the before_end event is chosen on its own.
        assertEquals(mapOf("before_start" to "day1", "before_end" to "end"),
            effectiveRules(rules, "白", date(3, 4)).mapValues { it.value.id })
        // 3/7 is a Saturday, so the weekend-specific rule outranks day1; off also names that
        // weekday but is disabled.
        assertEquals("wkend", effectiveRules(rules, "白", date(3, 7))["before_start"]!!.id)
        // Only the rule with no shift codes matches 夜.
        assertEquals("any", effectiveRules(rules, "夜", date(3, 7))["before_start"]!!.id)
    }

    @Test fun shiftAlarmApplyWritesRulesThatRowsReadBack() {
        val today = LocalDate.now()
        val st = AppState(
            catalog = AppState.DEFAULT_CATALOG,
            cycle = CycleDto(listOf("夜"), today.year, today.monthValue, today.dayOfMonth, 1, 1.0),
            rules = listOf(RuleDto("all", "全部")),
        )
        // The minutes include a duplicate, a negative and large values; the row below reads back
        // only 15, 30 and 45, sorted.
        val on = ShiftAlarmView.apply(st, "夜", true, listOf(45, -5, 30, 45, 900, 15, 60), endMinutes = listOf(0),
            exceptions = listOf(ShiftAlarmException("weekend", listOf(20)), ShiftAlarmException("holiday")))
        // The existing all rule stays first, followed by the shift's start, end and weekend rules;
        // the holiday exception, given no minutes, writes no rule.
        assertEquals(listOf("all", "shift_夜", "shift_夜_end", "shift_夜_weekend"), on.rules.map { it.id })
        // all had no shift codes; it now lists the other catalog codes, so 夜 is carved out of it.
        assertEquals(listOf("白", "下", "休"), on.rules[0].shiftCodes)

        val rows = ShiftAlarmView.rows(on).associateBy { it.code }
        val night = rows.getValue("夜")
        assertEquals(listOf(15, 30, 45), night.remindMinutes)
        assertEquals(listOf(0), night.endMinutes)
        assertEquals(listOf(ShiftAlarmException("weekend", listOf(20))), night.exceptions)
        assertTrue(night.enabled && night.inRecent && night.hasTime)
        assertEquals("app", night.channel)
        // 休 has no times in the catalog, so it neither counts as recent nor has a time.
        assertFalse(rows.getValue("休").inRecent || rows.getValue("休").hasTime)
        // 白 still reads its reminder from the narrowed all rule.
        assertEquals(listOf(30), rows.getValue("白").remindMinutes)

        val off = ShiftAlarmView.apply(on, "夜", false, emptyList())
        // Switching off drops every shift_夜 rule, while all keeps excluding 夜, so the row reads
        // disabled.
        assertEquals(listOf("all"), off.rules.map { it.id })
        assertFalse(ShiftAlarmView.rows(off).first { it.code == "夜" }.enabled)

        val cal = ShiftAlarmView.apply(st, "白", true, listOf(60), channel = "calendar")
        val row = ShiftAlarmView.rows(cal).first { it.code == "白" }
        assertEquals("calendar" to true, row.channel to row.enabled)
        // The calendar channel leaves the rule enabled but without the in-app reminder action.
        assertFalse(cal.rules.first { it.id == "shift_白" }.actionRemind)
        // A code outside the catalog returns the very same state.
        assertSame(st, ShiftAlarmView.apply(st, "无", true, listOf(30)))
    }

    @Test fun shiftAlarmApplyOnARuleSharedWithAnotherShiftKeepsBoth() {
        val st = AppState(catalog = AppState.DEFAULT_CATALOG, rules = listOf(RuleDto("r", "白夜", listOf("白", "夜"), remindMinutes = 60)))
        val rows = ShiftAlarmView.rows(ShiftAlarmView.apply(st, "白", true, listOf(30))).associateBy { it.code }
        // Editing 白 splits it off the shared rule; 夜 keeps its 60.
        assertEquals(listOf(30) to listOf(60), rows.getValue("白").remindMinutes to rows.getValue("夜").remindMinutes)
    }

    @Test fun monthlyPaySplitsRegularOvertimeHolidayNightAndLeave() {
        val cfg = PayConfig(hourlyRate = 20.0, mode = PayConfig.MODE_STANDARD, breakMinutes = 60, nightCodes = setOf("夜"),
            nightExtraPerHour = 5.0, mealPerShift = 10.0, sickPayRatio = 0.5, leavePenaltyPerDay = 50.0)
        val st = AppState(
            catalog = AppState.DEFAULT_CATALOG, payConfig = cfg,
            days = listOf(day(10, 1, "白"), day(10, 8, "白"), day(10, 10, "夜"), day(10, 11, "白"),
                day(10, 12, "白"), day(10, 13, "白", half = true), day(10, 14, "休")),
            details = listOf(DayDetail(2026, 10, 12, dayOff = true, leaveType = "sick")),
        )
        // 10-01 holiday 11 h; 10-08 workday 11 h; 10-10 makeup Saturday night 11 h; 10-11 Sunday 11 h; 10-13 half 5.5 h
        val p = WorkPay.monthly(st, 2026, 10)
        // Hours: holiday 11 (10-01); regular 8 + 8 + 5.5 = 21.5 and overtime 3 + 3 + 11 (Sunday) =
        // 17; night 11 (10-10); total 49.5; the sick day 10-12 adds none.
        assertEquals(listOf(21.5, 17.0, 11.0, 11.0, 49.5), listOf(p.regularHours, p.overtimeHours, p.holidayHours, p.nightHours, p.totalHours))
        // 540 = 21.5 × 20 + 110 leave paid; 510 = 17 × 1.5 × 20; 660 = 11 × 3 × 20; 55 = 11 × 5;
        // 50 = 5 × 10; 1815 is their sum, with no leave deduction taken off.
        assertEquals(listOf(540.0, 510.0, 660.0, 55.0, 50.0, 1815.0), listOf(p.regularPay, p.overtimePay, p.holidayPay, p.nightPay, p.mealPay, p.totalPay))
        // 110 = 11 h × 20 × 0.5 sick ratio; 160 = the other 110 plus the 50 daily penalty.
        assertEquals(listOf(1.0, 11.0, 110.0, 160.0), listOf(p.leaveDays.toDouble(), p.leaveHours, p.leavePaid, p.leaveDeduction))
        assertEquals(5, p.mealShifts)
        assertEquals(date(10, 31), p.to)

        val comp = WorkPay.monthly(st.copy(payConfig = cfg.copy(mode = PayConfig.MODE_COMPREHENSIVE, monthlyStandardHours = 30.0)), 2026, 10)
        // In the comprehensive mode the 38.5 non-holiday hours fill the 30 monthly standard hours
        // first, leaving 8.5 as overtime.
        assertEquals(30.0 to 8.5, comp.regularHours to comp.overtimeHours)
    }
}
