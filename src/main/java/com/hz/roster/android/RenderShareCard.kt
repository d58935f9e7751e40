package com.hz.roster.android

import android.graphics.Bitmap

import com.hz.roster.android.data.AppState
import com.hz.roster.android.share.RosterSharer

/**
 * Draws from the passed snapshot only; year and month pass through unchanged.
 */
private suspend fun renderShareCard(snap: AppState, year: Int, month: Int): Bitmap =
    RosterSharer.renderCard(snap, year, month)
