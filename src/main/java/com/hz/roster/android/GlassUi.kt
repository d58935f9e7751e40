/*
 * Gives cards a frosted-glass look over a full-screen background image. decodeGlassBackdrop loads
 * the file into a sharp copy and a softened copy. GlassBackdrop draws one of them across the root
 * and stores its measured size in the set's rootSize. Each glassSlice reads that size and its own
 * root position to redraw the matching region behind itself, then adds its tint. While rootSize is
 * non-positive, slices paint only their tint; the getters at the end choose edge and capsule
 * colours from ThemePalette.
 */
package com.hz.roster.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/** Backdrop the glass slices sample from; null when there is none. */
internal val LocalGlassBackdrop = compositionLocalOf<GlassBackdropSet?> { null }

/**
 * 玻璃片：在**全屏背景坐标**上采样 backdrop（零偏移拷贝，不产生接缝），再叠 tint。
 * 无 backdrop 时退回纯 tint。
 */
internal fun Modifier.glassSlice(
    tint: Color,
    shape: Shape = RoundedCornerShape(8.dp),
    frosted: Boolean = true
): Modifier = composed {
    val backdrop = LocalGlassBackdrop.current
    if (backdrop == null) {
        this.clip(shape).background(tint, shape)
    } else {
        // Kept in state that drawBehind reads, so a new position recorded by onGloballyPositioned
        // redraws the slice with the shifted backdrop.
        var boxInRoot by remember { mutableStateOf(Offset.Zero) }
        this.onGloballyPositioned { boxInRoot = it.positionInRoot() }
            .clip(shape)
            .drawBehind {
                val rw = backdrop.rootSize.width
                val rh = backdrop.rootSize.height
                if (rw <= 0f || rh <= 0f) return@drawBehind
                val src = if (frosted) backdrop.soft else backdrop.sharp
                val iw = src.width.toFloat()
                val ih = src.height.toFloat()
                // The larger ratio makes the image cover both axes. For example, a 1080x2400 root
                // with a 1440x1800 image gives s = max(0.75, 1.333) = 1.333, so dw = 1920 and dh =
                // 2400.
                val s = max(rw / iw, rh / ih)          // cover the root-sized surface, like ContentScale.Crop
                val dw = iw * s
                val dh = ih * s
                // where the whole-root image recenters at, shifted into this slice's local frame
                val cx = (rw - dw) / 2f - boxInRoot.x
                val cy = (rh - dh) / 2f - boxInRoot.y
                drawImage(
                    image = src,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(src.width, src.height),
                    dstOffset = IntOffset(cx.roundToInt(), cy.roundToInt()),
                    dstSize = IntSize(dw.roundToInt(), dh.roundToInt()),
                    filterQuality = FilterQuality.Medium
                )
            }
            .background(tint, shape)
    }
}

/**
 * 描边色：深色用细亮边，浅色用白色高亮（镜面边缘）。
 */

internal val glassStrokeColor: Color
    get() = if (ThemePalette.darkMode) Color.White.copy(alpha = 0.10f)
    else Color.White.copy(alpha = 0.55f)

/**
 * Backdrop decode: a sharp copy downsampled by powers of two towards targetWidth
 * + a ~1/20 downsample-upscaled soft copy for the frosted cards.
 * Returns null when the file is missing or can't be decoded.
 */
internal fun decodeGlassBackdrop(file: File?, targetWidth: Int = 1440): GlassBackdropSet? {
    if (file == null || !file.exists()) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode reads the dimensions without allocating pixels; any exception is
    // swallowed and caught by the outWidth check below.
    runCatching { BitmapFactory.decodeFile(file.absolutePath, bounds) }
    if (bounds.outWidth <= 0) return null
    var sample = 1
    // Doubles the sample size while the next halving would still be at least targetWidth. For
    // example, a width of 4000 with a target of 1440 stops at 2 (2000 wide); a source narrower
    // than the target keeps 1.
    while (bounds.outWidth / (sample * 2) >= targetWidth) sample *= 2
    val opt = BitmapFactory.Options().apply {
        inSampleSize = sample
        // RGB_565 drops alpha and uses two bytes per pixel, half of ARGB_8888.
        inPreferredConfig = Bitmap.Config.RGB_565
    }
    val sharp = runCatching { BitmapFactory.decodeFile(file.absolutePath, opt) }.getOrNull() ?: return null
    // If softening throws, the whole set is null even though the sharp decode succeeded.
    return runCatching {
        val soft = soften(sharp, GlassTokens.CARD_SOFTEN)
        GlassBackdropSet(sharp.asImageBitmap(), soft.asImageBitmap())
    }.getOrNull()
}

/**
 * Blurs cheaply by shrinking with integer division, at least one pixel per side, then filtering
 * back up to the original size. For example, 2000x1500 with shrink 20 becomes 100x75 and then
 * 2000x1500 again.
 */
internal fun soften(src: Bitmap, shrink: Int): Bitmap {
    val w = (src.width / shrink).coerceAtLeast(1)
    val h = (src.height / shrink).coerceAtLeast(1)
    val small = Bitmap.createScaledBitmap(src, w, h, true)
    val big = Bitmap.createScaledBitmap(small, src.width, src.height, true)
    // createScaledBitmap can return its input when the size is unchanged, as with shrink 1, so the
    // intermediate is recycled only when it is a separate bitmap.
    if (small !== big && !small.isRecycled) small.recycle()
    return big
}

/** Draws the whole-root background and records its size, so frosted cards' drawBehind slices line up with it. */
@Composable
internal fun GlassBackdrop(
    set: GlassBackdropSet,
    blurred: Boolean = false,
    scrim: Float = GlassTokens.SCRIM,
    modifier: Modifier = Modifier
) {
    // Writes rootSize on every size change; glassSlice's drawBehind reads it, so this Box must be
    // measured before slices can line up.
    Box(modifier.onSizeChanged {
        set.rootSize = Size(it.width.toFloat(), it.height.toFloat())
    }) {
        Image(
            bitmap = if (blurred) set.soft else set.sharp,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // tint scrim for legibility, lightest near the upper third and full at the bottom
        val tint = if (ThemePalette.darkMode) Color.Black else Color.White
        // With a scrim of 0.4, the stops have alphas 0.30, 0.12, 0.18 and 0.40.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.00f to tint.copy(alpha = scrim * 0.75f),
                    0.30f to tint.copy(alpha = scrim * 0.30f),
                    0.72f to tint.copy(alpha = scrim * 0.45f),
                    1.00f to tint.copy(alpha = scrim)
                )
            )
        )
    }
}

/**
 * 浮起面板的镜面边缘/高光色。
 */

internal val glassHairline: Color
    get() = if (ThemePalette.darkMode) Color.White.copy(alpha = 0.08f)
    else Color.White.copy(alpha = 0.62f)

/**
 * 悬浮导航胶囊的底色：未开玻璃时用卡片色；否则浅色 #FFFFFF、深色 #1C1E24，
 * α = (透明度-6) 限制在 14..100 后 /100。
 */

internal val navGlassColor: Color
    get() {
        if (!ThemePalette.glassOn) return ThemePalette.card
        // For example, a setting of 30 gives alpha 0.24, 10 is clamped up to 0.14, and 120 is
        // capped at 1.0.
        val pct = (ThemePalette.glassAlphaPct - 6).coerceIn(14, 100)
        val base = if (ThemePalette.darkMode) Color(0xFF1C1E24) else Color.White
        return base.copy(alpha = pct / 100f)
    }
