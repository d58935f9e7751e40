/*
 * Wraps ragged string rows as a CellSheet; columns is the longest row and missing cells read
 * empty.
 */
package com.hz.roster

class MatrixSheet(private val grid: List<List<String>>) : CellSheet {
    override val rows: Int get() = grid.size
    override val columns: Int get() = grid.maxOfOrNull { it.size } ?: 0

    /** 读取单元格（列 c、行 r）。越界返回空串。 */
    override fun cell(c: Int, r: Int): String = grid.getOrNull(r)?.getOrNull(c).orEmpty()
}
