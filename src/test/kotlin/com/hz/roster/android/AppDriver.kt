/*
 * Drives the app's main activity under Robolectric. The constructor can store a starting state,
 * then turns off animator scaling and resets Compose's main dispatcher flags before it builds and
 * sets up the activity, and it registers the driver in a shared list. Most actions settle first,
 * then find a semantics node across every window root, read by reflection from the window manager,
 * then invoke its action and settle again so recomposition and layout catch up. closeAll tears
 * down every registered driver at the end of a test. RosterFiles builds a month's roster as a text
 * grid and writes it as an xls workbook or a minimal xlsx zip.
 */
package com.hz.roster.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import jxl.Workbook
import jxl.write.Label
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 在 Robolectric 里开 MainActivity，按屏幕上的文字点、输入、选文件（所有窗口：对话框、弹出菜单也算）。 */
class AppDriver(initial: AppState? = null, intent: Intent? = null) {
    val ctx = RuntimeEnvironment.getApplication()
    init {
        // Kotlin runs init blocks and property initializers in declaration order, so this state is
        // stored before the controller below creates the activity.
        if (initial != null) AppStore.save(ctx, initial)
        // 像测试机一样关掉动画：时钟不走时无限动画每帧都会立刻再要一帧，setup() 停不下来
        android.provider.Settings.Global.putFloat(ctx.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Runs before setup() so stale scheduling flags left on the process-wide Compose
        // dispatcher by an earlier test cannot block recomposition here.
        unstickComposeMain()
    }
    /**
     * setClass changes the caller's own intent object and returns it, so its extras are kept and
     * its target becomes MainActivity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java, intent?.setClass(ctx, MainActivity::class.java)).setup()
    val act: MainActivity = controller.get()
    /**
     * Registered only after setup succeeds, so closeAll sees every driver that got a live
     * activity.
     */
    init { opened += this }

    /** 跑主线程消息（每轮推进 50ms）、量一遍界面并等后台协程，直到 [done] 或 [rounds] 轮。 */
    fun settle(rounds: Int = 20, done: () -> Boolean = { false }) {
        // Each round advances the paused main looper by 50 ms of virtual time and forces layout.
        // The real 10 ms sleep gives background threads time to post results. The default 20
        // rounds add up to at most 1 s of virtual time.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            // 不绘制时 Compose 不会自己重新测量，这里替它量一次
            roots().forEach { it.measureAndLayoutForTest() }
            // Checked after layout so done sees the updated tree. Because repeat is inline, this
            // return leaves settle itself, not just the current round.
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * Reads WindowManagerGlobal's private mViews list to get the root view of every window,
     * dialogs and popups included, then collects each ViewRootForTest found depth-first in each
     * tree, keeping the window order of that list.
     */
    private fun roots(): List<ViewRootForTest> {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<View>
        fun find(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } } ?: emptyList())
        return views.flatMap { find(it) }
    }

    /**
     * Pre-order walk over each root's merged semantics tree, parents before children and roots in
     * window order, so a higher index means a later window or a later tree position.
     */
    private fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        return roots().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * A merged node can carry several text strings, so all of them are returned. A node without
     * Text gives an empty list.
     */
    private fun textsOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    fun texts(): List<String> = nodes().flatMap { textsOf(it) }

    /** 输入框里的文字。 */
    fun fields(): List<String> = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** 屏幕上图片等的说明文字（contentDescription）。 */
    fun descriptions(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList() }

    /** 点屏幕上写着 [text] 的可点元素（最上层窗口优先）。 */
    fun click(text: String) {
        settle(4)
        // lastOrNull takes the last match in window-then-tree order, so a button in a newer window
        // wins over one with the same label beneath it. A plain label without OnClick is never
        // chosen.
        val n = nodes().lastOrNull { text in textsOf(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("没有可点的「$text」：${texts()}")
        // Calls the semantics action directly, so no coordinates or hit testing are involved.
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle(4)
    }

    /** 点写着 [text] 的那一行里（或紧跟其后）的勾选框或开关。 */
    fun toggle(text: String) {
        settle(4)
        val ns = nodes()
        // Starts from the last node carrying the text and takes the first node from there on with
        // a ToggleableState, which may be that node itself or one after it. A missing text gives
        // index -1, and drop(-1) throws IllegalArgumentException. If no toggle follows, first
        // throws NoSuchElementException.
        val box = ns.drop(ns.indexOfLast { text in textsOf(it) }).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        box.config[SemanticsActions.OnClick].action!!.invoke()
        settle(4)
    }

    /** 在第 [index] 个输入框里写入 [value]。 */
    fun type(value: String, index: Int = 0) {
        settle(4)
        // index counts every SetText node in pre-order across all windows, and an out-of-range
        // index throws. The value replaces the field's whole text.
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(4)
    }

    /** 屏幕上 [text] 所在元素的窗口坐标。 */
    fun boundsOf(text: String) = nodes().last { text in textsOf(it) }.boundsInWindow

    /** 在主窗口 (x, y) 处点一下。 */
    fun tap(x: Float, y: Float) {
        // Both events share downTime t, and the up event is stamped 50 ms later, which makes a
        // short press. They go to the activity's decor view, so x and y are main-window
        // coordinates.
        val t = SystemClock.uptimeMillis()
        val root = act.window.decorView
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle(4)
    }

    /** 把文件交给刚启动的系统选择器（选文件 / 选图）。 */
    fun pick(file: File) {
        settle(2)
        // Needs an earlier action to have started an activity for result. Reading it removes it
        // from Robolectric's queue, so each pick needs its own picker launch.
        val req = shadowOf(act).nextStartedActivityForResult ?: error("没有打开选择器")
        // Answers that request with RESULT_OK and a file Uri as data, the way a picker returns a
        // chosen file.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // At most 40 rounds, which is 2 s of virtual time, ending early once act.loading is false.
        settle(40) { !act.loading }
    }

    /** 按返回键。 */
    fun back() { act.onBackPressedDispatcher.onBackPressed(); settle(4) }

    /** 像小组件、通知那样把 [intent] 交给已经开着的界面。 */
    fun newIntent(intent: Intent) { controller.newIntent(intent); settle(4) }

    fun saved(): AppState = AppStore.load(ctx)

    fun file(name: String) = File(ctx.cacheDir, name)

    companion object {
        // One list shared by all drivers in the process. closeAll empties it after tearing each
        // one down.
        private val opened = mutableListOf<AppDriver>()

        /** 测试结束时拆掉开过的界面并跑完剩下的帧（残留的帧会卡住下一个测试）。 */
        fun closeAll() {
            // Steps each activity through pause, stop and destroy in lifecycle order, then settles
            // so leftover frames run now instead of in the next test.
            opened.forEach { it.controller.pause().stop().destroy(); it.settle(4) }
            opened.clear()
        }
    }
}

/** 测试用排班表：第 0 行标题「yyyy年M月排班表」（[title] 为假时不写），第 1 行 组/姓名/1..N，下面每人一行。 */
object RosterFiles {
    /**
     * Produces a title row, a header row with group, name and one column per day, then one row per
     * person. Days outside [days] stay empty. The default code indexes four characters by (p + d)
     * % 4: person 0 on day 1 gets index 1 and person 1 on day 1 gets index 2, so each person is
     * shifted by one day.
     */
    fun grid(year: Int, month: Int, people: List<String>, days: IntRange? = null, title: Boolean = true,
             code: (Int, Int) -> String = { p, d -> "白夜下休"[(p + d) % 4].toString() }): List<List<String>> {
        // lengthOfMonth accounts for leap years, giving February 29 day columns in a leap year and
        // 28 otherwise. An invalid month throws.
        val n = java.time.YearMonth.of(year, month).lengthOfMonth()
        val filled = days ?: 1..n
        // The header always has all n day columns even when days covers fewer. With title false,
        // the first row still holds a label, just without year and month.
        return listOf(listOf(if (title) "${year}年${month}月排班表" else "排班表"), listOf("组", "姓名") + (1..n).map { "$it" }) +
            people.mapIndexed { p, name -> listOf("护理组", name) + (1..n).map { d -> if (d in filled) code(p, d) else "" } }
    }

    /**
     * Writes one sheet through jxl. Text that parses as Int becomes a numeric cell, other text
     * becomes a Label, and empty strings are skipped so the cell stays blank. Both cell types take
     * column before row.
     */
    fun xls(f: File, grid: List<List<String>>): File {
        Workbook.createWorkbook(f).apply {
            createSheet("排班", 0).apply {
                grid.forEachIndexed { r, row ->
                    row.forEachIndexed { c, v ->
                        if (v.isNotEmpty()) addCell(v.toIntOrNull()?.let { jxl.write.Number(c, r, it.toDouble()) } ?: Label(c, r, v))
                    }
                }
            }
            write(); close()
        }
        return f
    }

    fun xlsx(f: File, grid: List<List<String>>): File {
        // Turns a zero-based column index into letters: 0→A, 25→Z, 26→col(0)+A=AA, 27→AB,
        // 52→col(1)+A=BA.
        fun col(c: Int): String = if (c < 26) ('A' + c).toString() else col(c / 26 - 1) + ('A' + c % 26)
        val rows = grid.mapIndexed { r, row ->
            "<row r=\"${r + 1}\">" + row.mapIndexed { c, v ->
                val ref = "${col(c)}${r + 1}"
                // An empty string does not parse as Int, so it becomes an empty inline-string cell
                // here, whereas xls skips it.
                if (v.toIntOrNull() != null) "<c r=\"$ref\"><v>$v</v></c>" else "<c r=\"$ref\" t=\"inlineStr\"><is><t>$v</t></is></c>"
            }.joinToString("") + "</row>"
        }.joinToString("")
        // The archive holds a single worksheet entry. use closes the stream even if a write
        // throws, and closing writes the zip's directory.
        ZipOutputStream(f.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
            z.write("<worksheet><sheetData>$rows</sheetData></worksheet>".toByteArray())
            z.closeEntry()
        }
        return f
    }
}
