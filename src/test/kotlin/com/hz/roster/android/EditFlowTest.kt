/*
 * Drives the app through AppDriver to edit the user's own roster: shift types, a repeating cycle,
 * entry by hand, the day panel's batch actions and day tags. Each test opens a page from the 我的
 * tab with open(), clicks and types by the visible text, then asserts on the persisted AppState
 * read back through saved(). close() shuts every driver after each test, so no test sees another's
 * activity.
 */
package com.hz.roster.android

import android.app.AlarmManager
import android.content.Intent
import com.hz.roster.android.alarm.AlarmReceiver
import com.hz.roster.android.alarm.DailyCheckReceiver
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.RuleDto
import com.hz.roster.android.data.ShiftDayDto
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 编辑我的排班：班型（新建、改简称）、排班规律、手动排班、日详情里的批量设置，和日期标签。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EditFlowTest {
    @After fun close() = AppDriver.closeAll()

    private val today = LocalDate.now()

    private fun open(page: String, state: AppState) = AppDriver(state).apply { click("我的"); click(page) }

    @Test fun shiftTypesAreAddedAndARenameFollowsIntoTheDays() {
        // One stored day is coded 白, so the test can check that renaming that type's code also
        // rewrites days that already use it.
        val d = open("班型管理", AppState(myName = "张三", days = listOf(ShiftDayDto(2026, 3, 1, "白"))))
        d.click("＋ 新建班型"); d.type("早"); d.type("早班", 1); d.click("确定")
        assertEquals("早班", d.saved().typeOf("早")?.name)

        // Changing the 白班 type's code to 日 must rewrite the stored day and leave no catalog entry
        // with code 白.
        d.click("白班"); d.type("日"); d.click("确定")
        val s = d.saved()
        assertEquals("日", s.days.single().code)
        assertTrue(s.catalog.none { it.code == "白" })
        // 简称重复时不保存
        d.click("夜班"); d.type("早")
        assertTrue("简称「早」已经有了" in d.texts())
    }

    @Test fun aCycleIsSavedAndWrittenForAMonth() {
        val d = open("排班规律", AppState(myName = "张三", catalog = AppState.DEFAULT_CATALOG,
            days = listOf(ShiftDayDto(today.year, today.monthValue, today.dayOfMonth, "休"))))
        d.click("白夜下休"); d.click("1 个月"); d.click("保存规律")
        val s = d.saved()
        assertEquals(listOf("白", "夜", "下", "休"), s.cycle!!.seq)
        val end = today.plusMonths(1)
        // 不覆盖：已有的今天不动，其余每天按规律写入
        assertEquals(java.time.temporal.ChronoUnit.DAYS.between(today, end).toInt(), s.days.size)
        // Day 0 keeps its 休 and day 1 gets 夜, the second step of 白夜下休, so the written cycle starts
        // on today with 白.
        assertEquals("休" to "夜", s.days[0].code to s.days[1].code)
    }

    @Test fun aSkippedSaturdayHasNoShiftAndNoAlarm() {
        // The single rule with remindMinutes = 60 gives DailyCheckReceiver something to schedule
        // for working days.
        val d = open("排班规律", AppState(myName = "张三", catalog = AppState.DEFAULT_CATALOG, rules = listOf(RuleDto("a", "上班", remindMinutes = 60))))
        d.click("白"); d.toggle("周六不排"); d.click("保存规律")
        // TemporalAdjusters.next gives the first Saturday strictly after today and never today
        // itself, so the date is inside the written range.
        val sat = today.with(TemporalAdjusters.next(DayOfWeek.SATURDAY))
        // 写入的 3 个月里和之后按周期推的周六都没有班
        assertEquals(listOf(null, null), listOf(sat, sat.plusWeeks(26)).map { d.saved().shiftOf(it) })
        // Runs the daily check directly. It then reads Robolectric's scheduled alarms, keeps only
        // those whose PendingIntent targets AlarmReceiver, and turns each trigger time into a
        // local date.
        DailyCheckReceiver().onReceive(d.ctx, Intent())
        val days = shadowOf(d.ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name }.map { Instant.ofEpochMilli(it.triggerAtMs).atZone(ZoneId.systemDefault()).toLocalDate() }
        // The Sunday after the skipped Saturday still has a 白 shift and so an alarm, while the
        // Saturday has neither.
        assertTrue(sat.plusDays(1) in days && sat !in days)
    }

    @Test fun myRosterIsEnteredByHand() {
        val d = open("手动排班", AppState(myName = "张三", catalog = AppState.DEFAULT_CATALOG))
        d.click("下夜班")
        // One tap on 下夜班 stores code 下 for today and for no other day.
        assertEquals(listOf(today to "下"), d.saved().days.map { it.date to it.code })
    }

    @Test fun fromTheDayPanelLastWeekIsCopiedAndARangeIsSet() {
        // Seven past days with yesterday first, coded by index mod 3. Yesterday is 白, two days
        // back 夜, three days back 下, four days back 白 again.
        val before = (1..7L).map { today.minusDays(it) }.mapIndexed { i, x -> ShiftDayDto(x.year, x.monthValue, x.dayOfMonth, "白夜下"[i % 3].toString()) }
        // Neighbouring months are hidden, so today's day number is expected to match one grid cell
        // when clicked.
        val d = AppDriver(AppState(myName = "张三", catalog = AppState.DEFAULT_CATALOG, showAdjacentMonth = false, days = before))
        // Reads seven consecutive stored codes from a start date, with null where nothing is
        // stored.
        val week = { from: LocalDate -> (0..6L).map { d.saved().shiftOf(from.plusDays(it)) } }
        d.click("${today.dayOfMonth}"); d.click("批量设置"); d.click("复制上周同期")
        assertEquals(week(today.minusDays(7)), week(today))
        // The second batch action overwrites the copied week with 休 on each of the seven days from
        // today.
        d.click("批量设置"); d.click("休息"); d.click("应用到 7 天")
        assertEquals(List(7) { "休" }, week(today))
    }

    @Test fun aDayTagIsAdded() {
        val d = open("日期标签", AppState(myName = "张三"))
        d.click("+ 新建标签"); d.type("值班"); d.click("添加")
        // The new tag is expected at the end of dayTags.
        assertEquals("值班", d.saved().dayTags.last().name)
    }
}
