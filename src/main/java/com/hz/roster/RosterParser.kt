/*
 * Turns an .xls or .xlsx roster into people with their shift symbol for each day. The parse paths
 * read the whole input as bytes and load every sheet as a CellSheet. They then take a layout,
 * either by scanning each sheet and keeping the one with the most people, or from the caller.
 * readPeople walks the person rows with that layout. The built instance keeps the layout, the
 * people and all sheets, and answers name lookups, day-to-date mapping and symbol counts.
 */
package com.hz.roster

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.LocalDate
import jxl.Workbook
import jxl.read.biff.BiffException

/**
 * 结构识别在 SheetScanner，人名读取在这里。
 */
class RosterParser private constructor(
    val layout: SheetLayout,
    val people: List<ParsedPerson>,
    /** 全部 sheet 的快照。 */
    val sheets: List<CellSheet> = emptyList(),
) {

    /** 在解析结果里找“我”。精确命中优先；找不到时按包含关系做一次兜底。 */
    fun findMe(rawName: String): ParsedPerson? {
        val t = Text.normalizeName(rawName)
        if (t.isEmpty()) return null
        // An exact match on the normalized name wins even when other names also contain it.
        people.find { it.name == t }?.let { return it }
        val cand = people.filter { it.name.contains(t) || t.contains(it.name) }
        // singleOrNull gives null for zero candidates and for two or more, so an ambiguous partial
        // name finds nobody rather than the first hit.
        return cand.singleOrNull()
    }

    /** 把这个人的原始班次映射成 {日期 → 符号}。 */
    fun rawMonthOf(person: ParsedPerson): Map<LocalDate, String> =
        person.days.mapKeys { (d, _) -> layout.dateOf(d) }

    /** 符号频次表，按出现次数从高到低排列。 */
    fun symbolInventory(): Map<String, Int> {
        val counts = LinkedHashMap<String, Int>()
        for (p in people) {
            for (s in p.days.values) {
                // 拆不出多个符号时按原始值计数
                val parts = Text.splitMulti(s)
                for (part in if (parts.size <= 1) listOf(s) else parts) {
                    counts[part] = (counts[part] ?: 0) + 1
                }
            }
        }
        // sortedByDescending is stable, so symbols with equal counts keep their first-seen order,
        // and associate keeps that order in the returned map.
        return counts.entries.sortedByDescending { it.value }.associate { it.key to it.value }
    }

    companion object {

        /** 用给定版式解析；sheetIndex 为空或越界时用第一张 sheet。 */
        @Throws(IOException::class, BiffException::class)
        fun parseWithLayout(
            input: InputStream,
            layout: SheetLayout,
            sheetIndex: Int? = null,
        ): RosterParser {
            val sheets = loadSheets(input)
            require(sheets.isNotEmpty()) { "文件里没有可读的工作表" }
            val sheet = sheetIndex?.let { sheets.getOrNull(it) } ?: sheets.first()
            return RosterParser(layout, readPeople(sheet, layout), sheets)
        }

        /** 用已加载的 sheet 和给定版式直接装配，不走自动识别。 */
        fun fromLayout(
            sheets: List<CellSheet>,
            layout: SheetLayout,
            sheetIndex: Int,
        ): RosterParser {
            require(sheets.isNotEmpty()) { "没有可读的工作表" }
            val sheet = sheets.getOrNull(sheetIndex) ?: sheets.first()
            return RosterParser(layout, readPeople(sheet, layout), sheets)
        }

        @Throws(IOException::class, BiffException::class)
        fun parse(file: File): RosterParser =
            file.inputStream().use { parse(it) }

        @Throws(IOException::class, BiffException::class)
        fun parse(input: InputStream): RosterParser {
            // The stream is read once into memory so that the format check and the actual reader
            // can each open their own ByteArrayInputStream over the same bytes.
            val bytes = input.readBytes()
            val sheets = loadSheets(bytes)
            require(sheets.isNotEmpty()) { "文件里没有可读的工作表，请确认是 .xls 或 .xlsx" }

            val (best, layout) = pickBestSheet(sheets)
            return RosterParser(layout, readPeople(best, layout), sheets)
        }

        @Throws(IOException::class, BiffException::class)
        fun loadSheets(input: InputStream): List<CellSheet> = loadSheets(input.readBytes())

        @Throws(IOException::class, BiffException::class)
        fun loadSheets(bytes: ByteArray): List<CellSheet> {
            // The xlsx check looks only at the bytes; anything else goes to jxl, which reads the
            // binary .xls format and throws BiffException otherwise.
            if (XlsxReader.isXlsx(bytes)) {
                return XlsxReader.read(ByteArrayInputStream(bytes))
            }
            val wb = Workbook.getWorkbook(ByteArrayInputStream(bytes))
            return try {
                // mapNotNull drops every sheet for which snapshotJxlSheet returns null, and
                // finally closes the workbook even if a snapshot throws.
                wb.sheets.mapNotNull { snapshotJxlSheet(it) }
            } finally {
                wb.close()
            }
        }

        /** 对每张 sheet 做一次扫描，挑 personCount 最大的作为主排班表。 */
        private fun pickBestSheet(sheets: List<CellSheet>): Pair<CellSheet, SheetLayout> {
            var best: Pair<CellSheet, SheetLayout>? = null
            var lastError: Throwable? = null
            for (s in sheets) {
                // A sheet whose scan throws is skipped; only the most recent failure's message
                // survives for the final error.
                runCatching { SheetScanner.scan(s) }
                    .onSuccess { layout ->
                        val cur = best
                        // Strict greater-than keeps the earlier sheet on a tie, e.g. sheets with
                        // 20, 25 and 25 people choose the second one.
                        if (cur == null || layout.personCount > cur.second.personCount) {
                            best = s to layout
                        }
                    }
                    .onFailure { lastError = it }
            }
            return best ?: throw IllegalArgumentException(
                lastError?.message ?: "未能识别表格结构",
            )
        }

        /** 按 layout 读人名与每日班次；人名列不像人名的行跳过。 */
        private fun readPeople(sheet: CellSheet, layout: SheetLayout): List<ParsedPerson> {
            val people = ArrayList<ParsedPerson>()
            var r = layout.personRowStart
            var carryGroup: String? = null
            // personRowEnd is inclusive, so a range of rows 3 to 5 reads three rows.
            while (r <= layout.personRowEnd) {
                val rawName = sheet.cell(layout.nameCol, r)
                val name = Text.normalizeName(rawName)
                if (!Text.looksLikeName(name)) {
                    r++
                    continue
                }
                // 第 0 列有值时更新分组，否则沿用上一个分组。
                if (layout.nameCol > 0) {
                    val g = sheet.cell(0, r)
                    if (g.isNotEmpty()) carryGroup = g
                }
                val days = LinkedHashMap<Int, String>()
                for (i in 0 until layout.dayCount) {
                    val sym = Text.normalizeSymbol(sheet.cell(layout.dayColStart + i, r))
                    // Day keys are 1-based: the column at dayColStart is day 1. Blank cells are
                    // left out, so the map can have gaps.
                    if (sym.isNotEmpty()) days[i + 1] = sym
                }
                // The sheet row index and the unnormalized name are kept alongside the normalized
                // name.
                people.add(ParsedPerson(r, rawName, name, carryGroup, days))
                r++
            }
            return people
        }
    }
}
