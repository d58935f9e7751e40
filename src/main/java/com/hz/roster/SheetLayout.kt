package com.hz.roster

import java.time.LocalDate

/**
 * 识别到的表格版式。
 *
 * @param nameCol   人名所在的 0-based 列
 * @param dayColStart 首个“数字日”的 0-based 列
 * @param dayCount  日期列数
 * @param personRowStart/End 人员数据所在的 0-based 行范围（含）
 * @param weekdayRow “星期”行的 0-based 行号
 * @param personCount 识别为人员的行数
 */
data class SheetLayout(
    val year: Int,
    val month: Int,
    val nameCol: Int,
    val dayColStart: Int,
    val dayCount: Int,
    val personRowStart: Int,
    val personRowEnd: Int,
    val weekdayRow: Int,
    val personCount: Int,
) {
    /**
     * Throws DateTimeException when day exceeds the month, e.g. day 31 with month 4; day is
     * 1-based.
     */
    fun dateOf(day: Int): LocalDate = LocalDate.of(year, month, day)
    val monthLength: Int
        get() = LocalDate.of(year, month, 1).lengthOfMonth()
}
