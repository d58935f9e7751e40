/*
 * Tests YearReview: statsOf derives a year's figures from the shift days in AppState, dueYear
 * picks the year whose review to offer on a date, and YearReviewOverlay plays the figures as six
 * pages with music and a share button. The fixture holds six shift days of one year. The expected
 * figures count 白 and 夜 as work, 夜 as a night and 休 as rest. The overlay test pages through to the
 * last page, shares the stitched image through a chooser, then waits for the close callback.
 */
package com.hz.roster.android

import android.content.Intent
import android.media.MediaPlayer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.ShiftDayDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class YearReviewTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun d(m: Int, day: Int, code: String) = ShiftDayDto(2025, m, day, code)
    // 3/1–3/4 白白夜夜（连上 4 天、2 个夜班），3/5 休，6/1 白
    private val state = AppState(days = listOf(d(3, 1, "白"), d(3, 2, "白"), d(3, 3, "夜"), d(3, 4, "夜"), d(3, 5, "休"), d(6, 1, "白")))

    @Test
    fun overlayPlaysThePagesWithMusicAndSharesTheStitchedReport() {
        // Every media source reports a 3000 ms duration, so the overlay's player can prepare and
        // play; the create listener keeps a handle to check it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        var closed = false
        val screen = composeScreen { YearReviewOverlay(YearReview.statsOf(state, 2025)!!) { closed = true } }
        screen.idle(1500)
        assertTrue(player!!.isPlaying)
        assertTrue(screen.texts().containsAll(listOf("2025 年度回顾", "1 / 6")))
        // Depth-first search for the first semantics node that offers PageRight, which is the
        // pager.
        fun pager(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.PageRight) != null) n else n.children.firstNotNullOfOrNull { pager(it) }
        // Five page turns move from page 1 of 6 to page 6 of 6.
        repeat(5) { pager(screen.root())!!.config[SemanticsActions.PageRight].action!!.invoke(); screen.idle() }
        assertTrue(screen.texts().containsAll(listOf("6 / 6", "分享年报")))
        screen.click("分享年报")
        // 逐页截图之间的 delay 走真实时间
        var chooser: Intent? = null
        screen.waitFor { shadowOf(app).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        assertTrue(File(app.cacheDir, "share/year_review_2025.png").length() > 0)
        screen.click("收下了")
        screen.waitFor { closed }   // 先淡出音乐再关
        assertTrue(closed)
        screen.close()
    }

    @Test
    fun reviewIsDueFromDecember20ToJanuary10OnceForAYearWithShifts() {
        // dueYear gives the reviewed year inside the window and null outside it, once the review
        // was shown, or when that year has no shifts.
        fun due(y: Int, m: Int, day: Int, st: AppState = state) = YearReview.dueYear(st, LocalDate.of(y, m, day))
        assertNull(due(2025, 12, 19))
        assertEquals(2025, due(2025, 12, 20))
        assertEquals(2025, due(2026, 1, 10))
        assertNull(due(2026, 1, 11))
        assertNull(due(2025, 12, 31, state.copy(yearReviewShown = "2025")))
        assertNull(due(2026, 12, 25))   // 2026 没有排班
    }

    @Test
    fun statsCountStreaksNightsAndRestByShiftName() {
        val s = YearReview.statsOf(state, 2025)!!
        // Worked from the fixture: 6 scheduled days; 5 work days (three 白, two 夜); 2 nights; 1
        // rest day; the longest streak is days 1 to 4 of the third month, and it holds both
        // nights.
        assertEquals(listOf(6, 5, 2, 1, 4, 2), listOf(s.scheduledDays, s.workDays, s.nightCount, s.restCount, s.longestStreak, s.streakNightCount))
        // Segments are ranked by length: the 4-day run, then the lone day in the sixth month.
        assertEquals(listOf(4, 1), s.topSegments.map { it.len })
        assertEquals(3, s.busiestMonth)
        assertEquals(60.0, s.totalHours, 0.01)
    }

    @Test
    fun aRunStartingTheDayAfterARestDayIsASegment() {
        // Days 6 and 7 follow the rest day on day 5, so they form a separate 2-day segment. It
        // ranks second, starting in month 3 on day 6 with one night.
        val s = YearReview.statsOf(state.copy(days = state.days + d(3, 6, "白") + d(3, 7, "夜")), 2025)!!
        assertEquals(listOf(4, 2, 1), s.topSegments.map { it.len })
        assertEquals(listOf(3, 6, 1), s.topSegments[1].let { listOf(it.month, it.day, it.nights) })
    }
}
