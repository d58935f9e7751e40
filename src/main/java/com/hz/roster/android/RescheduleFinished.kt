package com.hz.roster.android

import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.AppState

/**
 * Any failure counts as zero, unlike rescheduleRestored, which keeps the error.
 */
private suspend fun MainActivity.rescheduleFinished(state: AppState): Int =
    runCatching { AlarmScheduler.rescheduleAll(this, state) }.getOrDefault(0)
