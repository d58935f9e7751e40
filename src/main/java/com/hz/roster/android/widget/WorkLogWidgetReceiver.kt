/*
 * Redraws work-log widgets from the stored app state each time the system sends an update.
 */
package com.hz.roster.android.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore

/** 工作记录小部件；读取状态失败时不更新。*/
class WorkLogWidgetReceiver : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // A throwing load becomes null, and null returns before any widget is touched, so the
        // existing views stay as they were.
        val state: AppState = try { AppStore.load(context) } catch (_: Throwable) { null } ?: return
        val views = LogCountdownRv.buildWorkLog(context, state)
        // All ids receive the same RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }
}
