/*
 * A serializable roster entry pairing a calendar day with a shift code and a half-day flag.
 */
package com.hz.roster.android.data

import java.time.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class ShiftDayDto(
    val year: Int,
    val month: Int,
    val day: Int,
    val code: String,
    val half: Boolean = false,
) {
    /**
     * Rebuilt on each access; LocalDate.of throws DateTimeException for out-of-range fields such
     * as month 13.
     */
    val date: LocalDate get() = LocalDate.of(year, month, day)
}
