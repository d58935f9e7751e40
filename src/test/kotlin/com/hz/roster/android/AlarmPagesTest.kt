package com.hz.roster.android

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.hz.roster.android.alarm.AlarmReceiver
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.ShiftDayDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** The alarm pages, reached from the 「我的」 tab through the 「闹钟与提醒」 hub. */
@RunWith(RobolectricTestRunner::class)
class AlarmPagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val tomorrow = LocalDate.now().plusDays(1)
    private lateinit var controller: ActivityController<MainActivity>
    private val act get() = controller.get()

    private fun open(state: AppState, vararg path: String) {
        AppStore.save(app, state)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        (listOf("我的", "闹钟与提醒") + path).forEach { click(it) }
    }

    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) }

    /** Nodes of the semantics tree in order (merged, as a user sees them). */
    private fun nodes(): List<SemanticsNode> {
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        return walk(root(act.window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }
    private fun SemanticsNode.has(text: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    private fun SemanticsNode.click() { config[SemanticsActions.OnClick].action!!.invoke(); settle() }
    private fun click(text: String) = nodes().first { it.has(text) && it.config.contains(SemanticsActions.OnClick) }.click()
    /** The switch that follows [text] on screen. */
    private fun toggle(text: String) = nodes().let { ns ->
        ns.drop(ns.indexOfFirst { it.has(text) }).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.click()
    }

    /** persist reschedules on an IO coroutine: wait for the alarm registrations. */
    private fun alarmsAt(): Set<Long> {
        repeat(100) {
            val at = shadowOf(am).scheduledAlarms.filter {
                shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name
            }.map { it.triggerAtMs }.toSet()
            if (at.isNotEmpty()) return at
            Thread.sleep(100)
        }
        return emptySet()
    }
    private fun millis(d: LocalDate, h: Int, m: Int) = LocalDateTime.of(d, LocalTime.of(h, m)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private val roster = AppState(days = listOf(ShiftDayDto(tomorrow.year, tomorrow.monthValue, tomorrow.dayOfMonth, "白")))

    /** Animations off, as MainActivityTest does: the theme's endless animation would keep setup() busy. */
    @Before
    fun setUp() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Pages torn down, so no frame is left pending for the next test's Compose. */
    @After
    fun close() {
        controller.pause().stop().destroy()
        settle()
    }

    @Test
    fun hubChecksExactAlarmsAndSendsToTheSystemSetting() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        open(roster)
        click("未开启 · 去开启 ›")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(act).nextStartedActivity.action)
    }

    @Test
    fun shiftAlarmSwitchSchedulesThirtyMinutesBeforeTheShift() {
        open(roster, "按班次提醒")
        toggle("白班")
        assertEquals("shift_白", act.state.rules.single().id)
        assertEquals(setOf(millis(tomorrow, 7, 30)), alarmsAt())
    }

    @Test
    fun rulesPageAddsARuleThatGetsScheduled() {
        open(roster, "提醒规则", "+ 新建规则", "提前 60 分", "保存")
        assertEquals(listOf(60), AppStore.load(app).rules.map { it.remindMinutes })
        assertEquals(setOf(millis(tomorrow, 7, 0)), alarmsAt())
    }

    @Test
    fun dndSwitchWithoutAccessAsksForIt() {
        open(roster, "上班免打扰")
        toggle("上班自动免打扰")
        assertTrue(act.state.dndEnabled)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(act).nextStartedActivity.action)
    }
}
