/*
 * Walks the settings hub and its sub-pages by tapping visible labels from the 我的 tab. It then
 * checks the result through AppStore.load, the activity's live state or its toast. Pages that open
 * a picker or scanner are completed by answer(), which takes the next activity-for-result that
 * Robolectric recorded and returns a URI as RESULT_OK. The flows cover display and theme switches,
 * avatar, widget, JSON backup, migration packs, transfer over loopback, snapshots, clearing data,
 * the about pages and the page that back returns to.
 */
package com.hz.roster.android

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.Diagnostics
import com.hz.roster.android.data.LicenseStore
import com.hz.roster.android.data.MigrationPack
import com.hz.roster.android.data.PayConfig
import com.hz.roster.android.data.ShiftDayDto
import com.hz.roster.android.transfer.LocalTransfer
import java.io.File
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var driver: AppDriver
    /**
     * A getter, so each access reads the activity of the driver launched in the current test.
     */
    private val act get() = driver.act
    private fun day(d: Int, code: String) = ShiftDayDto(2026, 3, d, code)
    /**
     * Two stored March days form the baseline that the backup, migration and transfer tests
     * compare against.
     */
    private val mine = AppState(myName = "小王", days = listOf(day(1, "白"), day(2, "夜")))

    @After fun close() = AppDriver.closeAll()

    private fun launch(st: AppState = mine) { driver = AppDriver(st) }
    /** 跑主线程并等后台协程，直到 [done] */
    private fun settle(done: () -> Boolean = { true }) = driver.settle(100, done)
    private fun texts() = driver.texts()
    /** 依次点写着这些字的可点元素 */
    private fun tap(vararg path: String) = path.forEach { driver.click(it) }
    private fun back() = driver.back()
    /**
     * A null uri sends RESULT_OK with no data. The request intent is returned so the caller can
     * check which action was started.
     */
    private fun answer(uri: Uri?): Intent {
        val req = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, uri?.let { Intent().setData(it) })
        settle()
        return req.intent
    }
    /**
     * Writes text into a cache file and returns its file URI for answer().
     */
    private fun file(name: String, text: String) = Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    @Test fun hubOpensCategoriesAndDisplaySwitchesAreSaved() {
        launch()
        tap("我的", "全部设置", "显示")
        assertTrue(texts().containsAll(listOf("日历显示", "标签管理", "桌面小组件")))
        tap("日历显示", "显示农历", "备注显示到日历格子")
        // Each tap flips a switch, so lunar display ends off and notes on the calendar end on.
        assertEquals(false to true, AppStore.load(app).let { it.showLunar to it.noteOnCalendar })
        back()
        assertTrue("日历显示" in texts())   // display 的父页是 settings_display
    }

    @Test fun themePresetModeAndCustomBackground() {
        launch()
        tap("我的", "全部设置", "外观", "皮肤与外观", "夜空", "深色", "卡片毛玻璃")
        AppStore.load(app).let { assertEquals(listOf("night", "dark", true), listOf(it.themeId, it.themeMode, it.glassOn)) }
        tap("自选背景图")
        val png = File(app.cacheDir, "bg.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The background picker uses ACTION_GET_CONTENT. The picked image sets themeId to custom
        // and is copied to theme-bg.jpg.
        assertEquals(Intent.ACTION_GET_CONTENT, answer(Uri.fromFile(png)).action)
        assertEquals("custom", act.state.themeId)
        assertTrue(File(app.filesDir, "theme-bg.jpg").exists())
    }

    @Test fun avatarIsCopiedSavedAndShownOnMe() {
        launch()
        tap("我的", "全部设置", "外观", "头像")
        val png = File(app.cacheDir, "me.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        answer(Uri.fromFile(png))
        // The avatar copy completes after the result arrives, so the test waits until avatarPath
        // is set.
        settle { act.state.avatarPath.isNotEmpty() }
        assertEquals(File(app.filesDir, "avatar.jpg").absolutePath, AppStore.load(app).avatarPath)
        back()
        // The avatar on 我的 is found by its content description, not by text.
        assertTrue("头像" in driver.descriptions())
    }

    @Test fun widgetPageAsksTheLauncherToPin() {
        launch()
        // Makes the shadow report pin support, so the page sends the request and shows its toast.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        tap("我的", "全部设置", "显示", "桌面小组件", "今日班次")
        assertTrue(act.toast!!.startsWith("已发送请求"))
    }

    @Test fun jsonBackupExportsAndABadFileRestoresNothing() {
        launch()
        tap("我的", "全部设置", "数据", "导出备份文件")
        val out = File(app.cacheDir, "out.json")
        // Creates the target file and returns its URI as the chosen save location.
        answer(Uri.fromFile(out.apply { createNewFile() }))
        settle { act.toast == "已导出备份文件" }
        // Reading the export back with importJson shows that the days survive the round trip.
        assertEquals(mine.days, AppStore.importJson(out.readText())!!.days)

        tap("从备份文件恢复")
        answer(file("bad.json", "{oops"))
        // Waits for the toast to change from the export message, which happens once the restore
        // attempt reports.
        settle { act.toast != "已导出备份文件" }
        assertEquals("备份文件读不出来，可能不是本 App 导出的", act.toast)
        // A failed restore leaves the current days as they were.
        assertEquals(mine.days, act.state.days)

        tap("从备份文件恢复")
        // A valid export of a different state replaces both the live state and the stored file.
        answer(file("other.json", AppStore.exportJson(mine.copy(myName = "小李", days = listOf(day(9, "休"))))))
        settle { act.state.myName == "小李" }
        assertEquals(listOf(day(9, "休")), AppStore.load(app).days)
    }

    @Test fun migrationPackMergesOrOverwrites() {
        launch()
        // The pack holds days 2 and 3. Merge keeps day 1 and takes day 2 from the pack, while
        // overwrite leaves only the pack's two days.
        val pack = file("x.roster", MigrationPack.build(AppState(days = listOf(day(2, "休"), day(3, "白"))), "android", "1"))
        tap("我的", "全部设置", "数据", "数据与换机", "导入数据包")
        answer(pack)
        tap("合并导入", "知道了")
        assertEquals(listOf(day(1, "白"), day(2, "休"), day(3, "白")), AppStore.load(app).days)
        tap("导入数据包")
        answer(pack)
        tap("覆盖导入")
        assertEquals(listOf(day(2, "休"), day(3, "白")), AppStore.load(app).days)
    }

    @Test fun transferSendsOverLoopbackAndReceivesFromAScan() {
        launch()
        tap("我的", "全部设置", "数据", "数据与换机", "换机直传（同一 WiFi）", "生成二维码")
        // The port and pairing code are parsed from the address line shown next to the QR code.
        val (port, token) = Regex(""":(\d+) · 配对码 (\d+)""").find(texts().first { it.startsWith("地址 ") })!!.destructured
        val loop = InetAddress.getLoopbackAddress().hostAddress!!
        // Fetches the pack over loopback the way the receiving phone would, and checks it carries
        // this state's days.
        assertEquals(mine.days, MigrationPack.parse(LocalTransfer.fetch(LocalTransfer.Endpoint(loop, port.toInt(), token)).getOrThrow()).state!!.days)
        settle { "已发送，请到新手机上确认导入" in texts() }

        // 另一台「旧手机」在本机回环上发数据，这边扫码接收
        val other = AppState(days = listOf(day(5, "夜")))
        // A second server on loopback serves other with pairing code 777777. Its endpoint's port
        // and token go into the scanned QR text.
        val ep = LocalTransfer.Server(MigrationPack.build(other, "android", "1"), "777777", {}, {}).start()!!
        // Camera permission is granted so that tapping 扫描二维码 starts the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tap("扫描二维码")
        val req = shadowOf(act).nextStartedActivityForResult
        // The scan result is returned as the SCAN_RESULT extra holding the endpoint's QR text.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", LocalTransfer.Endpoint(loop, ep.port, ep.token).toQrText()))
        settle { "覆盖导入" in texts() }
        tap("覆盖导入")
        assertEquals(other.days, AppStore.load(app).days)
    }

    @Test fun snapshotIsRestored() {
        launch(mine.copy(myName = "旧"))
        // Backdates the existing snapshot file before the next persist.
        File(app.filesDir, "backups/state-1.json").setLastModified(0)
        act.persist(act.state.copy(myName = "新"))
        tap("我的", "全部设置", "数据", "自动快照")
        // Picks the first entry shown as a yyyy-MM-dd HH:mm timestamp, then taps 恢复.
        tap(texts().first { it.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d""")) }, "恢复")
        assertEquals("旧", act.state.myName)
        assertEquals("旧", AppStore.load(app).myName)
    }

    @Test fun historyShowsOnlyTheImportRecords() {
        launch()
        tap("我的", "全部设置", "数据", "历史班表")
        assertTrue("还没有导入记录" in texts() && "正在查看" !in texts())
    }

    @Test fun clearAllDataEmptiesStateAndFile() {
        launch()
        tap("我的", "全部设置", "数据", "清空全部数据", "清空")
        assertEquals("已清空全部数据", act.toast)
        assertTrue(act.state.days.isEmpty() && AppStore.load(app).days.isEmpty())
    }

    @Test fun aboutPagesShowHolidaysRefuseABadLicenceAndSendOrClearTheLog() {
        launch()
        tap("我的", "全部设置", "关于", "节假日")
        assertTrue(texts().any { it.startsWith("春节") })
        back()
        tap("PRO 授权")
        // An arbitrary string that is not a licence, so activating it must store nothing.
        driver.type("not-a-licence")
        tap("激活")
        assertEquals(null, LicenseStore.license(app))   // 授权检查照旧生效
        back()
        Diagnostics.log(app, Diagnostics.TYPE_IMPORT, "坏表格")
        // Empties FileProvider's static path cache by reflection, so the provider's paths are
        // resolved again for this test's application.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        tap("诊断日志", "发送给开发者")
        // Sending the log starts a chooser on the application.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        tap("清空日志", "清空")
        assertTrue(Diagnostics.readAll(app).isEmpty())
    }

    @Test fun payConfigReturnsToWhereItWasOpened() {
        launch()
        tap("我的", "全部设置", "统计", "工资与工时")
        back()
        assertTrue("工资与工时" in texts() && "全部设置" !in texts())   // 回到 settings_stat，而不是「我的」Tab
    }

    @Test fun savedSickPayPercentageReopensAsTyped() {
        // Stored as a ratio and shown as a percentage, so 0.57 must reappear in a field as 57.
        launch(mine.copy(payConfig = PayConfig(sickPayRatio = 0.57)))
        tap("我的", "全部设置", "统计", "工资与工时")
        assertTrue("57" in driver.fields())
    }

    @Test fun shiftTypesAndCycleReturnToTheSettingsThatOpenedThem() {
        launch()
        tap("我的", "同事", "班型管理")   // 抽屉打开过班型，返回记的是抽屉
        back(); back()
        tap("全部设置", "排班", "班型")
        back()
        assertTrue("排班周期" in texts())   // 回到 settings_roster，而不是抽屉
        tap("排班周期")
        // The cycle page also returns to settings_roster, where 排班周期 is listed.
        back()
        assertTrue("排班周期" in texts())
    }
}

