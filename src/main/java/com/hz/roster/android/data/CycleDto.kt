package com.hz.roster.android.data

import com.hz.roster.WorkCalendar
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

/**
 * 周期模式 DTO。
 *
 * 算法：`index = floorMod((date - anchorDate).days, seq.size)`；
 * `seq[index]` 为空白串时返回 null，否则为班次模板名。
 *
 * @property seq     一周期内按日序的班次序列（空白串 = 无班次）
 * @property matchRate 模式稳定度 0..1
 * @property skipSaturday 周六不排（skipSunday / skipHolidays 同理）：这些天没有班次
 */
@Serializable
data class CycleDto(
    val seq: List<String>,
    val anchorYear: Int,
    val anchorMonth: Int,
    val anchorDay: Int,
    val period: Int,
    val matchRate: Double,
    val skipSaturday: Boolean = false,
    val skipSunday: Boolean = false,
    val skipHolidays: Boolean = false,
) {
    /**
     * Rebuilt on every access, so invalid anchor fields throw DateTimeException here.
     */
    val anchorDate: LocalDate get() = LocalDate.of(anchorYear, anchorMonth, anchorDay)

    /** 取锚点起 [date] 当天的班次模板名；序列为空、当天为空白串或是跳过的周六/周日/节假日则返回 null。
     *  `Math.floorMod` 修正负偏移。 */
    fun resolve(date: LocalDate): String? {
        // Checked first because floorMod by zero throws ArithmeticException.
        if (seq.isEmpty()) return null
        if (skipSaturday && date.dayOfWeek == DayOfWeek.SATURDAY || skipSunday && date.dayOfWeek == DayOfWeek.SUNDAY) return null
        if (skipHolidays && WorkCalendar.kindOf(date) == WorkCalendar.DayKind.HOLIDAY) return null
        val offset = ChronoUnit.DAYS.between(anchorDate, date).toInt()
        // Dates before the anchor still map into the sequence: offset -1 with 3 entries gives
        // index 2, the last day of the previous cycle.
        val idx = Math.floorMod(offset, seq.size)
        return seq[idx].ifBlank { null }
    }

    /** 单行摘要：`A → B → C（N 天一轮）`。 */
    fun describe(): String = seq.joinToString(" → ") + "（$period 天一轮）"

    /** 稳定度百分比（对 matchRate 标量）。 */
    fun percent(): Int = Math.round(matchRate * 100).toInt()
}
