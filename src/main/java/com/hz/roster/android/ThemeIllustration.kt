/*
 * Draws theme-keyed decorative art into a Compose Canvas, and a card header band built on it.
 * ThemeIllustration runs three endless float animations, a 26 s linear progress, a 3 s breathing
 * pulse and a 6.5 s sway. It passes them as t, b and s to one private DrawScope scene function,
 * chosen by bandMode first and then by themeId. Each scene places its shapes as fractions of the
 * canvas width and of a horizon height, so the art scales with the canvas. The scenes draw only
 * with a single base tint at varying alpha, plus transparent gradient stops. CardIllustrationBand
 * draws the band variant and lays a vertical fade over it.
 */
package com.hz.roster.android

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Per-theme decorative illustration drawn inside a Canvas with infinite
 * ambient motion (slow rotation, drift, breathing), with a paper-pattern
 * fallback for unknown themes.
 *
 * Set [animate] = false to freeze at a static frame.
 */
@Composable
fun ThemeIllustration(
    themeId: String,
    topColor: Color,
    animate: Boolean = true,
    /** band mode: very wide and short strip */
    bandMode: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // All three animations hang off this one transition and are created whether or not animate is
    // set. Freezing only swaps their values at draw time below.
    val infinite = rememberInfiniteTransition(label = "theme")
    // One continuous 0→1 cycle (26s) for slow ambient motion (orbits, drift, rotation).
    val progress by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(26_000, easing = LinearEasing), RepeatMode.Restart),
        label = "progress",
    )
    // Independent fast breathing loop.
    val breathe by infinite.animateFloat(
        0.45f, 1f,
        infiniteRepeatable(tween(3_000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breathe",
    )
    // Independent slow back-and-forth sway.
    val sway by infinite.animateFloat(
        -1f, 1f,
        infiniteRepeatable(tween(6_500, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "sway",
    )

    // The caller's modifier comes first and fillMaxSize is appended, so the canvas takes all the
    // space its parent allows.
    Canvas(modifier = modifier.fillMaxSize()) {
        // The animated values are read inside the draw lambda and only when animate is true.
        // Otherwise fixed mid-range frames are used. With t = 0.25, for example, the planet
        // scene's ring tilt is -18 + 8·sin(π/2) = -10°, and its shooting star is still shown.
        val t = if (animate) progress else 0.25f
        // The frozen 0.8 lies inside the breathe range 0.45..1.
        val b = if (animate) breathe else 0.8f
        // The frozen 0.3 lies inside the sway range -1..1.
        val s = if (animate) sway else 0.3f
        // Pick a contrasting tint for strokes based on the top color
        val tintBase = topColor.luminance().let { l -> if (l > 0.55f) Color(0xFF17251C) else Color.White }
        // Band mode uses the full height; otherwise the scene occupies the top 45%
        val splitY = if (bandMode) size.height else size.height * 0.45f

        // Order matters: bandMode is tested before any theme id, so band mode overrides every
        // theme. Unmatched ids fall through to the static dot grid, which gets no animation
        // values. The band scene receives neither splitY nor s.
        when {
            bandMode -> drawBandScene(themeId, tintBase, t, b)
            themeId == "confess" -> drawBalloonScene(tintBase, splitY, t, b, s)
            themeId == "matcha" -> drawTeaFieldScene(tintBase, splitY, t, b, s)
            themeId == "lilac" -> drawMountainScene(tintBase, splitY, t, b, s)
            themeId == "wander" -> drawPlanetScene(tintBase, splitY, t, b, s)
            themeId == "night" -> drawCubeScene(tintBase, splitY, t, b, s)
            themeId == "peach" -> drawPeachScene(tintBase, splitY, t, b, s)
            themeId == "sand" -> drawDuneScene(tintBase, splitY, t, b, s)
            themeId == "mist" -> drawMistScene(tintBase, splitY, t, b, s)
            else -> drawPaperDots(tintBase, splitY)
        }
    }
}

/**
 * horizon is the scene height passed in as splitY. All x positions scale with the width, and all y
 * positions scale with horizon.
 */
private fun DrawScope.drawPlanetScene(
    base: Color, horizon: Float, t: Float, b: Float, s: Float,
) {
    val w = size.width
    val cx = w * 0.78f
    // With s in -1..1, the planet centre moves between 0.41 and 0.51 of horizon.
    val cy = horizon * (0.46f + 0.05f * s)
    val r = w * 0.20f
    // Stars (twinkle)
    listOf(0.08f to 0.10f, 0.20f to 0.22f, 0.33f to 0.08f, 0.46f to 0.18f,
           0.58f to 0.06f, 0.66f to 0.26f, 0.14f to 0.36f, 0.40f to 0.34f,
           0.92f to 0.20f, 0.86f to 0.38f, 0.28f to 0.30f, 0.52f to 0.30f)
        .forEachIndexed { i, (fx, fy) ->
            val phase = (b + i * 0.13f) % 1f
            // Each star's phase is b shifted by 0.13 per index and wrapped into 0..1, so stars
            // peak at different moments. For b = 0.8 and i = 3, phase is 1.19 % 1 = 0.19, giving
            // alpha 0.4355. Every fourth star (i = 0, 4, 8) gets the larger radius.
            val alpha = 0.35f + 0.45f * phase
            drawCircle(
                base.copy(alpha = alpha * 0.9f),
                radius = if (i % 4 == 0) w * 0.006f else w * 0.0035f,
                center = Offset(w * fx, horizon * fy),
            )
        }
    // Planet body
    drawCircle(base.copy(alpha = 0.10f), radius = r, center = Offset(cx, cy))
    // The outline uses the same radius as the fill above, so it traces the edge of the body.
    drawCircle(base.copy(alpha = 0.16f), radius = r, center = Offset(cx, cy),
        style = Stroke(width = w * 0.0035f))
    // Latitude bands (static)
    for (i in 0 until 3) {
        // The three bands sit at cy - 0.35r, cy and cy + 0.35r.
        val yy = cy - r * 0.35f + i * r * 0.35f
        // Compose measures angles clockwise from 3 o'clock, so 200° to 340° traces only the upper
        // part of each flat ellipse.
        drawArc(
            base.copy(alpha = 0.10f), startAngle = 200f, sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(cx - r * 0.92f, yy - r * 0.2f),
            size = Size(r * 1.84f, r * 0.4f),
            style = Stroke(width = w * 0.004f),
        )
    }
    // Rings: slow oscillating tilt
    val ringTilt = -18f + 8f * sin(t * 2f * Math.PI).toFloat()
    // ringTilt swings between -26° and -10° once per cycle, starting at -18° when t = 0. Both
    // ovals are drawn inside this rotation so they tilt together about the planet centre.
    rotate(degrees = ringTilt, pivot = Offset(cx, cy)) {
        // Inner ring, 3.1r wide and 0.6r tall.
        drawOval(
            base.copy(alpha = 0.22f),
            topLeft = Offset(cx - r * 1.55f, cy - r * 0.30f),
            size = Size(r * 3.1f, r * 0.60f),
            style = Stroke(width = w * 0.008f),
        )
        // Outer ring, wider, taller and fainter than the inner one.
        drawOval(
            base.copy(alpha = 0.12f),
            topLeft = Offset(cx - r * 1.75f, cy - r * 0.38f),
            size = Size(r * 3.5f, r * 0.76f),
            style = Stroke(width = w * 0.005f),
        )
    }
    // Orbiting moon
    val angle = (t * 2f * Math.PI).toFloat()
    // The moon makes one lap per 26 s cycle on an ellipse 2.1r wide and 0.55r tall. At t = 0.25 it
    // sits directly below the centre, since the y axis points down.
    val mx = cx + r * 2.1f * kotlin.math.cos(angle)
    val my = cy + r * 0.55f * kotlin.math.sin(angle)
    drawCircle(base.copy(alpha = 0.18f), radius = w * 0.016f, center = Offset(mx, my))
    // Shooting star (only during the first 45% of the cycle)
    // The star shows only for the first 45% of the 26s cycle, about 11.7s. k rescales that window
    // to 0..1, moving the tail start from 0.05w to 0.40w.
    if (t < 0.45f) {
        val k = t / 0.45f
        val sx0 = w * (0.05f + 0.35f * k)
        // Over the window the tail start falls from 0.12 to 0.34 of horizon.
        val sy0 = horizon * (0.12f + 0.22f * k)
        val len = w * 0.16f
        // The gradient runs along the same segment as the line, with a slope of 0.42, going from
        // transparent at the tail to 0.55 alpha at the lower-right head.
        drawLine(
            Brush.linearGradient(
                listOf(Color.Transparent, base.copy(alpha = 0.55f)),
                Offset(sx0, sy0), Offset(sx0 + len, sy0 + len * 0.42f),
            ),
            Offset(sx0, sy0), Offset(sx0 + len, sy0 + len * 0.42f),
            strokeWidth = w * 0.005f,
        )
    }
}

/**
 * Only the cloud x positions follow t. The big balloon and the small balloons follow s, and the
 * skyline and windows follow b.
 */
private fun DrawScope.drawBalloonScene(
    base: Color, horizon: Float, t: Float, b: Float, s: Float,
) {
    val w = size.width
    // Clouds drifting slowly (x offset driven by t)
    fun cloud(x0: Float, yFrac: Float, scale: Float, alpha: Float) {
        // For x0 = 0.06 at t = 0.5, (0.11 % 1.15) - 0.08 = 0.03, so cx = 0.03w. With the x0 values
        // passed below, the sum stays under 1.15. Each cloud therefore moves right by 0.10w per
        // cycle and returns when t restarts.
        val cx = w * ((x0 + t * 0.10f) % 1.15f - 0.08f)
        val cy = horizon * yFrac
        // The cloud radius scales with width and with the per-cloud scale factor.
        val rr = w * 0.075f * scale
        // The cloud is three overlapping ovals: a wide flat base, a taller middle puff, and a
        // right-hand puff, each with a slightly different alpha.
        drawOval(base.copy(alpha = alpha * 0.75f), topLeft = Offset(cx - rr * 1.35f, cy - rr * 0.45f), size = Size(rr * 2.7f, rr * 0.9f))
        drawOval(base.copy(alpha = alpha), topLeft = Offset(cx - rr * 0.80f, cy - rr * 0.85f), size = Size(rr * 1.7f, rr * 1.35f))
        drawOval(base.copy(alpha = alpha * 0.9f), topLeft = Offset(cx - rr * 0.10f, cy - rr * 0.55f), size = Size(rr * 1.4f, rr * 1.05f))
    }
    cloud(0.06f, 0.18f, 1.0f, 0.11f)
    cloud(0.52f, 0.10f, 0.78f, 0.09f)
    cloud(0.34f, 0.40f, 1.25f, 0.07f)
    // Big hot-air balloon (gently bobbing)
    val bob = horizon * 0.035f * s
    val bx = w * 0.27f
    // bob shifts the balloon by up to ±3.5% of horizon as s sways.
    val by = horizon * 0.38f + bob
    val bw = w * 0.15f
    // The envelope is 1.24 times as tall as it is wide.
    val bh = bw * 1.24f
    // Shadow
    drawOval(base.copy(alpha = 0.06f),
        topLeft = Offset(bx - bw * 0.35f, by + bh * 0.62f), size = Size(bw * 0.70f, bw * 0.16f))
    // Envelope
    drawOval(base.copy(alpha = 0.11f), topLeft = Offset(bx - bw / 2, by - bh / 2), size = Size(bw, bh))
    // The radial highlight is centred up and to the left of the envelope centre, so the lit side
    // reads as upper-left.
    drawOval(
        Brush.radialGradient(listOf(base.copy(alpha = 0.22f), Color.Transparent),
            Offset(bx - bw * 0.18f, by - bh * 0.22f), bw * 0.62f),
        topLeft = Offset(bx - bw / 2, by - bh / 2), size = Size(bw, bh),
    )
    // Vertical panels
    for (i in -1..1) {
        // The panel centres sit at -0.22, 0 and +0.22 of the envelope width. A 180° sweep from 90°
        // draws the left half of each narrow ellipse.
        val px0 = bx + i * bw * 0.22f
        drawArc(base.copy(alpha = 0.15f), startAngle = 90f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(px0 - bw * 0.24f, by - bh / 2), size = Size(bw * 0.48f, bh),
            style = Stroke(width = w * 0.0032f))
    }
    // The outline is drawn after the panels, so it sits on top of their ends.
    drawOval(base.copy(alpha = 0.26f), topLeft = Offset(bx - bw / 2, by - bh / 2),
        size = Size(bw, bh), style = Stroke(width = w * 0.0045f))
    // The basket top is at 0.44bh below centre while the envelope ends at 0.5bh, so the basket
    // slightly overlaps the envelope bottom.
    val basketTop = by + bh * 0.44f
    // Fill first, then the same rectangle outlined at a higher alpha.
    drawRect(base.copy(alpha = 0.22f),
        topLeft = Offset(bx - bw * 0.17f, basketTop), size = Size(bw * 0.34f, bw * 0.21f))
    drawRect(base.copy(alpha = 0.26f),
        topLeft = Offset(bx - bw * 0.17f, basketTop), size = Size(bw * 0.34f, bw * 0.21f),
        style = Stroke(width = w * 0.0028f))
    // Basket ropes
    for (xf in listOf(-0.15f, 0f, 0.15f)) {
        // Each rope runs from 0.32bh below centre to the basket top. The end x is multiplied by
        // 1.05, so the outer ropes splay slightly outward.
        drawLine(base.copy(alpha = 0.20f),
            Offset(bx + bw * xf, by + bh * 0.32f),
            Offset(bx + bw * xf * 1.05f, basketTop), strokeWidth = w * 0.0026f)
    }
    // Small balloons (swaying)
    listOf(Triple(0.62f, 0.16f, 0.055f), Triple(0.86f, 0.26f, 0.040f), Triple(0.50f, 0.30f, 0.032f))
        .forEach { (fx, fy, fr) ->
            val py = horizon * fy + horizon * 0.01f * s
            // The small balloons sway only ±1% of horizon, far less than the big one.
            drawCircle(base.copy(alpha = 0.10f), radius = w * fr, center = Offset(w * fx, py))
            drawCircle(base.copy(alpha = 0.16f), radius = w * fr, center = Offset(w * fx, py),
                style = Stroke(width = w * 0.0022f))
        }
    // City skyline silhouette + flickering windows
    val sky = horizon * 0.96f
    // (startX, width, height) as fractions of width / scene height
    data class B(val x: Float, val bwFrac: Float, val hFrac: Float)
    // The buildings stand on a baseline at 0.96 of horizon and rise by hFrac of horizon.
    val blocks = listOf(
        B(0.02f, 0.10f, 0.26f), B(0.11f, 0.07f, 0.18f), B(0.19f, 0.09f, 0.32f),
        B(0.29f, 0.06f, 0.21f), B(0.36f, 0.10f, 0.28f), B(0.47f, 0.07f, 0.20f),
        B(0.55f, 0.09f, 0.30f), B(0.65f, 0.06f, 0.23f), B(0.72f, 0.10f, 0.27f),
        B(0.83f, 0.08f, 0.20f), B(0.92f, 0.09f, 0.25f),
    )
    for (blk in blocks) {
        /**
         * The building alpha pulses only slightly with b, from 0.064 to 0.075.
         */
        drawRect(base.copy(alpha = 0.055f + 0.02f * b),
            topLeft = Offset(w * blk.x, sky - horizon * blk.hFrac),
            size = Size(w * blk.bwFrac, horizon * blk.hFrac))
    }
    // Flickering window lights
    blocks.forEachIndexed { i, blk ->
        if (i % 2 == 0) {
            // Only even-indexed blocks get a window, 6 of the 11. All windows share the same b, so
            // they pulse together, between 0.259 and 0.38 alpha.
            val wa = 0.16f + 0.22f * b
            drawCircle(base.copy(alpha = wa), radius = w * 0.0034f,
                center = Offset(w * (blk.x + blk.bwFrac * 0.42f),
                    sky - horizon * blk.hFrac * 0.62f))
        }
    }
}

/**
 * The layers are painted back to front, far, then mid, then near, so nearer fills cover farther
 * ones. The moon halo is the only element that follows t.
 */
private fun DrawScope.drawMountainScene(
    base: Color, horizon: Float, t: Float, b: Float, s: Float,
) {
    val w = size.width
    // Static far mountains with snow caps
    run {
        // The far range is closed down to the horizon line so it can be filled.
        val far = Path().apply {
            moveTo(0f, horizon * 0.74f)
            lineTo(w * 0.16f, horizon * 0.40f)
            lineTo(w * 0.30f, horizon * 0.62f)
            lineTo(w * 0.46f, horizon * 0.32f)
            lineTo(w * 0.62f, horizon * 0.60f)
            lineTo(w * 0.78f, horizon * 0.38f)
            lineTo(w * 0.92f, horizon * 0.62f)
            lineTo(w, horizon * 0.50f)
            lineTo(w, horizon); lineTo(0f, horizon); close()
        }
        drawPath(far, base.copy(alpha = 0.045f))
        // The ridge repeats the far vertices without closing, so the stroke outlines only the
        // skyline and not the sides or bottom.
        val farRidge = Path().apply {
            moveTo(0f, horizon * 0.74f)
            lineTo(w * 0.16f, horizon * 0.40f)
            lineTo(w * 0.30f, horizon * 0.62f)
            lineTo(w * 0.46f, horizon * 0.32f)
            lineTo(w * 0.62f, horizon * 0.60f)
            lineTo(w * 0.78f, horizon * 0.38f)
            lineTo(w * 0.92f, horizon * 0.62f)
            lineTo(w, horizon * 0.50f)
        }
        drawPath(farRidge, base.copy(alpha = 0.16f), style = Stroke(width = w * 0.0035f))
        // Snowcaps
        for ((px, py) in listOf(0.46f to 0.32f, 0.78f to 0.38f)) {
            val cap = Path().apply {
                moveTo(w * px, horizon * py)
                lineTo(w * (px + 0.045f), horizon * (py + 0.085f))
                lineTo(w * (px - 0.045f), horizon * (py + 0.085f)); close()
            }
            drawPath(cap, base.copy(alpha = 0.22f))
        }
    }
    // Mid mountains
    val mid = Path().apply {
        // The mid layer is filled only, with no ridge stroke.
        moveTo(0f, horizon * 0.88f)
        lineTo(w * 0.14f, horizon * 0.62f)
        lineTo(w * 0.34f, horizon * 0.80f)
        lineTo(w * 0.52f, horizon * 0.58f)
        lineTo(w * 0.72f, horizon * 0.80f)
        lineTo(w * 0.88f, horizon * 0.64f)
        lineTo(w, horizon * 0.76f)
        lineTo(w, horizon); lineTo(0f, horizon); close()
    }
    drawPath(mid, base.copy(alpha = 0.075f))
    // Near mountains with outlined ridge
    val near = Path().apply {
        // The near range starts at 1.02 of horizon, just below the closing line, so its left slope
        // runs off the bottom of the scene.
        moveTo(0f, horizon * 1.02f)
        lineTo(w * 0.22f, horizon * 0.72f)
        lineTo(w * 0.40f, horizon * 0.92f)
        lineTo(w * 0.58f, horizon * 0.68f)
        lineTo(w * 0.76f, horizon * 0.90f)
        lineTo(w * 0.90f, horizon * 0.76f)
        lineTo(w, horizon * 0.86f)
        lineTo(w, horizon); lineTo(0f, horizon); close()
    }
    drawPath(near, base.copy(alpha = 0.11f))
    // Same vertices as the near fill, left open so only the ridge is stroked.
    val nearRidge = Path().apply {
        moveTo(0f, horizon * 1.02f)
        lineTo(w * 0.22f, horizon * 0.72f)
        lineTo(w * 0.40f, horizon * 0.92f)
        lineTo(w * 0.58f, horizon * 0.68f)
        lineTo(w * 0.76f, horizon * 0.90f)
        lineTo(w * 0.90f, horizon * 0.76f)
        lineTo(w, horizon * 0.86f)
    }
    drawPath(nearRidge, base.copy(alpha = 0.20f), style = Stroke(width = w * 0.004f))
    // Sparkle stars (gentle pulse)
    listOf(0.14f to 0.14f, 0.36f to 0.09f, 0.64f to 0.16f, 0.88f to 0.10f)
        .forEachIndexed { i, (fx, fy) ->
            val phase = (b + i * 0.22f) % 1f
            // The half-length of each arm grows from 0.008w to 0.018w with the wrapped phase.
            // Alpha follows the same phase.
            val len = w * (0.008f + 0.010f * phase)
            val px = w * fx; val py = horizon * fy
            val c = base.copy(alpha = 0.28f + 0.5f * phase)
            drawLine(c, Offset(px - len, py), Offset(px + len, py), strokeWidth = w * 0.0024f)
            drawLine(c, Offset(px, py - len), Offset(px, py + len), strokeWidth = w * 0.0024f)
        }
    // Moonlight halo swaying sideways with t
    run {
        // The halo centre swings between 0.43w and 0.67w over one cycle.
        val mx = w * (0.55f + 0.12f * sin(2 * Math.PI * t).toFloat())
        drawCircle(
            Brush.radialGradient(listOf(base.copy(alpha = 0.09f), Color.Transparent),
                Offset(mx, horizon * 0.26f), w * 0.30f),
            radius = w * 0.30f, center = Offset(mx, horizon * 0.26f),
        )
    }
}

/**
 * The tile grid is followed by four leaves. The tiles bob with t and the leaf size follows b.
 */
private fun DrawScope.drawTeaFieldScene(
    base: Color, horizon: Float, t: Float, b: Float, s: Float,
) {
    val w = size.width
    // Isometric tile field — tiles gently bob
    val rows = 4
    // There are 24 tiles in total, 4 rows by 6 columns.
    val cols = 6
    // Each tile spans 1.84tw across but columns step by only tw, so neighbouring diamonds overlap.
    val tw = w * 0.115f
    val th = tw * 0.46f
    val originY = horizon * 0.34f
    // Rows step by 1.55th, so each row's diamonds clear the row above.
    val rowStep = th * 1.55f
    for (r in 0 until rows) {
        for (c in 0 until cols) {
            // Odd rows shift by half a tile width to stagger the field.
            val offsetX = if (r % 2 == 0) 0f else tw * 0.5f
            // The field starts 0.04w left of the edge. The last column ends near 0.75w on even
            // rows and 0.80w on odd rows.
            val x = -w * 0.04f + c * tw + offsetX
            val y = originY + r * rowStep
            // This local breathe is driven by t, not b. Its phase grows by 0.7 per row and 0.35
            // per column, so a ripple moves across the grid with amplitude ±0.4% of horizon.
            val breathe = (kotlin.math.sin(2 * t * Math.PI + (r * 0.7f + c * 0.35f))).toFloat() * horizon * 0.004f
            val path = Path().apply {
                moveTo(x, y + breathe)
                lineTo(x + tw * 0.92f, y + breathe - th * 0.5f)
                lineTo(x + tw * 1.84f, y + breathe)
                lineTo(x + tw * 0.92f, y + breathe + th * 0.5f)
                close()
            }
            // Alternating alphas give the field a checkerboard look.
            val isEven = (r + c) % 2 == 0
            drawPath(path, base.copy(alpha = if (isEven) 0.10f else 0.065f))
            drawPath(path, base.copy(alpha = 0.16f), style = Stroke(width = w * 0.0022f))
        }
    }
    // Floating tea leaves (gently breathing)
    for ((i, pos) in listOf(0.12f to 0.14f, 0.40f to 0.08f, 0.68f to 0.18f, 0.90f to 0.12f).withIndex()) {
        val lx = w * pos.first; val ly = horizon * pos.second
        // The leaf half-length grows with b, from about 0.030w to 0.033w.
        val sz = w * (0.028f + 0.005f * b)
        // The leaf angles are -30°, -12°, 6° and 24° for indices 0 to 3.
        val rot = -30f + i * 18f
        rotate(rot, Offset(lx, ly)) {
            drawOval(base.copy(alpha = 0.14f), topLeft = Offset(lx - sz, ly - sz * 0.4f), size = Size(sz * 2, sz * 0.8f))
        }
    }
}

/**
 * The scene is static; none of its drawing reads t, b or s.
 */
private fun DrawScope.drawDuneScene(
    base: Color, horizon: Float, t: Float, b: Float, s: Float,
) {
    val w = size.width
    // Big sun
    val sx = w * 0.76f; val sy = horizon * 0.26f
    // The glow fades through three stops, from 0.26 to 0.04 alpha and then transparent, over
    // 0.24w.
    drawCircle(
        Brush.radialGradient(
            listOf(base.copy(alpha = 0.26f), base.copy(alpha = 0.04f), Color.Transparent),
            Offset(sx, sy), w * 0.24f,
        ),
        radius = w * 0.24f, center = Offset(sx, sy),
    )
    // A solid disc sits over the glow's centre.
    drawCircle(base.copy(alpha = 0.18f), radius = w * 0.055f, center = Offset(sx, sy))
    // Layered dunes
    listOf(0.62f, 0.78f, 0.94f).forEachIndexed { i, baseY ->
        val path = Path().apply {
            // Each layer index i has a baseline baseY of 0.62, 0.78 or 0.94 of horizon.
            moveTo(0f, horizon * baseY)
            // dune waves across width
            val mid = w / 3f
            var x = 0f
            // The loop runs while x <= w, so the humps cover at least the full width.
            while (x <= w) {
                // The control point sits 0.11 - 0.012i above baseY, and a quadratic curve rises
                // halfway to it. For i = 0 the control is at 0.51 and the crest at 0.565 of
                // horizon.
                quadraticTo(x + mid / 2f, horizon * (baseY - 0.11f + i * 0.012f), x + mid, horizon * baseY)
                x += mid
            }
            // The curve is closed down to the horizon so the dune fills below its crest line.
            lineTo(w, horizon); lineTo(0f, horizon); close()
        }
        // Alpha rises with the index, 0.05, 0.08, 0.11, so nearer dunes look darker.
        drawPath(path, base.copy(alpha = 0.05f + 0.03f * i))
        // Ridge highlight
        val ridge = Path().apply {
            // Same curve as the fill, left open so only the crest is stroked.
            moveTo(0f, horizon * baseY)
            val mid = w / 3f
            var x = 0f
            while (x <= w) {
                quadraticTo(x + mid / 2f, horizon * (baseY - 0.11f + i * 0.012f), x + mid, horizon * baseY)
                x += mid
            }
        }
        drawPath(ridge, base.copy(alpha = 0.16f), style = Stroke(width = w * 0.0032f))
        // Ripples
        for (rr in 1..2) {
            // Each ripple repeats the dune curve shifted down by 0.028 or 0.056 of horizon.
            val ripPath = Path().apply {
                moveTo(0f, horizon * (baseY + rr * 0.028f))
                val mid = w / 3f
                var x = 0f
                while (x <= w) {
                    quadraticTo(x + mid / 2f, horizon * (baseY - 0.11f + i * 0.012f + rr * 0.028f), x + mid, horizon * (baseY + rr * 0.028f))
                    x += mid
                }
            }
            drawPath(ripPath, base.copy(alpha = 0.06f), style = Stroke(width = w * 0.0022f))
        }
    }
}

/**
 * The dots are static and ignore the theme's animation values.
 */
private fun DrawScope.drawPaperDots(base: Color, horizon: Float) {
    val w = size.width
    // The grid has 8 columns and 5 rows, 40 dots in total.
    val cols = 8
    val rows = 5
    for (r in 0 until rows) {
        for (c in 0 until cols) {
            // The dots sit at cell centres. With c = 0 the x position is 0.0625w, and with r = 0
            // the y position is 0.1 of horizon.
            drawCircle(
                base.copy(alpha = 0.06f),
                radius = w * 0.0035f,
                center = Offset(w * ((c + 0.5f) / cols), horizon * ((r + 0.5f) / rows)),
            )
        }
    }
}

/**
 * Each cube bobs on its own phase, and all cubes share the same small sway.
 */
private fun DrawScope.drawCubeScene(
    base: Color, horizon: Float, t: Float, b: Float, s: Float,
) {
    val w = size.width
    // Soft nebula glow
    drawCircle(
        Brush.radialGradient(
            listOf(base.copy(alpha = 0.10f), Color.Transparent),
            Offset(w * 0.25f, horizon * 0.22f), w * 0.34f),
        radius = w * 0.34f, center = Offset(w * 0.25f, horizon * 0.22f),
    )
    // Isometric cubes, each bobbing on its own phase
    data class Cube(val cx: Float, val cy: Float, val r: Float, val phase: Float)
    // cx and cy are fractions of width and horizon, r is a fraction of width, and phase is a
    // fraction of a full turn.
    val cubes = listOf(
        Cube(0.20f, 0.30f, 0.085f, 0.0f),
        Cube(0.44f, 0.16f, 0.060f, 0.35f),
        Cube(0.66f, 0.34f, 0.100f, 0.65f),
        Cube(0.86f, 0.20f, 0.055f, 0.20f),
        Cube(0.30f, 0.56f, 0.050f, 0.80f),
        Cube(0.74f, 0.60f, 0.040f, 0.50f),
    )
    for (cube in cubes) {
        // phase·6.28 is close to a full turn in radians, offsetting each cube's bob. The bob
        // amplitude is ±1.2% of horizon.
        val bob = (kotlin.math.sin(2 * t * Math.PI + cube.phase * 6.28f)).toFloat() * horizon * 0.012f
        // s adds a shared drift of ±0.4% of horizon on top of each bob.
        val cx = w * cube.cx; val cy = horizon * cube.cy + bob + horizon * 0.004f * s
        val r = w * cube.r
        // Top face
        val top = Path().apply {
            // The top rhombus spans from cy - 0.95r to cy + 0.35r.
            moveTo(cx, cy - r * 0.95f)
            lineTo(cx + r, cy - r * 0.30f)
            lineTo(cx, cy + r * 0.35f)
            lineTo(cx - r, cy - r * 0.30f)
            close()
        }
        drawPath(top, base.copy(alpha = 0.16f))
        // Left face darker
        val left = Path().apply {
            // The left face hangs from the top face's left and bottom corners down to cy + 1.45r.
            moveTo(cx - r, cy - r * 0.30f)
            lineTo(cx, cy + r * 0.35f)
            lineTo(cx, cy + r * 1.45f)
            lineTo(cx - r, cy + r * 0.80f)
            close()
        }
        drawPath(left, base.copy(alpha = 0.09f))
        // Right face darkest
        val right = Path().apply {
            // The right face mirrors the left face.
            moveTo(cx + r, cy - r * 0.30f)
            lineTo(cx, cy + r * 0.35f)
            lineTo(cx, cy + r * 1.45f)
            lineTo(cx + r, cy + r * 0.80f)
            close()
        }
        // The alphas fall from top 0.16 to left 0.09 to right 0.05, which gives the shading.
        drawPath(right, base.copy(alpha = 0.05f))
        // Only the top face gets an outline, drawn last so it stays visible over the side faces.
        drawPath(top, base.copy(alpha = 0.20f), style = Stroke(width = w * 0.0028f))
    }
    // Twinkling sparkles
    listOf(
        0.10f to 0.14f, 0.34f to 0.42f, 0.52f to 0.28f, 0.78f to 0.10f, 0.92f to 0.40f, 0.16f to 0.52f,
    ).forEachIndexed { i, (fx, fy) ->
        val ph = (b + i * 0.17f) % 1f
        // The sparkles pulse from 0.20 to 0.55 alpha with a wrapped phase offset of 0.17 per
        // index.
        drawCircle(base.copy(alpha = 0.20f + 0.35f * ph), radius = w * 0.0032f,
            center = Offset(w * fx, horizon * fy))
    }
}

/**
 * The fog band offsets follow t, and the bottom vignette follows b.
 */
private fun DrawScope.drawMistScene(
    base: Color, horizon: Float, t: Float, b: Float, s: Float,
) {
    val w = size.width
    // Drifting fog bands (x offset driven by t)
    fun band(yFrac: Float, heightFrac: Float, alpha: Float, drift: Float) {
        // dx ranges over ±0.15w. For drift 0.75 at t = 0.5, 1.25 % 1 = 0.25, so dx = -0.075w. When
        // drift + t wraps past 1, the band jumps from +0.15w to -0.15w.
        val dx = (((drift + t) % 1f) - 0.5f) * w * 0.30f
        // Each band starts 0.2w left of the edge and runs to 1.2w, so its ends stay off-screen
        // while it drifts.
        val path = Path().apply {
            moveTo(-w * 0.2f + dx, horizon * yFrac)
            // The waves are a quarter of the width wide.
            val step = w / 4f
            var x = -w * 0.2f + dx
            while (x <= w * 1.2f + dx) {
                val yOff = horizon * yFrac
                val amp = horizon * heightFrac
                // The control point sits heightFrac above the band line, so each wave crest rises
                // half that.
                quadraticTo(x + step / 2f, yOff - amp, x + step, horizon * yFrac)
                x += step
            }
            // The band closes along a bottom edge 0.6·heightFrac below its line, giving it
            // thickness.
            lineTo(w * 1.2f + dx, horizon * (yFrac + heightFrac * 0.6f))
            lineTo(-w * 0.2f + dx, horizon * (yFrac + heightFrac * 0.6f))
            close()
        }
        drawPath(path, base.copy(alpha = alpha))
    }
    // The drift values are spaced 0.25 apart, so the four bands sit at different offsets at any
    // moment.
    band(0.24f, 0.055f, 0.10f, 0.0f)
    band(0.42f, 0.045f, 0.13f, 0.25f)
    band(0.60f, 0.070f, 0.07f, 0.5f)
    band(0.78f, 0.050f, 0.11f, 0.75f)
    // Breathing vignette at bottom
    drawRect(
        Brush.verticalGradient(listOf(Color.Transparent, base.copy(alpha = 0.05f * b))),
        topLeft = Offset(0f, horizon * 0.5f), size = Size(w, horizon * 0.5f),
    )
}

/** Landscape band variant — wide and short. */
private fun DrawScope.drawBandScene(themeId: String, base: Color, t: Float, b: Float) {
    // The band scenes use the full canvas height h rather than a horizon.
    val w = size.width
    val h = size.height

    // Only four theme ids have their own band art; every other id, including unknown ones, gets
    // the soft ovals.
    when (themeId) {
        "confess" -> {
            // Drifting clouds
            val drift = (t * 0.06f) % 0.06f
            // Two overlapping ovals make each cloud, scaled by sc in both axes.
            fun cloud(cx: Float, cy: Float, sc: Float) {
                drawOval(base.copy(alpha = 0.18f), topLeft = Offset(w * cx - w * 0.05f * sc, h * cy - h * 0.10f * sc), size = Size(w * 0.10f * sc, h * 0.20f * sc))
                drawOval(base.copy(alpha = 0.14f), topLeft = Offset(w * cx - w * 0.02f * sc, h * cy - h * 0.18f * sc), size = Size(w * 0.08f * sc, h * 0.28f * sc))
            }
            // For t in 0..1, drift equals t·0.06, so the clouds move right by up to 0.06w per
            // cycle.
            cloud(0.2f + drift, 0.55f, 1.0f)
            cloud(0.68f + drift, 0.42f, 0.8f)
        }
        "lilac" -> {
            // An open polyline traces the mountain ridge.
            val path1 = Path().apply {
                moveTo(0f, h * 0.92f)
                lineTo(w * 0.14f, h * 0.40f)
                lineTo(w * 0.28f, h * 0.74f)
                lineTo(w * 0.44f, h * 0.28f)
                lineTo(w * 0.60f, h * 0.72f)
                lineTo(w * 0.76f, h * 0.36f)
                lineTo(w * 0.90f, h * 0.70f)
                lineTo(w * 1.00f, h * 0.52f)
            }
            drawPath(path1, base.copy(alpha = 0.22f), style = Stroke(width = w * 0.004f))
            // Filling an open path closes it implicitly. The faint fill covers the area between
            // the ridge and the chord from (0, 0.92h) to (w, 0.52h).
            drawPath(path1, base.copy(alpha = 0.05f))
            // star
            val cx = w * 0.86f; val cy = h * 0.22f
            // The star's arm length scales with 0.6 + 0.6b, from 0.87 to 1.2 times 0.012w.
            val len = w * 0.012f * (0.6f + 0.6f * b)
            drawLine(base.copy(alpha = 0.5f), Offset(cx - len, cy), Offset(cx + len, cy), strokeWidth = w * 0.003f)
            drawLine(base.copy(alpha = 0.5f), Offset(cx, cy - len), Offset(cx, cy + len), strokeWidth = w * 0.003f)
        }
        "wander" -> {
            // Stars + orbit arc
            listOf(0.08f to 0.32f, 0.22f to 0.68f, 0.38f to 0.26f, 0.55f to 0.62f, 0.72f to 0.34f, 0.88f to 0.70f)
                .forEachIndexed { i, (fx, fy) ->
                    val a = 0.25f + 0.5f * ((b + i * 0.19f) % 1f)
                    // Stars 0 and 3 get the larger radius. Alpha ranges from 0.25 to 0.75 before
                    // the 0.85 factor.
                    drawCircle(base.copy(alpha = a * 0.85f), radius = if (i % 3 == 0) w * 0.008f else w * 0.005f, center = Offset(w * fx, h * fy))
                }
            // The arc's oval spans 0.60w to 1.15w and -0.10h to 1.5h, so it reaches past the right
            // and top edges.
            drawArc(
                base.copy(alpha = 0.22f), startAngle = 200f, sweepAngle = 130f, useCenter = false,
                topLeft = Offset(w * 0.60f, -h * 0.10f), size = Size(w * 0.55f, h * 1.6f),
                style = Stroke(width = w * 0.004f),
            )
        }
        "night" -> {
            // Floating cubes in band
            fun bandCube(cx: Float, cy: Float, r: Float, alpha: Float) {
                // cx and cy are fractions of the band, but r arrives already in pixels, scaled by
                // w at each call below.
                val top = Path().apply {
                    moveTo(w * cx, h * cy - r)
                    lineTo(w * cx + r * 0.9f, h * cy - r * 0.35f)
                    lineTo(w * cx, h * cy + r * 0.3f)
                    lineTo(w * cx - r * 0.9f, h * cy - r * 0.35f)
                    close()
                }
                // Each bandCube shades its faces at alpha × 1, × 0.55 and × 0.3 for top, left and
                // right.
                drawPath(top, base.copy(alpha = alpha))
                val left = Path().apply {
                    moveTo(w * cx - r * 0.9f, h * cy - r * 0.35f)
                    lineTo(w * cx, h * cy + r * 0.3f)
                    lineTo(w * cx, h * cy + r * 1.1f)
                    lineTo(w * cx - r * 0.9f, h * cy + r * 0.45f)
                    close()
                }
                drawPath(left, base.copy(alpha = alpha * 0.55f))
                val right = Path().apply {
                    moveTo(w * cx + r * 0.9f, h * cy - r * 0.35f)
                    lineTo(w * cx, h * cy + r * 0.3f)
                    lineTo(w * cx, h * cy + r * 1.1f)
                    lineTo(w * cx + r * 0.9f, h * cy + r * 0.45f)
                    close()
                }
                drawPath(right, base.copy(alpha = alpha * 0.3f))
            }
            bandCube(0.18f, 0.45f, w * 0.045f, 0.20f)
            bandCube(0.52f, 0.30f, w * 0.030f, 0.15f)
            bandCube(0.80f, 0.52f, w * 0.038f, 0.18f)
        }
        else -> {
            // Soft wave dots for all other themes
            listOf(0.15f, 0.45f, 0.75f, 0.95f).forEachIndexed { i, fx ->
                val cy = h * (0.30f + (i % 2) * 0.40f)
                // The ovals alternate between 0.30h and 0.70h. Alpha varies from 0.10 to 0.14 on a
                // wrapped, staggered phase.
                drawOval(
                    base.copy(alpha = 0.10f + 0.04f * ((b + i * 0.20f) % 1f)),
                    topLeft = Offset(w * fx - w * 0.07f, cy - h * 0.16f),
                    size = Size(w * 0.14f, h * 0.32f),
                )
            }
        }
    }
}

/**
 * The blobs circle with t, their glow follows b, and the outlined orb is fixed.
 */
private fun DrawScope.drawPeachScene(
    base: Color, horizon: Float, t: Float, b: Float, s: Float,
) {
    val w = size.width
    // Drifting orbs (slow circular path)
    data class Blob(val x: Float, val y: Float, val r: Float, val phase: Float)
    listOf(
        Blob(0.22f, 0.26f, 0.26f, 0.0f),
        Blob(0.70f, 0.16f, 0.20f, 0.4f),
        Blob(0.52f, 0.52f, 0.30f, 0.7f),
    ).forEach { blob ->
        val dx = w * 0.03f * cos(2 * t * Math.PI + blob.phase * 6.28f).toFloat()
        /**
         * dx uses cos and dy uses sin of the same angle, so each blob circles once per cycle. The
         * path is 0.03w across and 0.03 of horizon down, offset by the blob's phase.
         */
        val dy = horizon * 0.03f * sin(2 * t * Math.PI + blob.phase * 6.28f).toFloat()
        val cx = w * blob.x + dx; val cy = horizon * blob.y + dy
        /**
         * The radii are large, 0.20w to 0.30w, so the soft glows overlap.
         */
        val r = w * blob.r
        /**
         * The glow alpha at the centre rises from 0.1125 to 0.14 as b breathes.
         */
        drawCircle(
            Brush.radialGradient(listOf(base.copy(alpha = 0.09f + 0.05f * b), Color.Transparent), Offset(cx, cy), r),
            radius = r, center = Offset(cx, cy),
        )
    }
    // Static outlined orb
    drawCircle(base.copy(alpha = 0.10f), radius = w * 0.16f, center = Offset(w * 0.84f, horizon * 0.42f),
        style = Stroke(width = w * 0.003f))
}

/**
 * List-card hero band. Sits behind the card's content at the top, with a
 * gradient that fades to the card surface so it feels organic.
 */
@Composable
fun CardIllustrationBand(
    themeId: String,
    topColor: Color,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
) {
    // The card colour is read here and used as the last gradient stop.
    val card = appCard
    // The top corners are clipped to 8 dp, so the illustration and its fade stay inside the card's
    // rounded top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
    ) {
        // The illustration is drawn first, animated, and fills the Box through its own
        // fillMaxSize. The overlay Box after it draws on top. The overlay runs from topColor at
        // 0.18 alpha, to transparent at 55% of the height, to the card colour at the bottom edge.
        ThemeIllustration(themeId, topColor, bandMode = true)
        // Fade the illustration into the card surface below
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.00f to topColor.copy(alpha = 0.18f),
                        0.55f to Color.Transparent,
                        1.00f to card,
                    )
                )
        )
    }
}
