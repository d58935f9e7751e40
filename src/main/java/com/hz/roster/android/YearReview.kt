/*
 * Builds a year-in-review summary of one year's shifts, using only the local AppState. dueYear
 * decides whether a review should be offered today, and it calls statsOf for that. statsOf first
 * collects the year's non-blank shift codes into a date-ordered map. Every later count, monthly
 * bucket, streak, holiday total and pay figure is derived from that map. Shift kinds are
 * recognised by substring: "休" marks rest, "夜" marks night and "下" marks after-night.
 */
package com.hz.roster.android

import androidx.compose.ui.graphics.Color
import com.hz.roster.WorkCalendar
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.WorkPay
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 「年度回顾」：按年度汇总用户的排班统计。
 *
 * 只基于本地 AppState。
 */
object YearReview {

    /** 生成年度回顾所需的最少排班天数。 */
    private const val MIN_RECORDED_DAYS = 1

    /**
     * Immutable result of statsOf. The first eighteen fields are passed by position and the
     * dashboard fields by name. The monthly lists are indexed 0 for January through 11 for
     * December.
     */
    data class Stats(
        val year: Int,
        val companionDays: Int,     // 陪伴天数：首次打开与最早排班中较早者 → 今天（自然日），至少为排班天数
        val scheduledDays: Int, // 当年有排班的自然日数
        val importedDays: Int,        // state.days 中当年的记录天数
        val derivedDays: Int,         // 排班天数 − 导入天数（不小于 0）
        val nightCount: Int,      // 夜班日数（含"夜"）
        val restCount: Int,       // 休息日数（含"休"）
        val workDays: Int,        // 上班日数（不含"休"）
        val dayShiftCount: Int, // 白班 = 上班日 − 夜班 − 下夜（不小于 0）
        val afterNightCount: Int,    // 下夜（含"下"）
        val longestStreak: Int,   // 全年最长连上天数（连续上班不休）
        val streakNightCount: Int,   // 最长连上里的夜班天数
        val holidayOnDuty: Int,   // 法定节假日值班天数
        val holidayNames: List<String>, // 值班过的节假日名（去重）
        val swapCount: Int,       // 当年换班次数
        val logCount: Int,        // 全年有备注的日志条数
        val busiestMonth: Int,    // 全年最忙月（夜班最多）
        val busiestMonthNight: Int,
        // —— 看板用维度 ——
        val monthlyWorking: List<Int> = List(12) { 0 }, // 12 个月的上班天数分布
        val slices: List<Slice> = emptyList(), // 班种占比
        val monthlyNight: List<Int> = List(12) { 0 },   // 12 个月的夜班分布
        val topSegments: List<StreakSeg> = emptyList(), // 最长的 3 段连上（按长度降序）
        val monthlyRecorded: List<Int> = List(12) { 0 }, // 12 个月的记录天数分布
        val spanDays: Int = 0,   // 首条到末条排班的跨度天数（含首尾）
        // ── 工时 / 劳务费 ──（hasPayRate = 时薪 > 0）
        val totalHours: Double = 0.0,
        val nightHours: Double = 0.0,
        val overtimeHours: Double = 0.0,
        val totalPay: Double = 0.0,
        val nightPay: Double = 0.0,
        val hasPayRate: Boolean = false,
    ) {
        /** 派生：夜班间隔天数 = 合计上班天数 / 夜班天数（整除） */
        val nightEvery get() = if (nightCount > 0 && workTotal > 0) workTotal / nightCount else 0
        /** 合计上班天数 = 白班 + 夜班 + 下夜 */
        val workTotal get() = dayShiftCount + nightCount + afterNightCount
        /** 周均上班天数 = 合计上班天数 / (跨度天数 / 7)，仅判 spanDays>0 时算 */
        val avgPerWeek get() = if (spanDays > 0 && workTotal > 0) workTotal / (spanDays / 7.0) else 0.0
    }

    /**
     * One share of the shift-mix breakdown, with one entry per distinct shift code.
     */
    data class Slice(
        val code: String,   // 班种代码
        val name: String,   // 班种名字（无班种类型时用代码）
        val count: Int,     // 天数
        val color: Color,   // 班种色（缺省为灰）
    )

    /**
     * One run of consecutive work days: its length, the night days within it, and the month and
     * day on which it started.
     */
    data class StreakSeg(val len: Int, val nights: Int, val month: Int, val day: Int)

    /**
     * 在 12 月 20 日至次年 1 月 10 日之间，若该年度回顾尚未展示且当年有排班，
     * 返回应展示的年份，否则返回 null。
     */
    fun dueYear(state: AppState, today: LocalDate): Int? {
        /**
         * The window wraps the new year, from December 20 through January 10 inclusive.
         */
        val inWindow = (today.monthValue == 12 && today.dayOfMonth >= 20) ||
            (today.monthValue == 1 && today.dayOfMonth <= 10)
        if (!inWindow) return null
        /**
         * On 2025-01-05 this gives 2024, because a January date reviews the year that just ended.
         */
        val year = if (today.monthValue == 12) today.year else today.year - 1
        /**
         * The shown marker is stored as the year's string, so each year's review is offered at
         * most once.
         */
        if (state.yearReviewShown == year.toString()) return null
        /**
         * A year with no non-blank shift codes makes statsOf return null, so no review is offered.
         */
        val stats = statsOf(state, year) ?: return null
        if (stats.scheduledDays < MIN_RECORDED_DAYS) return null
        return year
    }

    /**
     * Returns null when no day of the year has a non-blank shift code. Otherwise the first and
     * last keys of the map below give the year's first and last scheduled days.
     */
    fun statsOf(state: AppState, year: Int): Stats? {
        // 收集当年每天的非空班次代码（按日期顺序）
        val days = generateSequence(LocalDate.of(year, 1, 1)) { if (it < LocalDate.of(year, 12, 31)) it.plusDays(1) else null }
            .mapNotNull { day -> state.shiftOf(day)?.takeIf { it.isNotBlank() }?.let { day to it } }
            .toMap(LinkedHashMap())
        // Every statement after this relies on days being non-empty, including first(), last() and
        // the !! on busiest.
        if (days.isEmpty()) return null
        val scheduledDays = days.size
        val importedDays = state.days.count { it.year == year }
        // Clamped at zero, so 40 imported days against 35 scheduled days gives 0.
        val derivedDays = (scheduledDays - importedDays).coerceAtLeast(0)

        // 单遍统计计数与月度分桶
        var nightCount = 0; var restCount = 0; var afterNightCount = 0
        val monthly = MutableList(12) { 0 }
        val monthlyNightArr = MutableList(12) { 0 }
        val monthlyRec = MutableList(12) { 0 }   // 每个月的记录天数
        // A code containing both "休" and "夜" is counted in restCount and also in nightCount.
        for ((d, s) in days) {
            val mi = d.monthValue - 1; monthlyRec[mi]++
            if ("休" in s) restCount++ else monthly[mi]++
            if ("夜" in s) {
                nightCount++
                monthlyNightArr[mi]++
            }
            if ("下" in s) afterNightCount++
        }
        val workDays = days.values.count { "休" !in it }
        // Example: 20 work days, 8 nights and 5 after-nights give 7 day shifts. The clamp keeps
        // the result at 0 when the counts overlap.
        val dayShiftCount = (workDays - nightCount - afterNightCount).coerceAtLeast(0)

        // Inclusive span: scheduled days from January 3 to January 9 give 6 + 1 = 7.
        val spanDays = ChronoUnit.DAYS.between(days.keys.first(), days.keys.last()).toInt() + 1

        // 班种占比：按班种 code 分组计数，按数降序
        val slices = days.values
            .groupingBy { it }.eachCount()
            .map { (code, n) ->
                val ty = state.typeOf(code)
                // Uses the type's name when a type exists, otherwise the code itself. The colour
                // falls back to the grey constant when parseColor yields null.
                Slice(code, ty?.name ?: code, n, parseColor(ty?.color) ?: Color(0xFF8A8F9A))
            }
            .sortedByDescending { it.count }

        // 连上：遍历有序日期计算连续上班段，记下最长段及其夜班数
        var cur = 0; var curNight = 0; var maxStreak = 0; var maxNight = 0
        var prev: LocalDate? = null
        var segStart: LocalDate? = null
        val segs = mutableListOf<StreakSeg>()
        // Records the open run only when one is in progress, so repeated calls after a rest day or
        // a gap add nothing.
        fun flushSeg() { if (segStart != null && cur > 0) segs += StreakSeg(cur, curNight, segStart!!.monthValue, segStart!!.dayOfMonth) }
        for ((d, s) in days) {
            val isWork = "休" !in s; val isNight = "夜" in s
            // A streak continues only when the previous scheduled day is a work day one day earlier.
            // A date with no shift is absent from the map, so a gap breaks the streak just as a
            // rest day does.
            if (isWork) { if (cur > 0 && prev != null && ChronoUnit.DAYS.between(prev, d) == 1L) { cur++; if (isNight) curNight++ } else { flushSeg(); cur = 1; curNight = (if (isNight) 1 else 0); segStart = d }; if (cur > maxStreak) { maxStreak = cur; maxNight = curNight } }
            else { flushSeg(); cur = 0; curNight = 0; segStart = null }
            // prev tracks the last scheduled date, not the last work date, so a rest day followed
            // by work still starts a new run.
            prev = d
        }; flushSeg()
        // The sort is stable, so runs of equal length stay in date order.
        val topSegments = segs.sortedByDescending { it.len }.take(3)

        // 法定节假日值班（非休息）天数与节日名（去重）
        val onDutyHoliday = days.filter { (d, s) -> WorkCalendar.holidayName(d) != null && "休" !in s }
        val holidayDays = onDutyHoliday.size
        // Names keep first-seen order, so a holiday spanning several on-duty days appears once.
        val holidayNames = onDutyHoliday.keys.mapNotNull { WorkCalendar.holidayName(it) }.distinct()

        // 最忙月：按月分组，取夜班最多的月份（并列取最早）
        val byMonth = days.entries.groupBy { it.key.monthValue }
        // Months are grouped in date order and maxByOrNull keeps the first maximum, so ties go to
        // the earliest month. If there are no nights at all, the first scheduled month wins with
        // 0.
        val busiest = byMonth.maxByOrNull { (_, m) -> m.count { it.value.contains("夜") } }!!

        // 陪伴天数：首次打开与最早排班中较早者 → 今天（自然日），至少为排班天数
        val firstOpenDate = runCatching { LocalDate.parse(state.eggFirstOpen) }.getOrNull()
        // The earliest entry in state.days, whatever its year.
        val listFirstDay = state.days.minByOrNull { it.date }?.date
        val anchorDate = listOfNotNull(firstOpenDate, listFirstDay).minOrNull()
        val companionDays = if (anchorDate != null) {
            // This uses the system clock, not dueYear's today argument. Example: an anchor 10 days
            // ago with 30 scheduled days gives 30.
            ChronoUnit.DAYS.between(anchorDate, LocalDate.now()).toInt().coerceAtLeast(scheduledDays)
        } else {
            scheduledDays
        }

        // 工时 / 劳务费：按排班区间汇总；汇总没有夜班工时但有夜班时，按夜班班种时长补算
        val pay = runCatching { WorkPay.range(state, days.keys.first(), days.keys.last()) }.getOrNull()
        // Any exception from WorkPay.range leaves pay null, and then every pay figure becomes 0.
        val totalHours = pay?.totalHours ?: 0.0
        val nightHours = run {
            val base = pay?.nightHours ?: 0.0
            // The recomputation runs only when the range reports no night hours but night shifts
            // exist. Codes without a shift type contribute nothing.
            if (base <= 0.0 && nightCount > 0) {
                // 复算夜班部分：遍历夜班，累加各班种的班次时长
                var sum = 0.0
                for ((_, code) in days) {
                    if (code.contains("夜")) {
                        val ty = state.typeOf(code)
                        if (ty != null) sum += WorkPay.shiftHours(ty, state.payConfig.breakMinutes, false)
                    }
                }
                sum
            } else base
        }
        val overtimeHours = pay?.overtimeHours ?: 0.0
        val totalPay = pay?.totalPay ?: 0.0
        val nightPay = pay?.nightPay ?: 0.0
        // Pay figures are still filled in when this is false; the flag only records whether the
        // rate is positive.
        val hasPayRate = state.payConfig.hourlyRate > 0

        // 互换 / 日志：按年份统计
        val swapCount = state.swaps.count { it.date.startsWith(year.toString()) }
        // Counts only entries with a non-blank note in the given year. Swaps above match the year
        // as a prefix of their date string.
        val logCount = state.details.count { it.year == year && it.note.isNotBlank() }
        return Stats(year, companionDays, scheduledDays, importedDays, derivedDays,
            nightCount, restCount, workDays,
            dayShiftCount, afterNightCount, maxStreak, maxNight,
            holidayDays, holidayNames, swapCount, logCount,
            busiest.key, busiest.value.count { it.value.contains("夜") },
            monthlyWorking = monthly, slices = slices, monthlyNight = monthlyNightArr,
            topSegments = topSegments, monthlyRecorded = monthlyRec, spanDays = spanDays,
            totalHours = totalHours, nightHours = nightHours, overtimeHours = overtimeHours,
            totalPay = totalPay, nightPay = nightPay, hasPayRate = hasPayRate)
    }
}
