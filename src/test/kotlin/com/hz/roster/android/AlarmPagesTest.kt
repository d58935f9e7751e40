/*
 * Robolectric UI tests for the alarm settings pages, driven through AppDriver with a roster that
 * has one 白 shift tomorrow. Each test clicks through labelled screens, toggles switches, then
 * checks one of four things. These are the saved state, alarms registered for AlarmReceiver in the
 * shadow AlarmManager, started activities or requested permissions, and rows written to
 * FakeCalendar. Saving reschedules asynchronously, so tests poll with settle before asserting.
 * Exact alarms are allowed before each test, and every driver is closed afterwards.
 */
package com.hz.roster.android

import android.Manifest
import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.Settings
import com.hz.roster.WorkCalendar
import com.hz.roster.android.alarm.AlarmReceiver
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.RuleDto
import com.hz.roster.android.data.ShiftAlarmView
import com.hz.roster.android.data.ShiftDayDto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** The alarm pages, reached from the 「我的」 tab through the 「闹钟与提醒」 hub; tomorrow is a 白 (08:00) day. */
@RunWith(RobolectricTestRunner::class)
class AlarmPagesTest {
    private val am = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Using tomorrow keeps the test shift in the future whenever the test runs, so its alarms are
     * not dropped as already past.
     */
    private val tomorrow = LocalDate.now().plusDays(1)
    private val roster = AppState(days = listOf(ShiftDayDto(tomorrow.year, tomorrow.monthValue, tomorrow.dayOfMonth, "白")))

    /**
     * The driver opens on the 我的 tab and the 闹钟与提醒 hub, then clicks the given labels in order.
     */
    private fun open(vararg path: String) = AppDriver(roster).apply { (listOf("我的", "闹钟与提醒") + path).forEach { click(it) } }

    /** persist reschedules on an IO coroutine: wait for the registrations. */
    private fun AppDriver.alarmsAt(n: Int = 1): Set<Long> {
        var at = emptySet<Long>()
        // settle polls until at least n AlarmReceiver alarms exist. The last set read is returned
        // even if that never happens, so the caller's assertion shows what was actually scheduled.
        settle(100) {
            // Alarms whose PendingIntent targets another component are filtered out, so only
            // AlarmReceiver registrations count.
            at = shadowOf(am).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name }
                .map { it.triggerAtMs }.toSet()
            at.size >= n
        }
        return at
    }

    /**
     * The local time is converted with the system default zone, the same epoch-millisecond basis
     * as triggerAtMs.
     */
    private fun tomorrowAt(h: Int, m: Int) = LocalDateTime.of(tomorrow, LocalTime.of(h, m)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before
    fun exactAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @After
    fun close() = AppDriver.closeAll()

    @Test
    fun hubChecksTheBatteryWhitelistAndAsksForNotifications() {
        // Clicking the 未开启 battery line is expected to open the ignore-battery-optimisation
        // settings screen.
        val d = open("未开启 · 去开启 ›")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(d.act).nextStartedActivity.action)
        d.toggle("排班提醒通知")
        assertTrue(d.saved().pushShiftAlert)
        // Turning on shift notifications should request exactly POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(d.act).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun shiftAlarmSwitchSchedulesThirtyMinutesBeforeTheShift() {
        val d = open("按班次提醒")
        d.toggle("白班")
        // Enabling 白班 stores one rule with id shift_白, and its alarm lands 30 minutes before
        // 08:00, at 07:30.
        assertEquals("shift_白", d.saved().rules.single().id)
        assertEquals(setOf(tomorrowAt(7, 30)), d.alarmsAt())
    }

    @Test
    fun shiftAlarmPageSetsAWeekendExceptionAndTheVibrateTone() {
        // This searches the next 13 days from tomorrow for a Saturday that WorkCalendar treats as
        // a weekend, which skips makeup Saturdays that count as workdays.
        val sat = generateSequence(tomorrow) { it.plusDays(1) }.take(13).first { it.dayOfWeek == DayOfWeek.SATURDAY && WorkCalendar.matches("weekend", it) }
        val d = AppDriver(AppState(days = listOf(ShiftDayDto(sat.year, sat.monthValue, sat.dayOfMonth, "白"))))
        listOf("我的", "闹钟与提醒", "按班次提醒").forEach { d.click(it) }
        d.toggle("白班")
        d.click("90 分") // 最后一排「90 分」是特殊日的（默认周末）
        d.click("仅震动")
        // rings reads the time and tone extras of each AlarmReceiver intent and compares the
        // values as text.
        fun rings() = shadowOf(am).scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .filter { it.component?.className == AlarmReceiver::class.java.name }.map { it.getStringExtra("time") to it.getStringExtra("tone") }
        val want = listOf("${sat}T06:30" to "vibrate") // 08:00 上班，周末提前 90 分
        // After settle, the assertion runs once more so that a timeout reports the actual list.
        d.settle(100) { rings() == want }
        assertEquals(want, rings())
    }

    @Test
    fun rulesPageAddsARuleThatGetsScheduled() {
        // A new rule set to 60 minutes before the shift should save 60 and schedule 08:00 - 60 =
        // 07:00.
        val d = open("提醒规则", "+ 新建规则", "提前 60 分", "保存")
        assertEquals(listOf(60), d.saved().rules.map { it.remindMinutes })
        assertEquals(setOf(tomorrowAt(7, 0)), d.alarmsAt())
    }

    @Test
    fun dndSwitchSchedulesSilenceForTheShiftAndAsksForAccess() {
        // The rule asks for do-not-disturb only, with no reminder, so the two expected
        // registrations are both silence changes.
        val d = AppDriver(roster.copy(rules = listOf(RuleDto("r", "白班免打扰", listOf("白"), actionRemind = false, actionDnd = true))))
        listOf("我的", "闹钟与提醒", "上班免打扰").forEach { d.click(it) }
        d.toggle("上班自动免打扰")
        assertTrue(d.saved().dndEnabled)
        // The test expects silence registrations at 08:00 and 15:00 tomorrow, and then the
        // notification-policy access screen to open.
        assertEquals(setOf(tomorrowAt(8, 0), tomorrowAt(15, 0)), d.alarmsAt(2))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(d.act).nextStartedActivity.action)
    }

    /** 系统日历的替身：一个可见、可写的日历，记下写进来的事件标题和提醒分钟。 */
    class FakeCalendar : ContentProvider() {
        /**
         * The three collections are guarded by the titles lock, because the app writes from a
         * background coroutine while the test thread reads.
         */
        val titles = mutableListOf<String>()
        val reminders = mutableListOf<Int>()
        /**
         * events maps an event id to its description. Query selection args are matched against
         * descriptions with % turned into .*.
         */
        val events = mutableMapOf<Long, String>() // id → description; LIKE '%' read as .*
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            // The calendars query returns one row: id 1, owner access and visible (1), so the app
            // has a writable calendar to use.
            if (uri == CalendarContract.Calendars.CONTENT_URI) addRow(arrayOf<Any>(1L, CalendarContract.Calendars.CAL_ACCESS_OWNER, 1))
            if (uri == CalendarContract.Events.CONTENT_URI) synchronized(titles) {
                events.filterValues { d -> a!!.any { Regex(it.replace("%", ".*")).matches(d) } }.keys.forEach { addRow(arrayOf<Any>(it)) }
            }
        }
        override fun insert(uri: Uri, v: ContentValues?): Uri = synchronized(titles) {
            // Inserts to the reminders URI record the minutes. Any other insert is taken as an
            // event whose id is the number of titles so far.
            if (uri == CalendarContract.Reminders.CONTENT_URI) reminders += v!!.getAsInteger(CalendarContract.Reminders.MINUTES)
            else { titles += v!!.getAsString(CalendarContract.Events.TITLE); events[titles.size.toLong()] = v.getAsString(CalendarContract.Events.DESCRIPTION) }
            // The returned id is the current title count, which is the key just used in events for
            // an event insert.
            ContentUris.withAppendedId(uri, titles.size.toLong())
        }
        /**
         * delete removes an event by the id in the URI and reports 1 or 0 rows.
         */
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = synchronized(titles) { if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0 }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    /**
     * The provider is registered under the calendar authority, and read and write calendar
     * permissions are granted so the app's calendar code runs.
     */
    private fun calendar() = Robolectric.setupContentProvider(FakeCalendar::class.java, CalendarContract.AUTHORITY).also {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    @Test
    fun calendarMirrorAndExportWriteTheShiftIntoTheSystemCalendar() {
        val cal = calendar()
        // 白班只进系统日历、提前 30 分：日历里的提醒是 30 + 10 分，App 不响
        val calendarOnly = ShiftAlarmView.apply(roster.copy(catalog = AppState.DEFAULT_CATALOG), "白", true, listOf(30), channel = "calendar")
        val d = AppDriver(calendarOnly).apply { listOf("我的", "闹钟与提醒").forEach { click(it) }; toggle("日历兜底提醒") }
        d.settle(100) { cal.reminders.isNotEmpty() }
        assertTrue(d.saved().calendarMirror && cal.titles.isNotEmpty())
        // The calendar reminder is the 30-minute lead plus 10, which gives 40.
        assertEquals(setOf(40), cal.reminders.toSet())
        // With the calendar-only channel, no AlarmReceiver alarm may be registered.
        assertTrue(shadowOf(am).scheduledAlarms.none { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name })
        d.click("两个月")
        d.settle(100) { d.act.toast?.startsWith("已写入") == true }
        // Exporting two months writes only tomorrow's shift, so the toast reports 1.
        assertEquals("已写入系统日历 1 条", d.act.toast)
    }

    @Test
    fun calendarMirrorPutsNoEndReminderBeforeTheShift() { // 下班前 30 分 is not set as 700 min before 08:00
        val cal = calendar()
        val st = ShiftAlarmView.apply(roster.copy(catalog = AppState.DEFAULT_CATALOG, calendarMirror = true), "白", true, listOf(30), listOf(30), channel = "calendar")
        CalendarExport.syncMirror(RuntimeEnvironment.getApplication(), st)
        // The end reminder is also set to 30, yet only the 40-minute start reminder appears.
        assertEquals(listOf(40), cal.reminders)
    }

    @Test
    fun calendarMirrorSkipsADisabledRule() {
        val cal = calendar()
        // The second rule is disabled, so its 60 minutes must not turn into a reminder.
        val rules = listOf(RuleDto("on", "a", listOf("白"), useCalendar = true), RuleDto("off", "b", listOf("白"), remindMinutes = 60, enabled = false))
        CalendarExport.syncMirror(RuntimeEnvironment.getApplication(), roster.copy(catalog = AppState.DEFAULT_CATALOG, calendarMirror = true, rules = rules))
        assertEquals(listOf(40), cal.reminders)
    }

    @Test
    fun exportOfNextMonthKeepsThisMonthsEvents() {
        val cal = calendar()
        val st = AppState(catalog = AppState.DEFAULT_CATALOG, days = listOf(LocalDate.now(), LocalDate.now().plusMonths(1)).map { ShiftDayDto(it.year, it.monthValue, it.dayOfMonth, "白") })
        listOf(CalendarExport.SCOPE_THIS_MONTH, CalendarExport.SCOPE_NEXT_MONTH).forEach { CalendarExport.export(RuntimeEnvironment.getApplication(), st, it) }
        // Exporting this month and then next month leaves both events in place, 2 in total.
        assertEquals(2, cal.events.size)
    }
}
