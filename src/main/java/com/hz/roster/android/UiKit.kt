package com.hz.roster.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// ---------------------------------------------------------------------------
// 页面共用色（读 ThemePalette 当前值，深浅色 / 强调色 / 毛玻璃切换后自动跟随）
// 大写的 AppInk… 一组在 ThemeKit.kt（同一文件里 appInk 与 AppInk 的 getter 会同名）。
// ---------------------------------------------------------------------------

/** 日历范围主题在主页给表面叠一层强调色（ThemePalette.surfaceTint，子页为 null）。 */
private fun tinted(c: Color, pct: Float): Color =
    ThemePalette.surfaceTint?.let { lerp(c, it.copy(alpha = c.alpha), pct) } ?: c

val appBg: Color get() = ThemePalette.bg
/** 子页整页底色：开毛玻璃时半透，露出背景图。 */
val appBgVeil: Color get() = if (ThemePalette.glassOn) ThemePalette.bg.copy(alpha = 0.55f) else ThemePalette.bg
val appCard: Color get() = tinted(ThemePalette.card, 0.06f)
val appChip: Color get() = tinted(ThemePalette.chip, 0.10f)
val appInk: Color get() = ThemePalette.ink
val appInk2: Color get() = ThemePalette.ink2
val appInk3: Color get() = ThemePalette.ink3
val appText: Color get() = ThemePalette.ink
val appBrand: Color get() = ThemePalette.brand
val appDanger: Color get() = if (ThemePalette.darkMode) Color(0xFFFF7A6B) else Color(0xFFC0392B)
val appBad: Color get() = appDanger
val appDialogBg: Color get() = ThemePalette.dialogSurface
/** 今天那一行的底色 */
val appToday: Color get() = ThemePalette.brand.copy(alpha = 0.10f)

// ---------------------------------------------------------------------------
// 颜色工具
// ---------------------------------------------------------------------------

/** "#RRGGBB" / "#AARRGGBB" → Color；解析不了时给 [fallback]。 */
fun parseHexColor(hex: String, fallback: Color = Color(0xFFC9C9C0)): Color =
    parseColor(hex) ?: fallback

/** 同上，但 null 或解析不了时返回 null。 */
fun parseColor(hex: String?): Color? {
    val s = hex?.trim()?.removePrefix("#") ?: return null
    val v = s.toLongOrNull(16) ?: return null
    return when (s.length) {
        6 -> Color(0xFF000000L or v)
        8 -> Color(v)
        else -> null
    }
}

/** 压暗 35%，用于浅色底上的同色文字。 */
fun darken(c: Color): Color = lerp(c, Color.Black, 0.35f)

@JvmName("darkenColor")
fun Color.darken(): Color = darken(this)

/** 整数不带小数，否则保留一位 */
fun fmt(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString() else "%.1f".format(Locale.US, v)

fun fmt1(v: Double): String = "%.1f".format(Locale.US, v)

// ---------------------------------------------------------------------------
// 页面部件
// ---------------------------------------------------------------------------

/** 子页顶栏：← 返回 + 居中标题。 */
@Composable
fun PageTopBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).clickable { onBack() }, contentAlignment = Alignment.Center) { Text("←", color = appInk, fontSize = 21.sp) }
        Text(title, modifier = Modifier.weight(1f), color = appInk, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        // 与返回键同宽的占位，让标题居中
        Box(Modifier.size(38.dp))
    }
}

@Composable
fun SubHead(title: String, onBack: () -> Unit) = PageTopBar(title, onBack)

/** 分组小标题 */
@Composable
fun SecTitle(text: String) {
    Text(text, color = appInk3, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 2.dp, top = 14.dp, bottom = 8.dp))
}

/** 方形小按钮（翻页箭头等） */
@Composable
fun NavBtn(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(appCard).clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
fun ChevronLeftIcon(size: Dp = 16.dp, tint: Color = appInk2) = Chevron(size, tint, left = true)

@Composable
fun ChevronRightIcon(size: Dp = 16.dp, tint: Color = appInk2) = Chevron(size, tint, left = false)

@Composable
private fun Chevron(size: Dp, tint: Color, left: Boolean) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // 尖角在 x=0.35w（向左）或 0.65w（向右）
        val tip = if (left) w * 0.35f else w * 0.65f
        val back = if (left) w * 0.65f else w * 0.35f
        val sw = w * 0.12f
        drawLine(tint, Offset(back, h * 0.18f), Offset(tip, h * 0.5f), sw, StrokeCap.Round)
        drawLine(tint, Offset(tip, h * 0.5f), Offset(back, h * 0.82f), sw, StrokeCap.Round)
    }
}

/** 下拉菜单项之间的细分隔线 */
@Composable
fun MenuDivider() {
    HorizontalDivider(Modifier.padding(vertical = 4.dp), thickness = 0.5.dp, color = appInk3.copy(alpha = 0.2f))
}
