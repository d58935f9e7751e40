/*
 * Holds app-wide colors as Compose state, so UI that reads them recomposes when apply switches
 * between the light and dark sets. Callers never set card by its base value directly. apply and
 * applyGlass update the opaque cardBase or the glass settings and then recompute card through
 * glassCardColor. dialogSurface always returns the opaque base. brand reflects darkMode only at
 * the moment applyAccent runs, so switching the mode afterwards leaves brand unchanged until
 * applyAccent is called again.
 */
package com.hz.roster.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// 主题色板：深色 / 浅色两套配色，另可给卡片加毛玻璃透明度。
// ---------------------------------------------------------------------------
object ThemePalette {
    var bg by mutableStateOf(Color(0xFFF2F3F6))          // 全局底色
    var card by mutableStateOf(Color(0xFFFFFFFF))        // 卡片底
    var chip by mutableStateOf(Color(0xFFEDEFF3))
    var ink by mutableStateOf(Color(0xFF111318))
    var ink2 by mutableStateOf(Color(0xFF5E6472))
    var ink3 by mutableStateOf(Color(0xFF6E7480))
    var brand by mutableStateOf(Color(0xFF4A45E0))
    var weekendRed by mutableStateOf(Color(0xFFC2452D))
    var darkBg by mutableStateOf(Color(0xFF15171E))

    var darkMode by mutableStateOf(false)

    var surfaceTint by mutableStateOf<Color?>(null)

    /** 不透明的卡片基色，毛玻璃透明度在它上面叠加。 */
    private var cardBase: Color = Color(0xFFFFFFFF)

    /**
     * Writable only through applyGlass, which keeps card in step with it.
     */
    var glassOn by mutableStateOf(false)
        private set
    var glassAlphaPct by mutableStateOf(60)
        private set

    fun isDark(): Boolean = darkMode

    fun applyGlass(on: Boolean, alphaPct: Int = 60) {
        // The percentage is clamped, so 10 becomes 20 and 150 becomes 100.
        val a = alphaPct.coerceIn(20, 100)
        val changed = glassOn != on || glassAlphaPct != a
        glassOn = on
        glassAlphaPct = a
        // Card is only recomputed when the on flag or the clamped percentage actually differs.
        if (changed) {
            card = glassCardColor()
        }
    }

    /** 毛玻璃打开时给卡片基色加透明度；深色下再透 8%，不低于 20%。 */
    internal fun glassCardColor(): Color {
        if (!glassOn) return cardBase
        // Dark mode at 60% gives 52%; at 25% it would give 17%, which is raised to 20%.
        val pct = if (darkMode) (glassAlphaPct - 8).coerceAtLeast(20) else glassAlphaPct
        return cardBase.copy(alpha = pct / 100f)
    }

    /** 弹窗底色：始终不透明，不受毛玻璃透明度影响。 */
    val dialogSurface: Color
        get() = cardBase

    fun apply(dark: Boolean) {
        darkMode = dark
        if (dark) {
            bg = Color(0xFF121316)
            cardBase = Color(0xFF1C1E24)
            chip = Color(0xFF262932)
            ink = Color(0xFFEDEEF2)
            ink2 = Color(0xFFB4B8C4)
            ink3 = Color(0xFF7C818E)
            weekendRed = Color(0xFFFF8A73)
            darkBg = Color(0xFF0C0D10)
        } else {
            bg = Color(0xFFF7F9FC)
            cardBase = Color(0xFFFFFFFF)
            chip = Color(0xFFF2F4F7)
            ink = Color(0xFF111318)
            ink2 = Color(0xFF5E6472)
            ink3 = Color(0xFF6E7480)
            weekendRed = Color(0xFFC2452D)
            darkBg = Color(0xFF15171E)
        }
        // Runs after cardBase is replaced, so any glass transparency is applied to the new base.
        card = glassCardColor()
    }

    /** 套用强调色。深色模式下把强调色提亮，保证在暗底上可辨认。 */
    fun applyAccent(accent: Color) {
        brand = if (darkMode) lightenForDark(accent) else accent
    }

    /** 把颜色向白色拉一截（35%），用于深色模式下强调色提亮。 */
    private fun lightenForDark(c: Color): Color {
        // Each channel moves 35% of its distance to 1, so red 0.2 becomes 0.2 + 0.8 × 0.35 = 0.48.
        // The original alpha is dropped for full opacity.
        val t = 0.35f
        return Color(
            red = c.red + (1f - c.red) * t,
            green = c.green + (1f - c.green) * t,
            blue = c.blue + (1f - c.blue) * t,
            alpha = 1f,
        )
    }
}
