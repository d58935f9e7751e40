package com.hz.roster.android

import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.AppState

/**
 * Rescheduling failures come back inside the Result rather than being thrown.
 */
private suspend fun MainActivity.rescheduleRestored(state: AppState): Result<Int> =
    runCatching { AlarmScheduler.rescheduleAll(this, state) }
