/*
 * Covers the ringing path. With action ring, AlarmReceiver starts AlarmRingActivity with the label
 * and posts notification 1001, which carries a stop action. StopAlarmReceiver or the screen's stop
 * button end the sound and the screen without snoozing. The snooze button finishes the screen,
 * arms another AlarmReceiver alarm about five minutes out and posts notification 1002. The
 * silent_on and silent_off actions switch Do Not Disturb and later give back the user's policy.
 * The activity controller is kept in screen so that close can tear it down after each test.
 */
package com.hz.roster.android.alarm

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmRingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    /**
     * The notification title joins the shift and label extras as "夜班 · 上班提醒"; the time extra is a
     * local date-time string.
     */
    private fun ringIntent() = Intent(app, AlarmReceiver::class.java)
        .putExtra("label", "上班提醒").putExtra("shift", "夜班").putExtra("time", "2030-01-02T19:00").putExtra("action", "ring")

    private var screen: ActivityController<AlarmRingActivity>? = null
    /**
     * Reuses the receiver's extras but targets the activity; setup drives it through create, start
     * and resume.
     */
    private fun ringScreen() =
        Robolectric.buildActivity(AlarmRingActivity::class.java, ringIntent().setClass(app, AlarmRingActivity::class.java)).setup()
            .also { screen = it }

    /** Tear the screen down: its ticking clock would keep asking for frames and stall the next test's Compose. */
    @After
    fun close() {
        // Tests may already have stopped the screen, so pause and stop run only while it is still
        // resumed; destroy always runs, and idling flushes the queued work.
        screen?.let { if (it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) it.pause().stop(); it.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks the decor view depth-first for the Compose root, finds the first semantics node whose
     * Text exactly equals text, invokes its OnClick, then idles the main looper. A missing root or
     * node fails through the not-null assertions.
     */
    private fun click(activity: Activity, text: String) {
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) n
            else n.children.firstNotNullOfOrNull { find(it) }
        val node = find(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)!!
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Scheduled alarms whose PendingIntent targets AlarmReceiver; any such alarm here can only
     * come from a snooze.
     */
    private fun snoozes() = shadowOf(am).scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name
    }

    @Test
    fun firingRingsTheScreenAndTheNotification() {
        AlarmReceiver().onReceive(app, ringIntent())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AlarmRingActivity::class.java.name, started.component?.className)
        assertEquals("上班提醒", started.getStringExtra("label"))
        val n = shadowOf(nm).getNotification(1001)
        assertEquals("夜班 · 上班提醒", n.extras.getString("android.title"))
        assertEquals("停止响铃", n.actions.single().title)
    }

    @Test
    fun stopButtonOfTheNotificationStopsTheSoundAndTheScreen() {
        val tone = Uri.parse("content://media/tone/1")
        // A 60-second media entry for this tone URI lets the player started from the sound extra
        // actually play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo(60_000, 0))
        var player: android.media.MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        AlarmReceiver().onReceive(app, ringIntent().putExtra("sound", tone.toString()))
        assertTrue(shadowOf(player).isReallyPlaying)
        val screen = ringScreen()

        StopAlarmReceiver().onReceive(app, Intent(app, StopAlarmReceiver::class.java))
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertNull(shadowOf(nm).getNotification(1001))
        assertTrue(screen.get().isFinishing)
        // leaving the screen afterwards must not snooze the stopped alarm
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(snoozes().isEmpty())
    }

    @Test
    fun snoozeReArmsInFiveMinutesAndRingsAgain() {
        val screen = ringScreen().get()
        val before = System.currentTimeMillis()
        click(screen, "5 分钟后再响")
        assertTrue(screen.isFinishing)
        val snooze = snoozes().single()
        // Five minutes is 300 000 ms; the extra 10 000 ms leaves room for the time the test itself
        // takes.
        assertTrue(snooze.triggerAtMs - before in 300_000L..310_000L)
        assertNotNull(shadowOf(nm).getNotification(1002))

        // Firing the snooze delivers its saved intent to AlarmReceiver, which is expected to start
        // the ring screen again with the same label.
        shadowOf(am).fireAlarm(snooze)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("上班提醒", shadowOf(app).nextStartedActivity.getStringExtra("label"))
    }

    @Test
    fun stopOnTheScreenDoesNotSnooze() {
        val screen = ringScreen()
        click(screen.get(), "停止响铃")
        assertTrue(screen.get().isFinishing)
        // finish() brings ON_STOP, which must not snooze an alarm the user stopped
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(snoozes().isEmpty())
    }

    @Test
    fun silentOnAndOffSwitchDoNotDisturb() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        // The user allows only calls beforehand; silent_on must switch the categories to alarms,
        // and silent_off must restore calls.
        nm.notificationPolicy = NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, 0, 0) // the user's own
        AlarmReceiver().onReceive(app, ringIntent().putExtra("action", "silent_on"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        // 保留闹钟（dndKeepAlarm 默认 true）
        assertEquals(NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS, nm.notificationPolicy.priorityCategories)
        // Silent actions change DND only and never open the ring screen.
        assertNull(shadowOf(app).nextStartedActivity)

        AlarmReceiver().onReceive(app, ringIntent().putExtra("action", "silent_off"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertEquals(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, nm.notificationPolicy.priorityCategories)
    }
}
