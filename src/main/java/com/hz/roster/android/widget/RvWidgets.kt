package com.hz.roster.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.hz.roster.WorkCalendar
import com.hz.roster.android.MainActivity
import com.hz.roster.android.R
import com.hz.roster.android.dayLabelExOf
import com.hz.roster.android.parseHexColor
import com.hz.roster.android.themeStyleOf
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import java.time.LocalDate

/**
 * 排班桌面小组件的 RemoteViews 构建：今日卡片、周视图、月视图及双周格子。
 * 点击：日期 → 打开该天；「+待办」→ 待办入口。班次色统一用 styleColor/themeStyleOf。
 */
object RvWidgets {

    /**
     * Header TextView ids for the seven weekday columns in display order; fillHeader,
     * setHeaderColor and both text-size helpers index this array, so it must stay seven long to
     * match the names list.
     */
    private val HEADER_IDS = intArrayOf(R.id.h1, R.id.h2, R.id.h3, R.id.h4, R.id.h5, R.id.h6, R.id.h7)

    /** 按透明度百分比取毛玻璃背景：≥90→95 / ≥80→默认 / ≥70→75 / ≥60→65 / 其余→55 */
    internal fun glassBgRes(alphaPct: Int): Int = when {
        // Thresholds are checked top-down and the first match wins: 85 lands on widget_bg_glass,
        // 72 on the _75 drawable, and anything below 60, negatives included, falls to _55.
        alphaPct >= 90 -> R.drawable.widget_bg_glass_95
        alphaPct >= 80 -> R.drawable.widget_bg_glass
        alphaPct >= 70 -> R.drawable.widget_bg_glass_75
        alphaPct >= 60 -> R.drawable.widget_bg_glass_65
        else -> R.drawable.widget_bg_glass_55
    }

    /** 按毛玻璃开关切换普通/毛玻璃背景资源 */
    internal fun skinBg(rv: RemoteViews, id: Int, plain: Int, glass: Int, on: Boolean) =
        rv.setInt(id, "setBackgroundResource", if (on) glass else plain)

    /** 外壳与顶条的普通/毛玻璃背景 */
    internal fun applyGlassSkin(rv: RemoteViews, state: AppState, barId: Int = R.id.bar_root) {
        // glassAlpha only matters when glassOn is set; otherwise the plain widget_bg is used
        // whatever the alpha.
        skinBg(rv, R.id.widget_root, R.drawable.widget_bg, glassBgRes(state.glassAlpha), state.glassOn)
        skinBg(rv, barId, R.drawable.widget_bar_bg, R.drawable.widget_bar_bg_glass, state.glassOn)
    }

    /** 顶条：清掉背景资源，用 WidgetSkin 生成的位图做渐变，并设主/次/图标字色 */
    internal fun applyThemedBar(rv: RemoteViews, state: AppState, mainIds: IntArray, dimIds: IntArray = IntArray(0), iconIds: IntArray = IntArray(0), barId: Int = R.id.bar_root) {
        // Clearing the bar's background resource overrides the drawable applyGlassSkin put on the
        // same bar, so callers run applyGlassSkin before this.
        rv.setInt(barId, "setBackgroundResource", 0)
        val bmp = WidgetSkin.barBitmap(state)
        // A failure to attach the gradient bitmap is only logged; the text colors below are still
        // applied.
        try {
            rv.setImageViewBitmap(R.id.bar_grad, bmp)
        } catch (e: Throwable) {
            Log.e("WIDGET_DBG", "setImageViewBitmap 失败: ${e.message}", e)
        }
        val textColor = WidgetSkin.barTextColor(state)
        val textColorDim = WidgetSkin.barTextColorDim(state)
        val barIconColor = WidgetSkin.barIconColor(state)
        // Three color tiers: mainIds get the primary bar text color, dimIds the secondary one,
        // iconIds the icon color; empty defaults let callers pass only titles.
        mainIds.forEach { rv.setTextColor(it, textColor) }
        dimIds.forEach { rv.setTextColor(it, textColorDim) }
        iconIds.forEach { rv.setTextColor(it, barIconColor) }
    }

    // ── 今日卡片 ──────────────────────────────────────────
    fun buildToday(context: Context, state: AppState): RemoteViews {
        val today = LocalDate.now()
        val code = state.shiftOf(today)
        val type = state.typeOf(code)
        // With no shift code the text falls back to 休息 in neutral gray; a code whose type is
        // missing still gets its style color.
        val color = code?.let { styleColor(state, it) } ?: Color(0xFF8A8A82)

        val rv = RemoteViews(context.packageName, R.layout.widget_today_rv)
        applyGlassSkin(rv, state)
        // 底部待办栏背景
        skinBg(rv, R.id.todo_bar_root, R.drawable.widget_todo_bar_bg, R.drawable.widget_todo_bar_bg_glass, state.glassOn)
        // 顶条渐变 + 字色
        applyThemedBar(rv, state, intArrayOf(R.id.t_title))
        rv.setTextViewText(R.id.t_title, "今天 ${today.monthValue}/${today.dayOfMonth} ${weekNameOf(today)}")
        // 班次显示班型名，班型不存在时显示代码，无班次显示「休息」
        rv.setTextViewText(R.id.t_shift, type?.name ?: code ?: "休息")
        rv.setTextColor(R.id.t_shift, color.toArgb())
        // Each effective period renders as start-end and periods join with " / "; a missing type
        // or empty period list gives an empty string, which hides t_time.
        val time = type?.effectivePeriods?.joinToString(" / ") { "${it.start}-${it.end}" } ?: ""
        if (time.isNotBlank()) {
            rv.setTextViewText(R.id.t_time, time)
            rv.setViewVisibility(R.id.t_time, View.VISIBLE)
        } else {
            rv.setViewVisibility(R.id.t_time, View.GONE)
        }
        // A null or blank label hides t_extra; a shown label is always prefixed with 农历, even when
        // it comes from a holiday.
        val lunar = dayLabelExOf(today, showLunar = true, showHoliday = true)?.text
        val extras = if (lunar.isNullOrBlank()) "" else "农历 $lunar"
        if (extras.isNotBlank()) {
            rv.setTextViewText(R.id.t_extra, extras)
            rv.setViewVisibility(R.id.t_extra, View.VISIBLE)
        } else {
            rv.setViewVisibility(R.id.t_extra, View.GONE)
        }

        // 最多显示 2 条未完成待办
        val todays = state.todosOn(today).filter { !it.first.isDoneOn(today) }
        val ids = intArrayOf(R.id.t_todo1, R.id.t_todo2)
        ids.forEachIndexed { i, vid ->
            val item = todays.getOrNull(i)
            if (item != null) {
                rv.setTextViewText(vid, "○ ${item.first.text}")
                rv.setViewVisibility(vid, View.VISIBLE)
                rv.setOnClickPendingIntent(vid, openAppFor(context, today))
            } else {
                rv.setViewVisibility(vid, View.GONE)
            }
        }

        rv.setTextViewText(R.id.t_bar_text, bottomTodoText(state, today))
        rv.setOnClickPendingIntent(R.id.t_bar_text, openAppFor(context, today))
        rv.setOnClickPendingIntent(R.id.t_bar_add, openAddTodoFor(context))
        rv.setOnClickPendingIntent(R.id.t_shift, openAppFor(context, today))
        rv.setOnClickPendingIntent(R.id.t_title, openAppFor(context, today))
        rv.setOnClickPendingIntent(R.id.t_time, openAppFor(context, today))
        rv.setOnClickPendingIntent(R.id.t_extra, openAppFor(context, today))
        return rv
    }

    // ── 周视图 ────────────────────────────────────
    /** heightDp<=0 时从已放置的周挂件读取高度；weekOffset 默认取箭头翻到的页。 */
    fun buildWeek(context: Context, state: AppState, weekOffset: Int = WidgetNavReceiver.currentOffset(context, "week"), heightDp: Int = -1): RemoteViews {
        val today = LocalDate.now()
        // weekStartOf resolves the first shown day from today, the page offset and the week-start
        // preference; the seven cells below are consecutive days from it.
        val start = weekStartOf(today, weekOffset, state.weekStartMonday)
        val rv = RemoteViews(context.packageName, R.layout.widget_week_rv)

        applyGlassSkin(rv, state)
        // 顶部条：标题 + 待办计数 + 前后翻页
        applyThemedBar(rv, state, intArrayOf(R.id.bar_title), intArrayOf(R.id.bar_todo), intArrayOf(R.id.bar_prev, R.id.bar_next))
        // 表头字色跟系统深浅色
        setHeaderColor(rv, context)
        // The current page shows today's month; other pages show the month/day of their first day
        // followed by 起.
        val title = if (weekOffset == 0) "${today.monthValue}月 · 本周" else "${start.monthValue}/${start.dayOfMonth} 起"
        fillTopBar(rv, context, state, title, "week", weekOffset, arrows = true)

        // An explicit heightDp wins; otherwise the first placed week widget's height is used,
        // where 0 means none placed or the lookup failed.
        val effectiveHeightDp = if (heightDp > 0) heightDp else weekWidgetHeightDp(context)
        // 低于 110dp：压缩顶条内边距，隐藏表头与待办栏
        val tight = effectiveHeightDp in 1..109
        // The range starts at 1 so an unknown height of 0 is not compact; 0 and 110–139 keep the
        // layout's default text sizes, and 140 or more enlarges them.
        if (tight) {
            val vpad = dp(context, 2)
            rv.setViewPadding(R.id.bar_root, dp(context, 8), vpad, dp(context, 6), vpad)
            rv.setViewVisibility(R.id.w_header, View.GONE)
            rv.setViewVisibility(R.id.w_todo_bar, View.GONE)
        }
        fillHeader(rv, state)

        // Index i selects the d(i+1) views of the week layout; the cell content is filled by
        // BiweekRvProvider.fillCell with the page offset.
        for (i in 0 until 7) {
            val d = start.plusDays(i.toLong())
            BiweekRvProvider.fillCell(rv, context, state, d, today, weekOffset, i)
        }
        if (tight) shrinkWeekText(rv) else if (effectiveHeightDp >= 140) growWeekText(rv)

        rv.setTextViewText(R.id.w_todo_bar, bottomTodoText(state, today))
        rv.setOnClickPendingIntent(R.id.w_todo_bar, openAppFor(context, today))
        return rv
    }
    /** 周挂件当前高度（dp）：取第一个实例的最小高度，无则最大高度；出错为 0。 */
    private fun weekWidgetHeightDp(context: Context): Int = try {
        // Only the first instance's options are read, so several week widgets of different heights
        // are all sized by that one; min height is preferred, max height is used when min is 0.
        val mgr = AppWidgetManager.getInstance(context)
        val ids = mgr.getAppWidgetIds(ComponentName(context, WeekWidgetReceiver::class.java))
        val id = ids.firstOrNull() ?: return 0
        val opts = mgr.getAppWidgetOptions(id)
        opts.getInt("appWidgetMinHeight", 0).takeIf { it > 0 } ?: opts.getInt("appWidgetMaxHeight", 0)
    } catch (e: Throwable) { 0 }
    // 按前缀缓存格子内各 view 的 id（day/shift/root/extra/lunar1/lunar2/mark_holi/mark_tag）
    private val cellIdCache = HashMap<String, IntArray>()
    /**
     * Ids are resolved once per prefix and kept for the object's lifetime. Positions are fixed: 0
     * day, 1 shift, 2 root, 3 extra, 4–5 lunar lines, 6 holiday mark, 7 tag mark. A name absent
     * from resources is stored as 0, which callers test before touching that view.
     */
    private fun cellIds(context: Context, prefix: String): IntArray = cellIdCache.getOrPut(prefix) {
        val r = context.resources; val pkg = context.packageName
        intArrayOf(r.getIdentifier("${prefix}_day", "id", pkg),
            r.getIdentifier("${prefix}_shift", "id", pkg),
            r.getIdentifier("${prefix}_root", "id", pkg),
            r.getIdentifier("${prefix}_extra", "id", pkg),
            r.getIdentifier("${prefix}_lunar1", "id", pkg),
            r.getIdentifier("${prefix}_lunar2", "id", pkg),
            r.getIdentifier("${prefix}_mark_holi", "id", pkg),
            r.getIdentifier("${prefix}_mark_tag", "id", pkg)
        )
    }
    /**
     * Lunar line ids, two per week cell. Like the day, shift and shift2 arrays below, they are
     * used only to resize text for compact or tall week widgets.
     */
    private val WEEK_LUNAR_IDS = intArrayOf(
        R.id.d1_lunar1,R.id.d1_lunar2, R.id.d2_lunar1,R.id.d2_lunar2, R.id.d3_lunar1,R.id.d3_lunar2,
        R.id.d4_lunar1,R.id.d4_lunar2, R.id.d5_lunar1,R.id.d5_lunar2, R.id.d6_lunar1,R.id.d6_lunar2,
        R.id.d7_lunar1,R.id.d7_lunar2
    )
    private val WEEK_DAY_IDS = intArrayOf(R.id.d1_day, R.id.d2_day, R.id.d3_day, R.id.d4_day, R.id.d5_day, R.id.d6_day, R.id.d7_day)
    private val WEEK_SHIFT_IDS = intArrayOf(R.id.d1_shift, R.id.d2_shift, R.id.d3_shift, R.id.d4_shift, R.id.d5_shift, R.id.d6_shift, R.id.d7_shift)
    private val WEEK_SHIFT2_IDS = intArrayOf(R.id.d1_shift2, R.id.d2_shift2, R.id.d3_shift2, R.id.d4_shift2, R.id.d5_shift2, R.id.d6_shift2, R.id.d7_shift2)

    /** 格子标记：法定假日「假」块 + 当天第一个自定义标签。
     *  prefix 为格子 view id 的前缀；inMonth=false 时清空两个标记。 */
    fun fillMarks(rv: RemoteViews, context: Context, state: AppState, d: LocalDate, prefix: String, inMonth: Boolean = true) {
        val ids = cellIds(context, prefix)
        if (ids[6] == 0 || ids[7] == 0) return  // 布局里没有标记 view，跳过
        // Days outside the shown month get both marks cleared and hidden, so padding days never
        // carry a mark.
        if (!inMonth) {
            rv.setTextViewText(ids[6], ""); rv.setViewVisibility(ids[6], View.GONE)
            rv.setTextViewText(ids[7], ""); rv.setViewVisibility(ids[7], View.GONE)
            return
        }
        // The 假 block depends only on WorkCalendar's classification of the date, not on the
        // showHoliday setting.
        if (WorkCalendar.kindOf(d) == WorkCalendar.DayKind.HOLIDAY) {
            rv.setTextViewText(ids[6], "假"); rv.setInt(ids[6], "setBackgroundColor", 0xFFD93F0B.toInt())
            rv.setViewVisibility(ids[6], View.VISIBLE)
        } else { rv.setTextViewText(ids[6], ""); rv.setViewVisibility(ids[6], View.GONE) }
        val det = state.detailOf(d)
        // Only the day's first tag id is used; an id with no matching entry in dayTags hides the
        // tag mark.
        val tagId = det?.tags?.firstOrNull()
        val tag = state.dayTags.firstOrNull { it.id == tagId }
        if (tag != null) {
            // Without a short form, a name of two or more characters ending in 假 shows 假 (年假 → 假),
            // otherwise its first character (会议 → 会); Color(0xFF7A6BC4) is passed to parseHexColor
            // as the fallback color.
            val s = tag.short.ifBlank { if (tag.name.length > 1 && tag.name.endsWith("假")) "假" else tag.name.take(1) }
            rv.setTextViewText(ids[7], s); rv.setInt(ids[7], "setBackgroundColor", parseHexColor(tag.color, Color(0xFF7A6BC4)).toArgb())
            rv.setViewVisibility(ids[7], View.VISIBLE)
        } else { rv.setTextViewText(ids[7], ""); rv.setViewVisibility(ids[7], View.GONE) }
    }

    /**
     * Converts dp to pixels by screen density and truncates, e.g. 2dp at density 2.75 gives 5 px.
     */
    private fun dp(context: Context, v: Int) = (v * context.resources.displayMetrics.density).toInt()

    /** 底部待办栏：当天未完成待办，显示首条 + 其余数量 */
    fun bottomTodoText(state: AppState, date: LocalDate): String {
        val all = state.todosOn(date).filter { !it.first.isDoneOn(date) }
        return when {
            all.isEmpty() -> "今天 · 暂无待办事项"
            all.size == 1 -> "今天 · ${all.first().first.text}"
            else -> "今天 · ${all.first().first.text} +${all.size - 1}"
        }
    }

    private fun shrinkWeekText(rv: RemoteViews) {
        HEADER_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 10f) }
        WEEK_DAY_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 13.5f) }
        WEEK_LUNAR_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 6f) }
        WEEK_SHIFT_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 9.5f) }
        WEEK_SHIFT2_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 9f) }
        rv.setTextViewTextSize(R.id.w_todo_bar, TypedValue.COMPLEX_UNIT_SP, 10f)
    }
    private fun growWeekText(rv: RemoteViews) {
        HEADER_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 11f) }
        WEEK_DAY_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 15f) }
        WEEK_LUNAR_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 7.5f) }
        WEEK_SHIFT_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 10.5f) }
        WEEK_SHIFT2_IDS.forEach { rv.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, 10f) }
        rv.setTextViewTextSize(R.id.w_todo_bar, TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    // ── 月视图 ────────────────────────────────────
    fun buildMonth(context: Context, state: AppState, monthOffset: Int = WidgetNavReceiver.currentOffset(context, "month")): RemoteViews {
        val today = LocalDate.now()
        // The offset is applied to today's month before snapping to day 1, so differing month
        // lengths never affect which month is chosen.
        val first = today.plusMonths(monthOffset.toLong()).withDayOfMonth(1)
        // 1 号之前需要补的上月天数
        val lead = (first.dayOfWeek.value - (if (state.weekStartMonday) 1 else 7)).mod(7)
        val days = first.lengthOfMonth()
        // start is the first grid cell; the 42 cells cover the month plus leading and trailing
        // days from the neighbouring months.
        val start = first.minusDays(lead.toLong())

        val rv = RemoteViews(context.packageName, R.layout.widget_month_rv)
        applyGlassSkin(rv, state)
        // 顶部条：月份标题 + 待办计数 + 前后翻页
        applyThemedBar(rv, state, intArrayOf(R.id.bar_title), intArrayOf(R.id.bar_todo), intArrayOf(R.id.bar_prev, R.id.bar_next))
        // 表头字色跟系统深浅色
        setHeaderColor(rv, context)
        val title = if (monthOffset == 0) "${first.year}年${first.monthValue}月" else "${first.year}/${first.monthValue}"
        fillTopBar(rv, context, state, title, "month", monthOffset, arrows = true)

        fillHeader(rv, state)
        // i (0..41) is the day offset from start and idx (1..42) the layout prefix number, so cell
        // m1 shows start itself.
        for ((i, idx) in (1..42).withIndex()) {
            val d = start.plusDays(i.toLong())
            val inMonth = d.monthValue == first.monthValue
            // 6×7 格，格子 id 前缀 m1..m42
            val cid = cellIds(context, "m$idx")
            val dayId = cid[0]; val shiftId = cid[1]; val rootId = cid[2]
            // A layout lacking the day or shift view for this prefix skips the whole cell,
            // including its marks.
            if (dayId == 0 || shiftId == 0) continue
            // Today is highlighted only on the current month's page and only inside the month; a
            // padding day that happens to be today stays plain.
            val isToday = inMonth && monthOffset == 0 && d == today

            // 整格及其中各 view 都点开该日；今日格用高亮背景
            if (rootId != 0) {
                // One date-keyed PendingIntent is shared by the root and its child views, so a tap
                // anywhere in the cell opens the same day. Cells that are not today reset to a
                // transparent background.
                val pi = openAppFor(context, d)
                rv.setOnClickPendingIntent(rootId, pi)
                rv.setOnClickPendingIntent(dayId, pi)
                rv.setOnClickPendingIntent(shiftId, pi)
                if (cid[3] != 0) rv.setOnClickPendingIntent(cid[3], pi)
                if (isToday) {
                    rv.setInt(rootId, "setBackgroundResource", R.drawable.widget_cell_today)
                } else {
                    rv.setInt(rootId, "setBackgroundColor", 0)
                }
            }

            val lbl = dayLabelExOf(d, state.showLunar, state.showHoliday)
            rv.setTextViewText(dayId, "${d.dayOfMonth}")
            // 农历/节日分两行，每行一字，最多取 2 字，字色跟标签色；非本月留空
            if (cid[4] != 0 && cid[5] != 0) {
                if (inMonth && lbl != null && lbl.text.isNotBlank()) {
                    // The label is cut to two characters and split one per line, 清明节 → 清 / 明; a
                    // one-character label clears the second line.
                    val two = if (lbl.text.length <= 2) lbl.text else lbl.text.take(2)
                    rv.setTextViewText(cid[4], two.substring(0, 1)); rv.setTextColor(cid[4], lbl.color.toArgb())
                    if (two.length >= 2) { rv.setTextViewText(cid[5], two.substring(1)); rv.setTextColor(cid[5], lbl.color.toArgb()) }
                    else rv.setTextViewText(cid[5], "")
                } else { rv.setTextViewText(cid[4], ""); rv.setTextViewText(cid[5], "") }
            }
            // 日号字色：今日 / 非本月淡 / 其余深
            rv.setTextColor(dayId, if (isToday) 0xFF2F6B3A.toInt() else if (!inMonth) 0xFFC9C9C0.toInt() else 0xFF2B2B28.toInt())

            // 班次块；非本月隐藏
            val code = state.shiftOf(d)
            // Blank codes and padding days hide the block with INVISIBLE, keeping its space so
            // rows stay aligned.
            if (!code.isNullOrBlank() && inMonth) {
                // An unknown type shows the raw code; either is cut to two characters, and the
                // block background goes through BiweekRvProvider.applyBlockBg with the code's
                // style color.
                val name = state.typeOf(code)?.name ?: code
                rv.setTextViewText(shiftId, name.take(2))
                BiweekRvProvider.applyBlockBg(rv, shiftId, styleColor(state, code).toArgb())
                rv.setTextColor(shiftId, 0xFFFFFFFF.toInt())
                rv.setViewVisibility(shiftId, View.VISIBLE)
            } else {
                rv.setViewVisibility(shiftId, View.INVISIBLE)
            }
            // 附加行：第二班次块；无则显示笔记首行
            if (cid[3] != 0) {
                val det = state.detailOf(d)
                // Only the first extra code is considered; the note is trimmed, and a missing
                // detail yields an empty note.
                val extra2 = det?.extraCodes?.firstOrNull(); val noteRaw = det?.note?.trim() ?: ""
                // Priority: a padding day clears the row, then a second shift block, then the
                // note's first line in amber on a transparent background, else empty.
                if (!inMonth) {
                    rv.setTextViewText(cid[3], ""); rv.setInt(cid[3], "setBackgroundColor", 0)
                } else if (!extra2.isNullOrBlank()) {
                    val n2 = state.typeOf(extra2)?.name ?: extra2
                    rv.setTextViewText(cid[3], n2.take(2))
                    BiweekRvProvider.applyBlockBg(rv, cid[3], styleColor(state, extra2).toArgb())
                    rv.setTextColor(cid[3], 0xFFFFFFFF.toInt())
                } else if (noteRaw.isNotBlank()) {
                    rv.setTextViewText(cid[3], noteRaw.lineSequence().first())
                    rv.setInt(cid[3], "setBackgroundColor", 0)
                    rv.setTextColor(cid[3], 0xFFB45309.toInt())
                } else { rv.setTextViewText(cid[3], ""); rv.setInt(cid[3], "setBackgroundColor", 0) }
            }
            // Marks come last, with inMonth passed so padding days clear them.
            fillMarks(rv, context, state, d, "m$idx", inMonth)
        }

        // The bottom bar always describes today, whichever month page is shown.
        rv.setTextViewText(R.id.w_todo_bar, bottomTodoText(state, today))
        rv.setOnClickPendingIntent(R.id.w_todo_bar, openAppFor(context, today))
        return rv
    }

    /** 顶部条：标题、+待办、前后翻页箭头、未完成待办计数；点标题打开今天 */
    fun fillTopBar(rv: RemoteViews, context: Context, state: AppState, title: String, kind: String, offset: Int, arrows: Boolean) {
        rv.setTextViewText(R.id.bar_title, title)
        rv.setOnClickPendingIntent(R.id.bar_add, openAddTodoFor(context))
        if (arrows) {
            // The request code is derived from kind, so week and month arrows differ: with kind
            // hash h, prev uses h*10+1 and next h*10+2.
            rv.setOnClickPendingIntent(R.id.bar_prev, WidgetNavReceiver.navIntent(context, kind, -1, kind.hashCode() * 10 + 1))
            rv.setOnClickPendingIntent(R.id.bar_next, WidgetNavReceiver.navIntent(context, kind, +1, kind.hashCode() * 10 + 2))
        } else {
            // Without arrows both buttons are hidden but keep their space.
            rv.setViewVisibility(R.id.bar_prev, View.INVISIBLE)
            rv.setViewVisibility(R.id.bar_next, View.INVISIBLE)
        }
        // 未完成待办数，为 0 时不显示
        val today = LocalDate.now()
        val pending = state.todosOn(today).count { !it.first.isDoneOn(today) }
        rv.setTextViewText(R.id.bar_todo, if (pending > 0) "$pending" else "")
        rv.setOnClickPendingIntent(R.id.bar_title, openAppFor(context, today))
    }

    /** 表头星期名，按周起始日排列 */
    private fun fillHeader(rv: RemoteViews, state: AppState) {
        // Seven names in grid column order; HEADER_IDS[i] receives names[i].
        val names = if (state.weekStartMonday)
            listOf("一", "二", "三", "四", "五", "六", "日") else listOf("日", "一", "二", "三", "四", "五", "六")
        names.forEachIndexed { i, n -> rv.setTextViewText(HEADER_IDS[i], n) }
    }

    /** 单个月历格子：日号（附农历）+ 班次块 */
    private fun buildMonthCell(context: Context, state: AppState, d: LocalDate, today: LocalDate, highlightToday: Boolean, dim: Boolean): RemoteViews {
        // Inflates widget_month_cell on its own. Highlight wins over dim. The label, cut to two
        // characters, is appended to the day number after a space.
        val cell = RemoteViews(context.packageName, R.layout.widget_month_cell)
        val isToday = highlightToday && d == today
        val lbl = dayLabelExOf(d, state.showLunar, state.showHoliday)
        val dayNum = "${d.dayOfMonth}" + if (lbl != null && lbl.text.isNotBlank()) " ${lbl.text.take(2)}" else ""
        cell.setTextViewText(R.id.cell_day, dayNum)
        if (isToday) {
            cell.setInt(R.id.cell_root, "setBackgroundResource", R.drawable.widget_cell_today)
            cell.setTextColor(R.id.cell_day, 0xFF2F6B3A.toInt())
        } else if (dim) {
            cell.setInt(R.id.cell_root, "setBackgroundColor", 0)
            cell.setTextColor(R.id.cell_day, 0xFFC9C9C0.toInt())
        } else {
            cell.setInt(R.id.cell_root, "setBackgroundColor", 0x00)
            cell.setTextColor(R.id.cell_day, 0xFF2B2B28.toInt())
        }
        val code = state.shiftOf(d)
        if (!code.isNullOrBlank()) {
            val name = state.typeOf(code)?.name ?: code
            val bg = styleColor(state, code)
            cell.setTextViewText(R.id.cell_shift, name.take(2))
            cell.setInt(R.id.cell_shift, "setBackgroundColor", bg.toArgb())
            cell.setTextColor(R.id.cell_shift, 0xFFFFFFFF.toInt())
            cell.setViewVisibility(R.id.cell_shift, View.VISIBLE)
        } else {
            cell.setViewVisibility(R.id.cell_shift, View.INVISIBLE)
        }
        return cell
    }

    // ── 双周格子 ────────────────────────────────────
    /** 双周格子：日号、农历、待办/笔记小点、标签或假日角标、班次块。highlightToday 时今日高亮，dim 时日号淡色。 */
    fun buildCell(context: Context, state: AppState, d: LocalDate, today: LocalDate, highlightToday: Boolean, dim: Boolean = false): RemoteViews {
        // Root background is the today drawable only when highlightToday is set and d equals
        // today; the day color follows today, then dim, then the normal dark tone.
        val cell = RemoteViews(context.packageName, R.layout.widget_biweek_cell)
        val isToday = highlightToday && d == today

        cell.setTextViewText(R.id.cell_day, "${d.dayOfMonth}")
        if (isToday) cell.setInt(R.id.cell_root, "setBackgroundResource", R.drawable.widget_cell_today)
        else cell.setInt(R.id.cell_root, "setBackgroundColor", 0x00)
        if (isToday) cell.setTextColor(R.id.cell_day, 0xFF2F6B3A.toInt())
        else if (dim) { cell.setInt(R.id.cell_day, "setBackgroundColor", 0); cell.setTextColor(R.id.cell_day, 0xFFC9C9C0.toInt()) }
        else { cell.setInt(R.id.cell_day, "setBackgroundColor", 0x00); cell.setTextColor(R.id.cell_day, 0xFF2B2B28.toInt()) }
        // 农历/节气，最多 2 字
        val lbl = dayLabelExOf(d, state.showLunar, state.showHoliday)
        if (lbl != null) {
            // Unlike the month grid, the label is shown even on dimmed days, in one view of up to
            // two characters.
            val t = if (lbl.text.length <= 2) lbl.text else lbl.text.take(2)
            cell.setTextViewText(R.id.cell_lunar, t); cell.setTextColor(R.id.cell_lunar, lbl.color.toArgb())
            cell.setViewVisibility(R.id.cell_lunar, View.VISIBLE)
        } else cell.setViewVisibility(R.id.cell_lunar, View.GONE)
        // 小点：有未完成待办或笔记时显示；笔记色优先，否则主题强调色
        val detail = state.detailOf(d)
        val hasTodo = state.todosOn(d).any { !it.first.isDoneOn(d) }
        val hasLog = !detail?.note.isNullOrBlank()
        if (!hasTodo && !hasLog) cell.setViewVisibility(R.id.cell_dot, View.INVISIBLE)
        else {
            cell.setViewVisibility(R.id.cell_dot, View.VISIBLE)
            cell.setInt(R.id.cell_dot, "setBackgroundColor", if (hasLog) 0xFFD97706.toInt() else themeStyleOf(state).accent.toArgb())
        }
        // 角标：当天第一个自定义标签名，否则节假日标签显示「假」
        val tagId = detail?.tags?.firstOrNull()
        val tag = state.dayTags.firstOrNull { it.id == tagId }
        // A holiday is inferred from the label: at least two characters and exactly color
        // 0xFFD14343. A user tag outranks it, and the badge shows the tag's full name cut to two
        // characters, not its short form.
        val isHolidayLabel = lbl != null && lbl.text.length >= 2 && lbl.color.toArgb() == 0xFFD14343.toInt()
        val label = tag?.name ?: if (isHolidayLabel) "假" else null
        if (label != null) {
            cell.setTextViewText(R.id.cell_badge, label.take(2))
            cell.setTextColor(R.id.cell_badge, if (tag != null) 0xFF7A6BC4.toInt() else 0xFFD14343.toInt()); cell.setViewVisibility(R.id.cell_badge, View.VISIBLE)
        } else cell.setViewVisibility(R.id.cell_badge, View.INVISIBLE)

        // 班次块
        val code = state.shiftOf(d)
        if (!code.isNullOrBlank()) {
            val name = state.typeOf(code)?.name ?: code
            val bg = styleColor(state, code)
            cell.setTextViewText(R.id.cell_shift, name.take(2))
            cell.setInt(R.id.cell_shift, "setBackgroundColor", bg.toArgb())
            cell.setTextColor(R.id.cell_shift, 0xFFFFFFFF.toInt())
            cell.setViewVisibility(R.id.cell_shift, View.VISIBLE)
        } else cell.setViewVisibility(R.id.cell_shift, View.INVISIBLE)
        // Only the root is clickable here, keyed to the cell's own date.
        cell.setOnClickPendingIntent(R.id.cell_root, openAppFor(context, d))
        return cell
    }

    // ── PendingIntent ─────────────────────────────────────

    fun openAppFor(context: Context, date: LocalDate): PendingIntent {
        // NEW_TASK with CLEAR_TOP clears activities above an existing MainActivity; the date
        // travels in open_date as LocalDate's ISO text.
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("open_date", date.toString())
        }
        // The epoch day as request code gives each date its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        val req = date.toEpochDay().toInt()
        return PendingIntent.getActivity(context, req, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun openAddTodoFor(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "com.hz.roster.OPEN_TODO"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The request code is the action string's hash, so repeated calls resolve to the same
        // PendingIntent.
        return PendingIntent.getActivity(context, "com.hz.roster.OPEN_TODO".hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** 表头字色跟随系统深浅色 */
    internal fun setHeaderColor(rv: RemoteViews, context: Context) {
        // Night mode is read from the context's configuration at build time; the header keeps this
        // color until the widget is rebuilt.
        val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val c = if (night) 0xFFB4B8C4.toInt() else 0xFF6E7480.toInt()
        HEADER_IDS.forEach { rv.setTextColor(it, c) }
    }

    // ── 刷新入口 ──────────────────────────────────────────

    fun refreshAll(context: Context, receiver: Class<*>, builder: (AppState) -> RemoteViews) {
        val mgr = AppWidgetManager.getInstance(context)
        val ids = mgr.getAppWidgetIds(ComponentName(context, receiver))
        // With no placed instances the store is not loaded at all.
        if (ids.isEmpty()) return
        // State is loaded once and shared, so every instance renders the same snapshot.
        val state = AppStore.load(context)
        for (id in ids) {
            runCatching { mgr.updateAppWidget(id, builder(state)) }  // 单个实例失败不影响其余实例
        }
        Log.d("WIDGET_DBG", "${receiver.simpleName} 刷新 ${ids.size} 个实例")
    }
}
