package com.hz.roster.android

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose when the effect leaves composition or its keys change, and the audio is
 * released at that point.
 */
private class AudioReleaser(private val audio: AmbientAudio) : DisposableEffectResult {
    override fun dispose() = audio.release()
}
