/*
 * Shows a full-screen alarm over the lock screen, wakes the display and keeps it on, and renders
 * AlarmRingScreen with a clock refreshed each second. The alarm details arrive as intent extras
 * written by launch. They are kept in args so that a snooze can reschedule the same alarm. Stop
 * ends playback and removes the notification. Snooze, the back key, or the activity stopping
 * before a choice is made reschedules the alarm 5 minutes later, shows a snoozed notice and then
 * does the same cleanup. The handled flag makes the first outcome final.
 */
package com.hz.roster.android.alarm

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import java.time.LocalTime

/** Full-screen ringing screen: turns the screen on, shows the alarm, stops/snoozes sound. */
class AlarmRingActivity : ComponentActivity() {

    private var args: RingArgs? = null
    /**
     * Set by whichever of closeAndFinish or snoozeAndFinish runs first. Later calls return at
     * once, including the ON_STOP that follows finish(), so a stop is never turned into a snooze.
     */
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 27 and above use the activity methods. Older versions need the deprecated window
        // flags for the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display awake for as long as this window is shown, on every API level.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val a = RingArgs(
            label = intent.getStringExtra(AlarmReceiver.EXTRA_LABEL) ?: "上班提醒",
            shift = intent.getStringExtra(AlarmReceiver.EXTRA_SHIFT) ?: "",
            time = intent.getStringExtra(AlarmReceiver.EXTRA_TIME) ?: "",
            sound = intent.getStringExtra(AlarmReceiver.EXTRA_SOUND),
        )
        args = a
        showing = this

        setContent {
            // The LaunchedEffect loop writes this every 1000 ms, which recomposes the clock. The
            // loop is cancelled when the content leaves composition.
            val nowState = remember { mutableStateOf(LocalTime.now()) }
            LaunchedEffect(Unit) {
                while (true) {
                    nowState.value = LocalTime.now()
                    delay(1000)
                }
            }
            BackHandler(enabled = true) { snoozeAndFinish() }
            val owner = LocalLifecycleOwner.current
            DisposableEffect(owner) {
                // Leaving the screen without choosing, for example by pressing Home, counts as a
                // snooze, so the alarm is not silently dropped.
                val obs = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_STOP && !handled) snoozeAndFinish()
                }
                owner.lifecycle.addObserver(obs)
                onDispose { owner.lifecycle.removeObserver(obs) }
            }
            AlarmRingScreen(
                label = a.label,
                shift = a.shift,
                time = a.time,
                now = nowState.value,
                onStop = { closeAndFinish() },
                onSnooze = { snoozeAndFinish() },
            )
        }
    }

    override fun onDestroy() {
        // Cleared only if it still points at this instance, so a newer ring screen that replaced
        // it stays registered.
        if (showing === this) showing = null
        super.onDestroy()
    }

    /**
     * Public so that code holding showing can close the screen. It ends sound and the notification
     * without rescheduling.
     */
    fun closeAndFinish() {
        if (handled) return
        handled = true
        AlarmPlayer.stop()
        Notifier.cancel(this)
        finish()
    }

    private fun snoozeAndFinish() {
        if (handled) return
        handled = true
        args?.let {
            // The same label, shift, time and sound are rescheduled 5 minutes later, and the
            // snoozed notice states the same 5.
            AlarmScheduler.snooze(this, it.label, it.shift, it.time, it.sound, minutes = 5)
            Notifier.showSnoozed(this, it.label, 5)
        }
        AlarmPlayer.stop()
        Notifier.cancel(this)
        finish()
    }

    companion object {
        /** The ring screen now open, so the notification's 「停止响铃」 can close it too. */
        var showing: AlarmRingActivity? = null
            private set

        fun launch(context: Context, label: String, shift: String, time: String, sound: String?) {
            val i = Intent(context, AlarmRingActivity::class.java).apply {
                // NEW_TASK is required because callers such as AlarmReceiver pass a non-activity
                // context. CLEAR_TOP clears activities above an existing instance in its task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(AlarmReceiver.EXTRA_LABEL, label)
                putExtra(AlarmReceiver.EXTRA_SHIFT, shift)
                putExtra(AlarmReceiver.EXTRA_TIME, time)
                putExtra(AlarmReceiver.EXTRA_SOUND, sound)
            }
            // Any exception from startActivity is swallowed, so AlarmReceiver still goes on to
            // post the notification and play sound.
            runCatching { context.startActivity(i) }
        }
    }

    private data class RingArgs(val label: String, val shift: String, val time: String, val sound: String?)
}
