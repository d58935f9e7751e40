package com.hz.roster.android

import android.content.Context
import android.media.MediaPlayer
import kotlinx.coroutines.delay

class AmbientAudio(private val context: Context) {
    private var player: MediaPlayer? = null
    private var prepared = false
    private var current = 0f
    /** False when the resource is not shipped or the player could not be created. */
    var available: Boolean = false
        private set

    fun prepare() {
        if (prepared) return
        // Set first so a missing resource is not looked up again; release() clears it.
        prepared = true
        // The loop is looked up by name in res/raw so a missing file is not a build error.
        val res = context.resources.getIdentifier("year_ambient", "raw", context.packageName)
        if (res == 0) {
            available = false
            return
        }
        player = runCatching {
            MediaPlayer.create(context, res)?.apply { isLooping = true; setVolume(0f, 0f) }
        }.getOrNull()
        available = player != null
    }

    suspend fun fadeIn(level: Float) {
        val p = player ?: return
        if (!p.isPlaying) runCatching { p.start() }
        fadeTo(shape(level), 1200)
    }

    suspend fun fadeOut() {
        val p = player ?: return
        // Fade to silence before pausing.
        fadeTo(0f, 500)
        if (p.isPlaying) runCatching { p.pause() }
    }

    /** Follows a base level 0–1 with the shaped volume; no-op while not playing. */
    suspend fun setLevel(level: Float) {
        val p = player ?: return
        if (!p.isPlaying) return
        fadeTo(shape(level), 180)
    }

    private suspend fun fadeTo(target: Float, durationMs: Int) {
        val p = player ?: return
        val from = current
        if (from == target) return
        // One step per 40 ms, clamped to 1–40: 1200 ms gives 30 steps, 180 ms gives 4 steps of 45
        // ms.
        val steps = (durationMs / 40).coerceIn(1, 40)
        for (i in 1..steps) {
            val v = from + (target - from) * i / steps
            runCatching { p.setVolume(v, v) }
            delay((durationMs / steps).toLong())
        }
        // Updated only after the loop, so a cancelled fade keeps the old value.
        current = target
    }

    /** 0..1 base → quiet music volume (~0.0–0.35). */
    private fun shape(level: Float): Float {
        val l = level.coerceIn(0f, 1f)
        // Squared curve: 0.5 gives 0.0875, 1 gives 0.35.
        return 0.35f * (l * l)
    }

    fun release() {
        runCatching { player?.stop(); player?.release() }
        player = null; prepared = false; available = false; current = 0f
    }
}
