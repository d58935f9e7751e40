package com.hz.roster.android

import androidx.compose.runtime.MutableFloatState

/**
 * The level is read once per call, so later changes to the state do not alter a fade already
 * running.
 */
private suspend fun fadeInAudio(audio: AmbientAudio, level: MutableFloatState) {
    audio.fadeIn(level.floatValue)
}
