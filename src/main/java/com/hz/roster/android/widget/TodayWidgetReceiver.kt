/*
 * Handles widget update broadcasts by building the today view from stored app state and pushing it
 * to each requested widget id.
 */
package com.hz.roster.android.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.hz.roster.android.data.AppStore

/** 今日小组件：逐个实例推送视图，单个失败不影响其余。 */
class TodayWidgetReceiver : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Loaded once before the loop, so every instance in one update shows the same snapshot.
        val state = AppStore.load(ctx)
        ids.forEach { runCatching { mgr.updateAppWidget(it, RvWidgets.buildToday(ctx, state)) } }
    }
}
