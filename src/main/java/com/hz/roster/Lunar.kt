/*
 * Converts a Gregorian date to a lunar year, month and day by counting days from BASE and walking
 * the DATA table, first year by year, then month by month. Results are memoized in solarCache,
 * including null for dates outside the table.
 */
package com.hz.roster

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 农历离线换算（公历 → 农历年月日），无需任何联网库。
 *
 * 查表法：START_YEAR 起每年 1 个 int，打包三段信息：
 *   - 低 4 位：闰月月份（0 = 平年无闰月）
 *   - 第 4..15 位：正月起 12 个普通月的大小月（1 = 30 天，0 = 29 天）
 *   - 第 16 位：闰月大小月（1 = 闰月 30 天，0 = 闰月 29 天）
 * 基准：2020-01-25 = 农历正月初一。
 */
object Lunar {

    private const val START_YEAR = 2020
    private val BASE = LocalDate.of(2020, 1, 25)

    // 自 START_YEAR 起逐年的闰月/大小月编码
    private val DATA = intArrayOf()

    /**
     * A low nibble of 0 means no leap month, so leapDays returns 0; monthDays reads bit m+3, so
     * month 1 is bit 4 and month 12 is bit 15.
     */
    private fun leapMonth(y: Int): Int = DATA[y - START_YEAR] and 0xF
    private fun leapDays(y: Int): Int = if (leapMonth(y) != 0) {
        (if (DATA[y - START_YEAR] shr 16 and 0x1 == 1) 30 else 29)
    } else 0

    /** 普通月天数（m=1..12） */
    private fun monthDays(y: Int, m: Int): Int =
        if ((DATA[y - START_YEAR] shr (m + 4 - 1)) and 0x1 == 1) 30 else 29

    fun yearDays(y: Int): Int {
        var s = 0
        for (m in 1..12) s += monthDays(y, m)
        return s + leapDays(y)
    }

    // ---------------- 换算结果缓存 ----------------
    // key=公历日，value 为 LunarInfo?（覆盖范围内外都缓存，避免重复做扫表）。
    // 超过 2000 项即清空整体，避免内存无限增长。
    private val solarCache = HashMap<LocalDate, LunarInfo?>()

    fun fromSolar(date: LocalDate): LunarInfo? {
        // 命中即返回；miss 时计算后写入
        if (date in solarCache) return solarCache[date]
        val result = computeFromSolar(date)
        // 容量保护：超过 2000 项直接清空
        if (solarCache.size > 2000) solarCache.clear()
        solarCache[date] = result
        return result
    }

    private fun computeFromSolar(date: LocalDate): LunarInfo? {
        var offset = ChronoUnit.DAYS.between(BASE, date).toInt()
        // Dates before BASE, which is day 1 of month 1 of START_YEAR, give null.
        if (offset < 0) return null

        val end = START_YEAR + DATA.size - 1
        var year = START_YEAR
        while (year <= end) {
            val d = yearDays(year)
            if (offset < d) break
            offset -= d
            year++
        }
        if (year > end) return null

        val leap = leapMonth(year)
        var m = 1
        var isLeap = false
        while (true) {
            val d = if (isLeap) leapDays(year) else monthDays(year, m)
            if (offset < d) break
            offset -= d
            // 闰月按 (平月, 闰月, 下一平月) 顺序推进
            if (leap != 0 && m == leap && !isLeap) {
                isLeap = true
            } else {
                isLeap = false
                m++
            }
            if (m > 12) return null
        }
        // offset is 0-based: if month 1 has 29 days, 29 days past BASE leaves offset 0 in month 2,
        // i.e. day 1.
        return LunarInfo(year, m, offset + 1, isLeap)
    }
}
