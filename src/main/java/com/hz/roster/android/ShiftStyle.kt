/*
 * Groups a shift's name with its background, text and bar colours. It also picks the name's text
 * colour from a global dark-mode flag; in dark mode that colour keeps 65% of the input and blends
 * 35% toward white.
 */
package com.hz.roster.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Equality compares all four fields.
 */
data class ShiftStyle(val name: String, val bg: Color, val fg: Color, val bar: Color)

/** 班次名的字色：浅色底上压暗，深色底（ThemePalette.darkMode）上提亮。 */
internal fun shiftInk(c: Color): Color = if (ThemePalette.darkMode) lerp(c, Color.White, 0.35f) else darken(c)
