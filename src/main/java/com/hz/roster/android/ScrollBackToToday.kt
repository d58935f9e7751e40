/*
 * Animates the pager to page offset + 1200, e.g. offset 0 gives page 1200.
 */
package com.hz.roster.android

import androidx.compose.foundation.pager.PagerState

suspend fun scrollBackToToday(pagerState: PagerState, offset: Int) {
    pagerState.animateScrollToPage(offset + 1200)
}
