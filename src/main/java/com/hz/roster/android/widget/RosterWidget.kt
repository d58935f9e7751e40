package com.hz.roster.android.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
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
import com.hz.roster.android.DayLabelEx
import com.hz.roster.android.MainActivity
import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.ShiftTypeDto
import com.hz.roster.android.data.TodoDto
import com.hz.roster.android.dayLabelExOf
import com.hz.roster.android.themeStyleOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Text colours by use: Ink for day numbers and main text, Ink2 for secondary text, Ink3 for
 * weekday headers, rest days and any colour fallback.
 */
internal val Ink = Color(0xFF111318)
internal val Ink2 = Color(0xFF6B7080)
internal val Ink3 = Color(0xFFA2A7B4)
private val Brand = Color(0xFF4A45E0)
private val CardBg = Color(0xFFFDFDFB)
private val ChipBg = Color(0xFFF1F1F4)

/** 开启玻璃效果时卡片底色按 glassAlpha（20..100）取透明度 */
private fun glassCardBg(state: AppState): Color =
    if (state.glassOn) CardBg.copy(alpha = state.glassAlpha.coerceIn(20, 100) / 100f) else CardBg

/**
 * Resolves a shift code to its type's colour string through Color.parseColor. A code with no type,
 * or a colour string that parseColor rejects by throwing, yields Ink3 instead of failing the
 * composition.
 */
fun styleColor(state: AppState, code: String): Color {
    val t = state.typeOf(code) ?: return Ink3
    return runCatching { Color(android.graphics.Color.parseColor(t.color)) }.getOrDefault(Ink3)
}

/** 两色按 t 线性混合，结果不透明 */
private fun mix(a: Color, b: Color, t: Float): Color {
    // Interpolates each channel separately, so t = 0 returns a's RGB and t = 1 returns b's. Alpha
    // is forced to 1, so any translucency in either input is dropped.
    return Color(
        red = a.red + (b.red - a.red) * t,
        green = a.green + (b.green - a.green) * t,
        blue = a.blue + (b.blue - a.blue) * t,
        alpha = 1f,
    )
}

/** 胶囊文字预混到偏黑。 */
private fun pillTextColor(color: Color): Color = mix(color, Color.Black, 0.42f)

/**
 * Holds one bitmap provider per distinct tinted ARGB value for the life of the process. Entries
 * are never removed, so the map grows with the number of distinct shift colours seen.
 */
private val pillCache = ConcurrentHashMap<Int, ImageProvider>()

/** 程序化圆角胶囊 bitmap，缓存按 argb 分 key。 */
private fun pillBg(color: Color): ImageProvider {
    // The key is the colour after mixing 80% toward white, not the input colour. Two inputs that
    // round to the same pale ARGB therefore share one bitmap.
    val argb = mix(color, Color.White, 0.80f).toArgb()
    return pillCache.getOrPut(argb) {
        // The bitmap has a fixed 96x48 size with a 12-pixel corner radius, whatever the size of
        // the Box that uses it as a background.
        val w = 96; val h = 48
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint().apply { this.color = argb; isAntiAlias = true }
        val r = 12f
        canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), r, r, paint)
        ImageProvider(bmp)
    }
}

internal val todoDateKey = ActionParameters.Key<String>("todo_date")

internal val openDateKey = ActionParameters.Key<String>("open_date")

private val toggleTodoKey = ActionParameters.Key<String>("toggle_todo_id")

internal val todoIdKey = ActionParameters.Key<String>("todo_id")

/** 小组件本地周 offset：每个 widget instance 独立 */
private val weekOffsetKey = intPreferencesKey("week_offset")

/** 月视图本地 offset：每个 widget instance 独立 */
private val monthOffsetKey = intPreferencesKey("month_offset")

/** 双周视图本地周 offset：每个 widget instance 独立 */
private val biweekOffsetKey = intPreferencesKey("biweek_offset")

private fun glassCardBgProvider(s: AppState): ColorProvider = ColorProvider(glassCardBg(s))

/**
 * Compact today card. The header shows the date and the pending count, the middle shows the status
 * line and shift hours, and a chip row at the bottom shows tomorrow's hours. Every area opens
 * MainActivity.
 */
@Composable
internal fun TodayBody(state: AppState) {
    val today = LocalDate.now()
    val code = state.shiftOf(today)
    val type = state.typeOf(code)
    // Rest days, or days with no shift code, colour the status line with Ink3.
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
            // Yesterday's type is passed so that, after midnight, the remaining part of
            // yesterday's cross-day shift counts as current work.
            Text(
                text = todayStatusLine(type, state.typeOf(state.shiftOf(today.minusDays(1)))),
                style = TextStyle(color = ColorProvider(color), fontSize = 18.sp, fontWeight = FontWeight.Bold),
            )
            if (type != null) {
                Text(
                    text = type.timeText,
                    style = TextStyle(color = ColorProvider(Ink2), fontSize = 12.sp),
                )
            }
        }
        // A tomorrow with no resolvable type shows "休息" in place of hours.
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
            Text(
                text = tmrType?.timeText ?: "休息",
                style = TextStyle(color = ColorProvider(Ink), fontSize = 12.sp, fontWeight = FontWeight.Medium),
            )
        }
    }
}

/**
 * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes this
 * Monday-first list.
 */
fun weekNameOf(d: LocalDate): String =
    listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[d.dayOfWeek.value - 1]

/** 按当前时间描述今天班次进度；结束不晚于开始视为跨天班 */
internal fun todayStatusLine(type: ShiftTypeDto?, prev: ShiftTypeDto? = null, now: LocalTime = LocalTime.now()): String {
    if (type == null) return "今天休息"
    // The end prefers lastEnd and falls back to endTime, so multi-segment shifts are measured to
    // their final segment.
    val start = type.firstStart
    val end = type.lastEnd ?: type.endTime
    // If either bound is missing or blank, the countdown cannot be computed and the raw timeText
    // is shown.
    if (start.isNullOrBlank() || end.isNullOrBlank()) return type.timeText

    // Converts "H:MM" to minutes since midnight. A missing or non-numeric part counts as 0, so
    // "8:30" gives 510 and "abc" gives 0. Anything after the minutes part is ignored.
    fun hm(t: String): Int {
        val parts = t.split(":")
        return (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    val nowM = now.hour * 60 + now.minute
    val sM = hm(start)
    val eM = hm(end)
    // End at or before start marks a cross-day shift: 22:00–06:00 gives sM = 1320 and eM = 360.
    // Equal start and end also counts as cross-day.
    val crossDay = eM <= sM
    // The morning part belongs to yesterday's shift: pM is its end when yesterday's shift [prev] was
    // cross-day too, else -1.
    val pS = prev?.firstStart
    val pE = prev?.lastEnd ?: prev?.endTime
    val pM = if (pS.isNullOrBlank() || pE.isNullOrBlank() || hm(pE) > hm(pS)) -1 else hm(pE)
    // For a 09:00–17:00 shift, 08:30 gives "距上班 30 分钟", 12:00 gives 300 minutes left, and 18:00
    // falls through to "已下班". When pM is -1, the nowM <= pM branch can never match because nowM is
    // at least 0.
    return when {
        !crossDay && nowM < sM -> "距上班 ${sM - nowM} 分钟"
        !crossDay && nowM < eM -> "上班中 · 还剩 ${eM - nowM} 分钟"
        // For 22:00–06:00 at 23:00 (nowM 1380 >= 1320), the end string is printed exactly as
        // stored.
        crossDay && nowM >= sM -> "上班中 · 明早 $end 下班"
        // After midnight, yesterday's cross-day shift is still running until pM. At 03:00
        // (nowM=180) with pM=360, this shows 180 minutes left.
        crossDay && nowM <= pM -> "上班中 · 还剩 ${pM - nowM} 分钟"
        // Otherwise today's cross-day shift has not started yet.
        crossDay -> "距上班 ${sM - nowM} 分钟"
        else -> "已下班"
    }
}

/**
 * One-week strip. weekOffset shifts the week by whole weeks from the current one, and the header
 * arrows run WeekPrevAction and WeekNextAction for this instance.
 */
@Composable
internal fun WeekBody(state: AppState, weekOffset: Int = 0) {
    val today = LocalDate.now()
    // The first visible day comes from weekStartOf, so the column order depends on
    // state.weekStartMonday.
    val start = weekStartOf(today, weekOffset, state.weekStartMonday)
    val end = start.plusDays(6)
    val title = if (weekOffset == 0) {
        "${today.monthValue}月 · 本周"
    } else {
        "${start.monthValue}/${start.dayOfMonth} – ${end.monthValue}/${end.dayOfMonth}"
    }
    // Header order must match weekStartOf's choice of first day, or the names would sit over the
    // wrong dates.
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
                // Today is only highlighted at offset 0, since other pages never contain today's
                // date.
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
                    // Any non-null code gets a pill. An unknown code still renders, in Ink3,
                    // because styleColor falls back to it.
                    if (code != null) {
                        val c = styleColor(state, code)
                        // The pill background is the cached pale bitmap of the shift colour. The
                        // label is the same colour mixed 42% toward black, so text and background
                        // stay in one hue.
                        Box(modifier = GlanceModifier.background(pillBg(c)).padding(horizontal = 4.dp, vertical = 1.dp)) {
                            Text(code, style = TextStyle(color = ColorProvider(pillTextColor(c)), fontSize = 11.sp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Two-week grid starting at the week picked by weekOffset. weekOffset counts single weeks through
 * weekStartOf, so offset 1 starts the range one week later, not two.
 */
@Composable
private fun BiweekBody(state: AppState, weekOffset: Int = 0) {
    val today = LocalDate.now()
    val weekStart = weekStartOf(today, weekOffset, state.weekStartMonday)
    // The last of the 14 shown days, used only for the title when not on the current page.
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
        // Two rows share the remaining height equally through defaultWeight.
        for (week in 0 until 2) {
            Row(
                modifier = GlanceModifier.fillMaxWidth().defaultWeight().padding(vertical = 1.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (i in 0 until 7) {
                    // The day index runs 0..13 across both rows. Row 1, column 3 is weekStart plus
                    // 10 days.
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

/**
 * Month grid with optional shift pills. Row count, font size and pill visibility are derived from
 * the month layout and the widget's current height.
 */
@Composable
internal fun MonthBody(state: AppState, monthOffset: Int = 0) {
    val today = LocalDate.now()
    // plusMonths may clamp the day, for example the 31st into a shorter month, but only the month
    // matters because the grid starts from withDayOfMonth(1).
    val base = today.plusMonths(monthOffset.toLong())
    val first = base.withDayOfMonth(1)
    val daysInMonth = base.lengthOfMonth()
    val dow = first.dayOfWeek.value
    // 月初前空出的格数
    val lead = if (state.weekStartMonday) dow - 1 else dow % 7
    // Ceiling division over lead blanks plus the days. A 31-day month with lead 5 needs (5 + 31 +
    // 6) / 7 = 6 rows, and a 28-day month with lead 0 needs 34 / 7 = 4.
    val rowCount = (lead + daysInMonth + 6) / 7
    val weekNames = if (state.weekStartMonday) {
        listOf("一", "二", "三", "四", "五", "六", "日")
    } else {
        listOf("日", "一", "二", "三", "四", "五", "六")
    }
    val monthTitle = if (monthOffset == 0) {
        "${base.monthValue}月 · 排班"
    } else {
        "${base.year}/${base.monthValue}"
    }
    val totalHeight = LocalSize.current.height
    // 扣掉顶栏和表头后每行可用高度，决定字号与是否显示班次胶囊
    val perRow = (totalHeight - 46.dp) / rowCount.coerceAtLeast(1)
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
                    // Maps a grid cell to a day of the month. With lead 3, row 0 columns 0..2 give
                    // 1 - 3 .. 0 and become spacers, and column 3 gives day 1.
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
                        // Spacers keep the seven weights equal, so dated cells stay under their
                        // weekday names.
                        Spacer(GlanceModifier.defaultWeight())
                    }
                }
            }
        }
        // Fixed gap under the last row; the rows above share the remaining height.
        Spacer(GlanceModifier.height(4.dp))
    }
}

private fun nextAlarmLine(state: AppState): String {
    val next = runCatching { AlarmScheduler.planAlarms(state, 14).firstOrNull() }.getOrNull()
        ?: return "今天没有提醒"
    val mins = next.minutesFrom(LocalDateTime.now())
    if (mins < 0) return "今天没有提醒"
    val hm = String.format("%02d:%02d", next.triggerAt.hour, next.triggerAt.minute)
    val left = when {
        mins < 1 -> "马上"
        mins < 60 -> "还有 $mins 分钟"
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
        mins < 1440 -> "${mins / 60} 小时后"
        else -> "${mins / 1440} 天后"
    }
    return "$hm · $left"
}

/**
 * Read-modify-write inside this instance's Glance preferences. A missing key counts as 0, so the
 * first "previous" press stores -1. No bound is applied in either direction.
 */
internal suspend fun bumpWeekOffset(context: Context, glanceId: GlanceId, delta: Int) {
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[weekOffsetKey] = (prefs[weekOffsetKey] ?: 0) + delta
    }
}

/**
 * Same read-modify-write pattern for the month page offset of this GlanceId.
 */
internal suspend fun bumpMonthOffset(context: Context, glanceId: GlanceId, delta: Int) {
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[monthOffsetKey] = (prefs[monthOffsetKey] ?: 0) + delta
    }
}

/**
 * Same pattern for the biweek offset. It is stored separately from week_offset, so the two views
 * page independently.
 */
internal suspend fun bumpBiweekOffset(context: Context, glanceId: GlanceId, delta: Int) {
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[biweekOffsetKey] = (prefs[biweekOffsetKey] ?: 0) + delta
    }
}

/**
 * Glance 排班小组件：按实例大小选视图 —— 窄矮今日、窄高待办、宽矮本周、宽中双周、宽高月历；
 * 周 / 双周 / 月页码各实例自己存（week_offset / biweek_offset / month_offset），每次重组都重读存档。
 */
class RosterWidget : GlanceAppWidget() {
    /**
     * Exact mode composes for the widget's actual size, which lets LocalSize drive the body choice
     * and the month row sizing.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Per-instance Glance state, holding the three page offsets for this GlanceId.
            val prefs = currentState<Preferences>()
            val state = AppStore.load(context)
            val size = LocalSize.current
            when {
                size.width < 180.dp && size.height < 180.dp -> TodayBody(state)
                size.width < 180.dp -> TodoBody(state, ((size.height - 60.dp) / 24.dp).toInt())
                size.height < 140.dp -> WeekBody(state, prefs[weekOffsetKey] ?: 0)
                size.height < 220.dp -> BiweekBody(state, prefs[biweekOffsetKey] ?: 0)
                else -> MonthBody(state, prefs[monthOffsetKey] ?: 0)
            }
        }
    }
}

/** 周视图「上一周」：本实例 week_offset − 1 后重绘。 */
class WeekPrevAction : ActionCallback {
    /**
     * The offset is written before update, so the recomposition reads the new value. Reversing the
     * two calls would redraw the old page.
     */
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        bumpWeekOffset(context, glanceId, -1)
        // A new RosterWidget instance is used, and update targets the existing widget through
        // glanceId.
        RosterWidget().update(context, glanceId)
    }
}

/** 周视图「下一周」。 */
class WeekNextAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        bumpWeekOffset(context, glanceId, +1)
        RosterWidget().update(context, glanceId)
    }
}

/** 月视图「上个月」：本实例 month_offset − 1 后重绘。 */
class MonthPrevAction : ActionCallback {
    /**
     * Decrements this instance's month_offset and then redraws, in the same order as the week
     * actions.
     */
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        bumpMonthOffset(context, glanceId, -1)
        RosterWidget().update(context, glanceId)
    }
}

/** 月视图「下个月」。 */
class MonthNextAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        bumpMonthOffset(context, glanceId, +1)
        RosterWidget().update(context, glanceId)
    }
}

/**
 * Steps back to the first day of base's week, then moves offset whole weeks. For a Wednesday
 * (value 3), Monday-first steps back 2 days and Sunday-first steps back 3. A Sunday under
 * Sunday-first stays put, because 7 % 7 = 0.
 */
fun weekStartOf(base: LocalDate, offset: Int, mondayFirst: Boolean): LocalDate {
    val start = if (mondayFirst) {
        base.minusDays((base.dayOfWeek.value - 1).toLong())
    } else {
        base.minusDays((base.dayOfWeek.value % 7).toLong())
    }
    // The offset is widened to Long before multiplying, so large offsets do not overflow Int.
    return start.plusDays(offset * 7L)
}

@Composable
internal fun TodoBody(state: AppState, maxRows: Int) {
    val pending = state.details
        .flatMap { d -> d.todos.filter { !it.done }.map { d.date to it } }
        .sortedBy { it.first }
        .take(maxRows)
    // Counted separately from pending, because pending is already truncated to maxRows.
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
                style = TextStyle(color = ColorProvider(Ink3), fontSize = 12.sp),
            )
        } else {
            LazyColumn(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                items(pending.size) { index ->
                    val (date, todo) = pending[index]
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.dp)
                            .clickable(actionStartActivity<MainActivity>(actionParametersOf(openDateKey to date.toString()))),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = todo.text,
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

/**
 * Three single-line texts for a today column: shift name, hours and the live status line. All
 * three fall back to rest-day wording and Ink3 when st is null.
 */
@Composable
internal fun ColumnScope.TodayBodyContent(st: ShiftTypeDto?, color: Color, prev: ShiftTypeDto? = null) {
    Text(
        st?.name ?: "休息",
        style = TextStyle(color = ColorProvider(if (st != null) color else Ink3), fontSize = 22.sp, fontWeight = FontWeight.Medium),
        maxLines = 1
    )
    Spacer(GlanceModifier.height(2.dp))
    Text(
        st?.timeText ?: "今天不用上班",
        style = TextStyle(color = ColorProvider(Ink3), fontSize = 10.sp),
        maxLines = 1
    )
    Spacer(GlanceModifier.height(6.dp))
    Text(
        todayStatusLine(st, prev),
        style = TextStyle(color = ColorProvider(if (st != null) color else Ink3), fontSize = 11.sp, fontWeight = FontWeight.Medium),
        maxLines = 1
    )
}

// ── 明日行 ──
private class TodayTomorrowRow(
    private val tmr: LocalDate,
    private val tmrType: ShiftTypeDto?,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            "明天 ${tmr.monthValue}/${tmr.dayOfMonth}",
            GlanceModifier.defaultWeight(),
            style = TextStyle(color = ColorProvider(Ink3), fontSize = 9.sp),
        )
        Text(
            tmrType?.name ?: "休息",
            style = TextStyle(
                color = ColorProvider(if (tmrType != null) Ink2 else Ink3),
                fontSize = 9.sp, fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }
}

/** 一行 7 个等宽单元格：日号 + 农历/节假日(+班次色条)，点整格 → 打开 App（不预选日期）。 */
class WeekRowContent(private val start: LocalDate, private val state: AppState, private val weekOffset: Int, private val today: LocalDate) {
    @Composable
    operator fun RowScope.invoke() {
        for (i in 0 until 7) {
            val d = start.plusDays(i.toLong())
            val c = state.shiftOf(d); val t = state.typeOf(c)
            // The shift bar needs both a type and a tint. A code with no matching type gets no bar
            // here, unlike WeekBody, which still draws a pill for it.
            val tint = if (c != null) styleColor(state, c) else null
            val isToday = weekOffset == 0 && d == today
            // Lunar or holiday label for the day, controlled by the state's showLunar and
            // showHoliday flags. Null means no label column is drawn.
            val extra = dayLabelExOf(d, state.showLunar, state.showHoliday)
            Column(
                GlanceModifier.defaultWeight().clickable(actionStartActivity<MainActivity>())
                    .padding(horizontal = 1.dp).then(if (isToday) GlanceModifier.cornerRadius(8.dp).background(ColorProvider(mix(Ink3, Color.White, 0.78f))).padding(vertical = 3.dp) else GlanceModifier.background(ColorProvider(Color.Transparent))),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(d.dayOfMonth.toString(), style = TextStyle(color = ColorProvider(if (isToday) themeStyleOf(state).accent else Ink), fontSize = 13.5.sp, fontWeight = FontWeight.Bold))
                    if (extra != null) Column(GlanceModifier.padding(start = 1.dp)) { DayLabelColumn(extra) }
                }
                if (t != null && tint != null) {
                    Box(GlanceModifier.fillMaxWidth().cornerRadius(5.dp).background(ColorProvider(tint)).padding(vertical = 1.dp), contentAlignment = Alignment.Center) {
                        // Only the first two characters of the shift name fit in the bar.
                        Text(t.name.take(2), style = TextStyle(color = ColorProvider(Color.White), fontSize = 8.5.sp, fontWeight = FontWeight.Medium))
                    }
                }
            }
        }
    }
}

// ── 格子标签 ──
private class WeekDayLabel(
    private val lbl: DayLabelEx,
) {
    @Composable
    fun ColumnScope.Content() {
        // 上下一行一个字
        for (ch in lbl.text.take(2)) {
            Text(ch.toString(), style = TextStyle(color = ColorProvider(lbl.color), fontSize = 6.5.sp))
        }
    }
}

/** 日格标签两字竖排（WeekDayLabel 的内容）。 */
@Composable
private fun ColumnScope.DayLabelColumn(lbl: DayLabelEx) = with(WeekDayLabel(lbl)) { Content() }

// ── 星期标签 ──
private class WeekLabelRow(
    private val names: List<String>,
) {
    @Composable
    fun RowScope.Content() {
        for (i in 0..6) {
            Text(
                names[i],
                GlanceModifier.clickable(
                    actionStartActivity<MainActivity>(actionParametersOf())
                ).defaultWeight(),
                style = TextStyle(
                    color = ColorProvider(Ink3), fontSize = 9.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                ),
            )
        }
    }
}

// 双周表头（周一、周二…，可点）。
@Composable
internal fun RowScope.BiweekWeekNameContent(
    names: List<String>,
) {
            // names must hold at least 7 entries, or names[i] throws IndexOutOfBoundsException.
            for (i in 0..6) {
                Text(
                    text = names[i],
                    modifier = GlanceModifier.clickable(actionStartActivity<MainActivity>()).defaultWeight(),
                    style = TextStyle(
                        color = ColorProvider(Ink3),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                )
            }
}

// 双周视图的单周行：7 个日格（日期 + 农历/节假日标签 + 班次块），点击打开 App。
@Composable
internal fun RowScope.BiweekDayRow(
    weekStart: LocalDate,
    week: Int,
    state: AppState,
    weekOffset: Int,
    today: LocalDate,
) {
            // Draws row `week` of a two-week block, covering days week*7 .. week*7+6 after
            // weekStart. As in WeekRowContent, a shift block needs both a type and a colour.
            for (i in 0..6) {
                val d = weekStart.plusDays((week * 7 + i).toLong())
                val code = state.shiftOf(d)
                val type = state.typeOf(code)
                // 班次块颜色取自该班次的样式色。
                val codeColor = if (code != null) styleColor(state, code)
                    else null
                val isToday = (weekOffset == 0 && d == today)
                val dl = dayLabelExOf(d, state.showLunar, state.showHoliday)
                Column(
                    modifier = GlanceModifier
                        .defaultWeight()
                        .clickable(actionStartActivity<MainActivity>())
                        .padding(horizontal = 1.dp)
                        // 今天：圆角浅色底高亮；否则透明底。
                        .then(if (isToday)
                            GlanceModifier.cornerRadius(8.dp).background(ColorProvider(mix(Ink3, Color.White, 0.78f))).padding(vertical = 3.dp)
                        else GlanceModifier.background(ColorProvider(Color.Transparent))),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = d.dayOfMonth.toString(),
                            style = TextStyle(
                                color = ColorProvider(if (isToday) themeStyleOf(state).accent else Ink),
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        )
                        if (dl != null) {
                            Column(modifier = GlanceModifier.padding(start = 1.dp)) {
                                // At most two label characters are drawn, stacked one per line
                                // beside the day number.
                                for (ch in dl.text.take(2)) {
                                    Text(text = ch.toString(), style = TextStyle(color = ColorProvider(dl.color), fontSize = 6.5.sp))
                                }
                            }
                        }
                    }
                    // 班次块：圆角矩形 + 班次色背景 + 班次名前两字。
                    if (type != null && codeColor != null) {
                        Box(
                            modifier = GlanceModifier
                                .fillMaxWidth()
                                .cornerRadius(5.dp).background(ColorProvider(codeColor))
                                .padding(vertical = 1.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = type.name.take(2),
                                style = TextStyle(color = ColorProvider(Color.White), fontSize = 8.5.sp, fontWeight = FontWeight.Medium)
                            )
                        }
                    }
                }
            }
}

// 月历表头（周一、周二…，可点）。
@Composable
internal fun RowScope.MonthWeekNameContent(
    weekNames: List<String>,
) {
            // weekNames must hold at least 7 entries, or indexing throws.
            for (i in 0..6) {
                Text(
                    text = weekNames[i],
                    modifier = GlanceModifier.clickable(actionStartActivity<MainActivity>()).defaultWeight(),
                    style = TextStyle(
                        color = ColorProvider(Ink3),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                )
            }
}

/** One week row of the month grid: [1, daysInMonth] cells, blank padding elsewhere. */
@Composable
internal fun RowScope.MonthBodyWeek(
    r: Int,
    lead: Int,
    daysInMonth: Int,
    base: LocalDate,
    state: AppState,
    monthOffset: Int,
    today: LocalDate,
    dayFontSize: TextUnit,
    roomy: Boolean
) {
    // Column c of row r is grid index r*7 + c, and subtracting lead gives the day. With lead 2,
    // row 0 column 0 gives day -1, which becomes a spacer.
    for (c in 0..6) {
        val idx = r * 7 + c
        val day = idx - lead + 1
        if (day !in 1..daysInMonth) {
            // leading/trailing blank padding
            Spacer(GlanceModifier.defaultWeight())
            continue
        }
        // Valid because the range check above guarantees 1..daysInMonth for base's month.
        val date = base.withDayOfMonth(day)
        val code = state.shiftOf(date)
        val st = state.typeOf(code)
        val color = if (code != null) styleColor(state, code) else null
        val isToday = (monthOffset == 0 && date == today)
        Column(
            modifier = GlanceModifier.defaultWeight()
                .clickable(actionStartActivity<MainActivity>())
                .fillMaxHeight()
                .cornerRadius(6.dp)
                .background(
                    if (isToday) ColorProvider(mix(Ink3, Color.White, 0.78f))
                    else ColorProvider(Color.Transparent)
                )
                .padding(vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    day.toString(),
                    style = TextStyle(
                        color = ColorProvider(if (isToday) themeStyleOf(state).accent else Ink),
                        fontSize = dayFontSize, fontWeight = FontWeight.Bold
                    )
                )
                // tiny stacked lunar/holiday chars, only when the cell has room
                val lbl = if (roomy) dayLabelExOf(date, state.showLunar, state.showHoliday) else null
                // The label is only computed when roomy, so cramped cells skip the lunar/holiday
                // lookup entirely.
                if (lbl != null) {
                    Column(modifier = GlanceModifier.padding(start = 1.dp)) {
                        for (ch in lbl.text.take(2)) {
                            Text(ch.toString(), style = TextStyle(color = ColorProvider(lbl.color), fontSize = 7.sp))
                        }
                    }
                }
            }
            Spacer(GlanceModifier.height(1.dp))
            // Unlike MonthBody, the shift block here is drawn whether or not the grid is roomy.
            if (st != null && color != null) {
                Box(
                    modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 6.dp)
                        .cornerRadius(5.dp).background(ColorProvider(color)).padding(vertical = 3.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        st.name.take(2),
                        style = TextStyle(color = ColorProvider(Color.White), fontSize = 9.5.sp, fontWeight = FontWeight.Medium)
                    )
                }
            } else {
                // A 9dp spacer takes the block's place on days without a shift.
                Spacer(GlanceModifier.height(9.dp))
            }
        }
    }
}

// ── 头行 ──
private class TodoHeaderRow(
    private val total: Int,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            "$total",
            style = TextStyle(color = ColorProvider(Ink), fontSize = 26.sp, fontWeight = FontWeight.Bold),
        )
        Spacer(GlanceModifier.width(6.dp))
        Text("待办", style = TextStyle(color = ColorProvider(Ink2), fontSize = 12.sp))
        Spacer(GlanceModifier.defaultWeight())
        Text(
            "+",
            style = TextStyle(color = ColorProvider(Color(0xFFE0A21B)), fontSize = 16.sp, fontWeight = FontWeight.Bold),
        )
    }
}

// ── 待办列表项 ──
private class TodoListItem(
    private val pending: List<Pair<LocalDate, TodoDto>>,
    private val today: LocalDate,
) {
    @Composable
    fun LazyItemScope.Content(idx: Int) {
        val (date, t) = pending[idx]
        // 行背景 4 色循环
        val blockBg = when (idx % 4) {
            0 -> Color(0xFFFDF6EC) // 米黄
            1 -> Color(0xFFFDECEF) // 淡粉
            2 -> Color(0xFFEAF2FD) // 淡蓝
            else -> Color(0xFFEDF7F0) // 淡绿
        }
        // 行：main（圆圈+文字+时间）
        Row(
            GlanceModifier.fillMaxWidth().height(34.dp)
                .cornerRadius(8.dp)
                .background(ColorProvider(blockBg))
                .padding(horizontal = 8.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            with(TodoRowContent(date, t, today)) { Content() }
        }
        Spacer(GlanceModifier.height(7.dp))
    }
}

internal class TodoRowContent(
    private val date: LocalDate,
    private val t: TodoDto,
    private val today: LocalDate,
) {
    @Composable
    fun RowScope.Content() {
        // 圆圈 → TodoToggleActivity
        val circle = GlanceModifier.size(22.dp)
        // 用 Box + clickable 模拟圆圈
        Box(
            modifier = circle.clickable(
                actionStartActivity<TodoToggleActivity>(
                    actionParametersOf(
                        todoDateKey to date.toString(),
                        todoIdKey to t.id,
                    )
                )
            ),
            contentAlignment = Alignment.Center,
        ) {
        }
        Spacer(GlanceModifier.width(8.dp))
        // 文字 → 点击打开主页面
        Text(
            t.text,
            GlanceModifier
                .defaultWeight()
                .clickable(
                    actionStartActivity<MainActivity>(
                        actionParametersOf(openDateKey to date.toString())
                    )
                ),
            style = TextStyle(color = ColorProvider(Ink), fontSize = 11.sp),
            maxLines = 1,
        )
        // Takes the five characters after the first "T", so a value ending in "T08:30:00" shows
        // "08:30". A null value, or one without "T", yields an empty string.
        val tm = t.remindAt?.substringAfter("T", "")?.take(5).orEmpty()
        if (tm.isNotEmpty()) {
            Text(tm, style = TextStyle(color = ColorProvider(Color(0xFF8A8F99)), fontSize = 10.sp))
        } else if (date != today) {
            Text("${date.monthValue}/${date.dayOfMonth}", style = TextStyle(color = ColorProvider(Ink3), fontSize = 10.sp))
        }
    }
}
