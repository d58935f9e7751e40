/*
 * Tests the SolarTerm, Festival and WorkCalendar lookups on October 2026 dates, plus two solar
 * terms that fall close to midnight.
 */
package com.hz.roster

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarTest {

    private fun d(y: Int, m: Int, day: Int) = LocalDate.of(y, m, day)

    @Test fun solarTerms() {
        assertEquals("寒露", SolarTerm.on(2026, 10, 8))
        assertEquals("霜降", SolarTerm.on(2026, 10, 23))
        // ofMonth lists the month's terms as day-to-name pairs in day order.
        assertEquals(listOf(8 to "寒露", 23 to "霜降"), SolarTerm.ofMonth(2026, 10))
        // 临近北京时间午夜的节气
        assertEquals("冬至", SolarTerm.on(2021, 12, 21))
        assertEquals("惊蛰", SolarTerm.on(2014, 3, 6))
        assertNull(SolarTerm.on(2026, 10, 9))
    }

    @Test fun festivals() {
        // Festival.of returns the name paired with a flag; the test expects false for 国庆节.
        assertEquals("国庆节" to false, Festival.of(d(2026, 10, 1)))
        assertNull(Festival.of(d(2026, 10, 9)))
    }

    @Test fun workCalendar() {
        assertEquals(WorkCalendar.DayKind.HOLIDAY, WorkCalendar.kindOf(d(2026, 10, 1)))
        assertEquals("国庆节", WorkCalendar.holidayName(d(2026, 10, 1)))
        assertEquals(WorkCalendar.DayKind.MAKEUP, WorkCalendar.kindOf(d(2026, 10, 10)))   // 周六调休
        assertEquals(WorkCalendar.DayKind.WEEKEND, WorkCalendar.kindOf(d(2026, 10, 11)))
        // kindKeyOf gives a string key. The makeup Saturday on the 10th matches workday and not
        // weekend.
        assertEquals("workday", WorkCalendar.kindKeyOf(d(2026, 10, 12)))
        assertTrue(WorkCalendar.matches("workday", d(2026, 10, 10)))
        assertFalse(WorkCalendar.matches("weekend", d(2026, 10, 10)))
        // Per-year holiday counts are 33 for 2026, 29 for 2027 and 0 for 2030, and the total 62
        // equals 33 + 29. Makeup days are 6 for 2026 out of 11 in total.
        assertEquals(listOf(33, 29, 0, 62), listOf(2026, 2027, 2030).map(WorkCalendar::holidayCountOf) + WorkCalendar.holidayCount)
        assertEquals(listOf(6, 11), listOf(WorkCalendar.makeupCountOf(2026), WorkCalendar.makeupCount))
    }
}
