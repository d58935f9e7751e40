package com.hz.roster.android

import androidx.compose.ui.graphics.Color

// ---------------- 主题 ----------------
internal class PTheme(
    val bg: List<Color>,
    val fg: List<Color>,
    val shapes: List<Int>,
    val density: Float,
)
