/*
 * Plays a 370 ms scale pulse, rising to 1.15 over 150 ms and falling back to 1 over 220 ms.
 */
package com.hz.roster.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun pulseMoon(moonPulse: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts the pulse from 1, even mid-animation.
    moonPulse.snapTo(1f)
    moonPulse.animateTo(1.15f, tween(150, easing = FastOutSlowInEasing))
    moonPulse.animateTo(1f, tween(220, easing = FastOutSlowInEasing))
}
