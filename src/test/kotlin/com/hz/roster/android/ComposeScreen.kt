/*
 * Wraps an ActivityController whose activity hosts Compose content and lets tests read texts,
 * click, type and long-press through the semantics tree of either the activity window or the
 * latest dialog. Construction clears FileProvider's cached roots and idles. Each action ends in
 * idle(), which runs the main looper for virtual time and then forces Compose measure and layout,
 * because Robolectric never draws the window. close() has to run at test end. composeScreen puts a
 * single composable into a blank ComponentActivity. unstickComposeMain resets flags on Compose's
 * process-wide main dispatcher and must run before a screen is created.
 */
package com.hz.roster.android

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** 一个 Compose 界面（整个 Activity，或摆进空 ComponentActivity 的一个页面）：按语义树读文字、点文字、输入（Compose 弹窗在自己的窗口里，dialog 切过去）。 */
class ComposeScreen<A : ComponentActivity>(private val controller: ActivityController<A>) {
    val activity: A = controller.get()
    /**
     * The cache is cleared before the first idle, so any FileProvider lookup resolves against this
     * test's data directory.
     */
    init { forgetFileRoots(); idle() }

    /**
     * 测试结束时拆掉页面并跑完剩下的帧：Compose 的 UI 调度器按线程缓存 Choreographer，上个测试留着没跑的帧会卡住下个测试的重组。
     * FileProvider 按 authority 缓存根目录，而 Robolectric 每个测试换一个数据目录：一并清掉。
     */
    fun close() { controller.pause().stop().destroy(); idle(); forgetFileRoots() }

    fun newIntent(intent: Intent) { controller.newIntent(intent); idle() }

    /**
     * Clears FileProvider's private static sCache map by reflection. It is called both on
     * construction and in close.
     */
    private fun forgetFileRoots() =
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }

    /** 跑主线程；窗口在 Robolectric 里不绘制，而 Compose 常把测量布局留到绘制时做，所以这里替它量一遍。 */
    fun idle(ms: Long = 600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Skipped once the activity is destroyed. runCatching swallows the failure when no Compose
        // root exists yet. The second idle runs messages posted by the layout pass.
        if (!activity.isDestroyed) runCatching { owner(false) }.getOrNull()?.let { it.measureAndLayoutForTest(); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** 等后台线程或走真实时间的 delay（最多约 10 秒）。 */
    fun waitFor(done: () -> Boolean) {
        // Up to 200 rounds, each a 50 ms real sleep plus 50 ms of virtual idling, about 10 s of
        // each. On timeout it just returns, so the next assertion is what fails.
        repeat(200) { if (done()) return; Thread.sleep(50); idle(50) }
    }

    /**
     * The merged tree of the activity window only, never a dialog.
     */
    fun root(): SemanticsNode = owner(false).semanticsOwner.rootSemanticsNode

    private fun owner(dialog: Boolean): ViewRootForTest {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // With dialog true, reads the dialog Robolectric last recorded. When none was shown, the
        // window lookup throws.
        return find(if (dialog) ShadowDialog.getLatestDialog().window!!.decorView else activity.window.decorView)!!
    }

    /** 屏幕上的全部文字，按语义树先后。 */
    fun texts(dialog: Boolean = false): List<String> {
        fun walk(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { walk(it) }
        return walk(owner(dialog).semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * Depth-first over the merged tree, and the first match wins. A clickable parent whose merged
     * Text contains the exact string matches before its children do.
     */
    private fun node(text: String, dialog: Boolean): SemanticsNode {
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && SemanticsActions.OnClick in n.config) n
            else n.children.firstNotNullOfOrNull { find(it) }
        return find(owner(dialog).semanticsOwner.rootSemanticsNode) ?: error("no \"$text\" to click in ${texts(dialog)}")
    }

    fun click(text: String, dialog: Boolean = false) {
        node(text, dialog).config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    /** 在写着 [text] 的元素中心按住 [ms] 毫秒再松开（长按）；按住时帧只随时钟走，不让 Robolectric 自己把动画跑完。 */
    fun hold(text: String, ms: Long = 700) {
        // Unlike node(), no OnClick is required, and the search stays in the activity window's
        // merged tree.
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) n else n.children.firstNotNullOfOrNull { find(it) }
        val c = find(root())!!.boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        // Pausing the Choreographer ties frames to the advancing clock, so an animation started by
        // the press moves in 50 ms steps instead of finishing at once.
        ShadowChoreographer.setPaused(true)
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        // ms / 50 steps: the default 700 gives 14 steps of 50 ms.
        repeat((ms / 50).toInt()) { idle(50) }
        // Keeps the original downTime and stamps the current uptime, which idleFor advanced, so
        // the gesture lasts as long as the idled time.
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle(50)
        // Unpaused after release so later calls get normal frame handling again.
        ShadowChoreographer.setPaused(false)
    }

    /** 往第一个输入框里填字。 */
    fun type(value: String) {
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.SetText) != null) n else n.children.firstNotNullOfOrNull { find(it) }
        // Fills only the first SetText node in the activity window, and the value replaces its
        // whole text.
        find(owner(false).semanticsOwner.rootSemanticsNode)!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)); idle()
    }
}

/** 一个页面摆进空 ComponentActivity。 */
fun composeScreen(content: @Composable () -> Unit) = unstickComposeMain().let {
    // Flags are reset before the activity is built. setContent runs after setup, so the page is
    // composed in an already resumed activity and then idled.
    ComposeScreen(Robolectric.buildActivity(ComponentActivity::class.java).setup()).apply { activity.setContent(content = content); idle() }
}

/**
 * Compose 的主线程调度器整个进程只建一次；前一个测试结束时若还有它投递的消息，Robolectric 清空消息队列后
 * 它（和它的 Choreographer）会一直以为已经排过队，再也不重组。测试开始前把这几个标记复位。
 */
internal fun unstickComposeMain() {
    // Main is a coroutine context whose interceptor element is the dispatcher instance itself, so
    // this cast reaches that shared object.
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun reset(o: Any, f: String) = o.javaClass.getDeclaredField(f).apply { isAccessible = true }.setBoolean(o, false)
    // Sets three private booleans to false by reflection: two dispatch flags on the dispatcher and
    // the frame flag on its Choreographer.
    reset(main, "scheduledTrampolineDispatch"); reset(main, "scheduledFrameDispatch"); reset(main.choreographer, "mFrameScheduled")
}
