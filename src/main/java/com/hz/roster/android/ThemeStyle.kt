package com.hz.roster.android

import androidx.compose.ui.graphics.Color

/**
 * 主题配色。
 *
 * @param topColor 渐变背景的上端色
 * @param midColor 渐变中段色
 * @param accent   强调色
 */
data class ThemeStyle(
    val topColor: Color,
    val midColor: Color,
    val accent: Color,
) {
    /** 按上端色亮度判断背景是否偏暗 */
    val darkBackdrop: Boolean
        get() {
            // Weighted luminance in 0..1; mid-gray 0.5 counts as dark under 0.62.
            val lum = 0.299f * topColor.red + 0.587f * topColor.green + 0.114f * topColor.blue
            return lum < 0.62f
        }
}
