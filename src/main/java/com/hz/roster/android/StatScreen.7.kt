package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/* ===== 洞察卡片（自定义：跟前值区间对比 / 年至今累计） ===== */

private fun restDaysOf(state: AppState, month: LocalDate): Int {
    // Every day of the month not counted as a work day counts as rest, including days with no
    // shift. A 31-day month with 22 work days gives 9.
    val first = month.withDayOfMonth(1)
    return first.lengthOfMonth() - computeStats(state, first.year, first.monthValue).workDays
}

/**
 * Both zero gives a dash and a zero baseline gives "新增", so there is never a division by zero.
 * Otherwise the change is truncated toward zero: 160 to 176 gives "+10%", and 160 to 150 gives
 * -6.25, shown as "-6%".
 */
private fun pctText(cur: Double, prev: Double): String = when {
    prev <= 0 && cur <= 0 -> "—"
    prev <= 0 -> "新增"
    else -> "${((cur - prev) / prev * 100).let { (if (it >= 0) "+" else "") + it.toInt() }}%"
}

@Composable
private fun InsightCards(state: AppState, anchor: LocalDate, range: Int, customStart: LocalDate, customEnd: LocalDate) {
    if (range == 3) {
        // The range is inclusive, so the same start and end day counts as 1.
        val days = ChronoUnit.DAYS.between(customStart, customEnd).toInt() + 1
        // The previous window has the same length and ends the day before the custom start. For
        // 10–16 March (7 days) it is 3–9 March.
        val prevEnd = customStart.minusDays(1)
        val prevStart = prevEnd.minusDays((days - 1).toLong())
        val cur = remember(state, customStart, customEnd) { computeRangeStats(state, customStart, customEnd) }
        val prev = remember(state, prevStart, prevEnd) { computeRangeStats(state, prevStart, prevEnd) }
        val curRest = restDaysInRange(state, customStart, customEnd)
        val prevRest = restDaysInRange(state, prevStart, prevEnd)
        val weekendWork = weekendWorkInRange(state, customStart, customEnd)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
                Text("比上一段", color = appInk3, fontSize = 12.sp)
                Spacer(Modifier.height(2.dp))
                Text("前 $days 天 vs 之前 $days 天", color = appInk3, fontSize = 10.sp)
                Spacer(Modifier.height(9.dp))
                CompareRow("工时", "${cur.totalHours.toInt()}h", pctText(cur.totalHours, prev.totalHours))
                Spacer(Modifier.height(7.dp))
                CompareRow("夜班", "${cur.nightShifts}次", pctText(cur.nightShifts.toDouble(), prev.nightShifts.toDouble()))
                Spacer(Modifier.height(7.dp))
                CompareRow("休息", "${curRest}天", pctText(curRest.toDouble(), prevRest.toDouble()))
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
                Text("这段时间", color = appInk3, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // The guard covers a non-positive day count, which happens when the end is before
                // the start.
                CompareRow("天数", "$days 天", "日均 ${if (days > 0) String.format("%.1f", cur.totalHours / days) else "0"}h")
                Spacer(Modifier.height(7.dp))
                CompareRow("出勤日均", "${if (cur.workDays > 0) String.format("%.1f", cur.totalHours / cur.workDays) else "0"} 小时", "")
                Spacer(Modifier.height(7.dp))
                CompareRow("周末上班", "$weekendWork 天", "")
            }
        }
        Spacer(Modifier.height(10.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
            Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))) {
                // Compose rejects a weight of zero or less, so an empty side keeps a sliver of 0.1
                // instead of crashing.
                Box(Modifier.weight(cur.workDays.toFloat().coerceAtLeast(0.1f)).fillMaxHeight().background(appBrand))
                Box(Modifier.weight(curRest.toFloat().coerceAtLeast(0.1f)).fillMaxHeight().background(appInk3.copy(alpha = .22f)))
            }
            Spacer(Modifier.height(7.dp))
            Row(Modifier.fillMaxWidth()) {
                Text("出勤 ${cur.workDays} 天", color = appInk2, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text("休息 ${curRest} 天", color = appInk3, fontSize = 11.sp)
            }
        }
        // The monthly cards below are skipped in custom mode.
        return
    }
    val cur = remember(state, anchor) { computeStats(state, anchor.year, anchor.monthValue) }
    // This is the first day of the previous month, so restDaysOf and computeStats get a valid
    // month.
    val prevDate = remember(anchor) { anchor.withDayOfMonth(1).minusMonths(1) }
    val prev = remember(state, prevDate) { computeStats(state, prevDate.year, prevDate.monthValue) }
    // 年至今累计
    val yearSum = remember(state, anchor) {
        var h = 0.0; var n = 0; var r = 0
        // The loop runs from January through the anchor month inclusive.
        for (m in 1..anchor.monthValue) {
            val st = computeStats(state, anchor.year, m)
            // Months with no work days add nothing, so unscheduled months don't add a whole month
            // of rest.
            if (st.workDays > 0) { h += st.totalHours; n += st.nightShifts; r += restDaysOf(state, LocalDate.of(anchor.year, m, 1)) }
        }
        Triple(h, n, r)
    }
    // 周末上班天数
    val weekendWork = remember(state, anchor) {
        var c = 0
        val len = LocalDate.of(anchor.year, anchor.monthValue, 1).lengthOfMonth()
        for (d in 1..len) {
            val date = LocalDate.of(anchor.year, anchor.monthValue, d)
            val dow = date.dayOfWeek.value
            // In ISO numbering, 6 is Saturday and 7 is Sunday.
            if (dow == 6 || dow == 7) {
                val code = state.shiftOf(date)
                // Unscheduled days and codes containing "休" are not counted as work.
                if (code != null && !code.contains("休")) c++
            }
        }
        c
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
            Text("比上月", color = appInk3, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            CompareRow("工时", "${cur.totalHours.toInt()}h", pctText(cur.totalHours, prev.totalHours))
            Spacer(Modifier.height(7.dp))
            CompareRow("夜班", "${cur.nightShifts}次", pctText(cur.nightShifts.toDouble(), prev.nightShifts.toDouble()))
            Spacer(Modifier.height(7.dp))
            val curRest = restDaysOf(state, anchor)
            val prevRest = restDaysOf(state, prevDate)
            CompareRow("休息", "${curRest}天", pctText(curRest.toDouble(), prevRest.toDouble()))
            Spacer(Modifier.height(7.dp))
            CompareRow("日均", "${if (cur.workDays > 0) String.format("%.1f", cur.totalHours / cur.workDays) else "0"}h", "")
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
            Text("${anchor.year} 年至今",  color = appInk3, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            CompareRow("工时", "${yearSum.first.toInt()}h", "")
            Spacer(Modifier.height(7.dp))
            CompareRow("夜班", "${yearSum.second}次", "")
            Spacer(Modifier.height(7.dp))
            CompareRow("休息", "${yearSum.third}天", "")
            Spacer(Modifier.height(7.dp))
            CompareRow("周末上班", "$weekendWork 天", "")
        }
    }
}
