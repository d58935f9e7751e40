/*
 * Holds one roster mate and resolves the shift code it works on a given date.
 */
package com.hz.roster.android.data

import com.hz.roster.WorkCalendar
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.serialization.Serializable

/** Roster mate. May carry explicit shift days and an inline cycle pattern. */
@Serializable
data class MateDto(
    val id: String,
    val name: String,
    val post: String = "",
    val days: List<ShiftDayDto> = emptyList(),
    val cycle: CycleDto? = null,
    val skipWeekends: Boolean = false,
    val skipSaturday: Boolean = false,
    val skipSunday: Boolean = false,
    val skipHolidays: Boolean = false,
) {
    /**
     * An explicit day entry matching year, month and day wins, even on weekends or holidays.
     * Otherwise Saturday, Sunday or holiday skip flags return null, and only then is the cycle
     * consulted, giving null when there is none.
     */
    fun shiftOf(date: LocalDate): String? {
        days.firstOrNull { it.year == date.year && it.month == date.monthValue && it.day == date.dayOfMonth }
            ?.let { return it.code }
        if (date.dayOfWeek == DayOfWeek.SATURDAY && (skipSaturday || skipWeekends)) return null
        if (date.dayOfWeek == DayOfWeek.SUNDAY && (skipSunday || skipWeekends)) return null
        if (skipHolidays && WorkCalendar.kindOf(date) == WorkCalendar.DayKind.HOLIDAY) return null
        return cycle?.resolve(date)
    }
}
