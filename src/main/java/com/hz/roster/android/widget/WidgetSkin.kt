/*
 * Paints a horizontal-gradient bar bitmap with only its top corners rounded, and picks matching
 * text and icon colours for RemoteViews widgets. Each function first asks followsTheme: when it is
 * false a fixed palette is used, otherwise colours come from the ThemeStyle's topColor and
 * darkBackdrop, blended toward black or white. barBitmap keeps one bitmap per theme id in a
 * process-wide map, so repeated refreshes reuse it until it is recycled.
 */
package com.hz.roster.android.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import com.hz.roster.android.ThemeStyle
import com.hz.roster.android.data.AppState
import com.hz.roster.android.themeStyleOf

/**
 * 小部件统一皮肤（RemoteViews 只认位图，渐变/圆角无法用 setInt，故走位图）。
 *
 * 除 cream / custom 主题外跟主题色走；cream / custom 用固定的绿色渐变与文字色。
 */
object WidgetSkin {

    // 位图尺寸，渐变走水平方向（左 → 右）
    private const val W = 360
    private const val H = 48
    private const val RADIUS_RATIO = 0.47f  // 配 H=48 → 22.56 的顶部圆角半径

    /**
     * Keyed by themeId alone; entries are never removed here, only overwritten when the stored
     * bitmap has been recycled.
     */
    private val cache = HashMap<String, Bitmap>()

    /** cream / custom 主题不跟主题色，用固定配色。*/
    fun followsTheme(state: AppState): Boolean =
        state.themeId != "cream" && state.themeId != "custom"

    /** 复用同 theme 的位图避免每次刷新重新光栅化。*/
    fun barBitmap(state: AppState): Bitmap {
        val key = state.themeId
        val cached = cache[key]
        // A recycled bitmap cannot be drawn, so it falls through and a fresh one is built and
        // stored under the same key.
        if (cached != null && !cached.isRecycled) return cached
        val themed = followsTheme(state)
        // A null style selects the fixed palette; the shader choice below branches on this null
        // first.
        val style: ThemeStyle? = if (themed) themeStyleOf(state) else null
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val radius = H * RADIUS_RATIO

        // 1) 画圆角矩形蒙版：把外面抠成透明，让 RemoteViews 圆角边看不到方角锯齿
        val mask = Path().apply {
            // The outline starts at the bottom-left corner, so the two quadTo curves round only
            // the top corners and the bottom edge stays square.
            moveTo(0f, H.toFloat())
            lineTo(0f, radius)
            quadTo(0f, 0f, radius, 0f)
            lineTo(W - radius, 0f)
            quadTo(W.toFloat(), 0f, W.toFloat(), radius)
            lineTo(W.toFloat(), H.toFloat())
            close()
        }
        // The clip must be set before the fill and the gradient so both only land inside the mask.
        canvas.clipPath(mask)
        // 2) 先填底色：深色主题用深底，其余用 cream-ish 白底
        canvas.drawColor(if (style != null && style.darkBackdrop) 0xFF1C1E24.toInt() else 0xFFFFFDF8.toInt())

        // 3) 水平渐变：不跟主题时用固定三段绿色渐变，否则按主题色 topColor 生成
        val paint = Paint().apply {
            shader = if (style == null) {
                LinearGradient(
                    0f, 0f, W.toFloat(), 0f,
                    intArrayOf(0xFFE9FAF1.toInt(), 0xFFA6E8C8.toInt(), 0xFF58D5A4.toInt()),
                    floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP,
                )
            } else if (style.darkBackdrop) {
                // Dark themes run from topColor darkened by 18% at the left edge to plain topColor
                // at the right edge.
                val start = lerp(style.topColor, Color.Black, 0.18f)
                LinearGradient(
                    0f, 0f, W.toFloat(), 0f,
                    start.toArgb(), style.topColor.toArgb(), Shader.TileMode.CLAMP,
                )
            } else {
                // 浅色主题：很淡的水平渐变（top 的 10% → 52%）
                val left = lerp(Color.White, style.topColor, 0.10f)
                // Both ends stay close to white, so the light-theme bar is a pale tint that
                // deepens toward the right.
                val right = lerp(Color.White, style.topColor, 0.52f)
                LinearGradient(
                    0f, 0f, W.toFloat(), 0f,
                    left.toArgb(), right.toArgb(), Shader.TileMode.CLAMP,
                )
            }
        }
        // The rect spans the whole bitmap, but the earlier clip keeps the gradient inside the
        // mask.
        canvas.drawRect(0f, 0f, W.toFloat(), H.toFloat(), paint)

        // Later calls with the same themeId return this same instance, so any change a caller
        // makes to it shows up for every later caller.
        cache[key] = bmp
        return bmp
    }

    /** 主要文字色（接在 widget 背景位图之上）。*/
    fun barTextColor(state: AppState): Int {
        // cream and custom share one fixed colour, the same value barIconColor returns for them.
        if (!followsTheme(state)) return 0xFF0E5342.toInt()
        val style = themeStyleOf(state)
        return if (style.darkBackdrop) Color.White.toArgb()
        else {
            // 浅色背景下用主题色压暗 55%，避免在浅底上不够深
            val base = lerp(style.topColor, Color.Black, 0.55f)
            base.toArgb()
        }
    }

    /** 副文字色 —— 比主文字浅一档，给日期副名 / 时间副名等用。*/
    fun barTextColorDim(state: AppState): Int {
        if (!followsTheme(state)) return 0xFF14654F.toInt()
        val style = themeStyleOf(state)
        // On dark themes the dim text is white with slightly lowered alpha; on light themes
        // topColor is darkened by 35%, lighter than the 55% used by barTextColor.
        return if (style.darkBackdrop) 0xE6FFFFFF.toInt()
        else lerp(style.topColor, Color.Black, 0.35f).toArgb()
    }

    /** 按钮上的小图标色 —— 主题色压暗 55%（深色主题也一样）。*/
    fun barIconColor(state: AppState): Int {
        if (!followsTheme(state)) return 0xFF0E5342.toInt()
        // Unlike the text colours, this ignores darkBackdrop, so dark themes get the same darkened
        // topColor as light ones.
        return lerp(themeStyleOf(state).topColor, Color.Black, 0.55f).toArgb()
    }
}
