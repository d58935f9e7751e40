/*
 * Counts the days from a given date to a countdown's next occurrence, which is either a one-time
 * date or one repeated monthly or yearly. The repeat mode is derived first, then chooses how the
 * parsed target is projected onto the current date.
 */
package com.hz.roster.android.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

@Serializable
data class CountdownDto(
    val id: String,
    val title: String,
    val targetDate: String,
    val repeat: String? = null,
    val repeatYearly: Boolean = false,
    val bgImage: String? = null
) {
    /**
     * An explicit repeat value takes precedence, and repeatYearly only matters when repeat is
     * null; any other string falls to the one-time branch.
     */
    val repeatMode: String?
        get() = repeat ?: if (repeatYearly) "yearly" else null

    val isMonthly: Boolean get() = repeatMode == "monthly"
    val isYearly: Boolean get() = repeatMode == "yearly"

    /**
     * 给定当前日期，返回距离下一次目标日期的天数；targetDate 无法解析时返回 Long.MAX_VALUE。
     * 一次性：直接 targetDate - today
     * 每月：把 day-of-month 投影到 today 当月/下月，取最近即可
     * 每年：把 month-day 投影到 today 当年/明年
     */
    fun daysFrom(today: LocalDate): Long {
        val target = runCatching { LocalDate.parse(targetDate) }.getOrElse { return Long.MAX_VALUE }
        // A past one-time date yields a negative count, while the repeating modes give zero or
        // more.
        return when (repeatMode) {
            "monthly" -> {
                val day = target.dayOfMonth
                // The day is clamped to the month's length, so a target on the 31st counts as the
                // 30th in a 30-day month.
                val thisMonth = runCatching { today.withDayOfMonth(minOf(day, today.lengthOfMonth())) }
                    .getOrDefault(today)
                // Example: today 2024-01-15 with target day 10 gives 2024-01-10, which is past, so
                // the result is 2024-02-10, 26 days away.
                val next = if (thisMonth.isBefore(today)) {
                    thisMonth.plusMonths(1).let { nextMonth ->
                        runCatching { nextMonth.withDayOfMonth(minOf(day, nextMonth.lengthOfMonth())) }
                            .getOrDefault(nextMonth)
                    }
                } else thisMonth
                ChronoUnit.DAYS.between(today, next)
            }
            "yearly" -> {
                // withYear moves a 29 February target to 28 February in common years.
                val thisYear = runCatching { target.withYear(today.year) }.getOrDefault(target)
                val next = if (thisYear.isBefore(today)) {
                    runCatching { target.withYear(today.year + 1) }.getOrDefault(thisYear)
                } else thisYear
                ChronoUnit.DAYS.between(today, next)
            }
            else -> ChronoUnit.DAYS.between(today, target)
        }
    }
}
