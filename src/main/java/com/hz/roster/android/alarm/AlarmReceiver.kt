/*
 * Handles the broadcast sent at an alarm time. It reads label, shift, time, sound, tone and action
 * from the intent extras and falls back to defaults where they are absent. It then records the
 * firing in Diagnostics. The action extra picks one of three paths: "silent_on" passes to
 * DndController.turnOn, "silent_off" passes to DndController.turnOffIfOwned, and any other value
 * (the default is "ring") opens the ring screen, posts a notification and may start AlarmPlayer.
 */
package com.hz.roster.android.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.Diagnostics

private const val PREF_DND = "roster_dnd_state"
private const val KEY_OWNED = "owned_by_app"
private const val KEY_CATS = "orig_cats"
private const val KEY_SENDERS = "orig_senders"
private const val KEY_MSG_SENDERS = "orig_msg_senders"
private const val KEY_KEEP_APP = "keep_app_alarm"

/** Fires at a scheduled alarm time: logs diagnostics, then rings or toggles Silent Mode. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val label = intent.getStringExtra(EXTRA_LABEL) ?: "上班提醒"
        val shift = intent.getStringExtra(EXTRA_SHIFT) ?: ""
        val time = intent.getStringExtra(EXTRA_TIME) ?: ""
        val sound = intent.getStringExtra(EXTRA_SOUND)
        val tone = intent.getStringExtra(EXTRA_TONE) ?: "sound"
        val action = intent.getStringExtra(EXTRA_ACTION) ?: "ring"

        // Wrapped so that a diagnostics failure cannot stop the alarm from going off.
        runCatching { Diagnostics.onFired(context, time, label) }

        if (action == "silent_on") {
            // If loading the stored settings throws, keep falls back to true.
            val keep = runCatching { AppStore.load(context).dndKeepAlarm }
                .getOrDefault(true)
            DndController.turnOn(context, label, keep)
        } else if (action == "silent_off") {
            DndController.turnOffIfOwned(context)
        } else {
            AlarmRingActivity.launch(context, label, shift, time, sound)
            Notifier.show(context, label, shift, time, tone)
            // Sound plays only for tone "sound" (the default when the extra is absent) or
            // "default". Any other tone value relies on the ring screen and the notification
            // alone.
            if (tone == "sound" || tone == "default") AlarmPlayer.play(context, sound)
        }
    }

    /**
     * These extra keys are also read by AlarmRingActivity.onCreate and written by its launch, so
     * the sender and the readers must share these names.
     */
    companion object {
        const val EXTRA_LABEL = "label"
        const val EXTRA_SHIFT = "shift"
        const val EXTRA_TIME = "time"
        const val EXTRA_SOUND = "sound"
        const val EXTRA_TONE = "tone"
        const val EXTRA_ACTION = "action"
    }
}
