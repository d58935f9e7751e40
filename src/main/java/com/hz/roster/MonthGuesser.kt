/*
 * Works out which year and month a roster sheet covers. guess first tries a title pattern in the
 * top-left cells. Only if that fails does it match a weekday row under the day numbers against
 * real calendar months near today.
 */
package com.hz.roster

import java.time.LocalDate

/**
 * 推断班次表对应的 (年, 月)：
 *   1) 表前几行的单元格能匹配标题正则 → 直接取；
 *   2) 否则用日期行下方的星期行，匹配距今 ±2 年内天数相同、1 号周几相同的月份。
 */
object MonthGuesser {

    private const val WEEKDAY_CHARS = "日一二三四五六"
    private val TITLE_RE = Regex("")

    /** 从表前几行的单元格里找标题中的年、月。 */
    fun fromTitle(sheet: CellSheet): Pair<Int, Int>? {
        val maxRowScan = minOf(sheet.rows, 8)
        val maxColScan = minOf(sheet.columns, 12)
        // Scans up to 8 rows by 12 columns, row by row; the first match with year 2000..2100 and
        // month 1..12 wins, and other matches are skipped.
        for (r in 0 until maxRowScan) {
            for (c in 0 until maxColScan) {
                val txt = sheet.cell(c, r)
                val m = TITLE_RE.find(txt) ?: continue
                val y = m.groupValues[1].toIntOrNull() ?: continue
                val mo = m.groupValues[2].toIntOrNull() ?: continue
                if (mo in 1..12 && y in 2000..2100) return y to mo
            }
        }
        return null
    }

    /**
     * 标题里找不到年月时，在日期行下方最多 3 行里找星期行（每格恰好一个星期字），
     * 用首格的周几反推月份。
     */
    fun fromWeekdayRow(sheet: CellSheet, dayRow: Int, dayColStart: Int, dayCount: Int): Pair<Int, Int>? {
        val scanRows = (dayRow + 1)..minOf(sheet.rows - 1, dayRow + 3)
        for (r in scanRows) {
            // 每格转成周几（0=日 … 6=六），不是单个星期字记为 -1
            val dows = (0 until dayCount).map { i ->
                val dayText = sheet.cell(dayColStart + i, r)
                if (dayText.length == 1) {
                    WEEKDAY_CHARS.indexOf(dayText[0])
                } else -1
            }
            // Any cell that is not a single weekday character rejects the whole row, and the next
            // row is tried.
            if (dows.any { it < 0 }) continue
            val now = LocalDate.now()
            for (y in (now.year - 2)..(now.year + 2)) {
                for (m in 1..12) {
                    val start = LocalDate.of(y, m, 1)
                    if (start.lengthOfMonth() != dayCount) continue
                    // dayOfWeek runs from Monday=1 to Sunday=7, so % 7 maps Sunday to 0 as in
                    // WEEKDAY_CHARS; e.g. a first cell of 三 (3) with dayCount 31 returns the
                    // earliest 31-day month in the window whose 1st is a Wednesday.
                    val firstDow = start.dayOfWeek.value % 7
                    if (firstDow == dows[0]) return y to m
                }
            }
        }
        return null
    }

    /** 先按标题推断，失败再按星期行推断。 */
    fun guess(sheet: CellSheet, dayRow: Int, dayColStart: Int, dayCount: Int): Pair<Int, Int>? {
        fromTitle(sheet)?.let { return it }
        return fromWeekdayRow(sheet, dayRow, dayColStart, dayCount)
    }
}
