package com.hz.roster.android

import androidx.compose.foundation.ScrollState

/**
 * Suspends until the animated scroll reaches offset 0, so it needs a coroutine.
 */
private suspend fun scrollToTop(state: ScrollState) = state.animateScrollTo(0)
