package com.hz.roster.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.hz.roster.android.data.AppStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()
    private val monthTitle = "${today.year}年${today.monthValue}月"

    /** 像测试机一样关掉动画：主线程时钟不走时，主题插画的无限动画每一帧都会立刻再要一帧，setup() 就停不下来。 */
    @org.junit.Before
    fun noAnimations() {
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }

    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun texts(a: Activity) = AppLauncher.screenTexts(a.window.decorView)

    private fun click(a: Activity, text: String) {
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && n.config.contains(SemanticsActions.OnClick)) n
            else n.children.firstNotNullOfOrNull { find(it) }
        find(root(a.window.decorView)!!.semanticsOwner.rootSemanticsNode)!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun back(a: MainActivity) { a.onBackPressedDispatcher.onBackPressed(); settle() }

    @Test
    fun tappingADayOpensItsPanelAndATagIsSaved() {
        val a = start()
        a.startDemo()
        settle()
        val day = today.withDayOfMonth(15)
        click(a, "15")
        assertTrue("${day.monthValue}.15 周${"日一二三四五六"[day.dayOfWeek.value % 7]}" in texts(a))
        click(a, "今日加班")
        assertEquals(listOf("overtime"), AppStore.load(app).detailOf(day)?.tags)
    }

}
