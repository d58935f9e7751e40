package com.hz.roster.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.hz.roster.android.R
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore

/**
 * 待办列表小组件：顶条（待办 + 未完成数 + ＋），列表由 [TodoRvService] / [TodoRvFactory] 供行，
 * 点一行 → [TodoToggleActivity] 勾选 / 取消（行的 fill-in 带 todo_date、todo_id）。
 */
class TodoRvProvider : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val state = AppStore.load(ctx)
        // Each instance gets its own RemoteViews because the service intent inside it carries that
        // instance's id.
        ids.forEach { runCatching { mgr.updateAppWidget(it, build(ctx, state, it)) } }
        // 列表内容由 factory 自己读存档，这里通知它重读
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.todo_list)
    }

    companion object {
        fun build(ctx: Context, state: AppState, widgetId: Int): RemoteViews {
            val rv = RemoteViews(ctx.packageName, R.layout.widget_todo_rv)
            RvWidgets.applyGlassSkin(rv, state)
            RvWidgets.applyThemedBar(rv, state, intArrayOf(R.id.todo_label), intArrayOf(R.id.todo_count), intArrayOf(R.id.todo_add))
            rv.setTextViewText(R.id.todo_label, "待办")
            rv.setTextViewText(R.id.todo_count, "${state.details.sumOf { d -> d.todos.count { !it.done } }}")
            rv.setOnClickPendingIntent(R.id.todo_add, RvWidgets.openAddTodoFor(ctx))
            // data 带上实例 id，各实例各有一个 factory
            val svc = Intent(ctx, TodoRvService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // Intent equality ignores extras, so the widget id is also encoded into data. Without
            // that, every instance would match the same intent and share one factory.
            svc.data = Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME))
            rv.setRemoteAdapter(R.id.todo_list, svc)
            // The empty view is shown whenever the adapter reports zero rows.
            rv.setEmptyView(R.id.todo_list, R.id.todo_empty)
            // 模板须可变，行的 fill-in extras 才能填进来
            rv.setPendingIntentTemplate(R.id.todo_list, PendingIntent.getActivity(ctx, 0,
                Intent(ctx, TodoToggleActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
            return rv
        }

        /** 重推全部实例并让列表重读。 */
        fun refreshAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, TodoRvProvider::class.java))
            // A throwaway provider instance is created to reuse onUpdate. The call is skipped when
            // no instances exist.
            if (ids.isNotEmpty()) TodoRvProvider().onUpdate(ctx, mgr, ids)
        }
    }
}

/** 给待办列表小组件供行的服务。 */
class TodoRvService : RemoteViewsService() {
    /**
     * The factory receives the application context and the intent, which carries the instance id.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = TodoRvFactory(applicationContext, intent)
}
