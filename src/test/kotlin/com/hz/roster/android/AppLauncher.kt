/*
 * A manual launcher run through JUnit that starts MainActivity with settings taken from system
 * properties: an optional intent action, comma-separated key=value string extras, demo mode and an
 * import file. An import goes through openPicker, answers the picker with the file and waits for
 * loading to end. It then confirms the review and picks a person itself, so no step waits for a
 * user. After 500 ms more of frames, it writes every semantics text to target/screen.txt and draws
 * the decor view into target/screen.png, which native graphics mode turns into real pixels.
 */
package com.hz.roster.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * 在 Robolectric 里启动 App（不是测试，surefire 默认不跑它；见 README）：
 * `mvn -B -o test -Dtest=AppLauncher [-Dlaunch.demo=true] [-Dlaunch.action=…] [-Dlaunch.extras=k=v,…]
 * [-Dlaunch.import=表格.xls [-Dlaunch.person=姓名]]`
 * 屏幕上的文字写到 target/screen.txt，窗口画面写到 target/screen.png。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("launch.action")?.let { intent.action = it }
        System.getProperty("launch.extras")?.split(',')?.forEach { kv ->
            val (k, v) = kv.split('=', limit = 2)
            intent.putExtra(k, v)
        }
        // 关掉动画（同测试机）：主题插画的无限动画在不走的时钟上会一帧接一帧停不下来
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        if (System.getProperty("launch.demo") == "true") act.startDemo()
        System.getProperty("launch.import")?.let { path ->
            // 走真实的选文件流程：openPicker → 文件选择器返回这个文件 → 解析
            act.openPicker()
            // Null if openPicker started nothing, in which case reading req.intent throws.
            val req = shadowOf(act).nextStartedActivityForResult
            shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path).absoluteFile)))
            // Uses the default 100 rounds, which is up to 5 s of virtual time.
            settle { !act.loading }
            // 预览确认、选人：在这里替用户点「确定」/选 launch.person（默认第一位）
            act.reviewRoster?.let { act.reviewRoster = null; act.proceedImport(it) }
            act.pending?.let { r ->
                val who = System.getProperty("launch.person")
                // Falls back to the first person when launch.person is unset or matches no one.
                // first() throws if the roster lists nobody.
                act.finishImport(r, r.people.firstOrNull { it.name == who } ?: r.people.first())
            }
            settle { !act.loading }
        }
        // Ten rounds, 500 ms of virtual time, with a condition that never ends early, just to let
        // frames run.
        settle(10) { false }
        File("target/screen.txt").writeText(screenTexts(act.window.decorView).joinToString("\n") + "\n")
        val root = act.window.decorView
        // Sized to the decor view's laid-out size, which the qualifiers fix at a 411x891 dp
        // screen.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("launch: ${act.toast ?: ""} → target/screen.txt, target/screen.png")
    }

    /** 跑主线程消息（每轮推进 50ms）并等后台协程，直到 [done] 或 [rounds] 轮。 */
    private fun settle(rounds: Int = 100, done: () -> Boolean) {
        // Unlike AppDriver.settle, this loop does not force Compose layout between rounds.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
    }

    companion object {
        /** Compose 语义树里的全部文字，按树的先后顺序。 */
        fun screenTexts(decor: View): List<String> {
            // Takes the first ViewRootForTest found depth-first under the decor view it is given,
            // so only that window is read.
            fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
            // Walks the unmerged tree so each text appears once, at its own node, and also adds
            // the editable text of input fields.
            fun walk(n: SemanticsNode): List<String> =
                (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    n.children.flatMap { walk(it) }
            return root(decor)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) } ?: emptyList()
        }
    }
}
