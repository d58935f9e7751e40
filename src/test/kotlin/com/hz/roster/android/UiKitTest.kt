package com.hz.roster.android

import androidx.compose.ui.graphics.Color
import com.hz.roster.android.data.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UiKitTest {
    @Test fun themeIdPicksStyleAndUnknownFallsBackToCream() {
        val cream = themeStyleOf(AppState(themeId = "cream"))
        assertFalse(cream.darkBackdrop)
        assertTrue(themeStyleOf(AppState(themeId = "night")).darkBackdrop)
        assertEquals(cream, themeStyleOf(AppState(themeId = "custom")))
        assertEquals(cream, themeStyleOf(AppState(themeId = "nope")))
    }

    @Test fun hexColoursParseOrFallBack() {
        assertEquals(Color(0xFFD93F0B), parseHexColor("#D93F0B"))
        assertEquals(Color(0x80D93F0B), parseColor("#80D93F0B"))
        assertEquals(Color(0xFF7A6BC4), parseHexColor("red", Color(0xFF7A6BC4)))
        assertNull(parseColor(null))
        assertNull(parseColor("#12345"))
    }
}
