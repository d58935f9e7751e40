package com.hz.roster.android

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hold-to-press feedback: starts a charge job that fills [moonPress] to 1 over 600 ms,
 * then fires [onMoonLongPress]. On release the fill eases back to 0.
 */
internal suspend fun PressGestureScope.holdMoonPress(
    moonPressScope: CoroutineScope,
    moonLongFired: MutableState<Boolean>,
    onMoonSeen: () -> Unit,
    onMoonLongPress: () -> Unit,
    moonPress: MutableFloatState,
) {
    // Cleared on every new press so an earlier hold's long press does not carry over.
    moonLongFired.value = false
    // Launched in a separate scope so the charge keeps running while this gesture suspends
    // awaiting release.
    val job = moonPressScope.launch {
        chargeMoonPress(onMoonSeen, onMoonLongPress, moonPress, moonLongFired)
    }
    tryAwaitRelease()
    // Cancelling stops a charge released before 600 ms. A finished job is unaffected.
    job.cancel()
    // Ease the fill back to 0 on release
    val startFill = moonPress.floatValue
    // Skips the ease-back when the fill is already near zero.
    if (startFill > 0.01f) {
        animate(
            initialValue = startFill,
            targetValue = 0f,
            animationSpec = tween(durationMillis = 150),
        ) { v, _ -> moonPress.floatValue = v }
    }
}
