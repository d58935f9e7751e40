package com.hz.roster.android.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.MainActivity
import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.ShiftTypeDto
import com.hz.roster.android.themeStyleOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.ConcurrentHashMap

internal val Ink = Color(0xFF111318)
internal val Ink2 = Color(0xFF6B7080)
internal val Ink3 = Color(0xFFA2A7B4)
private val Brand = Color(0xFF4A45E0)
private val CardBg = Color(0xFFFDFDFB)
private val ChipBg = Color(0xFFF1F1F4)

/** 开启玻璃效果时卡片底色按 glassAlpha（20..100）取透明度 */
private fun glassCardBg(state: AppState): Color =
    if (state.glassOn) CardBg.copy(alpha = state.glassAlpha.coerceIn(20, 100) / 100f) else CardBg

fun styleColor(state: AppState, code: String): Color {
    val t = state.typeOf(code) ?: return Ink3
    // Returns Ink3 for an unknown code or a color string that parseColor rejects, so a bad color
    // never breaks rendering.
    return runCatching { Color(android.graphics.Color.parseColor(t.color)) }.getOrDefault(Ink3)
}

/** 两色按 t 线性混合，结果不透明 */
private fun mix(a: Color, b: Color, t: Float): Color {
    // Alpha is always forced to 1, so translucent inputs produce opaque results.
    return Color(
        red = a.red + (b.red - a.red) * t,
        green = a.green + (b.green - a.green) * t,
        blue = a.blue + (b.blue - a.blue) * t,
        alpha = 1f,
    )
}

/** 胶囊文字预混到偏黑。 */
private fun pillTextColor(color: Color): Color = mix(color, Color.Black, 0.42f)

private val pillCache = ConcurrentHashMap<Int, ImageProvider>()

/** 程序化圆角胶囊 bitmap，缓存按 argb 分 key。 */
private fun pillBg(color: Color): ImageProvider {
    // The cache key is the tint after blending 80% toward white, not the input color. Inputs that
    // blend to the same ARGB share one bitmap.
    val argb = mix(color, Color.White, 0.80f).toArgb()
    // Entries are never removed here, so there is one bitmap per distinct tint for as long as this
    // map lives.
    return pillCache.getOrPut(argb) {
        // A fixed 96x48 bitmap with a 12px corner radius. The scaling into the padded Box decides
        // the on-screen size.
        val w = 96; val h = 48
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint().apply { this.color = argb; isAntiAlias = true }
        val r = 12f
        canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), r, r, paint)
        ImageProvider(bmp)
    }
}

/**
 * The string passed to Key is its lookup name, and it must match wherever the parameter is read
 * back.
 */
internal val todoDateKey = ActionParameters.Key<String>("todo_date")

internal val openDateKey = ActionParameters.Key<String>("open_date")

private val toggleTodoKey = ActionParameters.Key<String>("toggle_todo_id")

internal val todoIdKey = ActionParameters.Key<String>("todo_id")

/** 小组件本地周 offset：每个 widget instance 独立 */
private val weekOffsetKey = intPreferencesKey("week_offset")

/** 月视图本地 offset：每个 widget instance 独立 */
private val monthOffsetKey = intPreferencesKey("month_offset")

private fun glassCardBgProvider(s: AppState): ColorProvider = ColorProvider(glassCardBg(s))

@Composable
internal fun TodayBody(state: AppState) {
    val today = LocalDate.now()
    val code = state.shiftOf(today)
    val type = state.typeOf(code)
    // A day with no shift code uses Ink3, the same color styleColor falls back to.
    val color = if (code != null) styleColor(state, code) else Ink3
    Column(
        modifier = GlanceModifier.fillMaxSize().background(glassCardBg(state))
            .clickable(actionStartActivity<MainActivity>()),
    ) {
        WidgetTopBar(
            title = "今天 ${today.monthValue}/${today.dayOfMonth} ${weekNameOf(today)}",
            pendingCount = pendingTodoCount(state),
            showNav = false,
            accent = themeStyleOf(state).accent,
        )
        Column(
            modifier = GlanceModifier.fillMaxWidth().defaultWeight()
                .clickable(actionStartActivity<MainActivity>())
                .padding(horizontal = 12.dp)
                .padding(top = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = todayStatusLine(type),
                style = TextStyle(color = ColorProvider(color), fontSize = 18.sp, fontWeight = FontWeight.Bold),
            )
            if (type != null) {
                Text(
                    text = type.timeText,
                    style = TextStyle(color = ColorProvider(Ink2), fontSize = 12.sp),
                )
            }
        }
        val tmr = today.plusDays(1)
        val tmrType = state.typeOf(state.shiftOf(tmr))
        Row(
            modifier = GlanceModifier.fillMaxWidth().background(ChipBg)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "明天 ${tmr.monthValue}/${tmr.dayOfMonth} ${weekNameOf(tmr)}",
                style = TextStyle(color = ColorProvider(Ink2), fontSize = 12.sp),
            )
            Spacer(GlanceModifier.defaultWeight())
            // A missing type for tomorrow, whether from no code or an unknown code, reads as a
            // rest day.
            Text(
                text = tmrType?.timeText ?: "休息",
                style = TextStyle(color = ColorProvider(Ink), fontSize = 12.sp, fontWeight = FontWeight.Medium),
            )
        }
    }
}

/**
 * dayOfWeek.value is 1 for Monday, so index 0 of this list is Monday.
 */
fun weekNameOf(d: LocalDate): String =
    listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[d.dayOfWeek.value - 1]

/** 按当前时间描述今天班次进度；结束不晚于开始视为跨天班 */
internal fun todayStatusLine(type: ShiftTypeDto?): String {
    // A null type means no shift today. A type without both a start and an end falls back to its
    // plain time text.
    if (type == null) return "今天休息"
    val start = type.firstStart
    val end = type.lastEnd ?: type.endTime
    if (start.isNullOrBlank() || end.isNullOrBlank()) return type.timeText

    // Parses "H:mm" into minutes since midnight. A missing or non-numeric part counts as 0, so "8"
    // gives 480 and "08:30" gives 510.
    fun hm(t: String): Int {
        val parts = t.split(":")
        return (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    val now = LocalTime.now()
    val nowM = now.hour * 60 + now.minute
    val sM = hm(start)
    val eM = hm(end)
    // An end equal to the start also counts as cross-day. Example: 22:00–06:00 gives sM=1320 and
    // eM=360.
    val crossDay = eM <= sM
    return when {
        !crossDay && nowM < sM -> "距上班 ${sM - nowM} 分钟"
        !crossDay && nowM < eM -> "上班中 · 还剩 ${eM - nowM} 分钟"
        // For a cross-day shift, any time from the start until midnight is on shift, and it ends
        // the next morning.
        crossDay && nowM >= sM -> "上班中 · 明早 $end 下班"
        // After midnight, the same shift is still running until eM. At 03:00 (nowM=180) with
        // eM=360, this shows 180 minutes left.
        crossDay && nowM <= eM -> "上班中 · 还剩 ${eM - nowM} 分钟"
        else -> "已下班"
    }
}

@Composable
internal fun WeekBody(state: AppState, weekOffset: Int = 0) {
    val today = LocalDate.now()
    val start = weekStartOf(today, weekOffset, state.weekStartMonday)
    val end = start.plusDays(6)
    val title = if (weekOffset == 0) {
        "${today.monthValue}月 · 本周"
    } else {
        "${start.monthValue}/${start.dayOfMonth} – ${end.monthValue}/${end.dayOfMonth}"
    }
    // The header order must match weekStartOf, which uses the same weekStartMonday flag.
    val names = if (state.weekStartMonday) {
        listOf("一", "二", "三", "四", "五", "六", "日")
    } else {
        listOf("日", "一", "二", "三", "四", "五", "六")
    }
    Column(
        modifier = GlanceModifier.fillMaxSize().background(glassCardBg(state)).cornerRadius(20.dp)
            .clickable(actionStartActivity<MainActivity>()),
    ) {
        WidgetTopBar(
            title = title,
            pendingCount = pendingTodoCount(state),
            accent = themeStyleOf(state).accent,
            prevModifier = GlanceModifier.size(20.dp, 20.dp).clickable(actionRunCallback<WeekPrevAction>()),
            nextModifier = GlanceModifier.size(20.dp, 20.dp).clickable(actionRunCallback<WeekNextAction>()),
        )
        Row(
            modifier = GlanceModifier.fillMaxWidth().clickable(actionStartActivity<MainActivity>())
                .padding(top = 4.dp, bottom = 2.dp),
        ) {
            names.forEach { name ->
                Text(
                    text = name,
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(color = ColorProvider(Ink3), fontSize = 11.sp, textAlign = TextAlign.Center),
                )
            }
        }
        Row(
            modifier = GlanceModifier.fillMaxWidth().defaultWeight()
                .clickable(actionStartActivity<MainActivity>())
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (i in 0 until 7) {
                val day = start.plusDays(i.toLong())
                val code = state.shiftOf(day)
                // Today is highlighted only on the current week. Other offsets never highlight a
                // day.
                val isToday = weekOffset == 0 && day == today
                Column(
                    modifier = GlanceModifier.defaultWeight(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = day.dayOfMonth.toString(),
                        style = TextStyle(
                            color = ColorProvider(if (isToday) Brand else Ink),
                            fontSize = 13.sp,
                            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                        ),
                    )
                    if (code != null) {
                        val c = styleColor(state, code)
                        Box(modifier = GlanceModifier.background(pillBg(c)).padding(horizontal = 4.dp, vertical = 1.dp)) {
                            Text(code, style = TextStyle(color = ColorProvider(pillTextColor(c)), fontSize = 11.sp))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BiweekBody(state: AppState, weekOffset: Int = 0) {
    val today = LocalDate.now()
    val weekStart = weekStartOf(today, weekOffset, state.weekStartMonday)
    // Covers 14 days: the start week plus the following one.
    val rangeEnd = weekStart.plusDays(13)
    val title = if (weekOffset == 0) {
        "${today.monthValue}月 · 双周"
    } else {
        "${weekStart.monthValue}/${weekStart.dayOfMonth} – ${rangeEnd.monthValue}/${rangeEnd.dayOfMonth}"
    }
    val names = if (state.weekStartMonday) {
        listOf("一", "二", "三", "四", "五", "六", "日")
    } else {
        listOf("日", "一", "二", "三", "四", "五", "六")
    }
    state.todosOn(today).count { !it.first.isDoneOn(today) }
    Column(
        modifier = GlanceModifier.fillMaxSize().background(glassCardBg(state)).cornerRadius(20.dp)
            .clickable(actionStartActivity<MainActivity>()),
    ) {
        WidgetTopBar(
            title = title,
            pendingCount = pendingTodoCount(state),
            accent = themeStyleOf(state).accent,
            prevModifier = GlanceModifier.size(20.dp, 20.dp).clickable(actionRunCallback<BiweekPrevAction>()),
            nextModifier = GlanceModifier.size(20.dp, 20.dp).clickable(actionRunCallback<BiweekNextAction>()),
        )
        Row(
            modifier = GlanceModifier.fillMaxWidth().clickable(actionStartActivity<MainActivity>())
                .padding(top = 3.dp, bottom = 1.dp),
        ) {
            names.forEach { name ->
                Text(
                    text = name,
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(color = ColorProvider(Ink3), fontSize = 11.sp, textAlign = TextAlign.Center),
                )
            }
        }
        for (week in 0 until 2) {
            Row(
                modifier = GlanceModifier.fillMaxWidth().defaultWeight().padding(vertical = 1.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (i in 0 until 7) {
                    // week * 7 + i walks both rows continuously, from 0 to 13 days after
                    // weekStart.
                    val day = weekStart.plusDays((week * 7 + i).toLong())
                    val code = state.shiftOf(day)
                    val isToday = weekOffset == 0 && day == today
                    Column(
                        modifier = GlanceModifier.defaultWeight(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = day.dayOfMonth.toString(),
                            style = TextStyle(
                                color = ColorProvider(if (isToday) Brand else Ink),
                                fontSize = 12.sp,
                                fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                            ),
                        )
                        if (code != null) {
                            val c = styleColor(state, code)
                            Box(modifier = GlanceModifier.background(pillBg(c)).padding(horizontal = 4.dp, vertical = 1.dp)) {
                                Text(code, style = TextStyle(color = ColorProvider(pillTextColor(c)), fontSize = 10.sp))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun MonthBody(state: AppState, monthOffset: Int = 0) {
    val today = LocalDate.now()
    // plusMonths clamps the day to the target month's length. Only year and month are used
    // afterwards, through withDayOfMonth and lengthOfMonth.
    val base = today.plusMonths(monthOffset.toLong())
    val first = base.withDayOfMonth(1)
    val daysInMonth = base.lengthOfMonth()
    val dow = first.dayOfWeek.value
    // 月初前空出的格数
    val lead = if (state.weekStartMonday) dow - 1 else dow % 7
    // Ceiling of (lead + days) / 7. Example: a 31-day month starting on Sunday with Monday first
    // gives lead=6 and (6+31+6)/7 = 6 rows.
    val rowCount = (lead + daysInMonth + 6) / 7
    val weekNames = if (state.weekStartMonday) {
        listOf("一", "二", "三", "四", "五", "六", "日")
    } else {
        listOf("日", "一", "二", "三", "四", "五", "六")
    }
    state.typeOf(state.shiftOf(today))
    // Any month other than the current one shows year/month, so months in other years stay
    // distinguishable.
    val monthTitle = if (monthOffset == 0) {
        "${base.monthValue}月 · 排班"
    } else {
        "${base.year}/${base.monthValue}"
    }
    val totalHeight = LocalSize.current.height
    // 扣掉顶栏和表头后每行可用高度，决定字号与是否显示班次胶囊
    val perRow = (totalHeight - 46.dp) / rowCount.coerceAtLeast(1)
    // Rows shorter than 30.dp get the smaller day font and no shift pill.
    val roomy = perRow >= 30.dp
    val dayFontSize = if (roomy) 15.sp else 12.5.sp
    Column(
        modifier = GlanceModifier.fillMaxSize().background(glassCardBg(state)).cornerRadius(20.dp)
            .clickable(actionStartActivity<MainActivity>()),
    ) {
        WidgetTopBar(
            title = monthTitle,
            pendingCount = pendingTodoCount(state),
            accent = themeStyleOf(state).accent,
            prevModifier = GlanceModifier.size(20.dp, 20.dp).clickable(actionRunCallback<MonthPrevAction>()),
            nextModifier = GlanceModifier.size(20.dp, 20.dp).clickable(actionRunCallback<MonthNextAction>()),
        )
        Row(
            modifier = GlanceModifier.fillMaxWidth().padding(top = 3.dp, bottom = 1.dp),
        ) {
            weekNames.forEach { name ->
                Text(
                    text = name,
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(color = ColorProvider(Ink3), fontSize = 11.sp, textAlign = TextAlign.Center),
                )
            }
        }
        for (r in 0 until rowCount) {
            Row(
                modifier = GlanceModifier.fillMaxWidth().defaultWeight()
                    .clickable(actionStartActivity<MainActivity>())
                    .padding(horizontal = 6.dp)
                    .padding(vertical = 1.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (col in 0 until 7) {
                    // Maps a grid cell to a day of the month. Values outside 1..daysInMonth become
                    // spacers, so the columns stay aligned with the weekday header.
                    val dayNum = r * 7 + col - lead + 1
                    if (dayNum in 1..daysInMonth) {
                        val day = base.withDayOfMonth(dayNum)
                        val code = state.shiftOf(day)
                        val isToday = monthOffset == 0 && day == today
                        Column(
                            modifier = GlanceModifier.defaultWeight(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = dayNum.toString(),
                                style = TextStyle(
                                    color = ColorProvider(if (isToday) Brand else Ink),
                                    fontSize = dayFontSize,
                                    fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                                ),
                            )
                            if (roomy && code != null) {
                                val c = styleColor(state, code)
                                Box(modifier = GlanceModifier.background(pillBg(c)).padding(horizontal = 3.dp)) {
                                    Text(code, style = TextStyle(color = ColorProvider(pillTextColor(c)), fontSize = 10.sp))
                                }
                            }
                        }
                    } else {
                        Spacer(GlanceModifier.defaultWeight())
                    }
                }
            }
        }
        Spacer(GlanceModifier.height(4.dp))
    }
}

private fun nextAlarmLine(state: AppState): String {
    // If planning throws or returns nothing, the same fallback text is shown as when there is no
    // upcoming alarm.
    val next = runCatching { AlarmScheduler.planAlarms(state, 14).firstOrNull() }.getOrNull()
        ?: return "今天没有提醒"
    val mins = next.minutesFrom(LocalDateTime.now())
    // A trigger already in the past is treated the same as no alarm.
    if (mins < 0) return "今天没有提醒"
    val hm = String.format("%02d:%02d", next.triggerAt.hour, next.triggerAt.minute)
    val left = when {
        mins < 1 -> "马上"
        mins < 60 -> "还有 $mins 分钟"
        // Example: 125 minutes gives "还有 2 小时 5 分". From 1440 minutes on, only whole days are
        // shown, rounded down.
        mins < 1440 -> "还有 ${mins / 60} 小时 ${mins % 60} 分"
        else -> "还有 ${mins / 1440} 天"
    }
    return "$hm ${next.shiftName} · $left"
}

private fun nextAlarmShort(state: AppState): String {
    val next = runCatching { AlarmScheduler.planAlarms(state, 14).firstOrNull() }.getOrNull()
        ?: return "今天 休息"
    val mins = next.minutesFrom(LocalDateTime.now())
    if (mins < 0) return "今天 休息"
    val hm = String.format("%02d:%02d", next.triggerAt.hour, next.triggerAt.minute)
    val left = when {
        mins < 1 -> "马上"
        mins < 60 -> "$mins 分后"
        // Unlike nextAlarmLine, the leftover minutes are dropped here, so 125 minutes gives "2
        // 小时后".
        mins < 1440 -> "${mins / 60} 小时后"
        else -> "${mins / 1440} 天后"
    }
    return "$hm · $left"
}

internal suspend fun bumpWeekOffset(context: Context, glanceId: GlanceId, delta: Int) {
    // Offsets are stored per widget instance. A missing key counts as 0, and no bound is applied
    // in either direction.
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[weekOffsetKey] = (prefs[weekOffsetKey] ?: 0) + delta
    }
}

internal suspend fun bumpMonthOffset(context: Context, glanceId: GlanceId, delta: Int) {
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[monthOffsetKey] = (prefs[monthOffsetKey] ?: 0) + delta
    }
}

/**
 * dayOfWeek.value is 1..7, Monday..Sunday. For a Wednesday (3), Monday-first steps back 2 days and
 * Sunday-first steps back 3. A Sunday is its own Sunday-first start.
 */
fun weekStartOf(base: LocalDate, offset: Int, mondayFirst: Boolean): LocalDate {
    val start = if (mondayFirst) {
        base.minusDays((base.dayOfWeek.value - 1).toLong())
    } else {
        base.minusDays((base.dayOfWeek.value % 7).toLong())
    }
    // offset * 7L multiplies in Long, so large offsets do not wrap in Int.
    return start.plusDays(offset * 7L)
}

@Composable
internal fun TodoBody(state: AppState, maxRows: Int) {
    val pending = state.details
        .flatMap { d -> d.todos.filter { !it.done }.map { d.date to it } }
        .sortedBy { it.first }
        .take(maxRows)
    val total = state.details.sumOf { d -> d.todos.count { !it.done } }
    val today = LocalDate.now()
    Column(
        modifier = GlanceModifier.fillMaxSize().background(glassCardBgProvider(state)).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.Vertical.CenterVertically) {
            Text(
                text = "待办",
                style = TextStyle(color = ColorProvider(Ink), fontSize = 14.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(GlanceModifier.width(6.dp))
            Text(
                text = "$total",
                style = TextStyle(color = ColorProvider(Brand), fontSize = 12.sp),
            )
        }
        Spacer(GlanceModifier.height(8.dp))
        if (pending.isEmpty()) {
            Text(
                "今天都做完了",
                style = TextStyle(color = ColorProvider(Color(0xFFA2A7B4)), fontSize = 12.sp),
            )
        } else {
            LazyColumn(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                items(pending.size) { index ->
                    val (date, todo) = pending[index]
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.dp)
                            .clickable(actionStartActivity<MainActivity>(actionParametersOf(todoDateKey to date.toString()))),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = todo.title,
                            modifier = GlanceModifier.defaultWeight(),
                            style = TextStyle(color = ColorProvider(Ink), fontSize = 13.sp),
                        )
                        Text(
                            text = if (date == today) "今天" else "${date.monthValue}/${date.dayOfMonth}",
                            style = TextStyle(color = ColorProvider(Ink3), fontSize = 11.sp),
                        )
                    }
                }
            }
        }
    }
}
