/*
 * Covers adding, comparing, renaming and deleting colleagues (mates) through the 我的 → 同事 drawer.
 * drawer() opens it, addMate() runs the add dialog, and each test then checks saved().mates. The
 * screenshot tests decode a 700×700 white PNG and tap day cells at positions computed from the 换一张
 * button's bounds. They therefore depend on NATIVE graphics and the fixed 411×891 dp screen.
 * DayMarkGesture is also driven on its own with raw MotionEvents, and the menu tests pause the
 * Choreographer so that settle can finish.
 */
package com.hz.roster.android

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CycleDto
import com.hz.roster.android.data.MateDto
import com.hz.roster.android.data.ShiftDayDto
import com.hz.roster.android.import_ocr.DayMarkGesture
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** 同事：按名字从表格添加、批量添加、按周期添加、手动录入、截图导入；对照表、改名、删除。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MateFlowTest {
    @After fun close() = AppDriver.closeAll()

    /**
     * Three-person March 2026 sheet shared by the spreadsheet tests. A mate taken from it gets 31
     * days.
     */
    private val sheet = RosterFiles.grid(2026, 3, listOf("张三", "李四", "王五"))

    private fun drawer(state: AppState = AppState(myName = "张三")) = AppDriver(state).apply { click("我的"); click("同事") }

    /** 抽屉 →「添加同事」→ [way]；要姓名的方式填 [name]。 */
    private fun AppDriver.addMate(way: String, name: String? = null) {
        click("＋ 添加同事"); click(way)
        // Only the ways that ask for a name get the name dialog. The bulk way passes null and
        // skips it.
        if (name != null) { type(name); click("确定") }
    }

    @Test fun aMateIsAddedByNameFromASpreadsheet() {
        val d = drawer()
        d.addMate("按姓名从排班表导入", "王五")
        d.pick(RosterFiles.xls(d.file("3.xls"), sheet))
        val m = d.saved().mates.single()
        assertEquals("王五" to 31, m.name to m.days.size)
    }

    @Test fun aNameNotOnTheSheetIsPickedByHand() {
        val d = drawer()
        d.addMate("按姓名从排班表导入", "小李")
        d.pick(RosterFiles.xls(d.file("3.xls"), sheet))
        // The typed name is not on the sheet, so the second row is chosen by hand.
        d.click("李四"); d.click("确定")
        assertEquals(listOf("李四"), d.saved().mates.map { it.name })
    }

    @Test fun matesAreAddedInBulk() {
        val d = drawer()
        d.addMate("从排班表批量添加")
        d.pick(RosterFiles.xls(d.file("3.xls"), sheet))
        d.click("导入")
        // The confirm button's label counts the toggled people, here 2.
        d.toggle("李四"); d.toggle("王五"); d.click("添加 2 位")
        assertEquals(listOf("李四", "王五"), d.saved().mates.map { it.name })
    }

    @Test fun aMateIsAddedByCycle() {
        val d = drawer()
        d.click("＋ 按周期添加")
        d.type("小周"); d.click("白夜下休"); d.click("保存")
        val m = d.saved().mates.single()
        assertEquals("小周" to listOf("白", "夜", "下", "休"), m.name to m.cycle!!.seq)
        // The cycle is written from today with 白, so tomorrow falls on 夜.
        assertEquals("夜", m.shiftOf(LocalDate.now().plusDays(1)))
    }

    @Test fun aMatesRosterIsEnteredByHand() {
        val d = drawer(AppState(myName = "张三", catalog = AppState.DEFAULT_CATALOG))
        d.addMate("手动录入", "小周")
        // Entry by hand fills consecutive days from today: the first tap sets today and the second
        // sets tomorrow.
        d.click("夜班"); d.click("白班")
        val m = d.saved().mates.single()
        assertEquals("夜" to "白", m.shiftOf(LocalDate.now()) to m.shiftOf(LocalDate.now().plusDays(1)))
    }

    /** 给小周截图导入：选一张 700×700 的白图。 */
    private fun screenshot() = drawer(AppState(myName = "张三", catalog = AppState.DEFAULT_CATALOG)).apply {
        addMate("截图导入", "小周")
        val png = file("shot.png").apply {
            outputStream().use { Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        click("选择排班截图"); pick(png)
    }

    /** 在 [ym] 第 [day] 天的格子上点一下。 */
    private fun AppDriver.tapDay(ym: YearMonth, day: Int) {
        // 裁出的格子图铺满宽度，紧挨在「换一张」下面 10dp；默认 7 列 6 行、周一在前
        val btn = boundsOf("换一张")
        // The cell grid spans the button's full width.
        val w = btn.width
        val h = w * 504f / 700f   // 默认框选去掉上面 28%
        // Zero-based cell index with Monday in column 0: the weekday offset of the 1st plus day −
        // 1. For a month starting on a Wednesday (value 3), day 1 gives index 2 and day 31 gives
        // 32, which is row 4, column 4.
        val i = ym.atDay(1).dayOfWeek.value - 1 + day - 1
        // Taps the centre of cell i, at column i % 7 and row i / 7, each offset by half a cell.
        // The 10dp gap is turned into pixels with the display density.
        tap(btn.left + (i % 7 + 0.5f) * w / 7, btn.bottom + 10 * ctx.resources.displayMetrics.density + (i / 7 + 0.5f) * h / 6)
    }

    @Test fun aMatesRosterIsMarkedOnAScreenshot() {
        val d = screenshot()
        d.click("② 点格子标记")
        d.tapDay(YearMonth.now(), 1)
        d.click("导入 1 天")
        val m = d.saved().mates.single()
        // The default marking code is 白, so a single tap marks the 1st as 白.
        assertEquals("小周" to listOf(YearMonth.now().atDay(1) to "白"), m.name to m.days.map { it.date to it.code })
    }

    @Test fun day31MarkedThenAShorterMonthImportsTheDaysItHas() {
        val d = screenshot()
        d.click("② 点格子标记")
        var ym = YearMonth.now()
        // Moves forward to a month of 31 days whose next month is shorter, clicking › each step so
        // the screen keeps pace. From February it stops at March, since April has 30.
        while (ym.lengthOfMonth() < 31 || ym.plusMonths(1).lengthOfMonth() == 31) { ym = ym.plusMonths(1); d.click("›") }
        // Marks the 1st and the 31st, then moves to the shorter next month before importing.
        d.tapDay(ym, 1); d.tapDay(ym, 31); d.click("›")
        d.click("导入 2 天")
        // The marked day numbers carry over to the month on screen. That month has no 31st, so
        // only its 1st is stored.
        assertEquals(listOf(ym.plusMonths(1).atDay(1)), d.saved().mates.single().days.map { it.date })
    }

    @Test fun reTappingAStepTabKeepsTheSavedFraming() {
        // Seeds a stored framing value gt in roster_image_import before the screenshot screen
        // opens.
        val prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("roster_image_import", 0).apply { edit().putFloat("gt", 0.3f).commit() }
        val d = screenshot()
        d.click("① 框选区域"); d.click("② 点格子标记"); d.click("② 点格子标记")
        // Switching step tabs, including tapping the current one again, must leave the stored gt
        // unchanged.
        assertEquals(0.3f, prefs.getFloat("gt", 0f))
    }

    @Test fun aTapThatClearsADayStaysClearedWhenTheFingerSlips() {
        val marks = mutableStateOf(mapOf(1 to "白"))
        // Day 1 is already marked 白 and the selected code is also 白, so a tap on that cell clears
        // it.
        val g = DayMarkGesture(mutableStateOf(0f), mutableStateOf(0f), mutableStateOf(1f), mutableStateOf(1f), 0,
            mutableStateOf(6), mutableStateOf(YearMonth.of(2026, 6)), marks, mutableStateOf("白"))
        val s = composeScreen { Box(Modifier.fillMaxSize().pointerInput(Unit) { awaitEachGesture { with(g) { invoke() } } }) }
        val b = s.root().boundsInWindow
        val t = SystemClock.uptimeMillis()
        // Down, a 3 px move, then up, all at one-fourteenth of the width and one-twelfth of the
        // height. That is the centre of the top-left cell of a 7 by 6 grid, and June 2026 begins
        // on a Monday.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 3f, MotionEvent.ACTION_UP to 3f).forEach { (a, dx) ->
            s.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, a, b.left + b.width / 14 + dx, b.top + b.height / 12, 0))
            // Gives Compose 50 ms to handle each event before the next is sent.
            s.idle(50)
        }
        s.close()
        // The 3 px slip must not turn the clear back into a mark.
        assertEquals(emptyMap<Int, String>(), marks.value)
    }

    private val xiaozhou = MateDto("m1", "小周", days = listOf(ShiftDayDto(2026, 3, 1, "夜")))

    /**
     * Cycle mate with skipSunday set. 1 March 2026 is a Sunday, so that day shows no shift in the
     * comparison.
     */
    private val xiaoli = MateDto("m2", "小李", "护士", cycle = CycleDto(listOf("白", "休"), 2026, 3, 1, 2, 1.0), skipSunday = true)

    @Test fun aMateIsComparedWithMyRoster() {
        val d = drawer(AppState(myName = "张三", catalog = AppState.DEFAULT_CATALOG, rosterYear = 2026, rosterMonth = 3,
            cycle = CycleDto(listOf("下"), 2026, 3, 1, 1, 1.0), mates = listOf(xiaozhou, xiaoli)))
        d.click("小周")
        // 3 月 1、2 日：我按周期是下夜班，小周 1 日是夜班，小李按周期 1 日周日不排（—）、2 日休息
        val t = d.texts().dropWhile { it != "3/1 周日" }
        assertEquals(listOf("3/1 周日", "下夜班", "夜班", "—", "3/2 周一", "下夜班", "—", "休息"), t.take(8))
    }

    @Test fun aMateIsRenamedAndDeletedFromItsMenu() {
        val d = drawer(AppState(myName = "张三", mates = listOf(xiaozhou)))
        // 弹出菜单每帧轮询位置；不暂停时 Robolectric 的 vsync 当场就来，settle 停不下来
        ShadowChoreographer.setPaused(true)
        d.click("⋯"); d.click("改名"); d.type("小王"); d.click("确定")
        assertEquals(listOf("小王"), d.saved().mates.map { it.name })
        d.click("⋯"); d.click("删除"); d.click("删除")
        assertEquals(emptyList<MateDto>(), d.saved().mates)
    }

    @Test fun aMatesCycleIsEditedInPlace() {
        val d = drawer(AppState(myName = "张三", mates = listOf(xiaoli)))
        // Paused for the same reason as in the rename test, because the popup menu polls its
        // position every frame.
        ShadowChoreographer.setPaused(true)
        d.click("⋯"); d.click("修改周期")
        d.type("小王"); d.click("保存")
        // Saving with only the name changed must keep every other field equal, including the cycle
        // and skipSunday.
        assertEquals(listOf(xiaoli.copy(name = "小王")), d.saved().mates)
    }
}
