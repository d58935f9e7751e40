/*
 * End-to-end Robolectric tests that store a starting AppState, launch MainActivity inside a
 * ComposeScreen, click and type by visible text, and then assert on the reloaded store, on screen
 * texts or on the chooser intent the app started. Before each test, animator scaling is set to
 * zero and the Compose main dispatcher flags are reset. After each test the screen is closed, so
 * every test must call start() first. Widget-style entry points are simulated with intent extras,
 * either at launch or delivered later through newIntent to the running activity.
 */
package com.hz.roster.android

import android.content.Intent
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.CountdownDto
import com.hz.roster.android.data.DayDetail
import com.hz.roster.android.data.ShiftDayDto
import com.hz.roster.android.data.TodoDto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

/** 统计、日志、待办、倒数日、月图分享和庆祝彩蛋，从 App 启动走到它们存下或发出的东西。 */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken when the test instance is created. The seeded states and the expected strings below
     * are built from it.
     */
    private val today = LocalDate.now()
    private lateinit var screen: ComposeScreen<MainActivity>

    /**
     * Runs before each test so the app never inherits stuck dispatcher flags or endlessly
     * repeating animations.
     */
    @Before fun noAnimations() {
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        unstickComposeMain()
    }
    @After fun close() = screen.close()

    /**
     * Saves st before the activity is built so the app starts from it. setClass keeps the given
     * intent's extras and points it at MainActivity.
     */
    private fun start(st: AppState = AppState(), intent: Intent = Intent()) {
        AppStore.save(app, st)
        screen = ComposeScreen(Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup())
    }
    private fun saved() = AppStore.load(app)
    private fun back() { screen.activity.onBackPressedDispatcher.onBackPressed(); screen.idle() }
    /**
     * Fails unless the next started activity is a chooser, then returns the wrapped EXTRA_INTENT.
     * Each call uses up one started activity.
     */
    @Suppress("DEPRECATION")
    private fun sent() = shadowOf(app).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    private fun sentText() = sent().getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun statisticsTabOpensThePaySettingsAndComesBack() {
        // One shift on the first of the current month, for which the statistics page is expected
        // to show 12 next to the total-hours label.
        start(AppState(rosterYear = today.year, rosterMonth = today.monthValue, days = listOf(ShiftDayDto(today.year, today.monthValue, 1, "白"))))
        screen.click("统计")
        assertTrue(screen.texts().containsAll(listOf("总工时", "12")))
        screen.click("设置")
        assertTrue("工时与收入口径" in screen.texts())
        back()
        assertTrue("总工时" in screen.texts())
    }

    @Test
    fun workLogOpenedFromTheWidgetIsSavedOnBack() {
        // The extra opens the work log for a given date. The typed note has to be stored just by
        // leaving with back, with no save click.
        start(intent = Intent().putExtra("open_log_date", "2026-03-03"))
        assertTrue("工作日志" in screen.texts())
        screen.type("交接完成")
        back()
        assertEquals("交接完成", saved().detailOf(LocalDate.of(2026, 3, 3))?.note)
    }

    @Test
    fun weeklyTodoIsAddedThenTickedForTodayFromTheWidget() {
        start()
        screen.click("待办")
        screen.click("+ 新待办")
        screen.type("周报")
        screen.click("每周")
        screen.click("保存")
        val (todo, date) = saved().details.single().let { it.todos.single() to it.date }
        assertEquals(listOf("周报", "weekly", today.toString()), listOf(todo.text, todo.repeat, date.toString()))
        // Delivered to the already running activity, as a widget tap would be. The test then
        // confirms on screen.
        screen.newIntent(Intent(app, MainActivity::class.java).putExtra("toggle_todo_id", todo.id))
        screen.click("完成")
        assertEquals(listOf(today.toString()), saved().todoById(todo.id)!!.first.doneDates)
    }

    @Test
    fun countdownIsAddedOpenedFromTheWidgetAndSharedAsText() {
        start()
        screen.click("待办")
        screen.click("+ 倒数日")
        screen.type("考试")
        screen.click("保存")
        // No date was entered, so the new countdown is expected to target today.
        assertTrue("就是今天" in screen.texts())
        val cd = saved().countdowns.single()
        screen.newIntent(Intent(app, MainActivity::class.java).putExtra("open_countdown_id", cd.id))
        screen.click("分享文字")
        assertEquals("「考试」就是今天（目标日期 $today）", sentText())
    }

    @Test
    fun monthRosterIsSharedAsAnImage() {
        start()
        screen.activity.startDemo()
        screen.click("我的")
        screen.click("分享排班图")
        assertTrue("${today.year} 年 ${today.monthValue} 月" in screen.texts())
        // ShareCapture must hold a captured view with a positive width while the share page is
        // open, and after back it must be cleared.
        assertTrue(ShareCapture.view != null && ShareCapture.bounds!!.width() > 0)   // 截的是页上的卡片
        screen.click("生成并分享")
        var sent: Intent? = null
        // Polls instead of reading once, since the chooser may only start after background work
        // finishes.
        screen.waitFor { shadowOf(app).nextStartedActivity?.also { sent = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, sent!!.action)
        back()
        assertEquals(null, ShareCapture.view)
    }

    @Test
    fun hundredRecordedDaysAreCelebratedOnce() {
        // Exactly 100 consecutive days ending today, at offsets 0 to 99.
        start(AppState(days = (0L until 100L).map { today.minusDays(it).let { d -> ShiftDayDto(d.year, d.monthValue, d.dayOfMonth, "白") } }))
        assertTrue("陪你走过 100 天了\n接下来的日子，也一起记下来" in screen.texts())
        // The milestone is stored once, as a list holding only 100.
        assertEquals(listOf(100), saved().eggMilestones)
    }

    @Test
    fun holdingTheMoonAfterDaysAwayShowsTheWelcomeBackSceneAndRemembersToday() {
        // The last moon visit was five days ago. After the long press, the stored date must be
        // today.
        start(AppState(eggMoonDate = today.minusDays(5).toString()))
        screen.hold("🌙")
        assertTrue("好几天没见" in screen.texts())
        assertEquals(today.toString(), saved().eggMoonDate)
    }

    @Test
    fun workLogListIsSearchedAndTheMatchesExportedAsMarkdown() {
        start(AppState(details = listOf(DayDetail(2026, 3, 2, note = "交接完成"), DayDetail(2026, 3, 3, note = "抢救记录"))))
        screen.click("我的")
        screen.click("工作日志")
        screen.type("抢救")
        assertTrue("抢救记录" in screen.texts() && "交接完成" !in screen.texts())
        screen.click("导出")
        assertEquals("text/markdown", sent().type)
        // Matched by prefix and extension only, since the test does not fix the middle of the
        // export file name.
        val md = File(app.cacheDir, "export").listFiles()!!.single { it.name.startsWith("工作日志_") && it.name.endsWith(".md") }.readText()
        assertTrue("抢救记录" in md && "交接完成" !in md)
    }

    @Test
    fun countdownDetailSharesTheCardAsAnImage() {
        start(AppState(countdowns = listOf(CountdownDto("c1", "考试", today.toString()))))
        screen.click("待办")
        screen.click("考试")
        screen.click("分享图片")
        // Waits until the in-progress label disappears before the send button is clicked.
        screen.waitFor { "生成中…" !in screen.texts() }
        screen.click("发送")
        assertEquals("image/png", sent().type)
    }

    @Test
    fun todoAndCountdownAreDeletedFromTheirPages() {
        start(AppState(details = listOf(DayDetail(today.year, today.monthValue, today.dayOfMonth, todos = listOf(TodoDto("t1", "交表")))),
            countdowns = listOf(CountdownDto("c1", "考试", today.toString()))))
        screen.click("待办")
        screen.click("交表")
        screen.click("编辑")
        screen.click("删除")
        screen.click("考试")
        screen.click("删除")
        assertEquals(0, saved().details.size + saved().countdowns.size)
    }
}
