/*
 * Lets the user mark up a sheet by hand. Two taps, passed to ImportAnnotateRow as shared mutable
 * picks, fix the day-1 cell and the name column. From these the page counts consecutive days and
 * guesses the year and month. On confirm it finds the person rows and hands the built layout and
 * sheet index to onDone.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.CellSheet
import com.hz.roster.MonthGuesser
import com.hz.roster.SheetLayout
import com.hz.roster.Text as RText
import java.time.YearMonth

/**
 * 表格认不出结构时的手动标注：选工作表，点「1」号所在格，再点人名那一列，
 * 连续的日期数和年月由此推出（年月认不准可翻），生成 [SheetLayout] 交给 [onDone]。
 */
@Composable
fun ImportAnnotatePage(sheets: List<CellSheet>, onBack: () -> Unit, onDone: (SheetLayout, Int) -> Unit) {
    var sheetIdx by remember { mutableIntStateOf(0) }
    // sheets must be non-empty, since index 0 is read straight away.
    val sheet = sheets[sheetIdx]
    // 换一张表就清空已选的格子
    val dayPick = remember(sheetIdx) { mutableStateOf<Pair<Int, Int>?>(null) }
    val namePick = remember(sheetIdx) { mutableStateOf<Pair<Int, Int>?>(null) }
    // One ScrollState is shared by every row, so all rows scroll sideways together like a grid.
    val hScroll = rememberScrollState()
    val dp = dayPick.value
    // 从 1 号那格往右数连续递增的日期
    val dayCount = dp?.let { (r, c) -> var n = 1; while (intAt(sheet, c + n, r) == n + 1) n++; n } ?: 0
    // Keyed on the day pick, so a new pick discards manual month changes and guesses again from
    // the weekday row; with no guess it falls back to the current month.
    var ym by remember(dp) {
        mutableStateOf(dp?.let { (r, c) -> MonthGuesser.fromWeekdayRow(sheet, r, c, dayCount) }
            ?.let { YearMonth.of(it.first, it.second) } ?: YearMonth.now())
    }
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding().navigationBarsPadding()) {
        PageTopBar("标注排班表", onBack)
        Column(Modifier.padding(horizontal = 14.dp)) {
            // Sheet tabs appear only when there are several; tapping one changes sheetIdx, which
            // resets the keyed picks.
            if (sheets.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                sheets.indices.forEach { i ->
                    Text("表 ${i + 1}", color = if (i == sheetIdx) Color.White else appInk2, fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(if (i == sheetIdx) appBrand else appChip)
                            .clickable { sheetIdx = i }.padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
            Text(
                when {
                    dp == null -> "第 1 步：点日期行里写着「1」的那一格"
                    namePick.value == null -> "第 2 步：点人名那一列的任意一格"
                    else -> "识别到 $dayCount 天；确认年月后导入"
                },
                color = appInk2, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 6.dp)) {
            // items takes the row count, so r is each row index.
            items(sheet.rows) { r -> ImportAnnotateRow(r, hScroll, sheet.columns, sheet, dayPick, namePick) }
        }
        // The month stepper appears only after day 1 is picked.
        if (dp != null) Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            NavBtn({ ym = ym.minusMonths(1) }) { ChevronLeftIcon() }
            Text("${ym.year} 年 ${ym.monthValue} 月", color = appInk, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 14.dp))
            NavBtn({ ym = ym.plusMonths(1) }) { ChevronRightIcon() }
        }
        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Clearing both picks also resets the month to its keyed default.
            Box(Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(10.dp)).background(appChip)
                .clickable { dayPick.value = null; namePick.value = null }, contentAlignment = Alignment.Center) {
                Text("重选", color = appInk2, fontSize = 14.sp)
            }
            val np = namePick.value
            Box(Modifier.weight(1.4f).height(46.dp).clip(RoundedCornerShape(10.dp))
                .background(if (np == null) appInk3 else appBrand)
                .clickable(enabled = dp != null && np != null) {
                    val (dayRow, dayCol) = dp!!
                    // Only the column of the name pick is used; its row does not matter.
                    val nameCol = np!!.second
                    // 日期行以下、人名列里像人名的行就是人员行
                    val rows = (dayRow + 1 until sheet.rows).filter { RText.looksLikeName(RText.normalizeName(sheet.cell(nameCol, it))) }
                    // Days are capped by the month's length, so 31 consecutive numbers under a
                    // 28-day February give 28. With no name-like rows, first and last fall back to
                    // the row under the dates and the sheet's last row, and the count is 0.
                    onDone(SheetLayout(ym.year, ym.monthValue, nameCol, dayCol, minOf(dayCount, ym.lengthOfMonth()),
                        rows.firstOrNull() ?: (dayRow + 1), rows.lastOrNull() ?: (sheet.rows - 1), -1, rows.size), sheetIdx)
                }, contentAlignment = Alignment.Center) {
                Text("按此导入", color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
