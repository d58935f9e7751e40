/*
 * Read-only text grid, indexed by column first, then row.
 */
package com.hz.roster

/** 二维文字表。 */
interface CellSheet {
    val rows: Int
    val columns: Int
    fun cell(c: Int, r: Int): String
}
