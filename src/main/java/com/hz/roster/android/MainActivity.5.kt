package com.hz.roster.android

import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.widget.BiweekRvProvider
import com.hz.roster.android.widget.CountdownWidgetReceiver
import com.hz.roster.android.widget.LogCountdownRv
import com.hz.roster.android.widget.MonthWidgetReceiver
import com.hz.roster.android.widget.RvWidgets
import com.hz.roster.android.widget.TodayWidgetReceiver
import com.hz.roster.android.widget.TodoRvProvider
import com.hz.roster.android.widget.WeekWidgetReceiver
import com.hz.roster.android.widget.WidgetRefreshWorker
import com.hz.roster.android.widget.WorkLogWidgetReceiver
import com.hz.roster.android.widget.scheduleWidgetDayTick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainActivity : ComponentActivity() {

    private fun persist(s: AppState) {
        Log.d("ROSTER", "persist: showSecond=${s.showSecondShift} lunar=${s.showLunar} expand=${s.expandFullMonth} weekStart=${s.weekStartMonday} holiday=${s.showHoliday} adjacent=${s.showAdjacentMonth}")
        Log.d("WIDGET_DBG", "persist 调用, days=${s.days.size}, details=${s.details.size}")
        setState(s)
        AppStore.save(this, s)
        // 保存后立即同步刷新桌面小组件（后台线程，不阻塞 UI）
        Thread {
            // runBlocking is needed because the refresh is a suspend function; it blocks only this
            // worker thread, not the UI.
            try { runBlocking { refreshWidgetsBlocking(applicationContext) } }
            catch (_: Throwable) {}
        }.start()
        // 保存后在 IO 协程中重新安排闹钟，并确保小组件的日切与定时刷新任务已注册
        CoroutineScope(Dispatchers.IO).launch {
            val tp = System.currentTimeMillis()
            Log.d("WIDGET_DBG", "persist 协程开始")
            // An alarm failure is only logged, so the day tick and periodic worker below are still
            // registered.
            try { AlarmScheduler.rescheduleAll(this@MainActivity, s) }
            catch (e: Throwable) { Log.e("WIDGET_DBG", "rescheduleAll 失败: ${e.message}", e) }
            Log.d("WIDGET_DBG", "rescheduleAll 结束, 总耗时=${System.currentTimeMillis() - tp}ms")
            try { scheduleWidgetDayTick(this@MainActivity) } catch (_: Throwable) {}
            try { WidgetRefreshWorker.ensureScheduled(this@MainActivity) } catch (_: Throwable) {}
        }
    }

    // 启动时延迟 300ms 后刷新桌面小组件
    private fun refreshWidgetsOnLaunch() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                delay(300)
                refreshWidgetsBlocking(applicationContext)
            } catch (_: Throwable) {}
        }
    }

    // persist 和 onPause 可能同时触发，加锁防并发竞争
    private val widgetRefreshLock = Mutex()
    private suspend fun refreshWidgetsBlocking(ctx: android.content.Context) {
        // Every refresh path (persist, launch, onPause, onStop) goes through this lock, so
        // refreshes run one at a time and a later caller waits for the current one to finish.
        widgetRefreshLock.withLock { doRefreshWidgets(ctx) }
    }

    /**
     * Each widget type is refreshed in its own try, so one failing builder does not skip the
     * widget types after it.
     */
    private suspend fun doRefreshWidgets(ctx: android.content.Context) {
        val t0 = System.currentTimeMillis()
        try { RvWidgets.refreshAll(ctx, TodayWidgetReceiver::class.java) { RvWidgets.buildToday(ctx, it) } } catch (_: Throwable) {}
        try { RvWidgets.refreshAll(ctx, WeekWidgetReceiver::class.java) { RvWidgets.buildWeek(ctx, it) } } catch (_: Throwable) {}
        try { RvWidgets.refreshAll(ctx, MonthWidgetReceiver::class.java) { RvWidgets.buildMonth(ctx, it) } } catch (_: Throwable) {}
        try { BiweekRvProvider.refresh(ctx) } catch (_: Throwable) {}
        try { RvWidgets.refreshAll(ctx, WorkLogWidgetReceiver::class.java) { LogCountdownRv.buildWorkLog(ctx, it) } } catch (_: Throwable) {}
        try { RvWidgets.refreshAll(ctx, CountdownWidgetReceiver::class.java) { LogCountdownRv.buildCountdown(ctx, it) } } catch (_: Throwable) {}
        try { TodoRvProvider.refreshAll(ctx) } catch (_: Throwable) {}
        Log.d("WIDGET_DBG", "refresh 完成, 耗时=${System.currentTimeMillis() - t0}ms")
    }

    // Activity 切后台时提前刷新一次小组件
    override fun onPause() {
        super.onPause()
        Log.d("WIDGET_DBG", "onPause 触发，提前刷一次")
        // 同步阻塞最多 800ms，等刷新完成
        val t = Thread {
            try { runBlocking { refreshWidgetsBlocking(applicationContext) } }
            catch (e: Throwable) { Log.e("WIDGET_DBG", "onPause 刷新异常: ${e.message}", e) }
        }
        t.start()
        // The wait is bounded so the main thread blocks at most 800 ms; if the refresh takes
        // longer, the thread keeps running and onPause returns anyway.
        try { t.join(800) } catch (_: Throwable) {}
    }

    // Activity 完全退到后台时同步强制刷一次（桌面立即显示最新数据，且等刷完）
    override fun onStop() {
        super.onStop()
        Log.d("WIDGET_DBG", "onStop 触发，开始刷新并等待")
        val t = Thread {
            try { runBlocking { refreshWidgetsBlocking(applicationContext) } }
            catch (e: Throwable) { Log.e("WIDGET_DBG", "onStop 刷新异常: ${e.message}", e) }
        }
        t.start()
        // 最多阻塞 1200ms 让刷新完成
        try { t.join(1200) } catch (_: Throwable) {}
        // True here means the 1200 ms wait ran out and the refresh is still running on its own
        // thread.
        Log.d("WIDGET_DBG", "onStop 等待结束, 线程存活=${t.isAlive}")
    }
}
