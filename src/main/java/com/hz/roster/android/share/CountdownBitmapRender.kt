/*
 * Wraps CountdownSharer.renderCard so that any Throwable thrown while rendering, errors included,
 * becomes null instead of reaching the caller.
 */
package com.hz.roster.android.share

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CountdownDto

/**
 * 分享/保存用静态位图；渲染失败时返回 null。
 */
internal fun renderCountdown(context: Context, state: AppState, dto: CountdownDto, bgUri: Uri?): Bitmap? = try {
    CountdownSharer.renderCard(context, state, dto, bgUri)
} catch (t: Throwable) { null }
