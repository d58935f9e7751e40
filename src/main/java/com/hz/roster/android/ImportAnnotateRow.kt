/*
 * Renders one row of an imported CellSheet as a strip of small tappable cells, letting the user
 * mark the cell holding day 1 and then a name column. Two shared MutableState pairs, stored as
 * (row, column), carry these picks. Each cell reads them to pick its tint and writes them on tap,
 * with the day pick always first. intAt and displayText normalize cell strings so that "5.0"
 * counts and shows as 5.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.hz.roster.CellSheet

@Composable
internal fun LazyItemScope.ImportAnnotateRow(
    rowIndex: Int,
    hScroll: ScrollState, colCount: Int, sheet: CellSheet,
    dayPick: MutableState<Pair<Int, Int>?>,
    namePick: MutableState<Pair<Int, Int>?>
) {
    // Scroll position comes from the caller's hScroll, so any rows given the same state scroll
    // together.
    Row(
        Modifier.horizontalScroll(hScroll),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
    ) {
        for (c in 0 until colCount) {
            val cell = sheet.cell(c, rowIndex)
            val isDay = dayPick.value == rowIndex to c
            val inDayRow = dayPick.value?.first == rowIndex
            val inNameCol = namePick.value?.second == c
            // Order matters: the exact day cell beats its row tint, and the row tint beats the
            // name-column tint.
            val bg = when {
                isDay -> appBrand.copy(alpha = 0.28f)
                inDayRow -> appBrand.copy(alpha = 0.09f)
                inNameCol -> Color(0xFF3E9E7A).copy(alpha = 0.11f)
                else -> Color.Transparent
            }
            Box(
                modifier = Modifier
                    .width(48.dp)
                    .height(30.dp)
                    .background(bg)
                    .clickable {
                        // First tap picks the cell holding day 1, the next one a name column
                        val dp = dayPick.value
                        if (dp == null) {
                            // Before a day pick exists, taps are ignored unless the cell parses as
                            // integer 1. For example, "1.0" qualifies but "1.5" does not.
                            if (intAt(sheet, c, rowIndex) == 1) dayPick.value = rowIndex to c
                        } else if (namePick.value == null && c != dp.second) {
                            namePick.value = rowIndex to c
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    displayText(cell).take(6),
                    color = if (isDay || inNameCol) appInk else appInk2,
                    fontSize = 10.sp, maxLines = 1,
                    fontWeight = if (isDay) FontWeight.Medium else FontWeight.Normal
                )
            }
        }
    }
}

/** 格子里的整数（"5"、"5.0" 都算 5），不是整数给 null。 */
internal fun intAt(sheet: CellSheet, c: Int, r: Int): Int? {
    val t = sheet.cell(c, r).trim()
    // For "5.0", toIntOrNull gives null, then 5.0 % 1.0 == 0.0 yields 5. "5.5" gives null.
    return t.toIntOrNull() ?: t.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 }?.toInt()
}

/** 格子的显示文字：换行压成空格，"5.0" 显示成 "5"。 */
internal fun displayText(cell: String): String {
    val t = cell.trim().replace('\n', ' ')
    // Whole numbers like "5.0" become "5", but exponent forms such as "1E3" are shown as written.
    return t.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 && !t.contains('E') }?.toLong()?.toString() ?: t
}
