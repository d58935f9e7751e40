package com.hz.roster.android

import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.WorkPay
import java.time.LocalDate
import java.util.Locale

// Statistics helpers of the stat screen. They format hours and compute month,
// date-range, quarter and year totals, bucket lists and work streaks from the
// shift data in the app state.

private fun formatHours(h: Double): String =
    if (h % 1.0 == 0.0) h.toInt().toString() else "%.1f".format(Locale.US, h)

private fun computeStats(state: AppState, year: Int, month: Int): MonthStats {
    val days = LocalDate.of(year, month, 1).lengthOfMonth()
    var minutesTotal = 0.0
    var hoursDays = 0
    var nightShifts = 0
    val byCode = mutableMapOf<String, Int>()

    for (d in 1..days) {
        val date = LocalDate.of(year, month, d)
        val code = state.shiftOf(date) ?: continue
        // Days marked dayOff are left out of every total and bucket, though computeStreak still
        // sees them.
        if (state.detailOf(date)?.dayOff == true) continue
        byCode[code] = (byCode[code] ?: 0) + 1
        val t = state.typeOf(code)
        if (t?.durationMinutes != null) {
            // Honour half-day sessions.
            val half = state.days.firstOrNull { it.year == year && it.month == month && it.day == d }?.half ?: false
            // Totals are kept in minutes and turned back into hours only at the return.
            minutesTotal += (WorkPay.shiftHours(t, state.payConfig.breakMinutes, half) * 60)
            hoursDays++
        }
        // Codes containing this character count as night shifts even when their type has no
        // duration.
        if (code.contains("夜")) nightShifts++
    }

    val buckets = byCode.entries
        .sortedByDescending { it.value }
        .map { (code, count) ->
            val t = state.typeOf(code)
            // Unknown codes fall back to the code as the name and a fixed grey colour.
            Bucket(code, t?.name ?: code, count, parseHexColor(t?.color ?: "#C9C9C0"))
        }
    val monthStart = LocalDate.of(year, month, 1)
    val monthEnd = LocalDate.of(year, month, days)
    val (maxStreak, streakCount) = computeStreak(state, monthStart, monthEnd)
    return MonthStats(minutesTotal / 60.0, hoursDays, nightShifts, byCode.values.sum(), buckets, maxStreak, streakCount)
}

/** Same as computeStats but for an arbitrary date range. */
private fun computeRangeStats(state: AppState, start: LocalDate, end: LocalDate): MonthStats {
    var minutesTotal = 0.0
    var hoursDays = 0
    var nightShifts = 0
    val byCode = mutableMapOf<String, Int>()
    var d = start
    while (!d.isAfter(end)) {
        val code = state.shiftOf(d)
        // Null and empty codes are both skipped.
        if (!code.isNullOrEmpty()) {
            byCode[code] = (byCode[code] ?: 0) + 1
            val t = state.typeOf(code)
            if (t?.durationMinutes != null) {
                val half = state.days.firstOrNull { it.year == d.year && it.month == d.monthValue && it.day == d.dayOfMonth }?.half ?: false
                minutesTotal += (WorkPay.shiftHours(t, state.payConfig.breakMinutes, half) * 60)
                hoursDays++
            }
            if (code.contains("夜")) nightShifts++
        }
        d = d.plusDays(1)
    }
    val buckets = byCode.entries
        .sortedByDescending { it.value }
        .map { (code, count) ->
            val t = state.typeOf(code)
            Bucket(code, t?.name ?: code, count, parseHexColor(t?.color ?: "#C9C9C0"))
        }
    val (maxStreak, streakCount) = computeStreak(state, start, end)
    return MonthStats(minutesTotal / 60.0, hoursDays, nightShifts, byCode.values.sum(), buckets, maxStreak, streakCount)
}

/** Returns (longest consecutive work-day streak, number of streaks ≥ 2). */
private fun computeStreak(state: AppState, from: LocalDate, until: LocalDate): Pair<Int, Int> {
    var cur = 0; var max = 0; var count = 0
    var d = from
    while (!d.isAfter(until)) {
        // A day counts as work only if its code maps to a type with a duration, so unknown codes
        // and empty days end a streak.
        val isWork = state.shiftOf(d)?.let { state.typeOf(it)?.durationMinutes != null } == true
        if (isWork) {
            cur++
            if (cur > max) max = cur
        } else {
            if (cur >= 2) count++
            cur = 0
        }
        d = d.plusDays(1)
    }
    // A streak that runs up to the last day has no break after it, so it is counted here.
    if (cur >= 2) count++
    return max to count
}

/** Sum of computeStats across 3 months starting from startMonth of year. */
private fun computeQuarterStats(state: AppState, year: Int, startMonth: Int): MonthStats {
    var acc = MonthStats(0.0, 0, 0, 0, emptyList())
    val allBuckets = mutableMapOf<String, Int>()
    // The end month is capped at 12 so the quarter never leaves the year; startMonth 11 covers
    // only 11..12.
    for (m in startMonth..(startMonth + 2).coerceAtMost(12)) {
        val s = computeStats(state, year, m)
        acc = acc.copy(
            totalHours = acc.totalHours + s.totalHours,
            workDays = acc.workDays + s.workDays,
            nightShifts = acc.nightShifts + s.nightShifts,
            totalDays = acc.totalDays + s.totalDays,
        )
        for (b in s.buckets) allBuckets[b.code] = (allBuckets[b.code] ?: 0) + b.count
    }
    val buckets = allBuckets.entries.sortedByDescending { it.value }.map { (code, count) ->
        val t = state.typeOf(code)
        Bucket(code, t?.name ?: code, count, parseHexColor(t?.color ?: "#C9C9C0"))
    }
    val qStart = LocalDate.of(year, startMonth, 1)
    // This is the last day of the end month, e.g. startMonth 4 gives June 30.
    val qEnd = LocalDate.of(year, (startMonth + 2).coerceAtMost(12), 1).let {
        it.plusDays((it.lengthOfMonth() - 1).toLong())
    }
    // Streaks are recomputed over the whole quarter, not summed from the months, so a run that
    // crosses a month boundary stays one streak. For example, Jan 30 to Feb 2 counts as 4, not as
    // 2 and 2.
    val (qs, qn) = computeStreak(state, qStart, qEnd)
    return acc.copy(buckets = buckets, maxStreak = qs, streakCount = qn)
}

/** Compute full-year aggregate across 12 months. */
private fun computeYearStats(state: AppState, year: Int): MonthStats {
    var acc = MonthStats(0.0, 0, 0, 0, emptyList())
    val allBuckets = mutableMapOf<String, Int>()
    for (m in 1..12) {
        val s = computeStats(state, year, m)
        acc = acc.copy(
            totalHours = acc.totalHours + s.totalHours,
            workDays = acc.workDays + s.workDays,
            nightShifts = acc.nightShifts + s.nightShifts,
            totalDays = acc.totalDays + s.totalDays,
        )
        for (b in s.buckets) allBuckets[b.code] = (allBuckets[b.code] ?: 0) + b.count
    }
    val buckets = allBuckets.entries.sortedByDescending { it.value }.map { (code, count) ->
        val t = state.typeOf(code)
        Bucket(code, t?.name ?: code, count, parseHexColor(t?.color ?: "#C9C9C0"))
    }
    val ystart = LocalDate.of(year, 1, 1)
    val yend = LocalDate.of(year, 12, 31)
    // As in the quarter, the streak covers the whole year, so runs spanning months are not split.
    val (ys, yn) = computeStreak(state, ystart, yend)
    return acc.copy(buckets = buckets, maxStreak = ys, streakCount = yn)
}
