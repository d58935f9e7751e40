package com.hz.roster.android

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; holds a named count with its color.
 */
private data class Bucket(val code: String, val name: String, val count: Int, val color: Color)
