/*
 * Animates the pager to page offset + 1200, e.g. offset -2 gives page 1198.
 */
package com.hz.roster.android

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToFocusMonth(pagerState: PagerState, offset: Int) {
    pagerState.animateScrollToPage(offset + 1200)
}
