/*
 * Imports generated roster spreadsheets end to end. RosterFiles builds an .xls or .xlsx grid,
 * pick() hands it to the activity's file picker, and the tests step through the preview,
 * same-month choice, person choice and report dialogs before checking saved(). importFile() is the
 * shared path: open the picker, pick, confirm 导入, then settle until act.loading clears, because
 * the stored result only appears once loading ends. Other cases are name matching, a one-person
 * sheet, a file that is no spreadsheet, a sheet without a title that is annotated by hand, and the
 * demo.
 */
package com.hz.roster.android

import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.ShiftDayDto
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 从选文件开始的排班表导入：预览 → 同月覆盖/合并 → 导入配置 → 单人认领 → 姓名匹配 → 选人 → 报告。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ImportFlowTest {
    @After fun close() = AppDriver.closeAll()

    /**
     * Three people per generated sheet, in row order. The first equals myName in several tests, so
     * that person is matched without the picker.
     */
    private val three = listOf("张三", "李四", "王五")

    private fun AppDriver.importFile(f: java.io.File) {
        act.openPicker(); pick(f)
        click("导入")
        // 40 is the round limit given to settle while it waits for loading to end.
        settle(40) { !act.loading }
    }

    @Test fun xlsAndXlsxOfTwoMonthsImportThroughPreviewAndReport() {
        val d = AppDriver(AppState(myName = "张三"))
        d.act.openPicker(); d.pick(RosterFiles.xls(d.file("3.xls"), RosterFiles.grid(2026, 3, three)))
        assertTrue("2026 年 3 月排班表" in d.texts())
        d.click("导入"); d.settle(40) { !d.act.loading }
        // March 2026 has 31 days, so one person's column yields 31 days. The toast names the mode
        // (覆盖) and the matched person.
        assertTrue(d.act.toast!!.startsWith("已导入（覆盖） · 张三 · 31 天"))
        assertTrue("✅ 成功导入 31 天排班" in d.texts())
        d.click("知道了")

        d.importFile(RosterFiles.xlsx(d.file("4.xlsx"), RosterFiles.grid(2026, 4, three)))
        val s = d.saved()
        // 31 March days plus 30 April days make 61, so the April file adds a month and does not
        // replace March.
        assertEquals(61, s.days.size)
        assertEquals("夜", s.shiftOf(LocalDate.of(2026, 4, 1)))   // 张三 (0 + 1) % 4
        // The stored roster month follows the latest import.
        assertEquals(2026 to 4, s.rosterYear to s.rosterMonth)
    }

    private fun sameMonth(choice: String): AppState {
        // All 31 March days start as 休. The imported sheet covers only days 1–10, with every cell
        // 白, so each choice leaves a different result.
        val old = (1..31).map { ShiftDayDto(2026, 3, it, "休") }
        val d = AppDriver(AppState(myName = "张三", days = old))
        d.importFile(RosterFiles.xls(d.file("part.xls"), RosterFiles.grid(2026, 3, three, days = 1..10, code = { _, _ -> "白" })))
        assertTrue("2026 年 3 月已有排班" in d.texts())
        d.click(choice); d.settle(40) { !d.act.loading }
        return d.saved()
    }

    @Test fun mergeKeepsTheDaysTheNewSheetLacks() {
        val s = sameMonth("合并")
        assertEquals(31, s.days.size)
        // Merge: days 1–10 take the new 白, and days 11–31 keep 休 because the new sheet has nothing
        // for them.
        assertEquals(List(10) { "白" } + List(21) { "休" }, s.days.map { it.code })
    }

    @Test fun overwriteReplacesTheWholeMonth() {
        // Overwrite drops the old month entirely, leaving only the ten imported days.
        assertEquals(List(10) { "白" }, sameMonth("覆盖").days.map { it.code })
    }

    @Test fun pickedPersonAndKeptMatesAreRememberedForTheNextSheet() {
        // Empty state has no name to match, so the "哪一位是你？" picker must appear.
        val d = AppDriver(AppState())
        d.importFile(RosterFiles.xls(d.file("3.xls"), RosterFiles.grid(2026, 3, three)))
        assertTrue("哪一位是你？" in d.texts())
        // Picks the second person as the user and toggles the third to keep as a mate.
        d.click("李四"); d.toggle("王五"); d.click("就是我"); d.settle(40) { !d.act.loading }
        d.click("知道了")
        assertEquals(listOf("王五"), d.saved().mates.map { it.name })

        d.importFile(RosterFiles.xlsx(d.file("4.xlsx"), RosterFiles.grid(2026, 4, three)))
        assertFalse("哪一位是你？" in d.texts())
        val s = d.saved()
        assertEquals("李四" to 61, s.myName to s.days.size)
        // The second file skips the picker. The person chosen before is reused, and the single
        // import profile records the kept mate.
        assertEquals(listOf("王五"), s.importProfiles.single().savedMates)
        assertEquals(listOf("王五"), s.mates.map { it.name })
    }

    @Test fun aOnePersonSheetIsClaimed() {
        val d = AppDriver(AppState(myName = "赵六"))
        d.importFile(RosterFiles.xls(d.file("one.xls"), RosterFiles.grid(2026, 3, listOf("孙七"))))
        // With only one person on the sheet, that person becomes myName even though the stored
        // name differs.
        assertEquals("孙七" to 31, d.saved().myName to d.saved().days.size)
    }

    @Test fun myNameMatchesTheSheetWithoutThePicker() {
        // NAME_ALIASES 默认为空：能对上的是表上名字与本人姓名互相包含的那一位
        val d = AppDriver(AppState(myName = "李四姐"))
        d.importFile(RosterFiles.xls(d.file("3.xls"), RosterFiles.grid(2026, 3, three)))
        assertFalse("哪一位是你？" in d.texts())
        assertEquals("李四", d.saved().myName)
    }

    @Test fun aFileThatIsNoSpreadsheetShowsWhyItFailed() {
        val d = AppDriver(AppState(myName = "张三"))
        // Plain text saved as .xls does not parse. Nothing is stored, and the failure reaches both
        // the toast and Diagnostics.
        d.act.openPicker(); d.pick(d.file("junk.xls").apply { writeText("hello") })
        assertTrue(d.act.toast!!.startsWith("导入失败："))
        assertTrue(d.saved().days.isEmpty())
        assertTrue(com.hz.roster.android.data.Diagnostics.readAll(d.act).any { "导入失败" in it })   // 也记进诊断
    }

    @Test fun anUnrecognisedSheetIsAnnotatedThenImported() {
        val ym = YearMonth.now()
        val d = AppDriver(AppState())
        // title = false leaves out the year-month heading, so the sheet goes to the annotation
        // screen. The current month is used because that screen is checked to show it.
        d.act.openPicker(); d.pick(RosterFiles.xls(d.file("x.xls"), RosterFiles.grid(ym.year, ym.monthValue, three, title = false)))
        assertTrue("标注排班表" in d.texts())
        d.click("1"); d.click("李四")
        assertTrue("${ym.year} 年 ${ym.monthValue} 月" in d.texts())
        d.click("按此导入")
        d.click("李四"); d.click("就是我"); d.settle(40) { !d.act.loading }
        val s = d.saved()
        assertEquals("李四" to ym.lengthOfMonth(), s.myName to s.days.size)
    }

    @Test fun theDemoStartsFromTheEmptyCalendar() {
        // AppDriver() with no state starts on the empty calendar, where the demo button is
        // offered.
        val d = AppDriver()
        d.click("先看看示例")
        val s = d.saved()
        assertTrue(s.isDemo && s.onboarded)
        assertEquals(listOf("白", "夜", "下", "休"), s.cycle!!.seq)
    }
}
