/*
 * Fills moonPress from 0 to 1 across 600 ms of frame time, then flags the long press and fires
 * both callbacks.
 */
package com.hz.roster.android

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun chargeMoonPress(
    onMoonSeen: () -> Unit,
    onMoonLongPress: () -> Unit,
    moonPress: MutableFloatState,
    moonLongFired: MutableState<Boolean>,
) {
    val t0 = withFrameNanos { it }
    var p = 0f
    while (p < 1f) {
        withFrameNanos { now ->
            p = ((now - t0) / 600_000_000f).coerceIn(0f, 1f)
            moonPress.floatValue = p
        }
    }
    moonLongFired.value = true
    onMoonSeen()
    onMoonLongPress()
}
