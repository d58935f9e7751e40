/*
 * Tests CycleRule resolution around an anchor date and CycleDetector's detection and expansion,
 * using the four-symbol rotation 白 夜 下 休 in October 2026.
 */
package com.hz.roster

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CycleTest {

    private val seq = listOf("白", "夜", "下", "休")
    private fun oct(d: Int) = LocalDate.of(2026, 10, d)

    @Test fun ruleResolvesAroundAnchor() {
        val rule = CycleRule(seq, oct(29), 0)
        // The index is the day distance from the anchor, taken modulo 4, and it also works
        // backwards. The 28th is one day before the anchor, which gives the last symbol 休, and the
        // 27th gives 下.
        assertEquals(listOf("白", "夜", "休", "下"), listOf(29, 30, 28, 27).map { rule.resolve(oct(it)) })
        // October 1 is 28 days before the 29th, and 28 % 4 = 0, so it resolves to 白.
        assertEquals("白", rule.resolve(oct(1)))
        // The third argument offsets the start, so the anchor day itself reads seq[2] = 下. An
        // offset of 4 falls outside 0..3 and throws.
        assertEquals("下", CycleRule(seq, oct(29), 2).resolve(oct(29)))
        assertThrows(IllegalArgumentException::class.java) { CycleRule(seq, oct(1), 4) }
    }

    @Test fun detectsFourDayCycleDespiteExceptionsAndExpands() {
        // Days 13 and 21 break the pattern with 年, which leaves 29 of 31 days matching.
        val days = (1..31).associate { oct(it) to if (it == 13 || it == 21) "年" else seq[(it - 1) % 4] }
        val r = CycleDetector.detect(days)!!
        assertEquals(listOf(4, 29, 31), listOf(r.period, r.matchedDays, r.totalDays))
        assertEquals(seq to oct(1), r.seq to r.anchorDate)
        // Expanding from September 29, two days before the anchor of October 1, starts at index 2:
        // 下, 休, then 白 and 夜.
        val ex = CycleDetector.expand(r, LocalDate.of(2026, 9, 29), oct(2))
        assertEquals(listOf("下", "休", "白", "夜"), ex.values.toList())
        // November 1 is 31 days after the anchor, and 31 % 4 = 3, which gives 休.
        assertEquals("休", CycleDetector.expand(r, LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 1)).values.single())
    }

    @Test fun detectNeedsEnoughVariedDays() {
        // Three days are too few to detect a cycle, and twenty identical 白 days have no variation,
        // so both return null.
        assertNull(CycleDetector.detect((1..3).associate { oct(it) to seq[it] }))
        assertNull(CycleDetector.detect((1..20).associate { oct(it) to "白" }))
    }
}
