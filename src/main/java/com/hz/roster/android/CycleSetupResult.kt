/*
 * Turns a cycle setup choice into a new AppState: the cycle is saved with its skip flags, and an
 * optional date range is filled with resolved shifts merged into the existing days.
 */
package com.hz.roster.android

import com.hz.roster.WorkCalendar
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CycleDto
import com.hz.roster.android.data.ShiftDayDto
import java.time.DayOfWeek
import java.time.LocalDate

data class CycleSetupResult(
    val cycle: CycleDto,
    val skipSaturday: Boolean,
    val overwrite: Boolean = true,
    val skipSunday: Boolean,
    val skipHolidays: Boolean,
    val start: String?,
    val end: String?,
)

/**
 * 连同跳过的周六/周日/节假日存为 state.cycle（按周期推的日子也不排这些天）；有 start..end 时把其中每天
 * 按周期算出的班次写进 days：跳过的周六/周日/节假日不写，overwrite 为假时已有的天不动。
 */
fun CycleSetupResult.applyTo(state: AppState): AppState {
    val from = start?.let(LocalDate::parse)
    val to = end?.let(LocalDate::parse)
    /**
     * Walks start through end inclusive, so an end before start yields nothing; dates where
     * cycle.resolve gives null get no entry.
     */
    val gen = if (from == null || to == null) emptyList() else generateSequence(from) { it.plusDays(1) }
        .takeWhile { !it.isAfter(to) }
        .filterNot {
            // && binds tighter than ||, so each flag only excludes its own kind of day.
            skipSaturday && it.dayOfWeek == DayOfWeek.SATURDAY || skipSunday && it.dayOfWeek == DayOfWeek.SUNDAY ||
                skipHolidays && WorkCalendar.kindOf(it) == WorkCalendar.DayKind.HOLIDAY
        }
        .mapNotNull { d -> cycle.resolve(d)?.let { ShiftDayDto(d.year, d.monthValue, d.dayOfMonth, it) } }.toList()
    /**
     * Example: existing days 3 and 4 May, generated days 4 and 5 May; overwrite keeps the old 3
     * May plus the new 4 and 5 May, otherwise it keeps the old 3 and 4 May and adds only 5 May.
     */
    val taken = (if (overwrite) gen else state.days).map { it.date }.toSet()
    val days = if (overwrite) state.days.filterNot { it.date in taken } + gen else state.days + gen.filterNot { it.date in taken }
    return state.copy(cycle = cycle.copy(skipSaturday = skipSaturday, skipSunday = skipSunday, skipHolidays = skipHolidays), days = days.sortedBy { it.date })
}
