/*
 * Animates the pager back one page; since it suspends, it must be called from a coroutine.
 */
package com.hz.roster.android

import androidx.compose.foundation.pager.PagerState
import kotlin.ranges.coerceAtLeast

/**
 * From page 0 the target stays 0, so the pager stays on the first page.
 */
internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // 上一页：当前页 - 1（不能小于 0）
    val target = (pagerState.currentPage - 1).coerceAtLeast(0)
    pagerState.animateScrollToPage(target)
}
