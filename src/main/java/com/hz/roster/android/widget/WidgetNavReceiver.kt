package com.hz.roster.android.widget

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Manual period navigation for the week / month / biweek widgets. Receives a
 * tap on a ‹ / › arrow, adjusts that widget kind's offset (clamped to ±24,
 * persisted in [PREFS] prefs keyed by kind) and refreshes only that kind's
 * instances.
 */
class WidgetNavReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val kind = intent?.getStringExtra(EXTRA_KIND) ?: return
        val delta = intent.getIntExtra(EXTRA_DELTA, 0)
        // A missing kind extra or a zero delta returns early, with no write and no refresh.
        if (delta == 0) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "offset_$kind"
        // Example: a stored 24 plus a delta of 1 stays 24. It is still written back and the
        // widgets are still refreshed.
        val offset = (prefs.getInt(key, 0) + delta).coerceIn(-24, 24)
        prefs.edit().putInt(key, offset).apply()
        val app = context.applicationContext
        // The offset is already saved before this point. A failed refresh is swallowed, and the
        // next render still reads the new value. An unknown kind saves the offset but refreshes
        // nothing.
        runCatching {
            when (kind) {
                "biweek" -> RvWidgets.refreshAll(app, BiweekWidgetReceiver::class.java) {
                    BiweekRvProvider.build(app, it, offset)
                }
                "week" -> RvWidgets.refreshAll(app, WeekWidgetReceiver::class.java) {
                    RvWidgets.buildWeek(app, it, offset)
                }
                "month" -> RvWidgets.refreshAll(app, MonthWidgetReceiver::class.java) {
                    RvWidgets.buildMonth(app, it, offset)
                }
            }
        }
        Log.d("WIDGET_DBG", "nav $kind delta=$delta -> offset=$offset")
    }

    companion object {
        const val ACTION = "com.hz.roster.android.WIDGET_NAV"
        const val EXTRA_KIND = "kind"
        const val EXTRA_DELTA = "delta"
        private const val PREFS = "widget_nav"

        /**
         * This reads the same "offset_<kind>" key that onReceive writes. It returns 0 if that kind
         * was never navigated.
         */
        fun currentOffset(context: Context, kind: String): Int =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("offset_$kind", 0)

        /** Broadcast PendingIntent for one arrow; [requestCode] should be
         *  distinct per kind+delta so one arrow's extras don't overwrite
         *  another's under FLAG_UPDATE_CURRENT. */
        fun navIntent(context: Context, kind: String, delta: Int, requestCode: Int): PendingIntent {
            val intent = Intent(context, WidgetNavReceiver::class.java).apply {
                action = ACTION
                putExtra(EXTRA_KIND, kind)
                putExtra(EXTRA_DELTA, delta)
            }
            return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
