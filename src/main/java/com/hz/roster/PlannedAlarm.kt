/*
 * Holds one planned alarm for a shift date, with its trigger time.
 */
package com.hz.roster

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

data class PlannedAlarm(
    val triggerAt: LocalDateTime,
    val date: LocalDate,
    val shiftCode: String,
    val shiftName: String,
    val anchor: AlarmRule.Anchor,
    val action: AlarmAction,
    val label: String,
    val tone: String = "sound",
    val payload: String? = null
) {
    /**
     * Counts whole minutes until triggerAt, truncated toward zero, and is negative once the
     * trigger time has passed.
     */
    fun minutesFrom(now: LocalDateTime): Long =
        ChronoUnit.MINUTES.between(now, triggerAt)
}
