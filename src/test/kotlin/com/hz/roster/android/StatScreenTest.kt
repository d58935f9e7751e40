/*
 * Renders StatPage alone over a fixed state and reads its figures by their position in the text
 * list. figures() finds each label and takes the value printed next to it. The tests switch
 * between month, quarter, year and a custom range picked through two DatePickerDialogs, then check
 * the comparison with the span before.
 */
package com.hz.roster.android

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.ShiftDayDto
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StatScreenTest {
    private fun d(m: Int, day: Int, code: String) = ShiftDayDto(2026, m, day, code)

    // 默认班型库：白、夜各 12 小时，休不计工时。1/30–2/2 连上 4 天（跨月），3/2–3/4 连上 3 天，3/6–3/7 两个夜班，4/1 单独一天。
    private val state = AppState(
        rosterYear = 2026, rosterMonth = 3,
        days = listOf(d(1, 30, "白"), d(1, 31, "白"), d(2, 1, "夜"), d(2, 2, "白"),
            d(3, 2, "白"), d(3, 3, "白"), d(3, 4, "白"), d(3, 5, "休"), d(3, 6, "夜"), d(3, 7, "夜"), d(4, 1, "白")),
    )
    private var payOpened = false
    /**
     * onOpenPayConfig only records that it was called, so the 设置 tap can be checked.
     */
    private val screen = composeScreen { StatPage(state, onImport = {}, onOpenPayConfig = { payOpened = true }) }

    @After fun close() = screen.close()

    /** 总工时、出勤、夜班、最长连班、连班段。 */
    private fun figures(): List<String> {
        val t = screen.texts()
        // Total hours are the text between 总工时 and 小时.
        val hours = t[(t.indices).first { t[it] == "总工时" && t.getOrNull(it + 2) == "小时" } + 1]
        // Every other figure sits two texts before its label, with a 天 or 次 unit in between.
        // Checking the unit skips other places where the same word appears.
        return listOf(hours) + listOf("出勤", "夜班", "最长连班", "连班段").map { label ->
            t[(2 until t.size).first { t[it] == label && t[it - 1] in setOf("天", "次") } - 2]
        }
    }

    @Test
    fun statisticsTabShowsTheRosterMonthThenQuarterAndYear() {
        assertTrue(screen.texts().contains("三月"))
        // March has 白 on 3/2–3/4 and 夜 on 3/6–3/7 at 12 h each: 5 days and 60 h, 2 nights, a
        // longest run of 3, and two runs.
        assertEquals(listOf("60", "5", "2", "3", "2"), figures())
        screen.click("设置")
        assertTrue(payOpened)
        screen.click("季")
        assertTrue(screen.texts().contains("Q1"))
        // 季度里跨月的 1/30–2/2 算一段 4 天
        assertEquals(listOf("108", "9", "3", "4", "3"), figures())
        screen.click("年")
        // 4/1 adds a day and 12 h but no run, since a single day is not counted as a run.
        assertEquals(listOf("120", "10", "3", "4", "3"), figures())
    }

    @Test
    fun customRangeIsPickedWithTwoDialogsAndComparedWithTheSpanBefore() {
        // DatePickerDialog.updateDate takes zero-based months, hence m - 1. The looper is then
        // idled so the next dialog can appear.
        fun pick(y: Int, m: Int, day: Int) {
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(y, m - 1, day); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            shadowOf(Looper.getMainLooper()).idle()
        }
        screen.click("区间")
        pick(2026, 3, 4)
        pick(2026, 3, 1)   // 早于起点的终点回到起点
        screen.idle()
        assertTrue(screen.texts().contains("03.04 – 03.04"))
        screen.click("03.04 – 03.04")
        pick(2026, 3, 3)
        pick(2026, 3, 7)
        screen.idle()
        val t = screen.texts()
        assertTrue(t.contains("03.03 – 03.07"))
        // 3/3–3/7 has 白 on 3/3 and 3/4 and 夜 on 3/6 and 3/7: 4 days, 48 h, 2 nights, a longest run
        // of 2, and two runs. Against 12 h in the span before, 48 h is +300%.
        assertEquals(listOf("48", "4", "2", "2", "2"), figures())
        // 之前 5 天（2/26–3/2）只有 3/2 一个白班
        assertTrue(t.containsAll(listOf("前 5 天 vs 之前 5 天", "48h", "+300%")))
    }
}
