package com.hz.roster.android.share

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CountdownDto
import kotlinx.coroutines.CoroutineScope

/**
 * 分享/保存用静态位图；渲染失败时返回 null。
 */
internal class CountdownBitmapRender(
    private val context: Context,
    private val state: AppState,
    private val dto: CountdownDto,
    private val bgUri: MutableState<Uri?>
) {
    suspend operator fun invoke(scope: CoroutineScope): Bitmap? = try {
        // Any Throwable from rendering, errors included, becomes null, so callers only need a null
        // check.
        CountdownSharer.renderCard(context, state, dto, bgUri.value)
    } catch (t: Throwable) { null }
}
