/*
 * Rebuilds the countdown widget from the stored app state on every system update.
 */
package com.hz.roster.android.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.hz.roster.android.data.AppStore

/**
 * 倒计时小部件 Receiver：加载数据后用 RemoteViews 更新全部实例。
 */
class CountdownWidgetReceiver : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // 数据加载失败时不更新
        val state = runCatching { AppStore.load(context) }.getOrNull() ?: return
        // One RemoteViews from LogCountdownRv is applied to all the requested ids at once, so
        // every instance shows the same content.
        appWidgetManager.updateAppWidget(appWidgetIds, LogCountdownRv.buildCountdown(context, state))
    }
}
