/*
 * Bundles two fixed backdrop bitmaps with a root size that stays Size.Zero until a caller assigns
 * the measured pixel size.
 */
package com.hz.roster.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap

/**
 * 毛玻璃底图集 —— sharp(清晰背景)与 soft(已糊版) 两张背景位图。
 *
 * [rootSize] 是根层的像素尺寸。
 * 用 mutableStateOf，尺寸一变化就让读取方拿到新值重绘。
 */
internal class GlassBackdropSet(
    val sharp: ImageBitmap,
    val soft: ImageBitmap,
) {
    var rootSize: Size by mutableStateOf(Size.Zero)
}
