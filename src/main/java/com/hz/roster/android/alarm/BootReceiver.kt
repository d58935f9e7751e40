/*
 * After boot, reloads saved state and, if it holds data, rebuilds every alarm, since the system
 * clears pending alarms on restart.
 */
package com.hz.roster.android.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.hz.roster.android.data.AppStore

/**
 * 开机后：alarm 清单会丢，从存储重新排一遍。
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val state = AppStore.load(context)
        if (state.hasData) {
            // Scheduling errors are swallowed.
            runCatching { AlarmScheduler.rescheduleAll(context, state) }
        }
    }
}
