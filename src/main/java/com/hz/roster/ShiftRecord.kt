/*
 * One day's shift code with its origin (import, manual or cycle) and an optional note.
 */
package com.hz.roster

import java.time.LocalDate

/**
 * 一条日历中的排班记录（某天上什么班）。
 */
data class ShiftRecord(
    val date: LocalDate,
    val shiftCode: String,  // 班次代码
    val source: Source = Source.IMPORT,
    val note: String? = null,
) {
    enum class Source { IMPORT, MANUAL, CYCLE }
}
