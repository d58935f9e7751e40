/*
 * Posts shift reminder notifications, picking a notification channel from the user's tone choice.
 * ensureChannel creates the three fixed channels, and channelOf maps a tone string to a channel
 * id, creating a hashed custom channel for any value that is not one of the known keywords. show
 * reads the do-not-disturb keep-alarm setting, downgrades to the silent channel when needed, and
 * posts a notification with a full-screen intent and a stop action. Reminders share one
 * notification id, so a new one replaces the previous one and cancel removes it; the snooze
 * confirmation uses a separate id.
 */
package com.hz.roster.android.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.hz.roster.android.MainActivity
import com.hz.roster.android.R
import com.hz.roster.android.data.AppStore

/**
 * 闹钟走「通知通道 + 全屏 Intent」。
 *
 * 通道：
 *  - shift_alarm          —— 响铃 + 震动（系统默认铃声）
 *  - shift_alarm_vibrate  —— 仅震动，不出声
 *  - shift_alarm_silent   —— 完全静音
 *  - shift_alarm_custom_* —— 自定义铃声
 */
object Notifier {
    private const val CH_SOUND = "shift_alarm"
    private const val CH_VIBRATE = "shift_alarm_vibrate"
    private const val CH_SILENT = "shift_alarm_silent"
    private const val CH_CUSTOM = "shift_alarm_custom_"
    private const val NOTIFICATION_ID = 1001

    /**
     * 按「用户挑的铃声」选 / 建专属通道。
     * tone: default/sound（系统默认）/vibrate/silent/<自定义 URI>。
     */
    private fun channelOf(context: Context, tone: String): String {
        // An empty tone is treated as "default", so it maps to the sound channel.
        val t = tone.ifEmpty { "default" }
        return when (t) {
            "silent" -> CH_SILENT
            "vibrate" -> CH_VIBRATE
            "default", "sound" -> CH_SOUND
            else -> ensureCustomChannel(context, t)
        }
    }

    private fun ensureCustomChannel(context: Context, uri: String): String {
        // hashCode is a signed Int, so it is masked to 32 bits after widening to keep the hex
        // non-negative: a hash of -1 becomes 0xFFFFFFFF, giving "shift_alarm_custom_ffffffff". The
        // same URI always yields the same id. A new URI gets a new id, because this code only sets
        // a channel's sound when it creates the channel.
        val id = CH_CUSTOM + (uri.hashCode().toLong() and 0xFFFFFFFFL).toString(16)
        // Without the system service, no custom channel can be made, so it falls back to the
        // default sound channel.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return CH_SOUND
        if (mgr.getNotificationChannel(id) == null) {
            val ch = NotificationChannel(
                id, "排班提醒（自定义铃声）", NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "你选的铃声"
                enableVibration(true)
                // If setSound throws, for example on a malformed URI, the exception is swallowed
                // and the channel is still created without the chosen sound.
                runCatching {
                    setSound(
                        Uri.parse(uri),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                }
            }
            mgr.createNotificationChannel(ch)
            // 清掉旧的自定义通道（换铃声后旧通道不再用）
            for (old in mgr.notificationChannels) {
                // Cleanup runs only right after a new custom channel is created, which leaves at
                // most one custom channel.
                if (old.id.startsWith(CH_CUSTOM) && old.id != id) {
                    mgr.deleteNotificationChannel(old.id)
                }
            }
        }
        return id
    }

    /**
     * Each channel is created only if it is missing, so an existing channel keeps its current
     * settings and repeated calls are cheap.
     */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CH_SOUND) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CH_SOUND, "排班提醒", NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "按排班自动生成的上下班提醒（响铃 + 震动）"
                    enableVibration(true)
                    setShowBadge(true)
                },
            )
        }
        if (mgr.getNotificationChannel(CH_VIBRATE) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CH_VIBRATE, "排班提醒（仅震动）", NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "只震动，不出声"
                    setSound(null, null)
                    enableVibration(true)
                    setShowBadge(true)
                },
            )
        }
        if (mgr.getNotificationChannel(CH_SILENT) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CH_SILENT, "排班提醒（静音）", NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "只亮通知，不出声不震动"
                    setSound(null, null)
                    enableVibration(false)
                    setShowBadge(false)
                },
            )
        }
    }

    /** 发出排班提醒通知（带全屏 Intent 与「停止响铃」按钮）。 */
    fun show(context: Context, label: String, shift: String, time: String, tone: String = "sound") {
        ensureChannel(context)
        // 免打扰中且不保留 APP 闹钟时，改用静音通道
        val nm = context.getSystemService(NotificationManager::class.java)
        val sp = context.getSharedPreferences("roster_dnd_state", Context.MODE_PRIVATE)
        // When the app owns the DND state, its stored keep_app_alarm flag wins (default true).
        // Otherwise the stored dndKeepAlarm setting is used, and it falls back to true if loading
        // fails.
        val keepThrough = if (sp.getBoolean("owned_by_app", false)) sp.getBoolean("keep_app_alarm", true) else (runCatching {
            AppStore.load(context).dndKeepAlarm
        }.getOrDefault(true))
        // Any interruption filter other than ALL counts as do-not-disturb. A null manager counts
        // as not in DND.
        val inDnd = nm != null && nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        // DND only forces silence. Outside DND, or when keepThrough is true, the requested tone,
        // including vibrate or a custom URI, is kept.
        val effectiveTone = if (inDnd && !keepThrough) "silent" else tone
        val channel = channelOf(context, effectiveTone)

        // Request codes 0 and 1 keep this PendingIntent and the stop broadcast from overwriting
        // each other.
        val openApp = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // 普通铃响通知：专门加「停止响铃」按钮
        val btnStop = PendingIntent.getBroadcast(
            context, 1, Intent(context, StopAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val title = if (shift.isBlank()) label else "$shift · $label"
        // Every "T" is replaced with a space, so a date-time string such as "dateTtime" is shown
        // with a space in place of the separator.
        val text = if (time.isBlank()) "按你的排班自动提醒" else time.replace("T", " ")

        // Priority mirrors the channel importance for devices that predate notification channels
        // and use priority instead.
        val priority = when (effectiveTone) {
            "silent" -> NotificationCompat.PRIORITY_LOW
            "vibrate" -> NotificationCompat.PRIORITY_DEFAULT
            else -> NotificationCompat.PRIORITY_HIGH
        }

        val n = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(priority)
            .setSilent(effectiveTone == "silent")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .setFullScreenIntent(openApp, true)
            .addAction(0, "停止响铃", btnStop)
            .build()

        // A failed post, such as missing notification permission, is ignored and no error
        // surfaces.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, n) }
    }

    /** 稍后提醒的确认通知。 */
    fun showSnoozed(context: Context, label: String, minutes: Int) {
        ensureChannel(context)
        // The confirmation always uses the silent channel and id 1002, so it never replaces or
        // cancels the ringing reminder.
        val n = NotificationCompat.Builder(context, CH_SILENT)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle("已延后 $minutes 分钟")
            .setContentText(label + " 将在 $minutes 分钟后再次提醒")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(1002, n) }
    }

    /** 取消铃响通知。 */
    fun cancel(context: Context) {
        // Only the reminder id is cancelled. A snooze confirmation under 1002 stays until it is
        // tapped or cleared.
        runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
    }
}
