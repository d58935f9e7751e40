package com.hz.roster.android.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.hz.roster.android.AppDriver
import com.hz.roster.android.R
import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.CountdownDto
import com.hz.roster.android.data.DayDetail
import com.hz.roster.android.data.ShiftDayDto
import com.hz.roster.android.data.ShiftTypeDto
import com.hz.roster.android.data.TodoDto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * code swaps today's shift, as the midnight test does with N (20:00–08:00).
 */
internal fun stateWith(today: LocalDate, code: String = "A") = AppState(
    catalog = listOf(ShiftTypeDto("A", "白班", "#3B82F6", "08:00", "17:00"), ShiftTypeDto("N", "夜班", "#7C3AED", "20:00", "08:00")),
    days = listOf(ShiftDayDto(today.year, today.monthValue, today.dayOfMonth, code)),
    details = listOf(DayDetail(today.year, today.monthValue, today.dayOfMonth, note = "交接完成", logImages = listOf("a.jpg"),
        todos = listOf(TodoDto("t1", "买牛奶"), TodoDto("t2", "交报告")))),
    countdowns = listOf(CountdownDto("c1", "年假", today.plusDays(10).toString()), CountdownDto("c2", "生日", today.plusDays(30).toString())),
)

@RunWith(RobolectricTestRunner::class)
class RvWidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(app)
    private val awm = shadowOf(mgr)
    private val today = LocalDate.now()

    @Before
    fun store() = AppStore.save(app, stateWith(today))

    @After fun close() = AppDriver.closeAll()

    private fun place(cls: Class<out android.appwidget.AppWidgetProvider>, layout: Int) = awm.createWidget(cls, layout)
    // Fails on !! when the widget has no rendered view yet or lacks the id.
    private fun view(id: Int, view: Int) = awm.getViewFor(id)!!.findViewById<View>(view)!!
    private fun text(id: Int, view: Int) = (view(id, view) as TextView).text.toString()
    // 1-based cell index of today counted from start, e.g. a Monday start and a Wednesday today
    // give 3, hence d3_shift.
    private fun cell(start: LocalDate) = ChronoUnit.DAYS.between(start, today).toInt() + 1
    // The per-day ids are built as names, so they are resolved at run time.
    private fun idOf(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    @Test
    fun todayShowsShiftTimeAndTodos() {
        val id = place(TodayWidgetReceiver::class.java, R.layout.widget_today_rv)
        assertEquals("白班", text(id, R.id.t_shift))
        assertEquals("08:00-17:00", text(id, R.id.t_time))
        assertEquals("○ 买牛奶", text(id, R.id.t_todo1))
        assertEquals("今天 · 买牛奶 +1", text(id, R.id.t_bar_text))
    }

    @Test
    fun weekBiweekAndMonthShowTheShiftInTodaysCell() {
        val start = weekStartOf(today, 0, true)
        val week = place(WeekWidgetReceiver::class.java, R.layout.widget_week_rv)
        assertEquals("白班", text(week, idOf("d${cell(start)}_shift")))
        assertEquals("${today.monthValue}月 · 本周", text(week, R.id.bar_title))
        val biweek = place(BiweekWidgetReceiver::class.java, R.layout.widget_biweek_rv)
        assertEquals("白班", text(biweek, idOf("d${cell(start)}_shift")))
        val month = place(MonthWidgetReceiver::class.java, R.layout.widget_month_rv)
        val first = today.withDayOfMonth(1)
        // The month grid starts on the Monday on or before the 1st, e.g. a 1st on a Thursday
        // (value 4) starts the grid 3 days earlier.
        assertEquals("白班", text(month, idOf("m${cell(first.minusDays(first.dayOfWeek.value - 1L))}_shift")))
        assertEquals("2", text(month, R.id.bar_todo))
    }

    @Test
    fun workLogAndCountdownShowTodaysLogAndTheNearestCountdown() {
        val log = place(WorkLogWidgetReceiver::class.java, R.layout.widget_worklog_rv)
        assertEquals("白班", text(log, R.id.lg_shift))
        assertEquals("交接完成", text(log, R.id.lg_note))
        assertEquals("图片 1 张", text(log, R.id.lg_images))
        val cd = place(CountdownWidgetReceiver::class.java, R.layout.widget_countdown_rv)
        assertEquals("年假", text(cd, R.id.cd_name))
        // The nearest countdown is 10 days out; the 30-day one is counted in cd_more, and the
        // empty view is hidden.
        assertEquals("10", text(cd, R.id.cd_days))
        assertEquals("另有 1 个", text(cd, R.id.cd_more))
        assertEquals(View.GONE, view(cd, R.id.cd_empty).visibility)
    }

    @Test
    fun arrowMovesThePageAndTheNextRefreshKeepsIt() {
        val id = place(WeekWidgetReceiver::class.java, R.layout.widget_week_rv)
        view(id, R.id.bar_next).performClick()
        // Idling the main looper lets the click's broadcast update the widget before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = weekStartOf(today, 1, true)
        assertEquals("${next.monthValue}/${next.dayOfMonth} 起", text(id, R.id.bar_title))
        // A plain refresh still shows next week, so the page is kept per widget, not just in the
        // drawn view.
        WeekWidgetReceiver().onUpdate(app, mgr, intArrayOf(id))
        assertEquals("${next.monthValue}/${next.dayOfMonth} 起", text(id, R.id.bar_title))
    }

    @Test
    fun aTodoRowTogglesTheTodo() {
        val factory = TodoRvFactory(app, Intent()).apply { onDataSetChanged() }
        assertEquals(2, factory.count)
        // the row's fill-in extras go to TodoToggleActivity, as the list's template does
        fun tick(date: LocalDate, id: String) = Robolectric.buildActivity(TodoToggleActivity::class.java,
            Intent(app, TodoToggleActivity::class.java).putExtra("todo_date", date.toString()).putExtra("todo_id", id)).create().get()
        // The activity finishes as soon as it has toggled.
        assertTrue(tick(today, "t1").isFinishing)
        assertTrue(AppStore.load(app).detailOf(today)!!.todos.first { it.id == "t1" }.done)
        factory.onDataSetChanged()
        assertEquals(1, factory.count)
        // a daily todo with a reminder tomorrow: ticked for tomorrow only, and its reminder goes
        val d = today.plusDays(1)
        val daily = TodoDto("t3", "吃药", remindAt = "${d}T09:15", repeat = "daily")
        AppStore.save(app, stateWith(today).copy(details = listOf(DayDetail(d.year, d.monthValue, d.dayOfMonth, todos = listOf(daily)))))
        AlarmScheduler.rescheduleAll(app, AppStore.load(app))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun reminders() = am.scheduledAlarms.count { shadowOf(it.operation).savedIntent.getStringExtra("label") == "吃药" }
        assertEquals(1, reminders())
        tick(d, "t3")
        val t = AppStore.load(app).detailOf(d)!!.todos.single()
        assertTrue(t.isDoneOn(d) && !t.isDoneOn(d.plusDays(1)))
        // The reminder may be cancelled after the activity returns, so the check polls.
        waitFor { reminders() == 0 }
    }

    @Test
    fun theDayTickRefreshesAtMidnightAndRearms() {
        val id = place(TodayWidgetReceiver::class.java, R.layout.widget_today_rv)
        scheduleWidgetDayTick(app)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = am.peekNextScheduledAlarm()!!
        // The tick is armed for next local midnight.
        assertEquals(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtTime)
        // Switches today's shift to N before firing, so the refresh is visible in t_shift.
        AppStore.save(app, stateWith(today, "N"))
        am.fireAlarm(alarm)
        waitFor { text(id, R.id.t_shift) == "夜班" }
        // After firing, exactly one alarm is set again: the tick rearmed itself.
        waitFor { am.scheduledAlarms.size == 1 }
    }

    @Test
    fun theAppSchedulesTheWorkerOnceAndItRefreshes() {
        // Robolectric makes an application per test, WorkManager's singleton stays bound to an earlier one:
        // forget it, so this test's RosterApp initialises its own on demand
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // a returning user's start (the first open saves, and every save schedules too)
        AppDriver(stateWith(today).copy(eggFirstOpen = today.toString()))
        val wm = WorkManager.getInstance(app)
        // The driver's start leaves one unique periodic refresh.
        assertEquals(1, wm.getWorkInfosForUniqueWork("widget_refresh_periodic").get().size)
        val id = place(CountdownWidgetReceiver::class.java, R.layout.widget_countdown_rv)
        // Clears the countdowns, so only a run of the worker can show cd_empty.
        AppStore.save(app, stateWith(today).copy(countdowns = emptyList()))
        val req = OneTimeWorkRequest.from(WidgetRefreshWorker::class.java)
        wm.enqueue(req)
        waitFor { wm.getWorkInfoById(req.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(View.VISIBLE, view(id, R.id.cd_empty).visibility)
        WidgetRefreshWorker.ensureScheduled(app)
        // Calling ensureScheduled again still leaves one periodic entry.
        assertEquals(1, wm.getWorkInfosForUniqueWork("widget_refresh_periodic").get().size)
    }

    // Native graphics mode draws real pixels, so the bitmap's alpha can be read.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theBarBitmapsRoundedCornersStayClear() {
        val bmp = WidgetSkin.barBitmap(stateWith(today).copy(themeId = "night"))
        // ushr 24 takes the alpha byte: the corner is fully transparent while a point inside the
        // bar is fully opaque.
        assertEquals(0, bmp.getPixel(0, 0) ushr 24)
        assertEquals(255, bmp.getPixel(180, 24) ushr 24)
    }

    // Idles the main looper and polls up to 200 times, 20 ms apart (about 4 s), then fails with
    // timed out.
    private fun waitFor(ok: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            Thread.sleep(20)
        }
        assertFalse("timed out", true)
    }
}
