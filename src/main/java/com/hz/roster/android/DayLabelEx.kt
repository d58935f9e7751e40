package com.hz.roster.android

import androidx.compose.ui.graphics.Color

/**
 * Data class, so labels with equal text, color and vertical compare equal.
 */
data class DayLabelEx(val text: String, val color: Color, val vertical: Boolean)
