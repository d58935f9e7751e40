/*
 * Checks MainActivity's top-level behaviour through AppDriver. It covers the empty month with its
 * demo offer, the day panel and saving a tag, back navigation from a drawer page to home, the
 * two-press exit, the celebration overlay's animation, and launching with an open_date extra or
 * the OPEN_TODO action. Stored results are read back with AppStore.load on the test application.
 */
package com.hz.roster.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.hz.roster.android.data.AppStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()
    /**
     * Same format as the calendar header, with no spaces, e.g. 2026年3月.
     */
    private val monthTitle = "${today.year}年${today.monthValue}月"

    @After fun close() = AppDriver.closeAll()

    @Test
    fun startsOnTheMonthAndShowsTheDemoShifts() {
        val a = AppDriver()
        assertTrue(a.texts().containsAll(listOf(monthTitle, "还没有排班")))
        a.click("先看看示例")
        val shown = a.texts()
        assertTrue(shown.containsAll(listOf(monthTitle, "白班", "夜班", "下夜班", "休息")))
        assertFalse("还没有排班" in shown)
    }

    @Test
    fun tappingADayOpensItsPanelAndATagIsSaved() {
        val a = AppDriver()
        // startDemo plus settle fills the calendar with shifts without tapping the demo button.
        a.act.startDemo()
        a.settle()
        val day = today.withDayOfMonth(15)
        a.click("15")
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday. value % 7 therefore sends Sunday
        // to index 0 (日) and Monday to 一.
        assertTrue("${day.monthValue}.15 周${"日一二三四五六"[day.dayOfWeek.value % 7]}" in a.texts())
        a.click("今日加班")
        // 今日加班 is stored as tag id overtime on that day's detail.
        assertEquals(listOf("overtime"), AppStore.load(app).detailOf(day)?.tags)
    }

    @Test
    fun backGoesToTheParentThenHomeThenExitsOnTheSecondPress() {
        val a = AppDriver()
        a.click("我的")
        a.click("同事对照")
        assertTrue("同事排班表" in a.texts())
        // Back order: 同事对照 returns to 我的, where 日期标签 is listed, then to the month. The third press
        // only shows the exit hint, and the fourth finishes the activity.
        a.back()
        assertTrue("日期标签" in a.texts())
        a.back()
        assertTrue(monthTitle in a.texts())
        a.back()
        assertTrue("再按一次返回键退出" in a.texts())
        assertFalse(a.act.isFinishing)
        a.back()
        assertTrue(a.act.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun celebrationShapesKeepFalling() {
        // While the Choreographer is paused, frames advance only as idle() moves the clock.
        ShadowChoreographer.setPaused(true)   // 帧只随时钟走，动画不会一次跑完
        val screen = composeScreen { CelebrationOverlay(true, "生日快乐") }
        val v = screen.activity.window.decorView
        // Draws the decor view into a fresh ARGB bitmap, so two moments can be compared pixel by
        // pixel.
        fun shot() = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val first = shot()
        screen.idle(500)
        // Any pixel difference after 500 ms of clock counts as the shapes having moved.
        val moved = !first.sameAs(shot())
        ShadowChoreographer.setPaused(false)
        screen.close()
        assertTrue(moved)
    }

    @Test
    fun openDateShowsThatDayAndOpenTodoShowsTheTodos() {
        // open_date takes an ISO date. 10 February 2027 is a Wednesday, hence 周三.
        val a = AppDriver(intent = Intent().putExtra("open_date", "2027-02-10"))
        assertTrue(a.texts().containsAll(listOf("2027年2月", "2.10 周三")))
        // newIntent delivers the action to the running activity instead of starting a new one.
        a.newIntent(Intent("com.hz.roster.OPEN_TODO"))
        assertTrue("还没有待办" in a.texts())
    }
}
