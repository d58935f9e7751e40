package com.hz.roster.android.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import com.hz.roster.AlarmAction
import com.hz.roster.AlarmRule
import com.hz.roster.PlannedAlarm
import com.hz.roster.android.CalendarExport
import com.hz.roster.android.MainActivity
import com.hz.roster.android.data.AlarmDto
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.Diagnostics
import com.hz.roster.android.data.effectiveRules
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * 闹钟引擎：把 [planAlarms] 计算出的计划注册到 AlarmManager。
 *
 * 可靠性做法：
 * - setAlarmClock()：系统最高优先级的精确闹钟，Doze 模式下仍会触发，且会在状态栏显示闹钟图标；
 * - 优先精确；无精确权限时降级 setAndAllowWhileIdle。
 */
object AlarmScheduler {

    /**
     * Fixed request code for the daily check PendingIntent; it differs from SNOOZE_CODE, so
     * re-arming one does not replace the other.
     */
    private const val DAILY_CHECK_CODE = 990001

    /** 默认规则：上班提醒(上班前60分) + 夜班提醒(夜班前90分) + 下班交接提醒(下班前30分) */
    fun defaultRules(): List<AlarmRule> = listOf(
        AlarmRule("r1", "上班提醒", AlarmRule.Anchor.START, offsetMinutes = -60),
        AlarmRule("r2", "夜班提前 90 分钟", AlarmRule.Anchor.START, offsetMinutes = -90, shiftContains = setOf("夜")),
        AlarmRule("r3", "下班交接提醒", AlarmRule.Anchor.END, offsetMinutes = -30, shiftContains = setOf("下")),
    )

    /** 规则闹钟 + 用户闹钟 + 待办提醒，按触发时间排序；同一时刻用户响铃闹钟优先于规则响铃。*/
    fun planAlarms(state: AppState, days: Int = 14): List<PlannedAlarm> {
        // With no data every planner returns nothing, so rescheduleAll then only cancels.
        if (!state.hasData) return emptyList()
        val now = LocalDateTime.now()
        val from = now.toLocalDate()
        // until is inclusive: with days = 14, the window runs from today through today plus 13
        // days.
        val until = from.plusDays(days - 1L)
        val result = mutableListOf<PlannedAlarm>()
        // 从昨天开始扫描：昨天跨夜班次的下班提醒与免打扰结束可能落在今天
        result += planRuleAlarms(state, from.minusDays(1), until, now)
        // 从两天前开始扫描：带日偏移的用户闹钟可能落到今天之后
        val userAlarms = planUserAlarms(state, from.minusDays(2), until, now)
        // These are the minutes already claimed by user ring alarms. A rule ring alarm at the same
        // triggerAt is removed, so the user's label and sound win. Silent-on and silent-off
        // entries are kept even when their times collide.
        val taken = userAlarms.filter { it.action == AlarmAction.RING }.map { it.triggerAt }.toSet()
        result.removeAll { it.action == AlarmAction.RING && it.triggerAt in taken }
        result += userAlarms
        result += planTodoReminders(state, until, now)
        return result.sortedBy { it.triggerAt }
    }

    /**
     * Walks each day from from through until. It skips days off and days whose shift type has
     * neither periods nor an end time. For every effective rule on a day, it emits ring alarms
     * before the period start or end chosen by the rule. When the app-wide DND switch is on, it
     * also emits a silent-on event at the shift start or end and a silent-off event at the rule's
     * DND end time.
     */
    private fun planRuleAlarms(
        state: AppState,
        from: LocalDate,
        until: LocalDate,
        now: LocalDateTime,
    ): List<PlannedAlarm> {
        // When every rule is disabled, the method returns before effectiveRules is ever consulted.
        if (state.rules.none { it.enabled }) return emptyList()
        val out = mutableListOf<PlannedAlarm>()
        var d = from
        while (!d.isAfter(until)) {
            if (state.detailOf(d)?.dayOff == true) {
                d = d.plusDays(1)
                continue
            }
            val code = state.shiftOf(d)
            val t = code?.let { state.typeOf(it) }
            if (code != null && t != null && (t.effectivePeriods.isNotEmpty() || t.endTime != null)) {
                // startBase and endBase come from the whole shift (first start, and last end
                // falling back to endTime). They feed only the DND events; ring alarms use the
                // period picked by the rule.
                val startBase = t.firstStart?.let { LocalDateTime.of(d, parseHm(it)) }
                var endBase = (t.lastEnd ?: t.endTime)?.let { LocalDateTime.of(d, parseHm(it)) }
                // 跨夜班次：下班时刻不晚于上班时刻时顺延到次日
                if (endBase != null && startBase != null && !endBase.isAfter(startBase)) {
                    // Example: start 20:00 and end 08:00 on the 5th give an end of 08:00 on the
                    // 6th.
                    endBase = endBase.plusDays(1)
                }
                for (rule in effectiveRules(state.rules, code, d).values) {
                    val base: LocalDateTime? = when (rule.event) {
                        "before_start" -> {
                            val ps = t.effectivePeriods
                            if (ps.isEmpty()) {
                                null
                            } else {
                                val idx = rule.periodIndex
                                // A null periodIndex, or one past the end of the list, falls back
                                // to the first period for start events and to the last period for
                                // end events.
                                val p = if (idx != null && idx < ps.size) ps[idx] else ps.first()
                                LocalDateTime.of(d, parseHm(p.start))
                            }
                        }
                        "before_end", "after_end" -> {
                            val ps = t.effectivePeriods
                            if (ps.isEmpty()) {
                                // With no periods, an end event uses endBase, while a start event
                                // yields null and the rule is skipped for that day.
                                endBase
                            } else {
                                val idx = rule.periodIndex
                                val p = if (idx != null && idx < ps.size) ps[idx] else ps.last()
                                var end = LocalDateTime.of(d, parseHm(p.end))
                                val segStart = LocalDateTime.of(d, parseHm(p.start))
                                // Each period handles midnight on its own: a 22:00–06:00 segment
                                // ends at 06:00 on the next day.
                                if (!end.isAfter(segStart)) end = end.plusDays(1)
                                end
                            }
                        }
                        else -> null
                    }
                    if (base == null) continue
                    if (rule.actionRemind) {
                        for (minutes in rule.remindMinutesAll) {
                            // Every reminder offset is subtracted from the same base. A base of
                            // 08:00 with offsets 30 and 10 gives 07:30 and 07:50; triggers that
                            // are not after now are dropped.
                            val trigger = base.minusMinutes(minutes.toLong())
                            if (trigger.isAfter(now)) {
                                out += PlannedAlarm(
                                    trigger, d, code, t.name,
                                    if (rule.event == "before_start") AlarmRule.Anchor.START else AlarmRule.Anchor.END,
                                    AlarmAction.RING, rule.name, rule.ringtone,
                                )
                            }
                        }
                    }
                    // DND ignores periodIndex and always uses the whole-shift start or end.
                    val dndBase = if (rule.event == "before_start") startBase else endBase
                    if (rule.actionDnd && dndBase != null && state.dndEnabled) {
                        val on = dndBase
                        // The off time is the rule's DND end time on the day DND starts, moved one
                        // day later when it is not after the start. For example, on at 22:00 with
                        // an end of 07:00 gives off at 07:00 the next day.
                        var off = LocalDateTime.of(on.toLocalDate(), LocalTime.of(rule.dndEndHour, rule.dndEndMinute))
                        if (!off.isAfter(on)) off = off.plusDays(1)
                        // On and off are checked separately, so a DND window that is already
                        // running still schedules its off event.
                        if (on.isAfter(now)) {
                            out += PlannedAlarm(
                                on, d, code, t.name, AlarmRule.Anchor.END, AlarmAction.SILENT_ON,
                                "${rule.name} · 免打扰开始",
                            )
                        }
                        if (off.isAfter(now)) {
                            // The off event is dated by its own day, not by the shift day d.
                            out += PlannedAlarm(
                                off, off.toLocalDate(), code, t.name, AlarmRule.Anchor.END, AlarmAction.SILENT_OFF,
                                "${rule.name} · 免打扰结束",
                            )
                        }
                    }
                }
            }
            d = d.plusDays(1)
        }
        // 同一时刻只保留一条，响铃优先于勿扰切换
        return out
            .sortedWith(compareBy({ it.triggerAt }, { if (it.action == AlarmAction.RING) 0 else 1 }))
            .distinctBy { it.triggerAt }
    }

    /** 解析 "HH:mm" 或 "HH:mm:ss"，只取时和分。*/
    private fun parseHm(s: String): LocalTime =
        LocalTime.of(
            s.substringBefore(":").trim().toInt(),
            s.substringAfter(":").substringBefore(":").trim().toInt(),
        )

    private fun planTodoReminders(state: AppState, until: LocalDate, now: LocalDateTime): List<PlannedAlarm> {
        val out = mutableListOf<PlannedAlarm>()
        for (detail in state.details) {
            for (todo in detail.todos) {
                if (todo.done) continue
                val remindAt = todo.remindAt ?: continue
                // remindAt must parse as an ISO local date-time with no zone; anything else
                // becomes null here.
                val at = runCatching { LocalDateTime.parse(remindAt) }.getOrNull()
                if (at != null && !todo.isDoneOn(at.toLocalDate()) && at.isAfter(now) && !at.toLocalDate().isAfter(until)) {
                    out += PlannedAlarm(
                        at, at.toLocalDate(), "", "待办", AlarmRule.Anchor.START, AlarmAction.RING, todo.text,
                    )
                }
            }
        }
        return out
    }

    /**
     * Emits one ring alarm per enabled user alarm for each scanned day whose shift the alarm
     * matches, placed dayOffset days from that day. d is recorded as the shift day, while the
     * trigger date may be a different day.
     */
    private fun planUserAlarms(
        state: AppState,
        scanFrom: LocalDate,
        until: LocalDate,
        now: LocalDateTime,
    ): List<PlannedAlarm> {
        val actives = state.alarms.filter { it.enabled }
        if (actives.isEmpty()) return emptyList()
        val out = mutableListOf<PlannedAlarm>()
        var d = scanFrom
        while (!d.isAfter(until)) {
            val code = state.shiftOf(d)
            for (a in actives) {
                if (!a.matchesShift(code)) continue
                val triggerDate = d.plusDays(a.dayOffset.toLong())
                // Example: with the scan starting two days back, an alarm with dayOffset 2 that
                // matches the shift from two days ago fires today. Triggers outside today..until
                // are dropped. Shift days before scanFrom are never visited.
                if (triggerDate.isBefore(now.toLocalDate()) || triggerDate.isAfter(until)) continue
                val trigger = LocalDateTime.of(triggerDate, LocalTime.of(a.hour, a.minute))
                if (trigger.isAfter(now)) {
                    out += PlannedAlarm(
                        trigger, d, code ?: "", state.typeOf(code)?.name ?: "自定义",
                        AlarmRule.Anchor.START, AlarmAction.RING,
                        a.label.ifBlank { if (a.normal) "普通闹钟" else "轮班闹钟" },
                        payload = a.soundUri,
                    )
                }
            }
            d = d.plusDays(1)
        }
        return out
    }

    /** 只按规则生成的闹钟（不含用户闹钟与待办）。*/
    fun planAutoAlarms(state: AppState, days: Int = 14): List<PlannedAlarm> {
        if (!state.hasData) return emptyList()
        val now = LocalDateTime.now()
        return planRuleAlarms(state, now.toLocalDate(), now.toLocalDate().plusDays(days - 1L), now)
    }

    /** 某条用户闹钟在未来 [days] 天内的下一次触发时刻；没有则返回 null。*/
    fun nextUserAlarmTrigger(state: AppState, alarm: AlarmDto, days: Int = 14): LocalDateTime? {
        // Walks shift days from two days back (as planAlarms does) through today plus days,
        // inclusive, and returns the first matching trigger after now. The offset and time of day
        // are fixed, so triggers grow with d and the first hit is the earliest one.
        if (!alarm.enabled) return null
        val now = LocalDateTime.now()
        var d = now.toLocalDate().minusDays(2)
        val until = now.toLocalDate().plusDays(days.toLong())
        while (!d.isAfter(until)) {
            val code = state.shiftOf(d)
            if (alarm.matchesShift(code)) {
                val triggerDate = d.plusDays(alarm.dayOffset.toLong())
                val trigger = LocalDateTime.of(triggerDate, LocalTime.of(alarm.hour, alarm.minute))
                if (trigger.isAfter(now)) return trigger
            }
            d = d.plusDays(1)
        }
        return null
    }

    /** 全量重排并返回已注册数量；数量与最早一次触发会记入诊断。*/
    fun rescheduleAll(context: Context, state: AppState): Int {
        // Cancelling first is needed because schedule keys PendingIntents by trigger minute with
        // FLAG_UPDATE_CURRENT. Without it, alarms that are no longer planned would stay
        // registered.
        cancelAll(context)
        val planned = planAlarms(state)
        planned.forEach { schedule(context, it) }
        runCatching {
            // Diagnostics failures are swallowed so they cannot stop scheduling or the returned
            // count.
            val next = planned.minByOrNull { it.triggerAt }
            Diagnostics.onPlanned(context, planned.size, next?.triggerAt, next?.label ?: "")
        }
        // 注册每天 00:05 的检查闹钟
        runCatching { scheduleDailyCheck(context) }
        // 日历镜像：后台线程同步未来 30 天
        if (state.calendarMirror) {
            // The application context is captured for the thread instead of the caller's possibly
            // shorter-lived context.
            val appCtx = context.applicationContext
            Thread { runCatching { CalendarExport.syncMirror(appCtx, state, 30) } }.start()
        }
        // 勿扰: 根据当前所处的排班时段立刻打开/关闭勿扰(开机/重排也能正确处于静默中)
        runCatching { applyDndIfNowInRange(context, state) }
        // This is the number of alarms handed to schedule, even if some registrations failed
        // inside schedule's runCatching.
        return planned.size
    }

    /** 若"现在"正落在某条免打扰规则的排班时段内, 立即开启勿扰; 否则关闭我们接管的勿扰。*/
    private fun applyDndIfNowInRange(context: Context, state: AppState) {
        // 勿扰是应用级总开关: 关闭时立刻关掉我们接管的勿扰
        if (!state.dndEnabled) {
            DndController.turnOffIfOwned(context)
            return
        }
        // Yesterday's and today's shifts are checked, as planning places them. The first
        // effective DND rule whose window contains now turns DND on and ends the loop.
        val now = LocalDateTime.now()
        for (day in listOf(now.toLocalDate().minusDays(1), now.toLocalDate())) {
            if (state.detailOf(day)?.dayOff == true) continue
            val code = state.shiftOf(day) ?: continue
            for (rule in effectiveRules(state.rules, code, day).values) {
                // Rules are matched through effectiveRules, as in planning.
                if (!rule.actionDnd) continue
                val tt = state.typeOf(code) ?: continue
                val anchorStr = (if (rule.event == "before_start") tt.firstStart else (tt.lastEnd ?: tt.endTime))
                    ?: continue
                var start = LocalDateTime.of(day, parseHm(anchorStr))
                // 跨夜班次：下班时刻不晚于上班时刻时顺延到次日（同 planRuleAlarms 的 endBase）
                val first = tt.firstStart?.let { LocalDateTime.of(day, parseHm(it)) }
                if (rule.event != "before_start" && first != null && !start.isAfter(first)) start = start.plusDays(1)
                var end = LocalDateTime.of(start.toLocalDate(), LocalTime.of(rule.dndEndHour, rule.dndEndMinute))
                // Example: anchor 22:00 with a DND end of 07:00 gives a window from 22:00 to 07:00 the
                // next day. now is inside when start <= now < end.
                if (!end.isAfter(start)) end = end.plusDays(1)
                if (!now.isBefore(start) && now.isBefore(end)) {
                    val cause = "${rule.name} · 免打扰"
                    // 规则未单独设置时沿用全局偏好 state.dndKeepAlarm
                    DndController.turnOn(
                        context, cause,
                        rule.keepPhoneAlarm ?: state.dndKeepAlarm,
                        rule.keepAppAlarm ?: state.dndKeepAlarm,
                    )
                    return
                }
            }
        }
        // Reached when no rule window of yesterday's or today's shift contains now.
        DndController.turnOffIfOwned(context)
    }

    /** 每天 00:05 触发一次 DailyCheckReceiver。*/
    fun scheduleDailyCheck(context: Context) {
        // If the AlarmManager service is not available, nothing is scheduled.
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val cal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 5)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
            // Unless it is currently between 00:00 and 00:04, today's 00:05 has passed, so the
            // check rolls to tomorrow.
            if (timeInMillis <= System.currentTimeMillis()) add(java.util.Calendar.DAY_OF_YEAR, 1)
        }
        val intent = Intent(context, DailyCheckReceiver::class.java)
        val pi = PendingIntent.getBroadcast(
            context, DAILY_CHECK_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // setExactAndAllowWhileIdle can throw when exact alarms are not allowed. The fallback
        // registers an inexact alarm for the same instant.
        runCatching { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi) }
            .onFailure { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi) }
    }

    /**
     * A single fixed code, so a new snooze replaces any pending snooze instead of stacking.
     */
    private const val SNOOZE_CODE = 990002

    /** 响铃贪睡：按指定分钟数一次性把同一条闹钟再敲一次。*/
    fun snooze(context: Context, label: String, shift: String, time: String, sound: String?, minutes: Int = 5) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // With the default of 5 minutes, the alarm fires 300000 ms from now.
        val at = System.currentTimeMillis() + minutes * 60_000L
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("label", label)
            putExtra("shift", shift)
            putExtra("time", time)
            putExtra("sound", sound)
            putExtra("action", "ring")
        }
        val pi = PendingIntent.getBroadcast(
            context, SNOOZE_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        runCatching { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
            .onFailure { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
    }

    private fun schedule(context: Context, alarm: PlannedAlarm) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val zone = ZoneId.systemDefault()
        // triggerAt is read in the system zone at scheduling time, and the resulting instant is
        // what gets registered.
        val triggerMillis = alarm.triggerAt.atZone(zone).toInstant().toEpochMilli()

        val intent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("label", alarm.label)
            putExtra("shift", alarm.shiftName)
            // time carries the ISO text of triggerAt.
            putExtra("time", alarm.triggerAt.toString())
            putExtra("sound", alarm.payload)
            putExtra("tone", alarm.tone)
            putExtra("action", when (alarm.action) {
                AlarmAction.RING -> "ring"
                AlarmAction.SILENT_ON -> "silent_on"
                AlarmAction.SILENT_OFF -> "silent_off"
            })
        }
        // The request code depends only on the trigger minute. Two alarms at the same minute
        // therefore share one PendingIntent, and the later one overwrites the extras.
        val pi = PendingIntent.getBroadcast(
            context, requestCode(alarm), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // 点击状态栏闹钟图标时打开的页面（这里简单回到主界面）
        val showIntent = PendingIntent.getActivity(
            context, 2,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Before Android 12 (API level S), exact alarms need no permission.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        // Registration errors are swallowed one alarm at a time, so one failure does not stop the
        // rest.
        runCatching {
            if (canExact) {
                am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerMillis, showIntent), pi)
            } else {
                // Without exact-alarm permission, the system may defer this trigger.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pi)
            }
        }
    }

    fun canScheduleExact(context: Context): Boolean {
        // This is the same permission test that schedule uses to choose setAlarmClock.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        return am.canScheduleExactAlarms()
    }

    fun ignoringBatteryOptimizations(context: Context): Boolean {
        // Reports false when the PowerManager service is missing.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** 取消全部已注册闹钟：必须用与 schedule() 一致的 requestCode + FLAG_IMMUTABLE PendingIntent */
    fun cancelAll(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Only today onward is scanned: the 14-day planning window plus the two days into which
        // its last overnight shift's end alarm and DND off event can fall.
        val today = LocalDate.now()
        // 重排时把未来 16 天、每天 0-23 时、0-59 分都扫一遍（兼容已不在排班表里的旧闹钟）。
        for (d in 0 until 16) {
            val day = today.plusDays(d.toLong())
            for (h in 0..23) {
                for (m in 0..59) {
                    // 16 days × 24 hours × 60 minutes makes 23040 lookups. FLAG_NO_CREATE returns
                    // null when no matching PendingIntent exists, so nothing new is created.
                    // Intent matching ignores extras, so this bare Intent finds the ones scheduled
                    // with extras.
                    val pi = PendingIntent.getBroadcast(
                        context, requestCodeOf(day, h, m),
                        Intent(context, AlarmReceiver::class.java),
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                    )
                    if (pi != null) {
                        // Cancels both the registered alarm and the PendingIntent itself.
                        am.cancel(pi); pi.cancel()
                    }
                }
            }
        }
    }

    /** 用触发时刻 (年月日时分) 编码 requestCode。*/
    private fun requestCode(a: PlannedAlarm): Int {
        // Only the date, hour and minute are used; seconds do not affect the code.
        val t = a.triggerAt.toLocalDate()
        return requestCodeOf(t, a.triggerAt.hour, a.triggerAt.minute)
    }

    /** 同 requestCode() 但可对任意日期直接编码（用于 cancelAll 按分钟全量扫描）。*/
    private fun requestCodeOf(date: LocalDate, hour: Int, minute: Int): Int {
        // Packs the date as yyyymmdd digits and then appends the time as hhmm digits.
        val ymd = date.year * 10000 + date.monthValue * 100 + date.dayOfMonth
        return ymd * 10000 + hour * 100 + minute
    }
}
