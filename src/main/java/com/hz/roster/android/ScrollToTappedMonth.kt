/*
 * Animates the pager to page offset + 1200, e.g. offset 3 gives page 1203.
 */
package com.hz.roster.android

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToTappedMonth(pagerState: PagerState, offset: Int) {
    pagerState.animateScrollToPage(offset + 1200)
}
