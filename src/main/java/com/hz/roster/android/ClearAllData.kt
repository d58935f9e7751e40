package com.hz.roster.android

import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.AppStore

import kotlin.Result

fun MainActivity.clearAllData(): Result<Unit> {
    // A failure to cancel alarms does not stop the store from being cleared.
    runCatching { AlarmScheduler.cancelAll(this) }
    return runCatching { AppStore.clear(this) }
}
