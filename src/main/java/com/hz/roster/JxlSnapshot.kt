/*
 * Copies a jxl sheet cell by cell into an in-memory MatrixSheet, so later reads no longer touch
 * the jxl sheet.
 */
package com.hz.roster

import jxl.Sheet

/**
 * 把 jxl Sheet 快照为文字表；表为空时返回 null。
 * 逐格 try/getCell，单格异常只丢该格，不丢整张表。
 */
fun snapshotJxlSheet(sheet: Sheet): CellSheet? {
    // A failure reading either dimension counts as zero, which yields null.
    val rows = try { sheet.rows } catch (e: Throwable) { 0 }
    val cols = try { sheet.columns } catch (e: Throwable) { 0 }
    if (rows <= 0 || cols <= 0) return null
    val grid = ArrayList<List<String>>(rows)
    for (r in 0 until rows) {
        val line = ArrayList<String>(cols)
        for (c in 0 until cols) {
            // A null cell or null contents becomes an empty string, and other text is trimmed.
            line.add(try { sheet.getCell(c, r)?.contents?.trim() ?: "" } catch (e: Throwable) { "" })
        }
        grid.add(line)
    }
    return MatrixSheet(grid)
}
