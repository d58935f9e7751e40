package com.hz.roster.android

import androidx.compose.foundation.pager.PagerState
import kotlin.ranges.coerceAtMost

// 根据当前页码计算目标页（上一页/下一页），再调用 animateScrollToPage（suspend 动画）
internal suspend fun scrollToNextPage(pagerState: PagerState) {
    // 下一页：当前页 + 1（不能超过最后一页；第 1200 页是本月，之后还有以后的月份）
    val target = (pagerState.currentPage + 1).coerceAtMost(pagerState.pageCount - 1)
    // Example: from page 1200 the target is 1201, the next month.
    pagerState.animateScrollToPage(target)
}
