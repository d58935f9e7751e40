/*
 * Adapts a jxl .xls Sheet to CellSheet, returning trimmed text, or an empty string when the lookup
 * throws or the cell is null.
 */
package com.hz.roster

import jxl.Sheet

// 用 jexcel(.xls) 的 Sheet 适配到 CellSheet
class JxlSheet(private val sheet: Sheet) : CellSheet {
    override val rows: Int get() = sheet.rows
    override val columns: Int get() = sheet.columns
    override fun cell(c: Int, r: Int): String = runCatching {
        sheet.getCell(c, r)?.contents?.trim() ?: ""
    }.getOrDefault("")
}
