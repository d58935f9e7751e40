/*
 * Tracks one vertical drag and reports whether it opens or collapses the panel. It first waits for
 * the finger to pass the vertical touch slop. It then adds up the vertical movement until release,
 * firing the open callback after 40 pixels upward while closed, or the close callback after 40
 * pixels downward while open.
 */
package com.hz.roster.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/** Vertical swipe: open on swipe-up from closed, collapse on swipe-down from open. */
internal suspend fun AwaitPointerEventScope.awaitSwipe(
    showPanel: Boolean,
    onSwipeOpen: () -> Unit,
    onSwipeClose: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var total = 0f
    // The count starts from the overshoot past the slop rather than from 0; a null result means
    // the drag was cancelled, so nothing fires.
    val slopResult = awaitVerticalTouchSlopOrCancellation(down.id) { change, over ->
        change.consume()
        total = over
    }
    if (slopResult != null) {
        var released = false
        while (!released) {
            val event = awaitPointerEvent()
            // The loop ends once no pointer is pressed, so a release before reaching 40 fires no
            // callback.
            released = event.changes.none { it.pressed }
            if (!released) {
                val change = event.changes.first()
                val dyDelta = change.positionChange().y
                total += dyDelta
                if (dyDelta != 0f) change.consume()
                // Upward movement is negative y: a closed panel with a total of -45 opens and the
                // loop ends, so each gesture fires at most one callback.
                if (!showPanel && total < -40f) {
                    onSwipeOpen()
                    break
                } else if (showPanel && total > 40f) {
                    onSwipeClose()
                    break
                }
            }
        }
    }
}
