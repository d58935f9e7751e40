package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import java.time.LocalDate
import java.time.YearMonth

// ===== 统计屏 =====
private data class Bucket(val code: String, val name: String, val count: Int, val color: Color)
// 连班统计：只算工作班，按日期去重排序，相邻日期（间隔 ≤1 天）合并成一段。
private data class StreakRun(val start: LocalDate, val end: LocalDate, val days: Int)

private fun streakRuns(state: AppState, startDate: LocalDate, endDate: LocalDate): List<StreakRun> {
    /**
     * Only keys of shiftsByDate inside [startDate, endDate] with a working effective shift are
     * kept. A rest day or a date with no entry therefore breaks a streak.
     */
    val dates = state.shiftsByDate.keys
        .filter { !it.isBefore(startDate) && !it.isAfter(endDate) && isShiftCodeWorking(state.effectiveShift(it)?.shiftCode) }
        .distinct()
        .sorted()
    val runs = mutableListOf<StreakRun>()
    var runStart: LocalDate? = null
    var runEnd: LocalDate? = null
    for (d in dates) {
        if (runEnd == null) {
            runStart = d
            runEnd = d
        } else if (!d.isAfter(runEnd!!.plusDays(1))) {
            runEnd = d
        } else {
            // The length counts both ends: the 3rd to the 5th is 5 − 3 + 1 = 3 days.
            runs.add(StreakRun(runStart!!, runEnd!!, (runEnd!!.toEpochDay() - runStart!!.toEpochDay() + 1).toInt()))
            runStart = d
            runEnd = d
        }
    }
    /**
     * The last open run is added only here. Without this line the final streak would be dropped.
     * An empty date list yields no runs.
     */
    if (runEnd != null) runs.add(StreakRun(runStart!!, runEnd!!, (runEnd!!.toEpochDay() - runStart!!.toEpochDay() + 1).toInt()))
    return runs
}

// 自定义区间统计。
private fun computeRangeStats(state: AppState, start: LocalDate?, end: LocalDate?): MonthStats {
    var total = 0.0
    var nightCount = 0
    // 逐月取日历，只保留区间内的日期。
    var first: LocalDate? = null
    var prev: LocalDate? = null
    val dows = mutableMapOf<LocalDate, Int>()
    if (start != null && end != null) {
        var m = YearMonth.from(start)
        val lastM = YearMonth.from(end)
        while (!m.isAfter(lastM)) {
            calendarMonth(state, m.year, m.monthValue).forEach { day ->
                if (day.date.isBefore(start) || day.date.isAfter(end)) return@forEach
                if (first == null) first = day.date
                prev = day.date
                dows[day.date] = day.dayOfWeek
                if (isShiftCodeWorking(day.effective?.shiftCode)) {
                    total += ShiftTimeCalculator.durationHours(day.effective)
                    if (day.effective?.isNightShift == true) nightCount++
                }
            }
            m = m.plusMonths(1)
        }
    }
    // first and prev hold the first and last in-range dates seen. The streak search and the day
    // span cover only those dates. If either bound is null, or start is after end, no day is
    // visited and every count stays 0.
    val runs = if (first != null && prev != null) streakRuns(state, first!!, prev!!) else emptyList()
    val totalDays = if (first != null && prev != null) (prev!!.toEpochDay() - first!!.toEpochDay() + 1).toInt() else 0
    return MonthStats(
        totalHours = total,
        shiftLabel = "班次",
        buckets = emptyList(),
        totalDays = totalDays,
        workDays = 0,
        nightShifts = nightCount,
        legalStatus = legalStatusFromHours(total / 30.0),
        maxStreak = runs.maxOfOrNull { it.days } ?: 0,
        streakCount = runs.size,
        dayCounts = dows,
    )
}

// 一个月（按日聚合）：小时 = Σ 当天班次时长，出勤 = 当天是工作班的天，连班也按天
private fun computeStats(state: AppState, year: Int, month: Int): MonthStats? {
    val days = calendarMonth(state, year, month)
    if (days.isEmpty()) return null
    var total = 0.0
    var work = 0
    var night = 0
    val byCode = mutableMapOf<String, Int>()
    days.forEach { day ->
        val shift = day.effective
        // 出勤/日均/饼图只算工作班。
        if (isShiftCodeWorking(shift?.shiftCode)) {
            total += ShiftTimeCalculator.durationHours(shift)
            work++
            byCode[shift!!.shiftCode] = (byCode[shift.shiftCode] ?: 0) + 1
            if (shift.isNightShift) night++
        }
    }
    val rank = mapOf("DY" to 0, "X" to 1, "M" to 2, "P" to 3, "L" to 4)
    // Codes listed in rank come first, in that fixed order. Any other code ranks 9 and sorts after
    // them. Ties go to the larger count first.
    val buckets = byCode.entries
        .sortedWith(compareBy({ rank[it.key] ?: 9 }, { -it.value }))
        .map { Bucket(it.key, shortName(it.key), it.value, codeColor(it.key)) }
    val dayCounts = days.associate { it.date to it.dayOfWeek }
    // Streaks are searched from the month's first to its last calendar day. This relies on
    // calendarMonth returning days in date order.
    val runs = streakRuns(state, days.first().date, days.last().date)
    return MonthStats(
        totalHours = total,
        shiftLabel = "班次",
        buckets = buckets,
        totalDays = days.size,
        workDays = work,
        nightShifts = night,
        legalStatus = legalStatusFromHours(total / 1.5),
        maxStreak = runs.maxOfOrNull { it.days } ?: 0,
        streakCount = runs.size,
        dayCounts = dayCounts,
    )
}

// 某季度的 3 个月拼起来统计。
private fun computeQuarterStats(state: AppState, year: Int, month: Int): MonthStats? {
    val base = YearMonth.of(year, month)
    val months = (0 until 3).map { calendarMonth(state, base.plusMonths(it.toLong()).year, base.plusMonths(it.toLong()).monthValue) }
        .filter { it.isNotEmpty() }
    if (months.isEmpty()) return null
    var total = 0.0
    var work = 0
    var night = 0
    val byCode = mutableMapOf<String, Int>()
    val dayCounts = mutableMapOf<LocalDate, Int>()
    var totalDays = 0
    months.forEach { days ->
        totalDays += days.size
        days.forEach { day ->
            // 出勤/日均/饼图只算工作班。
            if (isShiftCodeWorking(day.effective?.shiftCode)) {
                total += day.workTimeHours
                work++
                byCode[day.effective!!.shiftCode] = (byCode[day.effective.shiftCode] ?: 0) + 1
                if (day.effective.isNightShift) night++
                day.date?.let { dayCounts[it] = day.dayOfWeek }
            }
        }
    }
    val rank = mapOf("DY" to 0, "X" to 1, "M" to 2, "P" to 3, "L" to 4)
    val buckets = byCode.entries
        .sortedWith(compareBy({ rank[it.key] ?: 9 }, { -it.value }))
        .map { Bucket(it.key, shortName(it.key), it.value, codeColor(it.key)) }
    // Streaks span from the first day of the first non-empty month to the last day of the last
    // one.
    val runs = streakRuns(state, months.first().first().date, months.last().last().date)
    // The quarter total is divided by 3 before grading, so 480 hours are graded as 160.
    return MonthStats(total, "班次", buckets, totalDays, work, night, legalStatusFromHours(total / 3.0), runs.maxOfOrNull { it.days } ?: 0, runs.size, dayCounts)
}

// 某年 12 个月拼起来统计。
private fun computeYearStats(state: AppState, year: Int): MonthStats? {
    val months = (1..12).map { calendarMonth(state, year, it) }.filter { it.isNotEmpty() }
    if (months.isEmpty()) return null
    var total = 0.0
    var work = 0
    var night = 0
    val byCode = mutableMapOf<String, Int>()
    val dayCounts = mutableMapOf<LocalDate, Int>()
    var totalDays = 0
    months.forEach { days ->
        totalDays += days.size
        // In the year view, bucket counts and total hours come from TotalsBarCalculator once per
        // month. Work days and night shifts are counted per day below.
        TotalsBarCalculator.totalsBar(days).forEach { e -> byCode[e.name] = (byCode[e.name] ?: 0) + e.days }
        total += TotalsBarCalculator.totalHours(days)
        days.forEach { day ->
            if (isShiftCodeWorking(day.effective?.shiftCode)) {
                work++
                if (day.effective!!.isNightShift) night++
                day.date?.let { dayCounts[it] = day.dayOfWeek }
            }
        }
    }
    val rank = mapOf("DY" to 0, "X" to 1, "M" to 2, "P" to 3, "L" to 4)
    val buckets = byCode.entries
        .sortedWith(compareBy({ rank[it.key] ?: 9 }, { -it.value }))
        .map { Bucket(it.key, shortName(it.key), it.value, codeColor(it.key)) }
    val runs = streakRuns(state, months.first().first().date, months.last().last().date)
    // The year total is divided by 360 before grading, so 1800 hours are graded as 5.0.
    return MonthStats(total, "班次", buckets, totalDays, work, night, legalStatusFromHours(total / (30 * 12).toDouble()), runs.maxOfOrNull { it.days } ?: 0, runs.size, dayCounts)
}

@Composable
private fun StatsBody(state: AppState, base: LocalDate, range: Int, offset: Int, customStart: LocalDate?, customEnd: LocalDate?, onOpenPayConfig: () -> Unit = {}) {
    // 月/季/年按 offset 推移；自定义区间取区间终点。
    val viewDate = when (range) {
        1 -> base.plusMonths((offset * 3).toLong())
        2 -> base.plusYears(offset.toLong())
        0 -> base.plusMonths(offset.toLong())
        else -> customEnd
    }
    var selCode by remember { mutableStateOf("") }   // 选中高亮的班次 code
    // offset is not a key, but viewDate is derived from it, so moving the period still recomputes
    // the stats.
    val stats = remember(state, viewDate, range, customStart, customEnd) {
        when (range) {
            // 季度从所在季度的首月开始算
            1 -> computeQuarterStats(state, viewDate!!.year, (viewDate.monthValue - 1) / 3 * 3 + 1)
            2 -> computeYearStats(state, viewDate!!.year)
            0 -> computeStats(state, viewDate!!.year, viewDate.monthValue)
            else -> computeRangeStats(state, customStart, customEnd)
        }
    }!!
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
    ) {
        Spacer(Modifier.height(8.dp))

        // 发薪卡只在月模式显示
        if (range == 0) {
            PayCard(state, viewDate!!.year, viewDate.monthValue, onOpenPayConfig)
            Spacer(Modifier.height(12.dp))
        }
        // 自定义区间不显示趋势卡
        if (range != 3) {
            TrendCard(state, viewDate!!)
            Spacer(Modifier.height(12.dp))
        }
        InsightCards(state, viewDate!!, range, customStart, customEnd)
        Spacer(Modifier.height(12.dp))

        // 总工时卡
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(AppCard)
                .padding(20.dp)
        ) {
            Text("总工时", fontSize = 12.sp, color = AppInk3)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    formatHours(stats.totalHours),
                    fontSize = 40.sp, fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-1.8).sp, color = AppInk
                )
                Spacer(Modifier.width(5.dp))
                Text("小时", fontSize = 14.sp, color = AppInk2, modifier = Modifier.padding(bottom = 7.dp))
            }
            Spacer(Modifier.height(4.dp))
            Text(
                if (stats.workDays > 0) "共 ${stats.workDays} 天出勤 · 日均 ${formatHours(stats.totalHours / stats.workDays)} 小时" else "本月没有计入工时的班次",
                fontSize = 12.sp, color = AppInk2
            )
        }

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MiniStat("出勤", stats.workDays.toString(), "天", Modifier.weight(1f))
            MiniStat("夜班", stats.nightShifts.toString(), "次", Modifier.weight(1f))
            // The value is clamped at 0 so the rest tile never shows a negative count.
            MiniStat("休息", maxOf(stats.totalDays - stats.workDays, 0).toString(), "天", Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MiniStat("最长连班", stats.maxStreak.toString(), "天", Modifier.weight(1f))
            MiniStat("连班段", stats.streakCount.toString(), "次", Modifier.weight(1f))
        }

        Spacer(Modifier.height(18.dp))
        Text("班次分布", fontSize = 12.sp, color = AppInk3, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(AppCard)
                .padding(20.dp)
        ) {
            if (stats.buckets.isEmpty()) {
                Text("本月没有排班记录", fontSize = 13.sp, color = AppInk3)
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(contentAlignment = Alignment.Center) {
                        Donut(stats, selCode)
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("${stats.totalDays}", fontSize = 21.sp, fontWeight = FontWeight.SemiBold, color = AppInk)
                            Text("天", fontSize = 10.sp, color = AppInk3)
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        stats.buckets.forEach { b ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(
                                        if (selCode == b.code) AppChip else Color.Transparent
                                    )
                                    .clickable { selCode = if (selCode == b.code) "" else b.code }
                                    .padding(horizontal = 6.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(b.color))
                                Spacer(Modifier.width(8.dp))
                                Text(b.name, fontSize = 12.sp, color = AppInk2, modifier = Modifier.weight(1f))
                                Text("${b.count} 天", fontSize = 12.sp, color = AppInk, fontWeight = FontWeight.Medium)
                                Text(
                                    " · ${(100f * b.count / stats.totalDays.coerceAtLeast(1)).toInt()}%",
                                    fontSize = 11.sp, color = AppInk3, modifier = Modifier.width(46.dp),
                                    textAlign = TextAlign.End
                                )
                            }
                        }
                    }
                }
            }
        }

        // 排班规律反馈
        state.cycle?.let { cycle ->
            Spacer(Modifier.height(14.dp))
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(AppCard)
                    .padding(16.dp)
            ) {
                Text("排班规律", fontSize = 12.sp, color = AppInk3)
                Spacer(Modifier.height(6.dp))
                Text(cycle.describe(), fontSize = 14.sp, color = AppInk, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                // 年月超出合理范围时回退到当前年月
                val rosterY = if (state.rosterYear in 1970..3000) state.rosterYear else LocalDate.now().year
                val rosterM = if (state.rosterMonth in 1..12) state.rosterMonth else LocalDate.now().monthValue
                Text(
                    "依据 ${rosterY} 年 ${rosterM} 月的数据识别，吻合 ${cycle.percent()}%",
                    fontSize = 11.5.sp,
                    color = AppInk3
                )
            }
        }

        Spacer(Modifier.height(96.dp))   // 底部留白
    }
}
