/*
 * Renders the two-week roster widget as RemoteViews. refresh finds every placed instance, loads
 * the app state once and passes it to build for each one. build applies the skin, top bar and
 * weekday header, then calls fillCell for 14 consecutive days starting at weekStartOf's result.
 * fillCell writes each cell's date, label, shift block, background and click target through
 * parallel view-id tables, and applyBlockBg hides the per-API differences in tinting a shift
 * block.
 */
package com.hz.roster.android.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import com.hz.roster.android.R
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.dayLabelExOf
import java.time.LocalDate

/** 双周小部件 RemoteViews 布局 */
class BiweekRvProvider {
    /**
     * The 14-entry tables are indexed by cell position 0..13, so entry i in every table belongs to
     * the same day cell, and an index outside that range throws.
     */
    companion object {
        private val DAY_IDS = intArrayOf(R.id.d1_day,R.id.d2_day,R.id.d3_day,R.id.d4_day,R.id.d5_day,R.id.d6_day,R.id.d7_day,R.id.d8_day,R.id.d9_day,R.id.d10_day,R.id.d11_day,R.id.d12_day,R.id.d13_day,R.id.d14_day)
        private val LUNAR1_IDS = intArrayOf(R.id.d1_lunar1,R.id.d2_lunar1,R.id.d3_lunar1,R.id.d4_lunar1,R.id.d5_lunar1,R.id.d6_lunar1,R.id.d7_lunar1,R.id.d8_lunar1,R.id.d9_lunar1,R.id.d10_lunar1,R.id.d11_lunar1,R.id.d12_lunar1,R.id.d13_lunar1,R.id.d14_lunar1)
        private val LUNAR2_IDS = intArrayOf(R.id.d1_lunar2,R.id.d2_lunar2,R.id.d3_lunar2,R.id.d4_lunar2,R.id.d5_lunar2,R.id.d6_lunar2,R.id.d7_lunar2,R.id.d8_lunar2,R.id.d9_lunar2,R.id.d10_lunar2,R.id.d11_lunar2,R.id.d12_lunar2,R.id.d13_lunar2,R.id.d14_lunar2)
        private val ROOT_IDS = intArrayOf(R.id.d1_root,R.id.d2_root,R.id.d3_root,R.id.d4_root,R.id.d5_root,R.id.d6_root,R.id.d7_root,R.id.d8_root,R.id.d9_root,R.id.d10_root,R.id.d11_root,R.id.d12_root,R.id.d13_root,R.id.d14_root)
        private val SHIFT_IDS = intArrayOf(R.id.d1_shift,R.id.d2_shift,R.id.d3_shift,R.id.d4_shift,R.id.d5_shift,R.id.d6_shift,R.id.d7_shift,R.id.d8_shift,R.id.d9_shift,R.id.d10_shift,R.id.d11_shift,R.id.d12_shift,R.id.d13_shift,R.id.d14_shift)
        private val SHIFT2_IDS = intArrayOf(R.id.d1_shift2,R.id.d2_shift2,R.id.d3_shift2,R.id.d4_shift2,R.id.d5_shift2,R.id.d6_shift2,R.id.d7_shift2,R.id.d8_shift2,R.id.d9_shift2,R.id.d10_shift2,R.id.d11_shift2,R.id.d12_shift2,R.id.d13_shift2,R.id.d14_shift2)
        /**
         * Seven weekday header slots, shared by both rows of the grid.
         */
        private val HEADER_IDS = intArrayOf(R.id.h1,R.id.h2,R.id.h3,R.id.h4,R.id.h5,R.id.h6,R.id.h7)

        /**
         * 刷新**全部**双周小部件实例；单个实例构建失败不影响其余实例。
         */
        fun refresh(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, BiweekWidgetReceiver::class.java))
            // Returning here when no instance is placed also skips loading the app state.
            if (ids.isEmpty()) return
            val state = AppStore.load(context)
            // build is called once per instance with the default offset, the page the arrows last
            // moved to, so every instance shows the same range. A failure while building or posting one instance is caught and
            // dropped, and the loop continues.
            ids.forEach { id -> runCatching { mgr.updateAppWidget(id, build(context, state)) } }
            Log.d("WIDGET_DBG", "Biweek refresh 投递 ${ids.size} 个实例")
        }

        /**
         * weekOffset selects the range (by default the page the arrows moved to); only offset 0
         * highlights today and uses the month title.
         */
        fun build(context: Context, state: AppState, weekOffset: Int = WidgetNavReceiver.currentOffset(context, "biweek")): RemoteViews {
            val pkg = context.packageName
            val today = LocalDate.now()
            // range = 起始 → +13，共 14 天
            val weekStart = weekStartOf(today, weekOffset, state.weekStartMonday)
            // The 14-day range is inclusive, so the last day is the start plus 13. For example, a
            // start of 3/30 gives an end of 4/12.
            val rangeEnd = weekStart.plusDays(13)
            val rv = RemoteViews(pkg, R.layout.widget_biweek_rv)
            RvWidgets.applyGlassSkin(rv, state)
            // 顶栏标题、待办按钮与翻页按钮随配色染色
            RvWidgets.applyThemedBar(rv,
                state,
                intArrayOf(R.id.bar_title),
                intArrayOf(R.id.bar_todo),
                intArrayOf(R.id.bar_prev, R.id.bar_next))
            RvWidgets.setHeaderColor(rv, context)
            // At offset 0 the title is the current month, such as "4月 · 双周". Otherwise it is the
            // range, such as "3/30 – 4/12".
            RvWidgets.fillTopBar(rv, context, state,
                if (weekOffset == 0) "${today.monthValue}月 · 双周"
                else "${weekStart.monthValue}/${weekStart.dayOfMonth} – ${rangeEnd.monthValue}/${rangeEnd.dayOfMonth}",
                "biweek", weekOffset, true)
            // The header order must match the day order that weekStartOf produces for the same
            // weekStartMonday flag, or the labels shift against the dates.
            val names = if (state.weekStartMonday) listOf("一","二","三","四","五","六","日") else listOf("日","一","二","三","四","五","六")
            names.forEachIndexed { i, n -> rv.setTextViewText(HEADER_IDS[i], n) }
            for (i in 0 until 14) {
                val d = weekStart.plusDays(i.toLong())
                // showExtras is false here, so the biweek grid never shows the second row for
                // extra shifts or notes.
                fillCell(rv, context, state, d, today, weekOffset, i, false)
            }
            // 底栏待办文案；点击打开今天
            rv.setTextViewText(R.id.w_todo_bar, RvWidgets.bottomTodoText(state, today))
            rv.setOnClickPendingIntent(R.id.w_todo_bar, RvWidgets.openAppFor(context, today))
            return rv
        }

        /**
         * 给格子班次方块染色。API 36+ 与 API ≤ 30 直接 setBackgroundColor；
         * API 31–35 先设 widget_shift_block 背景资源，再用 setColorStateList 着色。
         */
        fun applyBlockBg(rv: RemoteViews, viewId: Int, color: Int) {
            when {
                // API ≥ 36：直接 set 背景色
                Build.VERSION.SDK_INT >= 36 -> rv.setInt(viewId, "setBackgroundColor", color)
                // API 31–35：背景资源 + setColorStateList 着色
                Build.VERSION.SDK_INT >= 31 -> {
                    rv.setInt(viewId, "setBackgroundResource", R.drawable.widget_shift_block)
                    rv.setColorStateList(viewId, "setBackgroundTintList", ColorStateList.valueOf(color))
                }
                // API ≤ 30：直接 set 背景色
                else -> rv.setInt(viewId, "setBackgroundColor", color)
            }
        }

        fun fillCell(rv: RemoteViews, context: Context, state: AppState, d: LocalDate, today: LocalDate, weekOffset: Int, index: Int, showExtras: Boolean = true) {
            // Today is only marked on the unshifted page, even if a shifted range also contains
            // today's date.
            val isToday = weekOffset == 0 && d == today
            rv.setTextViewText(DAY_IDS[index], d.dayOfMonth.toString())
            rv.setTextColor(DAY_IDS[index], if (isToday) 0xFF2F6B3A.toInt() else 0xFF2B2B28.toInt())
            // 日期下的第一/二行：节日或农历标签
            val lbl = dayLabelExOf(d, state.showLunar, state.showHoliday)
            if (lbl != null && lbl.text.isNotBlank()) {
                // 最多取两个字，分两行显示
                val txt = if (lbl.text.length <= 2) lbl.text else lbl.text.take(2)
                rv.setTextViewText(LUNAR1_IDS[index], txt.substring(0, 1))
                rv.setTextColor(LUNAR1_IDS[index], lbl.color.toArgb())
                rv.setViewVisibility(LUNAR1_IDS[index], View.VISIBLE)
                if (txt.length >= 2) {
                    rv.setTextViewText(LUNAR2_IDS[index], txt.substring(1))
                    rv.setTextColor(LUNAR2_IDS[index], lbl.color.toArgb())
                    rv.setViewVisibility(LUNAR2_IDS[index], View.VISIBLE)
                } else {
                    rv.setViewVisibility(LUNAR2_IDS[index], View.GONE)
                }
            } else {
                rv.setViewVisibility(LUNAR1_IDS[index], View.GONE)
                rv.setViewVisibility(LUNAR2_IDS[index], View.GONE)
            }
            // 主排班：底色整块填充 + 白字
            val code = state.shiftOf(d)
            // A null or blank code counts as no shift.
            if (!code.isNullOrBlank()) {
                val t = state.typeOf(code)
                // The type name is shown when the code resolves to a type; otherwise the raw code
                // is shown, cut to two characters.
                val display = t?.name ?: code
                val bg = styleColor(state, code)
                rv.setTextViewText(SHIFT_IDS[index], display.take(2))
                applyBlockBg(rv, SHIFT_IDS[index], bg.toArgb())
                rv.setTextColor(SHIFT_IDS[index], 0xFFFFFFFF.toInt())
                rv.setViewVisibility(SHIFT_IDS[index], View.VISIBLE)
            } else {
                // INVISIBLE rather than GONE keeps the block's space, so rows stay aligned whether
                // or not a day has a shift.
                rv.setViewVisibility(SHIFT_IDS[index], View.INVISIBLE)
            }
            // Each cell opens the app for its own date, not for today.
            rv.setOnClickPendingIntent(ROOT_IDS[index], RvWidgets.openAppFor(context, d))
            // 今日使用高亮背景资源，其余格子背景透明
            if (isToday) rv.setInt(ROOT_IDS[index], "setBackgroundResource", R.drawable.widget_cell_today)
            else rv.setInt(ROOT_IDS[index], "setBackgroundColor", 0x00000000)

            // 第二行：附加班次优先，其次备注首行
            val detail = state.detailOf(d)
            // A missing detail yields no extras and an empty note, so the last branch applies.
            val extras = detail?.extraCodes.orEmpty()
            val note = (detail?.note ?: "").trim()
            if (!showExtras) {
                // 不显示第二行
                rv.setTextViewText(SHIFT2_IDS[index], "")
                rv.setViewVisibility(SHIFT2_IDS[index], View.GONE)
            } else if (extras.isNotEmpty()) {
                // Only the first extra code is shown, cut to one character, even when a day has
                // several.
                val c = extras.first(); val t = state.typeOf(c)
                // 附加班次方块同样染色，只显示 1 个字
                rv.setTextViewText(SHIFT2_IDS[index], (t?.name ?: c).take(1))
                applyBlockBg(rv, SHIFT2_IDS[index], styleColor(state, c).toArgb())
                rv.setTextColor(SHIFT2_IDS[index], 0xFFFFFFFF.toInt())
                rv.setViewVisibility(SHIFT2_IDS[index], View.VISIBLE)
            } else if (note.isNotBlank()) {
                // The note is trimmed before use, so its first line is non-blank here. It is shown
                // on a transparent background in amber text instead of as a colored block.
                rv.setTextViewText(SHIFT2_IDS[index], note.lineSequence().first())
                rv.setInt(SHIFT2_IDS[index], "setBackgroundColor", 0x00000000)
                rv.setTextColor(SHIFT2_IDS[index], 0xFFB45309.toInt())
                rv.setViewVisibility(SHIFT2_IDS[index], View.VISIBLE)
            } else {
                rv.setTextViewText(SHIFT2_IDS[index], "")
                rv.setViewVisibility(SHIFT2_IDS[index], View.GONE)
            }
            // Marks are addressed by a one-based prefix, so index 0 maps to "d1" and index 13 to
            // "d14".
            RvWidgets.fillMarks(rv, context, state, d, "d${index + 1}")
        }

    }
}
