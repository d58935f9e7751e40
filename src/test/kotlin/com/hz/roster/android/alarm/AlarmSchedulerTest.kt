package com.hz.roster.android.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.DayDetail
import com.hz.roster.android.data.RuleDto
import com.hz.roster.android.data.ShiftDayDto
import com.hz.roster.android.data.ShiftTypeDto
import com.hz.roster.android.data.TodoDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    // The scheduler reads LocalDateTime.now(), so the roster starts tomorrow: 白 08:00-20:00, then 夜 20:00-08:00.
    private val today = LocalDate.now()
    private fun day(plus: Long, code: String) = today.plusDays(plus).let { ShiftDayDto(it.year, it.monthValue, it.dayOfMonth, code) }
    private val state = AppState(
        days = listOf(day(1, "白"), day(2, "夜")),
        rules = listOf(
            RuleDto("a", "上班", remindMinutes = 60),
            RuleDto("b", "夜班早点", shiftCodes = listOf("夜"), remindMinutes = 90),
            RuleDto("c", "交班", event = "before_end", shiftCodes = listOf("夜"), remindMinutes = 30),
        ),
    )
    /**
     * Worked times: 白 starts 08:00, so rule a's 60 minutes gives 07:00 on day 1. 夜 starts 20:00,
     * so rule b's 90 minutes gives 18:30 on day 2. The 08:00 end on day 3, less rule c's 30
     * minutes, gives 07:30.
     */
    private val expected = mapOf(
        at(1, 7, 0) to "上班",
        at(2, 18, 30) to "夜班早点", // the 夜-only rule outranks the general one on 夜 days
        at(3, 7, 30) to "交班",      // the night shift ends 08:00 the next morning
    )

    /**
     * Offset in days from today plus a local clock time, converted to epoch millis in the system
     * zone.
     */
    private fun at(plus: Long, h: Int, m: Int) =
        LocalDateTime.of(today.plusDays(plus), java.time.LocalTime.of(h, m)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** trigger millis → label of every alarm aimed at AlarmReceiver. */
    private fun receiverAlarms(): Map<Long, String?> =
        shadowOf(am).scheduledAlarms.mapNotNull { a ->
            val i: Intent = shadowOf(a.operation).savedIntent
            if (i.component?.className == AlarmReceiver::class.java.name) a.triggerAtMs to i.getStringExtra("label") else null
        }.toMap()

    private fun dailyChecks() = shadowOf(am).scheduledAlarms.count {
        shadowOf(it.operation).savedIntent.component?.className == DailyCheckReceiver::class.java.name
    }

    @Before
    fun exactAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test
    fun rescheduleAllRegistersEachRuleAlarmAtItsTime() {
        // The return value equals the number of AlarmReceiver alarms set, three here.
        assertEquals(3, AlarmScheduler.rescheduleAll(app, state))
        assertEquals(expected, receiverAlarms())
        // With exact permission the earliest alarm is reported as the next alarm clock; without it
        // nextAlarmClock stays null.
        assertEquals(at(1, 7, 0), am.nextAlarmClock.triggerTime)
        assertEquals(1, dailyChecks())
    }

    @Test
    fun withoutExactPermissionAlarmsAreInexact() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AlarmScheduler.rescheduleAll(app, state)
        assertEquals(expected, receiverAlarms())
        assertEquals(null, am.nextAlarmClock)
    }

    @Test
    fun aTodoReminderRingsUntilTheTodoIsDone() {
        val d = today.plusDays(1)
        fun with(todo: TodoDto) = AppState(days = listOf(day(1, "休")), details = listOf(DayDetail(d.year, d.monthValue, d.dayOfMonth, todos = listOf(todo))))
        // remindAt is a local date-time text, here 09:15 on day 1.
        val todo = TodoDto("t", "交报告", remindAt = "${d}T09:15")
        AlarmScheduler.rescheduleAll(app, with(todo))
        assertEquals(mapOf(at(1, 9, 15) to "交报告"), receiverAlarms())
        AlarmScheduler.rescheduleAll(app, with(todo.copy(done = true)))
        assertEquals(emptyMap<Long, String?>(), receiverAlarms())
    }

    @Test
    fun rescheduleDropsAlarmsNoLongerPlanned() {
        AlarmScheduler.rescheduleAll(app, state)
        AlarmScheduler.rescheduleAll(app, state.copy(rules = state.rules.take(1)))
        // With only rule a left, the 夜 day falls back to the general reminder: 60 minutes before
        // 20:00 is 19:00. The earlier 18:30 and 07:30 alarms must be cancelled.
        assertEquals(mapOf(at(1, 7, 0) to "上班", at(2, 19, 0) to "上班"), receiverAlarms())
    }

    @Test
    fun bootRebuildsFromTheStore() {
        AppStore.save(app, state)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(expected, receiverAlarms())
    }

    @Test
    fun dailyCheckRebuildsFromTheStore() {
        AppStore.save(app, state)
        DailyCheckReceiver().onReceive(app, Intent())
        assertEquals(expected, receiverAlarms())
        assertEquals(1, dailyChecks())
    }

    @Test
    fun dailyCheckWithoutDataOnlyReArmsItself() {
        DailyCheckReceiver().onReceive(app, Intent())
        assertTrue(receiverAlarms().isEmpty())
        assertEquals(1, dailyChecks())
    }

    @Test
    fun rescheduleDropsAnEndAlarmOnDay14() {
        // A 夜 shift on day 13 ends 08:00 on day 14, so its before_end alarm at 07:30 falls on day
        // 14. Emptying the rules must still cancel that alarm.
        val late = state.copy(days = listOf(day(13, "夜")))
        AlarmScheduler.rescheduleAll(app, late)
        assertEquals(at(14, 7, 30), receiverAlarms().keys.max())
        AlarmScheduler.rescheduleAll(app, late.copy(rules = emptyList()))
        assertTrue(receiverAlarms().isEmpty())
    }

    // DND roster: X runs 23:59 to 00:00 the next day, Y 00:00 to 12:00; 静音 keeps DND on until 23:59.
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * No reminder, DND only, with DND ending at 23:59; it applies to both X and Y.
     */
    private val silent = RuleDto("d", "静音", shiftCodes = listOf("X", "Y"), actionRemind = false, actionDnd = true, dndEndHour = 23, dndEndMinute = 59)
    /**
     * Grants policy access and resets the user's policy to no allowed categories before each DND
     * case.
     */
    private fun grant() = shadowOf(nm).setNotificationPolicyAccessGranted(true).also { nm.notificationPolicy = NotificationManager.Policy(0, 0, 0) }
    private fun dndAfter(days: List<ShiftDayDto>, rule: RuleDto = silent, details: List<DayDetail> = emptyList()): Int {
        grant()
        val catalog = listOf(ShiftTypeDto("X", "X", startTime = "23:59", endTime = "00:00"), ShiftTypeDto("Y", "Y", startTime = "00:00", endTime = "12:00"))
        // dndEnabled is set, so the rule's DND action is applied straight away and the current
        // filter can be read back.
        AlarmScheduler.rescheduleAll(app, AppState(days = days, catalog = catalog, rules = listOf(rule), details = details, dndEnabled = true))
        return nm.currentInterruptionFilter
    }

    @Test
    fun dndFromYesterdaysShiftStaysOnPastMidnight() {
        // X yesterday runs from 23:59 to 00:00 today, so DND is on now; only its end alarm
        // remains, at 23:59 today.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, dndAfter(listOf(day(-1, "X"))))
        assertEquals(mapOf(at(0, 23, 59) to "静音 · 免打扰结束"), receiverAlarms())
    }

    @Test
    fun noDndOnADayOff() {
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, dndAfter(listOf(day(0, "Y"))))
        val off = DayDetail(today.year, today.monthValue, today.dayOfMonth, dayOff = true)
        // A dayOff detail for today cancels the DND that a Y shift today would switch on.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, dndAfter(listOf(day(0, "Y")), details = listOf(off)))
    }

    @Test
    fun dndAfterAnOvernightShiftWaitsForItsEnd() {
        // With before_end, DND starts when X ends at 00:00 tomorrow, so it is still off now; start
        // and end alarms are both scheduled on day 1.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, dndAfter(listOf(day(0, "X")), silent.copy(event = "before_end")))
        assertEquals(mapOf(at(1, 0, 0) to "静音 · 免打扰开始", at(1, 23, 59) to "静音 · 免打扰结束"), receiverAlarms())
    }

    @Test
    fun theUsersOwnAlarmsOnlyDndIsLeftAlone() {
        grant()
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        // These intents carry no extras beyond action, so only the filter handling is tested; a
        // user's alarms-only filter must survive both.
        for (action in listOf("silent_on", "silent_off")) AlarmReceiver().onReceive(app, Intent().putExtra("action", action))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
    }

    @Test
    fun dndGivesBackTheUsersExceptionsAfterAnEndByHand() {
        grant()
        val mine = NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, NotificationManager.Policy.PRIORITY_SENDERS_STARRED, 0)
        nm.notificationPolicy = mine
        // DND is turned on, ended by hand, and turned on again before turnOff; the policy given
        // back must still be the user's calls-and-starred policy.
        DndController.turnOn(app, "静音", true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        DndController.turnOn(app, "静音", true)
        DndController.turnOff(app)
        assertEquals(mine, nm.notificationPolicy)
    }
}
