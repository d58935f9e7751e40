package com.hz.roster.android.import_ocr

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import java.time.LocalDate
import java.time.YearMonth

/**
 * apply() writes in the background, so a failed write is not reported.
 */
private fun saveCalibration(prefs: android.content.SharedPreferences, gl: Float, gt: Float, gr: Float, gb: Float, gridRows: Int) {
    prefs.edit().putFloat("gl", gl).putFloat("gt", gt).putFloat("gr", gr).putFloat("gb", gb).putInt("gridRows", gridRows).apply()
}

// Remembers the current grid lines, crops the bitmap to them and resets the lines to the whole (cropped) image.
private fun applyCrop(
    glState: MutableState<Float>,
    origLState: MutableState<Float>,
    gtState: MutableState<Float>,
    origTState: MutableState<Float>,
    grState: MutableState<Float>,
    origRState: MutableState<Float>,
    gbState: MutableState<Float>,
    origBState: MutableState<Float>,
    bitmap: ImageBitmap,
    croppedState: MutableState<ImageBitmap?>,
    adjustingState: MutableState<Boolean>,
    prefs: android.content.SharedPreferences,
    gridRowsState: MutableState<Int>
) {
    var gl by glState
    var gt by gtState
    var gr by grState
    var gb by gbState
    var origL by origLState
    var origT by origTState
    var origR by origRState
    var origB by origBState
    var cropped by croppedState
    var adjusting by adjustingState
    val gridRows by gridRowsState
    // Keep the pre-crop lines, because they are overwritten with the full 0..1 frame below.
    origL = gl; origT = gt; origR = gr; origB = gb
    // A failed crop leaves cropped null, but the lines are still reset.
    cropped = runCatching { cropBitmap(bitmap, gl, gt, gr, gb) }.getOrNull()
    gl = 0f; gt = 0f; gr = 1f; gb = 1f; adjusting = false
    saveCalibration(prefs, gl, gt, gr, gb, gridRows)
}

private fun setGridRowsAndSave(
    n: Int,
    gridRowsState: MutableState<Int>,
    prefs: android.content.SharedPreferences,
    gl: Float,
    gt: Float,
    gr: Float,
    gb: Float
) {
    var gridRows by gridRowsState
    gridRows = n
    saveCalibration(prefs, gl, gt, gr, gb, n)
}

private fun importMarks(onImport: (Map<LocalDate, String>) -> Unit, marks: Map<Int, String>, ym: YearMonth) {
    // YearMonth.atDay throws DateTimeException for a day outside the month.
    onImport(marks.map { (d, b) -> ym.atDay(d) to b }
        .toMap())
}

// Maps a position on the image to the day of the month in the 7-column grid, or null outside it.
private fun cellDayAt(
    off: Offset,
    w: Float,
    h: Float,
    gl: Float,
    gt: Float,
    gr: Float,
    gb: Float,
    gridRows: Int,
    firstCol: Int,
    daysInMonth: Int
): Int? {
    val gl = w * gl
    val gr = w * gr
    val gt = h * gt
    val gb = h * gb
    if (w <= 0f || h <= 0f) return null
    if (off.x < gl || off.x > gr || off.y < gt || off.y > gb) return null
    val cellW = (gr - gl) / 7f
    val cellH = (gb - gt) / gridRows.toFloat()
    if (cellW <= 0f || cellH <= 0f) return null
    // A tap exactly on the right or bottom line would compute index 7 or gridRows, so it is
    // clamped into the last cell.
    val col = ((off.x - gl) / cellW).toInt().coerceIn(0, 6)
    val row = ((off.y - gt) / cellH).toInt().coerceIn(0, gridRows - 1)
    // Day 1 sits in column firstCol of row 0, so cells before it and after the month's last day
    // give null. For example, with firstCol = 3, row 0 col 3 is day 1 and row 1 col 0 is 7 + 0 - 3
    // + 1 = 5.
    val day = row * 7 + col - firstCol + 1
    return day.takeIf { it in 1..daysInMonth }
}
