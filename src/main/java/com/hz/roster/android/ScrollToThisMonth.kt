/*
 * Animates the pager to page offset + 1200, e.g. offset 1 gives page 1201.
 */
package com.hz.roster.android

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToThisMonth(pagerState: PagerState, offset: Int) {
    pagerState.animateScrollToPage(offset + 1200)
}
