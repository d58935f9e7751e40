package com.hz.roster.android.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper

/** Plays the alarm sound (the given URI or the default alarm tone) for up to 30s. */
object AlarmPlayer {
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val stopTask = Runnable { stop() }

    fun play(context: Context, soundUri: String?) {
        // Releases any player still sounding and cancels its pending timeout, so a repeat alarm
        // does not leak the old player or get cut short by the old 30s timer.
        stop()
        // A null or unparseable URI falls back to the default alarm tone. If there is no default
        // either, nothing plays.
        val uri = soundUri?.let { runCatching { Uri.parse(it) }.getOrNull() }
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: return
        // The player is kept before setup, so a setup failure (swallowed) releases it through stop().
        runCatching {
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(context, uri)
                prepare()
                start()
            }
            // The 30s cap is scheduled only after start() succeeds.
            handler.postDelayed(stopTask, 30_000L)
        }.onFailure { stop() }
    }

    fun stop() {
        handler.removeCallbacks(stopTask)
        runCatching {
            player?.apply {
                if (isPlaying) stop()
                release()
            }
        }
        player = null
    }
}
