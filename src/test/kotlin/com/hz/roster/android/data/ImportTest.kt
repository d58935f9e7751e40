/*
 * Tests spreadsheet roster import through AppStore with jxl workbooks. parseUri reads an .xls file
 * from a content or file URI into a ParsedRoster, and raises NeedAnnotate when it finds no date
 * column. matchPerson picks one person from the roster by name. buildState turns that person into
 * a full AppState with catalog and mates, and buildMate turns them into a MateDto. The shared
 * sample is a classpath resource whose expected roster has a count of 11 and belongs to year 2026,
 * month 10.
 */
package com.hz.roster.android.data

import android.net.Uri
import java.io.File
import jxl.Workbook
import jxl.read.biff.BiffException
import jxl.write.Label
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Writes the bytes into cacheDir and returns a file URI to them.
     */
    private fun fileUri(name: String, bytes: ByteArray) = Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(bytes) })

    private fun sample(): AppStore.ParsedRoster {
        // Serves the resource through a registered content URI, so parsing goes through the
        // ContentResolver rather than a file path.
        val uri = Uri.parse("content://${ctx.packageName}.fileprovider/share/roster.xls")
        shadowOf(ctx.contentResolver).registerInputStream(uri, javaClass.getResourceAsStream("/sample/roster-sample.xls")!!)
        return AppStore.parseUri(ctx, uri)
    }

    @Test fun parseUriReadsTheSampleThroughAContentUri() {
        val roster = sample()
        assertEquals(Triple(11, 2026, 10), Triple(roster.count, roster.year, roster.month))
    }

    @Test fun sheetThatIsNotARosterAsksForAnnotation() {
        val f = File(ctx.cacheDir, "list.xls")
        Workbook.createWorkbook(f).apply {
            createSheet("S", 0).apply { addCell(Label(0, 0, "购物清单")); addCell(Label(0, 1, "苹果")) }
            write(); close()
        }
        // A sheet whose longest run of consecutive days is 0 has no date column; the exception
        // carries the workbook's one sheet so the user can annotate it.
        val e = assertThrows(AppStore.NeedAnnotate::class.java) { AppStore.parseUri(ctx, Uri.fromFile(f)) }
        assertEquals(1, e.sheets.size)
        assertEquals("未能识别日期列，最长连续天数只有 0", e.message)

        // Bytes that are not a workbook surface jxl's BiffException; a zero-length file fails
        // earlier with IllegalArgumentException and its own message.
        assertThrows(BiffException::class.java) { AppStore.parseUri(ctx, fileUri("junk.xls", "hello".toByteArray())) }
        assertEquals("这个文件是空的",
            assertThrows(IllegalArgumentException::class.java) { AppStore.parseUri(ctx, fileUri("empty.xls", ByteArray(0))) }.message)
    }

    @Test fun matchPersonFindsMeAndNoAliasGroupWidensIt() {
        val roster = sample()
        // Surrounding spaces are ignored and a part of the name still matches; a blank name
        // matches nobody.
        assertEquals("王小雨", AppStore.matchPerson(roster, " 王小雨 ")?.name)
        assertEquals("王小雨", AppStore.matchPerson(roster, "小雨")?.name)
        assertNull(AppStore.matchPerson(roster, " "))
        // NAME_ALIASES is empty by design: a name not on the sheet stays unmatched.
        assertTrue(AppState.NAME_ALIASES.none { g -> g.any { it == "小王" } })
        assertNull(AppStore.matchPerson(roster, "小王"))
    }

    @Test fun buildStateMakesMeAndMatesFromTheSheet() {
        val roster = sample()
        val me = AppStore.matchPerson(roster, "王小雨")!!
        val other = roster.people.first { it != me }.name
        val base = AppState(nickname = "雨雨", mates = listOf(MateDto("keep", other), MateDto("gone", "不在表上")),
            importInProgress = true)
        // Expected result: the sheet name as myName; the roster's year and month; 31 days; catalog
        // codes in symbolInventory order, reusing default entries and naming unknown codes by
        // their code. Only mates still on the sheet are kept, with their ids. allMates holds the
        // other 10 people. blankRule is kept and importInProgress is cleared.
        val st = AppStore.buildState(roster, me, base, blankRule = "inherit")

        assertEquals("王小雨", st.myName)   // nickname outside any alias group: the sheet name
        assertEquals(2026 to 10, st.rosterYear to st.rosterMonth)
        assertEquals((1..31).toList(), st.days.map { it.day })
        assertEquals(roster.parser.symbolInventory().keys.toList(), st.catalog.map { it.code })
        assertEquals(AppState.DEFAULT_CATALOG[0], st.catalog.first { it.code == "白" })
        assertTrue(st.catalog.filter { c -> AppState.DEFAULT_CATALOG.none { it.code == c.code } }.all { it.name == it.code })
        assertEquals(listOf("keep" to other), st.mates.map { it.id to it.name })
        assertEquals(10, st.allMates.size)
        assertEquals("inherit" to false, st.blankRule to st.importInProgress)
        assertNull(AppStore.buildState(roster, me, base.copy(autoDetectCycle = false)).cycle)
    }

    @Test fun buildMateCarriesPostDaysAndOptionalCycle() {
        val roster = sample()
        val me = AppStore.matchPerson(roster, "王小雨")!!
        // The mate gets the person's name and post and one day per roster day. Each code is the
        // part of the cell before '/'.
        val mate = AppStore.buildMate(roster, me)
        assertEquals("王小雨" to "责任护士", mate.name to mate.post)
        assertEquals(me.days.size, mate.days.size)
        assertTrue(mate.days.all { it.year == 2026 && it.month == 10 })
        assertEquals(me.days[5]!!.substringBefore('/'), mate.days.first { it.day == 5 }.code)
        assertNull(AppStore.buildMate(roster, me, autoDetect = false).cycle)
    }
}
