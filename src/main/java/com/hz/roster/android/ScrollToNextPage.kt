package com.hz.roster.android

import androidx.compose.foundation.pager.PagerState
import kotlin.ranges.coerceAtMost

// 根据当前页码计算目标页（上一页/下一页），再调用 animateScrollToPage（suspend 动画）
internal suspend fun scrollToNextPage(pagerState: PagerState) {
    // 下一页：当前页 + 1（不能超过 1200）
    val target = (pagerState.currentPage + 1).coerceAtMost(1200)
    // Example: from page 1200 the target stays 1200, so the page does not advance.
    pagerState.animateScrollToPage(target)
}
