package com.hz.roster.android.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * 周期性 widget 刷新（WorkManager）。
 *
 * 每 6h 重绘全部 widget（Today/Week/Biweek/Month/WorkLog/Countdown，和 Glance 的 RosterWidget），
 * 不依赖主 App 是否在前台。
 */
class WidgetRefreshWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    /**
     * All seven widgets are redrawn one after another in a single try, so a throw part-way leaves
     * the remaining widgets unrefreshed until the next period.
     */
    override suspend fun doWork(): Result = try {
        val app = applicationContext
        // 直接构建 RemoteViews 并 updateAppWidget，跟 RvWidgets 同款路径
        RvWidgets.refreshAll(app, TodayWidgetReceiver::class.java) { RvWidgets.buildToday(app, it) }
        RvWidgets.refreshAll(app, WeekWidgetReceiver::class.java) { RvWidgets.buildWeek(app, it) }
        BiweekRvProvider.refresh(app)
        RvWidgets.refreshAll(app, MonthWidgetReceiver::class.java) { RvWidgets.buildMonth(app, it) }
        // 记录 / 倒计时 widget —— 同样走 RemoteViews 重绘路径
        RvWidgets.refreshAll(app, WorkLogWidgetReceiver::class.java) { LogCountdownRv.buildWorkLog(app, it) }
        RvWidgets.refreshAll(app, CountdownWidgetReceiver::class.java) { LogCountdownRv.buildCountdown(app, it) }
        RosterWidget().updateAll(app)
        Result.success()
    } catch (t: Throwable) {
        // 任何异常都返回成功，等下一个周期再刷
        Result.success()
    }

    companion object {
        /**
         * Unique work key. Renaming it enqueues a second periodic job while the one under the old
         * name keeps running.
         */
        private const val NAME = "widget_refresh_periodic"

        /** 用 KEEP：已有同名周期任务时沿用原任务（不重置 6h 计时）。*/
        fun ensureScheduled(ctx: Context) {
            // Six hours is well above WorkManager's 15-minute periodic minimum. NOT_REQUIRED lets
            // the job run with no connection.
            val req = PeriodicWorkRequestBuilder<WidgetRefreshWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .build(),
                )
                .build()
            try {
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    NAME, ExistingPeriodicWorkPolicy.KEEP, req,
                )
            } catch (_: Throwable) { /* enqueue 失败不抛给调用方，避免 crash 启动线程 */ }
        }
    }
}
