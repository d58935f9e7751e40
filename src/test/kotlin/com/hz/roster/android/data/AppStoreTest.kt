/*
 * Tests AppStore persistence in the app's filesDir. load reads roster-state.json and applies one
 * pending migration per load until the state settles, at which point loading twice gives equal
 * states. A file that cannot be parsed is renamed aside. save keeps up to five rotating backups
 * that can be listed and restored. The tests also cover JSON and URI export and import, and
 * MigrationPack build, parse and merge.
 */
package com.hz.roster.android.data

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val stateFile get() = File(ctx.filesDir, "roster-state.json")
    private val base = AppState(userId = "u1", catalog = AppState.DEFAULT_CATALOG, yueRulesSeeded = true)
    private fun day(d: Int, code: String) = ShiftDayDto(2026, 3, d, code)

    @Test fun loadRunsEachMigrationAndThenSettles() {
        val fresh = AppStore.load(ctx)
        // A first load with no file invents a 16-character lowercase hex user id and seeds the
        // default catalog.
        assertTrue(fresh.userId.matches(Regex("[0-9a-f]{16}")))
        assertEquals(AppState.DEFAULT_CATALOG, fresh.catalog)
        // Loading again returns the same state, so the id is stored rather than drawn anew.
        assertEquals(fresh, AppStore.load(ctx))

        val edited = AppState.DEFAULT_RULES[1].copy(remindMinutes = 45)
        // Twelve days repeat 白 夜 下 休 three times, so a 4-day cycle is found; day 13 gives (13 - 1)
        // % 4 = 0, which is 白.
        AppStore.save(ctx, AppState(
            days = (1..12).map { day(it, listOf("白", "夜", "下", "休")[(it - 1) % 4]) },
            catalog = listOf(ShiftTypeDto("白", "白"), ShiftTypeDto("X", "X")),
            rules = listOf(AppState.DEFAULT_RULES[0], edited),
            mates = (1..11).map { MateDto("m$it", "同事$it") },
        ))
        val first = AppStore.load(ctx)   // id, preset purge and cycle detection; returns there
        assertEquals(16, first.userId.length)
        // The untouched preset rule is purged; the edited preset survives.
        assertEquals(listOf(edited), first.rules)
        assertEquals("白", first.cycle!!.resolve(LocalDate.of(2026, 3, 13)))
        assertEquals(11, first.mates.size)
        val second = AppStore.load(ctx)  // mates > 10 move to allMates
        assertEquals(0 to 11, second.mates.size to second.allMates.size)
        val third = AppStore.load(ctx)   // the old grey colours are refreshed
        assertEquals(listOf("#E08A2E", "#C9C9C0"), third.catalog.map { it.color })
        assertEquals(third, AppStore.load(ctx))

        // A cycle made only of blank codes is dropped on load.
        AppStore.save(ctx, base.copy(cycle = CycleDto(listOf("", " "), 2026, 3, 1, 2, 1.0)))
        assertNull(AppStore.load(ctx).cycle)
    }

    @Test fun corruptFileIsSetAside() {
        stateFile.writeText("{not json")
        val st = AppStore.load(ctx)
        // A corrupt file yields an empty state with a fresh id and the seeded defaults. The
        // original text is moved to a roster-state.corrupt-<digits>.json file, and the next load
        // returns the same state.
        assertEquals(AppState.EMPTY.copy(userId = st.userId, catalog = AppState.DEFAULT_CATALOG, yueRulesSeeded = true), st)
        val aside = ctx.filesDir.listFiles()!!.single { it.name.matches(Regex("roster-state\\.corrupt-\\d+\\.json")) }
        assertEquals("{not json", aside.readText())
        assertEquals(st, AppStore.load(ctx))
    }

    @Test fun backupsRotateKeepFiveAndRestore() {
        val slot1 = File(ctx.filesDir, "backups/state-1.json")
        // Backdates slot 1 by 13 hours, past the 12-hour window, so the next save rotates in a new
        // backup.
        fun age() { if (slot1.exists()) slot1.setLastModified(System.currentTimeMillis() - 13 * 3600_000L) }
        // Saving a to g keeps the five newest previous states, newest first: g is the live state
        // and a falls off.
        for (n in "abcdefg") { age(); AppStore.save(ctx, base.copy(myName = "$n")) }
        assertEquals(listOf("f", "e", "d", "c", "b"), AppStore.listBackups(ctx).map { it.myName })
        AppStore.save(ctx, base.copy(myName = "h"))   // within 12 h of state-1: no new backup
        assertEquals((1..5).toList(), AppStore.listBackups(ctx).map { it.index })
        assertEquals("f", AppStore.listBackups(ctx)[0].myName)

        age()
        // Restoring slot 3 brings back d. The live h is first backed up into slot 1 and b is
        // dropped, while state-0-tmp keeps a copy of h. A slot beyond five returns null.
        assertEquals("d", AppStore.restoreBackup(ctx, 3)?.myName)
        assertEquals("d", AppStore.load(ctx).myName)
        assertEquals(listOf("h", "f", "e", "d", "c"), AppStore.listBackups(ctx).map { it.myName })
        assertTrue(File(ctx.filesDir, "backups/state-0-tmp.json").readText().contains("\"h\""))
        assertNull(AppStore.restoreBackup(ctx, 9))
    }

    @Test fun exportAndImportThroughJsonAndUri() {
        val st = base.copy(myName = "小王", days = listOf(day(1, "白")), cycle = CycleDto(listOf("白", "休"), 2026, 3, 1, 2, 0.9))
        assertEquals(st, AppStore.importJson(AppStore.exportJson(st)))
        assertNull(AppStore.importJson("not json"))

        val uri = Uri.fromFile(File(ctx.cacheDir, "export.json"))
        assertTrue(AppStore.exportTo(ctx, st, uri))
        assertEquals(st, AppStore.importFrom(ctx, uri))
        assertNull(AppStore.importFrom(ctx, Uri.fromFile(File(ctx.cacheDir, "missing.json"))))
        // Export fails with false when the target folder does not exist; import of a missing file
        // gives null.
        assertFalse(AppStore.exportTo(ctx, st, Uri.fromFile(File(ctx.cacheDir, "no/such/dir.json"))))
    }

    @Test fun migrationPackRoundTripsAndChecksItsCrc() {
        val st = base.copy(myName = "小王", days = listOf(day(1, "白"), day(2, "夜")))
        // Builds a pack from the state, a platform name and a version text. parse returns the
        // state, its meta with the platform and counts, and whether the input was a plain legacy
        // export.
        val pack = MigrationPack.build(st, "harmony", "1.0.0")
        val parsed = MigrationPack.parse(pack)
        assertEquals(st, parsed.state)
        assertEquals("harmony" to 2, parsed.meta!!.platform to parsed.meta!!.counts.days)
        assertFalse(parsed.fromLegacy)

        // Changing one name breaks the pack's CRC. A higher formatVersion is refused. A plain
        // export is accepted as legacy unless it is empty, and non-JSON text is rejected.
        assertEquals("数据包校验失败，可能在传输中损坏，请重新导出一次", MigrationPack.parse(pack.replace("小王", "小李")).err)
        assertEquals("数据包来自更新版本，请先把应用更新到最新版",
            MigrationPack.parse(pack.replace("\"formatVersion\": 1", "\"formatVersion\": 2")).err)
        assertTrue(MigrationPack.parse(AppStore.exportJson(st)).fromLegacy)
        assertEquals("这不是有效的排班备份文件", MigrationPack.parse(AppStore.exportJson(AppState.EMPTY)).err)
        assertEquals("这不是有效的排班数据包", MigrationPack.parse("hello").err)
    }

    @Test fun mergeKeepsOwnDaysAndTakesTheRestFromIncoming() {
        val cur = base.copy(myName = "旧", days = listOf(day(2, "夜"), day(1, "白")))
        val inc = base.copy(myName = "新", days = listOf(day(3, "白"), day(2, "休")))
        // Days are merged by date and sorted. Incoming wins on a shared date (day 2 becomes 休),
        // current-only days such as day 1 stay, and the other fields come from incoming.
        val m = MigrationPack.merge(cur, inc)
        assertEquals(listOf(day(1, "白"), day(2, "休"), day(3, "白")), m.days)
        assertEquals("新", m.myName)
    }
}
