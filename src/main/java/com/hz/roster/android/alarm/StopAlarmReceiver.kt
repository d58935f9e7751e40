package com.hz.roster.android.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 通知上的「停止响铃」按钮：停掉铃声，收起铃响通知，关掉开着的响铃界面（不再贪睡）。 */
class StopAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AlarmPlayer.stop()
        Notifier.cancel(context)
        AlarmRingActivity.showing?.closeAndFinish()
    }
}
