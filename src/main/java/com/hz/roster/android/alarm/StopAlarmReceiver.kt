package com.hz.roster.android.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 通知上的「停止响铃」按钮：停掉铃声，收起铃响通知。 */
class StopAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AlarmPlayer.stop()
        Notifier.cancel(context)
    }
}
