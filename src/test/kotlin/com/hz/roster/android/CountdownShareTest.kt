package com.hz.roster.android

import android.content.Intent
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CountdownDto
import com.hz.roster.android.share.CountdownSharePage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CountdownShareTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun daysCountDownToComingDatesAndUpFromPastOnes() {
        val today = LocalDate.of(2026, 2, 10)
        assertEquals(-10L, CountdownDto("a", "", "2026-01-31").daysFrom(today))
        assertEquals(355L, CountdownDto("b", "", "2020-01-31", repeatYearly = true).daysFrom(today))
        // 每月 31 号在二月落到 28 号
        assertEquals(18L, CountdownDto("c", "", "2026-01-31", repeat = "monthly").daysFrom(today))
        assertEquals(0L, CountdownDto("d", "", "2025-02-10", repeat = "yearly").daysFrom(today))
        assertEquals(Long.MAX_VALUE, CountdownDto("e", "", "明天").daysFrom(today))
    }
}
