/*
 * Builds the RemoteViews for two home-screen widgets from an AppState snapshot: today's shift and
 * log note, and the nearest upcoming countdown. Both builders apply the RvWidgets glass skin and
 * themed title bar, fill their text views, and attach a click that opens MainActivity through
 * openWith. openWith carries an extra naming what to open. Nothing is cached, so each call
 * reflects the state and the current date at that moment.
 */
package com.hz.roster.android.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import com.hz.roster.android.MainActivity
import com.hz.roster.android.R
import com.hz.roster.android.data.AppState
import java.time.LocalDate

/**
 * 工作记录 / 倒计时小部件的 RemoteViews：今天的班次与日志；最近一个倒计时。
 * 点击：记录 → 打开当天日志（open_log_date）；倒计时 → 打开该倒计时（open_countdown_id）。
 */
object LogCountdownRv {

    // ── 工作记录 ──────────────────────────────────────────
    fun buildWorkLog(context: Context, state: AppState): RemoteViews {
        val today = LocalDate.now()
        val det = state.detailOf(today)
        val rv = RemoteViews(context.packageName, R.layout.widget_worklog_rv)
        RvWidgets.applyGlassSkin(rv, state)
        RvWidgets.applyThemedBar(rv, state, intArrayOf(R.id.lg_title), intArrayOf(R.id.lg_date))
        rv.setTextViewText(R.id.lg_title, "工作记录")
        rv.setTextViewText(R.id.lg_date, "${today.monthValue}/${today.dayOfMonth} ${weekNameOf(today)}")
        // 班次名 + 班次色；无班次为「休息」
        val code = state.shiftOf(today)
        // The shift label is the type name when one is found, otherwise the raw code, and 休息 when
        // the day has no shift.
        rv.setTextViewText(R.id.lg_shift, code?.let { state.typeOf(it)?.name ?: it } ?: "休息")
        // The colour is set only for days that have a shift; a rest day keeps the layout's default
        // text colour.
        if (code != null) rv.setTextColor(R.id.lg_shift, styleColor(state, code).toArgb())
        val note = det?.note?.trim().orEmpty()
        rv.setTextViewText(R.id.lg_note, note.ifBlank { "今天还没有记录，点这里写一条" })
        val images = det?.logImages?.size ?: 0
        rv.setTextViewText(R.id.lg_images, "图片 $images 张")
        // The image-count line is hidden entirely when the day has no log images.
        rv.setViewVisibility(R.id.lg_images, if (images > 0) View.VISIBLE else View.GONE)
        // The extra value is the ISO date, for example 2026-10-01, which names the day whose log
        // should open.
        rv.setOnClickPendingIntent(R.id.widget_root, openWith(context, "open_log_date", today.toString()))
        return rv
    }

    // ── 倒计时 ────────────────────────────────────────────
    /** 显示天数最近的一个（今天及以后）；其余只计数。 */
    fun buildCountdown(context: Context, state: AppState): RemoteViews {
        val today = LocalDate.now()
        val rv = RemoteViews(context.packageName, R.layout.widget_countdown_rv)
        RvWidgets.applyGlassSkin(rv, state)
        RvWidgets.applyThemedBar(rv, state, intArrayOf(R.id.cd_title), intArrayOf(R.id.cd_more))
        rv.setTextViewText(R.id.cd_title, "倒计时")
        // 已过的一次性倒计时为负数，解析失败为 Long.MAX_VALUE，都不显示
        val upcoming = state.countdowns.map { it to it.daysFrom(today) }
            .filter { it.second in 0 until Long.MAX_VALUE }.sortedBy { it.second }
        // upcoming keeps only days in 0 until Long.MAX_VALUE. sortedBy is stable, so countdowns
        // with the same day count keep their order from state.countdowns.
        val first = upcoming.firstOrNull()
        val shown = if (first != null) View.VISIBLE else View.GONE
        // All detail views share one visibility and the empty-state view takes the opposite, so
        // exactly one of the two appears.
        intArrayOf(R.id.cd_name, R.id.cd_hint, R.id.cd_days, R.id.cd_unit, R.id.cd_date).forEach { rv.setViewVisibility(it, shown) }
        rv.setViewVisibility(R.id.cd_empty, if (first != null) View.GONE else View.VISIBLE)
        // The counter shows how many others are waiting; three upcoming countdowns give 另有 2 个.
        rv.setTextViewText(R.id.cd_more, if (upcoming.size > 1) "另有 ${upcoming.size - 1} 个" else "")
        if (first == null) {
            // With nothing upcoming, a click opens the app on today's date through
            // RvWidgets.openAppFor instead of a specific countdown.
            rv.setOnClickPendingIntent(R.id.widget_root, RvWidgets.openAppFor(context, today))
            return rv
        }
        val (cd, days) = first
        // The target date is rebuilt from the day count. With today as October 1 and days = 5, it
        // is October 6.
        val target = today.plusDays(days)
        rv.setTextViewText(R.id.cd_name, cd.title)
        // A countdown due today shows 就是今天 together with the number 0.
        rv.setTextViewText(R.id.cd_hint, if (days == 0L) "就是今天" else "还有")
        rv.setTextViewText(R.id.cd_days, "$days")
        rv.setTextViewText(R.id.cd_unit, "天")
        rv.setTextViewText(R.id.cd_date, "$target ${weekNameOf(target)}")
        rv.setOnClickPendingIntent(R.id.widget_root, openWith(context, "open_countdown_id", cd.id))
        return rv
    }

    /** 打开 App 并带一个 extra；请求码按 extra 名区分，不与按日期的 openAppFor 冲突。 */
    private fun openWith(context: Context, extra: String, value: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(extra, value)
        }
        // PendingIntents that differ only in extras count as the same one, so the request code is
        // what keeps the log and countdown clicks apart. Calls with the same extra name reuse the
        // code, and FLAG_UPDATE_CURRENT replaces the stored value with the latest one.
        return PendingIntent.getActivity(context, extra.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
