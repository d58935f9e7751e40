/*
 * Computes work hours and pay for a date range from the schedule, day details and pay settings in
 * AppState. The range method walks each day, turns leave days and worked days into PayDay records,
 * and then totals hours by day kind. It splits those hours into regular and overtime under either
 * the comprehensive or the standard system, then prices each bucket with the config rates. The
 * shiftHours and parseHm methods turn a shift type's periods into hours, and monthly only fixes
 * the month's first and last day. No state is kept between calls.
 */
package com.hz.roster.android.data

import com.hz.roster.WorkCalendar
import java.time.LocalDate

/**
 * 工时 / 工资 计算。费率、倍率、休息时长等参数来自 [AppState.payConfig]。
 *
 * 工时 = 班次各时段(start/end)分钟数之和 − 休息分钟；法定节假日 = [WorkCalendar.DayKind.HOLIDAY]。
 * 跨天区间（start>end，如 22:30–04:30）自动按跨天算。
 */
object WorkPay {

    fun monthly(state: AppState, year: Int, month: Int): PaySummary {
        val from = LocalDate.of(year, month, 1)
        // Both ends are inclusive in range, so for February 2024 this covers the 1st through the
        // 29th.
        val to = from.withDayOfMonth(from.lengthOfMonth())
        return range(state, from, to)
    }

    fun range(state: AppState, from: LocalDate, to: LocalDate): PaySummary {
        val cfg = state.payConfig

        // ① 逐天收集工时
        val days = mutableListOf<PayDay>()
        var leaveDays = 0
        var leaveHours = 0.0
        var leaveDeduction = 0.0
        var leavePaid = 0.0
        var d = from
        // Every path through the loop body must advance d; the leave branch advances it itself
        // before its continue.
        while (!d.isAfter(to)) {
            val code = state.shiftOf(d)
            val type = state.typeOf(code)
            val detail = state.detailOf(d)
            val onLeave = detail?.dayOff == true
            // A day counts as leave only when it has both a shift type and dayOff set; a dayOff
            // with no shift adds nothing anywhere.
            if (type != null && onLeave) {
                // ── 请假日：班次也"占"了，但不算出勤工时 ──
                val h = shiftHours(type, cfg.breakMinutes) // 名义工时（仍用于算"该付多少"）
                leaveDays += 1
                leaveHours += h
                val lt = state.detailOf(d)?.leaveType ?: ""
                // 按类型定付款比例
                val ratio = when (lt) {
                    "annual" -> 1.0   // 年假全额
                    "comp" -> 1.0     // 调休全额
                    "sick" -> cfg.sickPayRatio.coerceIn(0.0, 1.0)  // 病假按配置比例
                    else -> 0.0                // 其它类型不付
                }
                // Example: an 8h shift at rate 20 gives baseDaily 160; with sickPayRatio 0.6, 96
                // is paid and the deduction is 64 plus leavePenaltyPerDay plus
                // leavePenaltyRatio×160.
                val baseDaily = h * cfg.hourlyRate
                leavePaid += baseDaily * ratio
                // 扣款：未付部分 + 每日固定扣款 + 按比例扣款
                leaveDeduction += baseDaily * (1 - ratio)
                leaveDeduction += cfg.leavePenaltyPerDay + cfg.leavePenaltyRatio * baseDaily
                // Leave records carry 0 hours and isNight false, so the totals below add nothing
                // for them and the meal count skips them.
                days.add(PayDay(d, type.code, type.name, 0.0, 0.0, 0.0, false, WorkCalendar.kindOf(d), true, lt, baseDaily * ratio))
                d = d.plusDays(1)
                continue
            }
            if (type != null) {
                val rec = state.days.firstOrNull { it.date == d }
                // A day marked half gets half the shift's net hours; days that come to 0 hours get
                // no record at all.
                val h = shiftHours(type, cfg.breakMinutes, rec?.half == true)
                if (h > 0) {
                    val kind = WorkCalendar.kindOf(d)
                    days.add(
                        PayDay(
                            date = d, shiftCode = type.code, shiftName = type.name,
                            hours = h,
                            overtimeHours = 0.0,
                            holidayHours = if (kind == WorkCalendar.DayKind.HOLIDAY) h else 0.0,
                            isNight = type.code in cfg.nightCodes,
                            kind = kind
                        )
                    )
                }
            }
            d = d.plusDays(1)
        }

        // ② 按日类型汇总工时
        var overtimeHours = 0.0
        var holidayHours = 0.0
        var restDayHours = 0.0
        var workdayHours = 0.0
        var nightHours = 0.0

        days.forEach { day ->
            if (day.isNight) nightHours += day.hours
            when (day.kind) {
                WorkCalendar.DayKind.HOLIDAY -> holidayHours += day.hours
                WorkCalendar.DayKind.WEEKEND -> restDayHours += day.hours
                else -> workdayHours += day.hours
            }
        }

        // 加班按 标准工时制 还是 综合工时制 分别算：
        //  - 标准：工作日超 8h 部分算加班，休息日全算加班，节假日算法定。
        //  - 综合：周期内 (工作日+休息日) 超过月标准工时的部分才算加班。
        val regularHours: Double
        if (cfg.isComprehensive) {
            // 节假日按法定另算，不进上限
            val scheduled = workdayHours + restDayHours
            // Example: 150 workday hours plus 30 rest-day hours is 180; against a standard of 174
            // this gives 6 overtime hours and 174 regular. Holiday hours stay outside both.
            overtimeHours = (scheduled - cfg.monthlyStandardHours).coerceAtLeast(0.0)
            regularHours = scheduled - overtimeHours
        } else {
            val stdDaily = 8.0
            var reg = 0.0
            days.forEach { day ->
                when (day.kind) {
                    WorkCalendar.DayKind.HOLIDAY -> {} // 法定归入 holidayPay，不算进加班也不算进正常工时
                    WorkCalendar.DayKind.WEEKEND -> overtimeHours += day.hours // 休息日出勤全算加班
                    else -> { // 工作日：超 8h 的部分算加班，其余算正常工时
                        // Example: a 10h workday gives 2 overtime hours and 8 regular hours.
                        val ot = (day.hours - stdDaily).coerceAtLeast(0.0)
                        overtimeHours += ot
                        reg += (day.hours - ot)
                    }
                }
            }
            regularHours = reg
        }

        // Leave hours are not part of this total and are reported separately as leaveHours.
        val totalHours = regularHours + overtimeHours + holidayHours

        val r = cfg.hourlyRate
        val regularPay = regularHours * r + leavePaid   // 请假带薪部分（年假/调休/病假按比例）折入正常工时工资，不另立项
        val overtimePay = if (cfg.isComprehensive)
            overtimeHours * r * cfg.otMultiplier
        else
            overtimeHours * r * cfg.otMultiplier
        val holidayPay = holidayHours * r * cfg.holidayMultiplier
        val nightAllow = nightHours * cfg.nightExtraPerHour
        // 餐补按出勤班算：只算有工时（hours>0）且有班次代码的天，请假日不算
        val mealShiftCount = days.count { it.hours > 0 && it.shiftCode.isNotBlank() }
        val mealAllow = mealShiftCount * cfg.mealPerShift
        val total = regularPay + overtimePay + holidayPay + nightAllow + mealAllow

        return PaySummary(
            from = from, to = to,
            totalHours = totalHours, regularHours = regularHours, overtimeHours = overtimeHours,
            holidayHours = holidayHours, nightHours = nightHours, mealShifts = mealShiftCount,
            regularPay = regularPay, overtimePay = overtimePay, holidayPay = holidayPay,
            nightPay = nightAllow, mealPay = mealAllow, totalPay = total,
            days = days, standardHours = cfg.monthlyStandardHours,
            leaveDays = leaveDays, leaveHours = leaveHours, leaveDeduction = leaveDeduction, leavePaid = leavePaid
        )
    }

    /** `"07:00"`/`"13:00"` → 当天分钟数。非法串返回 null。 */
    fun parseHm(t: String?): Int? {
        val parts = t?.trim()?.split(":") ?: return null
        // Only strings with exactly one colon pass, and the range check then rejects values such
        // as "24:00".
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /** 班次工时（小时）：各时段时长求和（跨天按 +24h）→ −休息 → [half] 时折半。 */
    fun shiftHours(type: ShiftTypeDto, breakMinutes: Int, half: Boolean = false): Double {
        // 多时段求和：一天跨多段（如 07–12, 14–17）加总
        var minutes = 0
        for (p in type.effectivePeriods) {
            val s = parseHm(p.start) ?: continue
            val e = parseHm(p.end) ?: continue
            // Example: 22:30–04:30 gives s=1350 and e=270, so 1440+270−1350 is 360 minutes. Equal
            // start and end count as 0 minutes, not a full day.
            minutes += if (e >= s) e - s else 24 * 60 + e - s // 跨天
        }
        // Periods that fail to parse are skipped, and a shift with no usable period returns 0
        // before any break is subtracted.
        if (minutes <= 0) return 0.0
        // The break is taken once per shift, not once per period. Example: 07–12 plus 14–17 is 480
        // minutes; a 60-minute break leaves 7h, or 3.5h when half.
        val net = (minutes - breakMinutes).coerceAtLeast(0)
        val h = net / 60.0
        return if (half) h / 2 else h
    }
}
