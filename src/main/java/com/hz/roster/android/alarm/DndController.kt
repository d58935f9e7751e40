/*
 * Turns Do Not Disturb on and off for the app while keeping the user's own priority policy in the
 * roster_dnd_state preferences. turnOn records the original categories and senders, marks
 * owned_by_app, narrows the policy and switches to priority mode. turnOff leaves DND and writes
 * the saved policy back, and turnOffIfOwned only calls it when the flag is set. Without
 * notification-policy access, both turnOn and turnOff post a Notifier message and change nothing.
 */
package com.hz.roster.android.alarm

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * 免打扰自动开关：
 *   开启时：记下原例外设置 -> 按需勾上闹钟例外 -> 进免打扰（优先）模式
 *   关闭时：退出免打扰模式 -> 把原例外设置还回去
 *
 * 需要"勿扰访问权限"。没有权限时只弹一条通知提示去授权，什么都不动。
 */
object DndController {

    fun hasPermission(context: Context): Boolean {
        // Treats a missing NotificationManager as no permission.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        return nm.isNotificationPolicyAccessGranted
    }

    fun requestPermission(context: Context) {
        runCatching {
            // Opens the system screen for granting DND access. NEW_TASK is needed because the
            // context may not be an Activity, and launch errors are dropped.
            context.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * 打开免打扰。
     * @param keepPhoneAlarm 免打扰期间是否放行闹钟类别。
     * @param keepAppAlarm   记入 SharedPreferences 的 keep_app_alarm 标志。
     */
    @SuppressLint("MissingPermission")
    fun turnOn(context: Context, label: String, keepPhoneAlarm: Boolean, keepAppAlarm: Boolean = keepPhoneAlarm) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.isNotificationPolicyAccessGranted) {
            Notifier.show(context, "免打扰需要授权", label, "点这里去开启勿扰访问权限")
            return
        }
        // 已经处于免打扰（优先 / 仅闹钟 / 完全静音）模式 —— 不动它，不改任何状态
        if (nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return
        runCatching {
            val prefs = context.getSharedPreferences("roster_dnd_state", Context.MODE_PRIVATE)
            // Once owned, the live policy is the app's own narrowed one, so the saved originals stay.
            val cur = if (!prefs.getBoolean("owned_by_app", false)) nm.notificationPolicy else NotificationManager.Policy(
                prefs.getInt("orig_cats", 0), prefs.getInt("orig_senders", 0), prefs.getInt("orig_msg_senders", 0),
            )
            // keep_app_alarm is only written here and is never read in this object.
            prefs.edit()
                .putBoolean("owned_by_app", true)
                .putBoolean("keep_app_alarm", keepAppAlarm)
                .putInt("orig_cats", cur.priorityCategories)
                .putInt("orig_senders", cur.priorityCallSenders)
                .putInt("orig_msg_senders", cur.priorityMessageSenders)
                .apply()
            // keepPhoneAlarm true gives cats = PRIORITY_CATEGORY_ALARMS, so only alarms get
            // through; false gives 0, so no priority category passes. The sender arguments are 0
            // because the call and message categories are never set.
            val cats = if (keepPhoneAlarm) NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS else 0
            nm.notificationPolicy = NotificationManager.Policy(cats, 0, 0)
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        }
    }

    /** app 自己开过才关；不是 app 开的绝不碰 */
    fun turnOffIfOwned(context: Context) {
        val owned = context.getSharedPreferences("roster_dnd_state", Context.MODE_PRIVATE)
            .getBoolean("owned_by_app", false)
        // Nothing happens unless a turnOn set the flag and no restore has cleared it since.
        if (!owned) return
        turnOff(context)
    }

    @SuppressLint("MissingPermission")
    fun turnOff(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.isNotificationPolicyAccessGranted) {
            // 授权被撤了，进了免打扰就关不掉 —— 必须提醒用户
            Notifier.show(context, "免打扰没能自动关闭", "勿扰访问权限被撤销了", "点这里去重新授权")
            return
        }
        runCatching {
            // Leaving DND comes first, so DND is already off even if restoring the policy then
            // throws.
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            val prefs = context.getSharedPreferences("roster_dnd_state", Context.MODE_PRIVATE)
            // The -1 default means turnOn never saved originals; any value it did save is a
            // category bitmask of 0 or more.
            val c = prefs.getInt("orig_cats", -1)
            if (c >= 0) {
                nm.notificationPolicy = NotificationManager.Policy(
                    c,
                    prefs.getInt("orig_senders", 0),
                    prefs.getInt("orig_msg_senders", 0),
                )
                // 只有真的还回去了才把 owned 标志清掉
                prefs.edit().putBoolean("owned_by_app", false).apply()
            } else {
                // 没有保存过原设置：放行全部类别
                nm.notificationPolicy = NotificationManager.Policy(
                    NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS or
                        NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS or
                        NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES or
                        NotificationManager.Policy.PRIORITY_CATEGORY_CALLS or
                        NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS or
                        NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS or
                        NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA or
                        NotificationManager.Policy.PRIORITY_CATEGORY_SYSTEM,
                    0,
                    0,
                )
            }
        }
    }
}
