package com.hz.roster.android.data

import com.hz.roster.WorkCalendar
import java.time.LocalDate

/** 逐日收入明细。 */
data class PayDay(
    val date: LocalDate,
    val shiftCode: String,
    val shiftName: String,
    val hours: Double,
    val overtimeHours: Double,
    val holidayHours: Double,
    val isNight: Boolean,
    val kind: WorkCalendar.DayKind,
    val isLeave: Boolean = false,
    val leaveType: String = "",
    val leavePay: Double = 0.0,
)
