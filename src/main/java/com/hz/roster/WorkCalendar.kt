package com.hz.roster

import java.time.LocalDate

/**
 * Chinese statutory holidays + makeup work days (调休) for 2026–2027.
 */
object WorkCalendar {

    /** Holiday dates → name. */
    private val HOLIDAYS: Map<LocalDate, String> = buildMap {
        // 2026 元旦 Jan 1–3 (Thu–Sat)
        range(2026, 1, 1..3).forEach { put(it, "元旦") }
        // 2026 春节 Feb 15–23
        range(2026, 2, 15..23).forEach { put(it, "春节") }
        // 2026 清明节 Apr 4–6 (Sat–Mon)
        range(2026, 4, 4..6).forEach { put(it, "清明节") }
        // 2026 劳动节 May 1–5 (Fri–Tue)
        range(2026, 5, 1..5).forEach { put(it, "劳动节") }
        // 2026 端午节 Jun 19–21 (Fri–Sun)
        range(2026, 6, 19..21).forEach { put(it, "端午节") }
        // 2026 中秋节 Sep 25–27 (Fri–Sun)
        range(2026, 9, 25..27).forEach { put(it, "中秋节") }
        // 2026 国庆节 Oct 1–7
        range(2026, 10, 1..7).forEach { put(it, "国庆节") }

        // 2027 元旦 Jan 1–3 (Fri–Sun)
        range(2027, 1, 1..3).forEach { put(it, "元旦") }
        // 2027 春节 Feb 5–13
        range(2027, 2, 5..13).forEach { put(it, "春节") }
        // 2027 清明节 Apr 3–5 (Sat–Mon)
        range(2027, 4, 3..5).forEach { put(it, "清明节") }
        // 2027 劳动节 May 1–5
        range(2027, 5, 1..5).forEach { put(it, "劳动节") }
        // 2027 端午节 Jun 9
        range(2027, 6, 9..9).forEach { put(it, "端午节") }
        // 2027 中秋节 Sep 15
        range(2027, 9, 15..15).forEach { put(it, "中秋节") }
        // 2027 国庆节 Oct 1–7
        range(2027, 10, 1..7).forEach { put(it, "国庆节") }
    }

    /** Weekends that are forced to work (makeup days). */
    private val MAKEUP: Set<LocalDate> = setOf(
        // 2026
        LocalDate.of(2026, 1, 4),   // Sun
        LocalDate.of(2026, 2, 14),  // Sat
        LocalDate.of(2026, 2, 28),  // Sat
        LocalDate.of(2026, 5, 9),   // Sat
        LocalDate.of(2026, 9, 20),  // Sun
        LocalDate.of(2026, 10, 10), // Sat
        // 2027
        LocalDate.of(2027, 1, 31),  // Sun
        LocalDate.of(2027, 2, 14),  // Sun
        LocalDate.of(2027, 5, 8),   // Sat
        LocalDate.of(2027, 9, 26),  // Sun
        LocalDate.of(2027, 10, 9)   // Sat
    )

    enum class DayKind { WORKDAY, WEEKEND, HOLIDAY, MAKEUP }

    /**
     * LocalDate.of throws for an invalid day (such as Feb 30), so a bad entry fails when the
     * object is first initialised.
     */
    private fun range(y: Int, m: Int, r: IntRange): List<LocalDate> =
        r.map { LocalDate.of(y, m, it) }

    /** Classify a calendar date for roster purposes. */
    fun kindOf(date: LocalDate): DayKind = when {
        // Makeup days are checked first because they fall on weekends and must not be reported as
        // WEEKEND. If a date ever sat in both tables, MAKEUP would win.
        date in MAKEUP -> DayKind.MAKEUP
        date in HOLIDAYS -> DayKind.HOLIDAY
        // ISO day-of-week numbering: 6 is Saturday and 7 is Sunday.
        date.dayOfWeek.value >= 6 -> DayKind.WEEKEND
        else -> DayKind.WORKDAY
    }

    /**
     * These strings are what rule dateKind values are compared against in matches(). Renaming one
     * breaks existing rules.
     */
    fun keyOf(kind: DayKind): String = when (kind) {
        DayKind.WORKDAY -> "workday"
        DayKind.WEEKEND -> "weekend"
        DayKind.HOLIDAY -> "holiday"
        DayKind.MAKEUP -> "makeup"
    }

    fun kindKeyOf(date: LocalDate): String = keyOf(kindOf(date))

    /** Holiday name, or null if not a statutory holiday. */
    fun holidayName(date: LocalDate): String? = HOLIDAYS[date]

    /**
     * Whether a rule with [dateKind] applies to [date].
     * Empty or "any" matches all; "workday" also matches makeup days.
     */
    fun matches(dateKind: String, date: LocalDate): Boolean {
        if (dateKind.isEmpty() || dateKind == "any") return true
        val k = kindKeyOf(date)
        // Only "workday" widens to makeup days. Other keys must match exactly, so "weekend"
        // excludes makeup Saturdays and an unknown key matches nothing.
        return when (dateKind) {
            "workday" -> k == "workday" || k == "makeup"
            else -> dateKind == k
        }
    }

    /**
     * Counts distinct dates: 33 in 2026 plus 29 in 2027 gives 62.
     */
    val holidayCount: Int get() = HOLIDAYS.size

    /**
     * Returns 0 for years outside the table.
     */
    fun holidayCountOf(year: Int): Int = HOLIDAYS.keys.count { it.year == year }

    fun makeupCountOf(year: Int): Int = MAKEUP.count { it.year == year }

    val makeupCount: Int get() = MAKEUP.size

    const val VERSION: String = "2026–2027"
}
