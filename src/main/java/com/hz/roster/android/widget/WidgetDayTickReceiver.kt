/*
 * Refreshes the home-screen widgets when a broadcast arrives, then arms an alarm that sends the
 * same broadcast at the next local midnight, so each tick schedules the one after it. The work
 * runs on a background thread while the broadcast is held open. The broadcast is released only
 * after the next alarm has been scheduled.
 */
package com.hz.roster.android.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.time.ZoneId

/**
 * Refreshes every widget that depends on "today", then schedules the next day tick
 * via [scheduleWidgetDayTick]. Each refresh runs on its own, so one failing widget
 * does not stop the others.
 */
class WidgetDayTickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // goAsync lets work continue after onReceive returns; the result must be finished exactly
        // once, at the end of the thread.
        val pending = goAsync()
        Thread {
            // Catches anything runBlocking itself throws, so rescheduling and finish still happen.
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
                    // updateAll is a suspend function, which is why the whole sequence sits inside
                    // runBlocking.
                    runCatching { RosterWidget().updateAll(app) }
                }
            }
            // Wrapped separately so a failed schedule cannot skip finish.
            runCatching { scheduleWidgetDayTick(app) }
            pending.finish()
        }.start()
    }
}

/** 下一个本地零点给 [WidgetDayTickReceiver] 发广播（不唤醒、不要精确闹钟权限；重复调用只保留一个）。 */
fun scheduleWidgetDayTick(context: Context) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    // The first instant of tomorrow in the system zone: at 23:59 on the 5th, this gives 00:00 on
    // the 6th.
    val at = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // A fixed request code with FLAG_UPDATE_CURRENT matches the same PendingIntent on every call,
    // so each new alarm replaces the earlier one.
    val pi = PendingIntent.getBroadcast(context, 990003, Intent(context, WidgetDayTickReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    am.setAndAllowWhileIdle(AlarmManager.RTC, at, pi)
}
