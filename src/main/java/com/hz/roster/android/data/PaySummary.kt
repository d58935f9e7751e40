/*
 * Holds a computed pay breakdown for a date range: hours and pay per category, per-day entries and
 * optional leave figures that default to zero.
 */
package com.hz.roster.android.data

import java.time.LocalDate

data class PaySummary(
    val from: LocalDate,
    val to: LocalDate,
    val totalHours: Double,
    val regularHours: Double,
    val overtimeHours: Double,
    val holidayHours: Double,
    val nightHours: Double,
    val mealShifts: Int,
    val regularPay: Double,
    val overtimePay: Double,
    val holidayPay: Double,
    val nightPay: Double,
    val mealPay: Double,
    val totalPay: Double,
    val days: List<PayDay>,
    val standardHours: Double,
    val leaveDays: Int = 0,
    val leaveHours: Double = 0.0,
    val leaveDeduction: Double = 0.0,
    val leavePaid: Double = 0.0,
) {
    /**
     * True only when at least one PayDay entry exists, so an empty range gives false.
     */
    val hasData: Boolean get() = days.isNotEmpty()
    /** 距标准工时还差多少（法定节假日不计） */
    val hoursToStandard: Double get() = standardHours - (totalHours - holidayHours)
}
