package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.hz.roster.android.data.AppState

// 大写的一组与 UiKit.kt 的 appXxx 相同（部分页面用这套名字）。
val AppBg: Color get() = appBg
val AppCard: Color get() = appCard
val AppChip: Color get() = appChip
val AppInk: Color get() = appInk
val AppInk2: Color get() = appInk2
val AppInk3: Color get() = appInk3
val AppBrand: Color get() = appBrand
val AppDanger: Color get() = appDanger

// PRO 提示框的灰字
val Slate400 = Color(0xFF94A3B8)
val Slate500 = Color(0xFF64748B)

// 年度报告固定配色（白底长图，不随主题；与桌面小部件同色）
val Ink = Color(0xFF111318)
val InkDim = Color(0xFF6B7080)
val InkFaint = Color(0xFFA2A7B4)
val Brand = Color(0xFF4A45E0)
val Gold = Color(0xFFC8952B)

// 各主题：上端色、渐变中段色、强调色。night / wander 为深色背景。
private val THEME_STYLES = mapOf(
    "cream" to ThemeStyle(Color(0xFFF6EEDC), Color(0xFFFBF7EF), Color(0xFF4A45E0)),
    "night" to ThemeStyle(Color(0xFF1E2233), Color(0xFF2A2F45), Color(0xFF7C83FF)),
    "confess" to ThemeStyle(Color(0xFFFFD9E2), Color(0xFFFFEEF2), Color(0xFFE0527A)),
    "matcha" to ThemeStyle(Color(0xFFD7EBCB), Color(0xFFEDF6E6), Color(0xFF4F8A3C)),
    "lilac" to ThemeStyle(Color(0xFFE3DAF5), Color(0xFFF1ECFA), Color(0xFF7B5CC4)),
    "wander" to ThemeStyle(Color(0xFF1B2A4A), Color(0xFF2B3F66), Color(0xFF5B8DEF)),
    "peach" to ThemeStyle(Color(0xFFFFDCC8), Color(0xFFFFEEE4), Color(0xFFE8744F)),
    "sand" to ThemeStyle(Color(0xFFEFDFC2), Color(0xFFF7EEDD), Color(0xFFB07A3A)),
    "mist" to ThemeStyle(Color(0xFFD9E3EA), Color(0xFFEDF2F5), Color(0xFF4F7A96)),
)

/** state.themeId → 配色；未知 id 与 custom（背景是用户图片）用 cream 的配色。 */
fun themeStyleOf(state: AppState): ThemeStyle =
    THEME_STYLES[state.themeId] ?: THEME_STYLES.getValue("cream")

/**
 * 整个 App 的背景：有主题图时铺毛玻璃底图（并提供 LocalGlassBackdrop 给玻璃卡片取样），
 * 否则主页铺主题渐变 + 插画；子页只铺底色（页面自己再盖 appBgVeil）。
 */
@Composable
internal fun ThemeAppBackground(
    style: ThemeStyle,
    image: GlassBackdropSet?,
    themeId: String,
    modifier: Modifier = Modifier,
    inSubPage: Boolean = false,
    blur: Boolean = false,
    scrim: Float = GlassTokens.SCRIM,
    content: @Composable () -> Unit,
) {
    val bg = ThemePalette.bg
    Box(modifier.background(bg)) {
        if (image != null) {
            GlassBackdrop(image, blur, scrim, Modifier.fillMaxSize())
        } else if (!inSubPage) {
            // 深色模式下浅色主题向底色收 80%，免得浅色顶部压住浅色文字
            val fade = if (ThemePalette.darkMode && !style.darkBackdrop) 0.8f else 0f
            val top = lerp(style.topColor, bg, fade)
            val mid = lerp(style.midColor, bg, fade)
            // 插画占上部 45%，渐变也在那里收回底色
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to top, 0.25f to mid, 0.45f to bg)))
            ThemeIllustration(themeId, top)
        }
        CompositionLocalProvider(LocalGlassBackdrop provides image) { content() }
    }
}
