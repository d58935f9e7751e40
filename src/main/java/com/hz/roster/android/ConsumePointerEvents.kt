/*
 * Reads every pointer event forever and consumes each change not yet consumed.
 */
package com.hz.roster.android

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.consumePointerEvents() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { if (!it.isConsumed) it.consume() }
    }
}
