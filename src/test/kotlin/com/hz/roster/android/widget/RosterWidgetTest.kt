package com.hz.roster.android.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.ShiftTypeDto
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RosterWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()

    @Before
    fun store() = AppStore.save(app, stateWith(today))

    /** Every text of the widget composed at [w]×[h] dp. */
    private fun texts(w: Int, h: Int, state: Any? = null): List<String> = runBlocking {
        // state is the instance's preferences, the same kind the arrow actions write.
        val rv = RosterWidget().compose(app, size = DpSize(w.dp, h.dp), state = state)
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        // Inflates the RemoteViews into real views under a parent so their TextViews can be read.
        walk(rv.apply(app, FrameLayout(app)))
        out
    }

    @Test
    fun eachSizeComposesItsBody() {
        // A small square shows today's shift times.
        assertTrue(texts(150, 150).contains("08:00–17:00"))
        // the todo body's header (its rows sit in a lazy list the host fills)
        assertTrue(texts(150, 300).containsAll(listOf("待办", "2")))
        // Wide and short picks the week body, 300×200 the biweek and 300×300 the month; the month
        // number in each header is today's.
        assertTrue(texts(300, 120).containsAll(listOf("${today.monthValue}月 · 本周", "A")))
        assertTrue(texts(300, 200).contains("${today.monthValue}月 · 双周"))
        assertTrue(texts(300, 300).containsAll(listOf("${today.monthValue}月 · 排班", "A")))
    }

    @Test
    fun eachInstanceKeepsItsOwnPage() {
        val next = weekStartOf(today, 1, true)
        // A week_offset of 1 moves the range to start on next week's first day.
        val week = texts(300, 120, preferencesOf(intPreferencesKey("week_offset") to 1))
        assertTrue(week.any { it.startsWith("${next.monthValue}/${next.dayOfMonth} – ") })
        val month = today.plusMonths(-1)
        // A month_offset of -1 heads the month body with the previous month's year and month.
        assertTrue(texts(300, 300, preferencesOf(intPreferencesKey("month_offset") to -1)).contains("${month.year}/${month.monthValue}"))
    }

    @Test
    fun theArrowsBumpTheInstancesPage() = runBlocking {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val wid = awm.createWidget(RosterWidgetReceiver::class.java, androidx.glance.appwidget.R.layout.glance_default_loading_layout)
        // Gives the shadow widget a provider, so GlanceAppWidgetManager can map the platform id to
        // a GlanceId.
        awm.putWidgetInfo(wid, AppWidgetProviderInfo().apply { provider = ComponentName(app, RosterWidgetReceiver::class.java) })
        val id = GlanceAppWidgetManager(app).getGlanceIdBy(wid)
        WeekNextAction().onAction(app, id, actionParametersOf())
        MonthPrevAction().onAction(app, id, actionParametersOf())
        val prefs = getAppWidgetState(app, PreferencesGlanceStateDefinition, id)
        // Both offsets start absent; one next and one previous leave them at 1 and -1.
        assertEquals(1, prefs[intPreferencesKey("week_offset")])
        assertEquals(-1, prefs[intPreferencesKey("month_offset")])
        BiweekNextAction().onAction(app, id, actionParametersOf())
        val next = weekStartOf(today, 1, true)
        val biweek = texts(300, 200, getAppWidgetState(app, PreferencesGlanceStateDefinition, id))
        // After one BiweekNextAction the biweek body starts on next week's first day, even though
        // WeekNextAction has already run once.
        assertTrue(biweek.any { it.startsWith("${next.monthValue}/${next.dayOfMonth} – ") })
    }

    @Test
    fun anOvernightShiftCountsDownUntilItsEveningStart() {
        val night = ShiftTypeDto("N", "夜班", startTime = "22:00", endTime = "06:00")
        // yesterday a rest day: the early morning and the day both wait for tonight's start
        assertEquals("距上班 1140 分钟", todayStatusLine(night, null, LocalTime.of(3, 0)))
        assertEquals("距上班 600 分钟", todayStatusLine(night, null, LocalTime.of(12, 0)))
        // With yesterday's night still running, 03:00 is inside the shift and 06:00 is 3 h = 180
        // min away.
        assertEquals("上班中 · 还剩 180 分钟", todayStatusLine(night, night, LocalTime.of(3, 0)))
    }
}
