/*
 * Locates a monthly roster inside a CellSheet and returns its SheetLayout. scan runs fixed steps
 * in order, and each step uses earlier results: title year and month, the longest run of day
 * numbers from 1, a weekday row below it, a year/month guess from that row when no title was
 * found, a month-length check, the name column left of the days, then the person-row block. Any
 * failed step throws IllegalArgumentException with a user-facing message.
 */
package com.hz.roster

import kotlin.math.max
import kotlin.math.min

/**
 * 在格子迷宫里自动定位考勤表结构：
 *
 *   - 标题年月：扫表头几行找 "2026年5月"。找不到再反推。
 *   - 日期行：表头几行里从 1 开始连续递增数字最长的一段，至少 28 天。
 *   - 星期行：日期行下方几行中，含 日/一/二/三/四/五/六 单字的那行。
 *   - 名字列：日期列左侧各列里，按不同名字数、像名字的单元格数和列号打分取最高。
 *   - 人员行：名字列里从第一个像人名的单元格起的区段，允许中间夹少量非名字行。
 *
 * 任何步骤找不到就抛 IllegalArgumentException(用户可读)。
 */
object SheetScanner {

    /**
     * Each character's index is the weekday with Sunday as 0, matching dayOfWeek.value % 7 in
     * inferYearMonth.
     */
    private val WEEKDAY_CHARS = "日一二三四五六"
    private val TITLE_RE = Regex("""(\d{4})\s*年\s*(\d{1,2})\s*月""")

    fun scan(sheet: CellSheet): SheetLayout {
        val rows = sheet.rows
        val cols = sheet.columns

        // 1) 标题年月
        var year = 0
        var month = 0
        loop@ for (r in 0 until min(rows, 6)) {
            for (c in 0 until cols) {
                val m = TITLE_RE.find(text(sheet, c, r))
                if (m != null) {
                    year = m.groupValues[1].toIntOrNull() ?: continue
                    month = m.groupValues[2].toIntOrNull() ?: continue
                    // A month outside 1..12 resets both values and scanning goes on; the first
                    // valid match in row order wins.
                    if (month !in 1..12) { year = 0; month = 0; continue }
                    break@loop
                }
            }
        }

        // 2) 日期行：找最长的连续数字段
        var dayRow = -1
        var dayColStart = -1
        var dayCount = 0
        var best = 0
        for (r in 0 until min(rows, 8)) {
            var c = 0
            while (c < cols) {
                val n = numberAt(sheet, c, r)
                if (n != null && n == 1) {
                    var cc = c
                    var expect = 1
                    // E.g. cells 1..31 from column 3 end with cc 33 and expect 31, giving
                    // dayColStart 3 and length 31.
                    while (cc + 1 < cols && numberAt(sheet, cc + 1, r) == expect + 1) {
                        cc++; expect++
                    }
                    val len = expect // 起始是 1，长度 1..N
                    if (len > best) {
                        best = len
                        dayRow = r
                        dayColStart = c
                        dayCount = len
                    }
                    c = cc
                }
                c++
            }
        }
        require(dayRow >= 0 && dayCount >= 28) { "未能识别日期列，最长连续天数只有 $best" }

        // 3) 星期行：日期行下方找含"日一二三四五六"单字的那行
        var weekdayRow = -1
        for (r in (dayRow + 1) until min(rows, dayRow + 4)) {
            var hit = 0
            for (c in dayColStart until dayColStart + dayCount) {
                val t = text(sheet, c, r)
                if (t.length == 1 && WEEKDAY_CHARS.indexOf(t[0]) >= 0) hit++
            }
            // At least half the day columns must hold a weekday character, e.g. 16 of 31. If no
            // row qualifies, weekdayRow stays -1 in the result.
            if (hit * 2 >= dayCount) { weekdayRow = r; break }
        }

        // 4) 年月推断
        if (year == 0 || month == 0) {
            val guess = if (weekdayRow >= 0) inferYearMonth(sheet, dayColStart, dayCount, weekdayRow) else null
            require(guess != null) { "既没有标题年月，也无法通过星期行反推出年月" }
            year = guess.first; month = guess.second
        }
        // 健全性：实际天数应当匹配
        val realLen = java.time.LocalDate.of(year, month, 1).lengthOfMonth()
        require(realLen == dayCount) { "识别到 $dayCount 天，但 $year 年 $month 月实际有 $realLen 天，请检查表格" }

        // 5) 名字列：日期列左侧扫每一列，统计"像人名"的单元格数量
        var nameCol = max(dayColStart - 1, 0)
        var bestScore = -1
        for (c in 0 until dayColStart) {
            var cnt = 0
            val seen = HashSet<String>()
            for (rr in (dayRow + 1) until rows) {
                val t = Text.normalizeName(text(sheet, c, rr))
                if (t.isNotEmpty() && !t.any { it.isDigit() } && t.length in 2..10) {
                    cnt++; seen.add(t)
                }
            }
            // Distinct names weigh most and the column index breaks ties; e.g. 20 matches with 18
            // distinct names in column 1 score 200 + 1800 + 1 = 2001.
            val score = cnt * 10 + seen.size * 100 + (c) // 优先靠近日期列且名字种类多的列
            if (score > bestScore) { bestScore = score; nameCol = c }
        }

        // 6) 人员行：名字列里连续的名字区段
        var start = -1; var end = -1; var count = 0
        var r = dayRow + 1
        while (r < rows) {
            val n = Text.normalizeName(text(sheet, nameCol, r))
            val looks = Text.looksLikeName(n)
            if (looks) {
                if (start < 0) start = r
                end = r; count++
            } else if (start >= 0) {
                // 容忍一两行非名字行，但超出就结束
                var hasMore = false
                // Each gap row looks two rows ahead, so up to two consecutive non-name rows are
                // bridged and a third ends the block; gap rows are not counted.
                for (look in (r + 1) until min(rows, r + 3)) {
                    if (Text.looksLikeName(Text.normalizeName(text(sheet, nameCol, look)))) { hasMore = true; break }
                }
                if (!hasMore) break
            }
            r++
        }
        require(start >= 0 && count > 0) { "未识别到人员行" }

        return SheetLayout(
            year = year, month = month,
            nameCol = nameCol, dayColStart = dayColStart, dayCount = dayCount,
            personRowStart = start, personRowEnd = end,
            weekdayRow = weekdayRow, personCount = count,
        )
    }

    /**
     * Returns null unless every day column holds a single weekday character. Only the first
     * column's weekday is compared: the first month from two years before to two years after the
     * current year with count days and that first weekday wins.
     */
    private fun inferYearMonth(sheet: CellSheet, colStart: Int, count: Int, weekdayRow: Int): Pair<Int, Int>? {
        val dows = IntArray(count) { i ->
            val t = text(sheet, colStart + i, weekdayRow)
            if (t.length == 1) WEEKDAY_CHARS.indexOf(t[0]) else -1
        }
        if (dows.any { it < 0 }) return null
        val thisYear = java.time.LocalDate.now().year
        for (y in (thisYear - 2)..(thisYear + 2)) {
            for (m in 1..12) {
                val d = java.time.LocalDate.of(y, m, 1)
                if (d.lengthOfMonth() != count) continue
                if (d.dayOfWeek.value % 7 == dows[0]) return y to m
            }
        }
        return null
    }

    private fun text(sheet: CellSheet, c: Int, r: Int): String = sheet.cell(c, r)

    private fun numberAt(sheet: CellSheet, c: Int, r: Int): Int? {
        val t = text(sheet, c, r)
        if (t.isEmpty()) return null
        t.toIntOrNull()?.let { return it }
        // A whole-number decimal such as "5.0" counts as 5; "5.5" yields null.
        t.toDoubleOrNull()?.let { return if (it == it.toInt().toDouble()) it.toInt() else null }
        return null
    }
}
