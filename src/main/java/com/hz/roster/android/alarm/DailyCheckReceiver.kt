/*
 * On each daily-check broadcast, rebuilds all alarms from saved state when data exists; otherwise
 * it only books the next daily check, so the heartbeat continues.
 */
package com.hz.roster.android.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.hz.roster.android.data.AppStore

/**
 * 日检心跳：有数据就重新排全部警报，没有数据就只挂上下一次日检。
 */
class DailyCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val state = AppStore.load(context)
        if (state.hasData) {
            // runCatching drops any scheduling error.
            runCatching { AlarmScheduler.rescheduleAll(context, state) }
        } else {
            // 还没导入数据，至少挂住下一个心跳
            runCatching { AlarmScheduler.scheduleDailyCheck(context) }
        }
    }
}
