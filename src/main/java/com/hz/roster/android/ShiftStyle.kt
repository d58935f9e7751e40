package com.hz.roster.android

import androidx.compose.ui.graphics.Color

/**
 * Data class, so equality compares the name and all three colors.
 */
data class ShiftStyle(val name: String, val bg: Color, val fg: Color, val bar: Color)
