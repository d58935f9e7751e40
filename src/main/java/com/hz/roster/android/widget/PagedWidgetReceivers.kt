/*
 * Three widget providers, for the week, biweek and month widgets, push one freshly built
 * RemoteViews to each instance on every update. Each onUpdate loads AppStore once and reuses that
 * state for all ids. Each instance update runs in its own runCatching, so a failure on one id does
 * not stop the rest. Only the week widget also reacts to resizing.
 */
package com.hz.roster.android.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import com.hz.roster.android.data.AppStore

/*
 * 周 / 双周 / 月小组件：像今日小组件一样逐个实例推送视图。页码不传，
 * 构建函数默认读 WidgetNavReceiver 存下的偏移，系统刷新后仍停在翻到的那一页。
 */

class WeekWidgetReceiver : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val state = AppStore.load(ctx)
        // A separate RemoteViews is built for each id from the same loaded state.
        ids.forEach { runCatching { mgr.updateAppWidget(it, RvWidgets.buildWeek(ctx, state)) } }
    }

    /** 改变大小：按新的最小高度重排（紧凑 / 大字）。 */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle) {
        // The value defaults to 0 when the bundle lacks the minimum-height option. It is passed as
        // heightDp to pick the compact or large layout.
        val h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        runCatching { mgr.updateAppWidget(id, RvWidgets.buildWeek(ctx, AppStore.load(ctx), heightDp = h)) }
    }
}

class BiweekWidgetReceiver : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val state = AppStore.load(ctx)
        // The biweek view comes from BiweekRvProvider, not from RvWidgets like the other two.
        ids.forEach { runCatching { mgr.updateAppWidget(it, BiweekRvProvider.build(ctx, state)) } }
    }
}

class MonthWidgetReceiver : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val state = AppStore.load(ctx)
        ids.forEach { runCatching { mgr.updateAppWidget(it, RvWidgets.buildMonth(ctx, state)) } }
    }
}
