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

    private val three = listOf("张三", "李四", "王五")

    private fun AppDriver.importFile(f: java.io.File) {
        act.openPicker(); pick(f)
        click("导入")
        settle(40) { !act.loading }
    }

    @Test fun aFileThatIsNoSpreadsheetShowsWhyItFailed() {
        val d = AppDriver(AppState(myName = "张三"))
        d.act.openPicker(); d.pick(d.file("junk.xls").apply { writeText("hello") })
        assertTrue(d.act.toast!!.startsWith("导入失败："))
        assertTrue(d.saved().days.isEmpty())
    }

    @Test fun theDemoStartsFromTheEmptyCalendar() {
        val d = AppDriver()
        d.click("先看看示例")
        val s = d.saved()
        assertTrue(s.isDemo && s.onboarded)
        assertEquals(listOf("白", "夜", "下", "休"), s.cycle!!.seq)
    }
}
