package com.hz.roster.android.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

/**
 * Refreshes every widget that depends on "today", then schedules the next day tick
 * via [scheduleWidgetDayTick]. Each refresh runs on its own, so one failing widget
 * does not stop the others.
 */
class WidgetDayTickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The application context is used because the work outlives this onReceive call.
        val app = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns; finish must be reached on
        // every path or the pending result is never released.
        val pending = goAsync()
        // runBlocking blocks this worker thread, not the main thread that delivered the broadcast.
        Thread {
            runCatching {
                runBlocking {
                    runCatching {
                        RvWidgets.refreshAll(app, TodayWidgetReceiver::class.java) {
                            RvWidgets.buildToday(app, it)
                        }
                    }
                    runCatching {
                        RvWidgets.refreshAll(app, WeekWidgetReceiver::class.java) {
                            RvWidgets.buildWeek(app, it)
                        }
                    }
                    runCatching {
                        BiweekRvProvider.refresh(app)
                    }
                    runCatching {
                        RvWidgets.refreshAll(app, MonthWidgetReceiver::class.java) {
                            RvWidgets.buildMonth(app, it)
                        }
                    }
                    runCatching {
                        RvWidgets.refreshAll(app, WorkLogWidgetReceiver::class.java) {
                            LogCountdownRv.buildWorkLog(app, it)
                        }
                    }
                    runCatching {
                        RvWidgets.refreshAll(app, CountdownWidgetReceiver::class.java) {
                            LogCountdownRv.buildCountdown(app, it)
                        }
                    }
                }
            }
            // Scheduled outside the refresh block, so the next tick is still set when every
            // refresh throws.
            runCatching { scheduleWidgetDayTick(app) }
            pending.finish()
        }.start()
    }
}
