package com.hz.roster.android.widget

import android.app.Activity
import android.os.Bundle
import androidx.glance.appwidget.updateAll
import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.toggleTodo
import java.time.LocalDate
import kotlinx.coroutines.runBlocking

/**
 * 小组件待办勾选的跳板（无界面）：把 todo_date 那天的 todo_id 切换完成 / 未完成（重复待办只记那一天），
 * 存盘，重排闹钟，刷新显示待办的小组件，立即结束。
 */
class TodoToggleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val date = intent.getStringExtra("todo_date")
        val id = intent.getStringExtra("todo_id")
        val state = AppStore.load(this)
        val next = state.toggleTodo(id.orEmpty(), LocalDate.parse(date))
        AppStore.save(this, next)
        // The application context is captured because the background thread keeps running after
        // finish() ends this activity.
        val app = applicationContext
        TodoRvProvider.refreshAll(app)
        RvWidgets.refreshAll(app, TodayWidgetReceiver::class.java) { RvWidgets.buildToday(app, it) }
        // 闹钟重排和 Glance 的更新放后台线程，不拖住跳板
        Thread {
            runCatching { AlarmScheduler.rescheduleAll(app, next) }
            // updateAll is a suspend function, so runBlocking is needed on this plain thread. Its
            // own runCatching keeps a failure there from affecting the alarm step.
            runCatching { runBlocking { RosterWidget().updateAll(app) } }
        }.start()
        finish()
    }
}
