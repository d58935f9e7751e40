/*
 * Plays a one-shot festive overlay lasting about 3.6 seconds. A frame-clock loop advances an
 * elapsed-seconds state, and a single Canvas redraws from it an ambient tint, a layer of drifting
 * sparks and bokeh, and a layer of falling festival pieces, while a banner card slides in on top.
 * The particle list is built once per festival id from fixed random seeds, so a festival gets the
 * same layout on every run. Pieces are drawn by drawEggElement, which picks a shape by its type
 * string and scales the shared unit paths at the end of the file. When the clock reaches the
 * duration, onDone is called and the canvas's fade factor has hit zero, so nothing more is drawn.
 */
package com.hz.roster.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

// Particles below this fraction of the screen height are drawn dimmer.
private const val DIM_FROM_RATIO = 0.406f
/**
 * Total run time in seconds; the frame loop calls onDone once elapsed time reaches it, and the
 * fade factor reaches zero at that same moment.
 */
private const val DURATION_SEC = 3.6f
/**
 * From here to DURATION_SEC every layer fades linearly; for example at 3.325 s the factor is (3.6
 * − 3.325) / 0.55 = 0.5.
 */
private const val FADE_START_SEC = 3.05f

@Composable
fun FestivalEggOverlay(fest: FestivalEgg.Fest, onDone: () -> Unit) {
    // Elapsed seconds since the first frame, keyed on fest.id so a different festival restarts
    // from zero; it is read only inside the Canvas draw block, so per-frame updates redraw the
    // canvas without recomposing the overlay.
    val time = remember(fest.id) { mutableFloatStateOf(0f) }

    LaunchedEffect(fest.id) {
        // The first frame's time is the zero point, so the animation starts with the first drawn
        // frame rather than when the effect launches.
        val first = withFrameNanos { it }
        while (true) {
            // Suspends once per frame, so the loop advances at display rate and stops if the
            // effect is cancelled, as when the overlay leaves composition or fest.id changes.
            val now = withFrameNanos { it }
            // Frame times are in nanoseconds; dividing by 1e9 gives seconds as a float.
            val seconds = (now - first) / 1_000_000_000f
            time.floatValue = seconds
            if (seconds >= DURATION_SEC) {
                // The return right after ends the effect, so onDone is not called again on later
                // frames.
                onDone()
                return@LaunchedEffect
            }
        }
    }

    // Depends only on the fixed seeds and fest.pieces, not on screen size; width, height and
    // density are applied at draw time.
    val particles = remember(fest.id) { buildParticles(fest) }

    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            val t = time.floatValue
            // Fade factor g: 1 up to FADE_START_SEC, then falling linearly to 0 at DURATION_SEC,
            // clamped so later frames give 0 rather than a negative alpha.
            val g = if (t <= FADE_START_SEC) 1f else ((DURATION_SEC - t) / (DURATION_SEC - FADE_START_SEC)).coerceIn(0f, 1f)
            // Once faded out nothing is drawn, which also covers any frames after onDone.
            if (g <= 0f) return@Canvas

            drawAmbient(fest, g)

            val w = size.width
            val h = size.height
            // Y threshold in pixels for the dimming described by DIM_FROM_RATIO.
            val dimY = h * DIM_FROM_RATIO
            // Pixels per dp, used to scale particle sizes and sway; the vertical travel offsets
            // below are raw pixels.
            val dpx = density

            // Background sparks and bokeh
            for (p in particles) {
                if (!p.background) continue
                // Particle-local time, held at zero until its delay has passed.
                val lt = max(t - p.delay, 0f)
                // Fraction of the fall cycle; taking it modulo 1.2 rather than 1 leaves a stretch
                // below the screen before the particle wraps to the top, and phase staggers
                // particles so they don't move in step.
                val f = (lt * p.speed * 0.85f + p.phase * 0.12f) % 1.2f
                // Example with h = 1000: f = 0 gives y = −24, just above the top; f = 1 gives
                // 1020; y passes the bottom edge at f ≈ 0.981, so about a fifth of each cycle is
                // spent off-screen.
                val y = -24f + (h + 44f) * f
                // Fades the particle over the last 46 px above the bottom edge, reaching zero once
                // y reaches h.
                val fadeY = ((h - y) / 46f).coerceIn(0f, 1f)
                if (fadeY <= 0.02f) continue
                // Horizontal position is the particle's fraction of the width plus a sine sway
                // measured in dp.
                val x = p.x0 * w + sin(t * 1.3f + p.phase) * p.swing * dpx
                // Twinkle factor oscillating between 0.04 and 0.60.
                val life = 0.32f + 0.28f * sin(t * 1.9f + p.phase)
                var alpha = g * fadeY * life
                if (y > dimY) alpha *= 0.55f
                // Skips particles too faint to see.
                if (alpha <= 0.02f) continue
                // Particles with colorMix above 0.45 use c1, the rest c3.
                val c = if (p.colorMix > 0.45f) fest.c1 else fest.c3
                if (p.bokeh) {
                    // Bokeh is a soft disc whose radius is 2.6 times the particle size, with a
                    // radial gradient fading to transparent at its edge.
                    val r = p.size * dpx * 2.6f
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(c.copy(alpha = alpha * 0.85f), c.copy(alpha = alpha * 0.32f), c.copy(alpha = 0f)),
                            center = Offset(x, y),
                            radius = r,
                        ),
                        radius = r,
                        center = Offset(x, y),
                    )
                } else {
                    // Plain sparks are solid dots whose diameter equals the particle size in dp.
                    drawCircle(c.copy(alpha = alpha), radius = p.size * dpx * 0.5f, center = Offset(x, y))
                }
            }

            // Festival pieces in the foreground
            for (p in particles) {
                if (p.background) continue
                val lt = max(t - p.delay, 0f)
                // Same wrapping scheme as the background layer, with a shorter 1.16 cycle and a
                // slightly faster fall.
                val f = (lt * p.speed * 0.9f + p.phase * 0.08f) % 1.16f
                val y = -34f + (h + 52f) * f
                val fadeY = ((h - y) / 42f).coerceIn(0f, 1f)
                if (fadeY <= 0.02f) continue
                val x = p.x0 * w + sin(t * 1.55f + p.phase) * p.swing * dpx
                // Rotation grows with overall time t, not the delayed local time, so pieces are
                // already turned when they first appear.
                val rot = p.rot0 + p.spin * t
                // Size pulses between 0.84 and 1.0 of the base size.
                val s = p.size * (0.92f + 0.08f * sin(t * 2.4f + p.phase)) * dpx
                // Opacity wobbles between 0.64 and 1.0 of g times the edge fade.
                var alpha = g * fadeY * (0.82f + 0.18f * sin(t * 2.1f + p.phase))
                if (y > dimY) alpha *= 0.55f
                if (alpha <= 0.02f) continue
                drawEggElement(p.type, x, y, s, rot, alpha, fest.c1, fest.c2, fest.c3, p.colorMix)
            }
        }

        // Composed after the Canvas so the banner sits above the particles.
        EggBanner(fest)
    }
}

/**
 * Screen-wide tint behind the particles, scaled by the fade factor g.
 */
private fun DrawScope.drawAmbient(fest: FestivalEgg.Fest, g: Float) {
    // Vertical wash of c1 from 18% opacity at the top to clear at 95% of the height.
    drawRect(
        brush = Brush.verticalGradient(
            0f to fest.c1.copy(alpha = 0.18f * g),
            0.5f to fest.c1.copy(alpha = 0.055f * g),
            1f to fest.c1.copy(alpha = 0f),
            startY = 0f,
            endY = size.height * 0.95f,
        ),
    )
    // Radial glow of c3 centred just above the top edge near the left, reaching three quarters of
    // the width.
    drawRect(
        brush = Brush.radialGradient(
            listOf(fest.c3.copy(alpha = 0.20f * g), fest.c3.copy(alpha = 0f)),
            center = Offset(size.width * 0.14f, -20f),
            radius = size.width * 0.75f,
        ),
    )
}

/**
 * Returns 70 particles: 46 background sparks first, then 24 foreground pieces. Each particle gets
 * its own Random seeded from its index, so changing the draws for one particle doesn't shift the
 * values of the others.
 */
private fun buildParticles(fest: FestivalEgg.Fest): List<EggParticle> {
    val list = mutableListOf<EggParticle>()
    for (i in 0 until 46) {
        // A kotlin.random.Random built with a fixed seed yields the same sequence every time.
        val r = Random(i * 23 + 7)
        list += EggParticle(
            "spark",
            r.nextFloat(),
            (r.nextFloat() * 0.3f + 0.22f) * 0.86f,
            r.nextFloat() * 2.6f + 1.6f,
            r.nextFloat() * (PI.toFloat() * 2f),
            r.nextFloat() * 14f + 6f,
            0f,
            0f,
            r.nextFloat() * 0.5f,
            r.nextFloat(),
            r.nextFloat() > 0.6f,
            true,
        )
    }
    for (i in 0 until 24) {
        val r = Random(101 + i * 41)
        // Weighted pick of the piece type
        var pick = r.nextFloat() * fest.pieces.sumOf { it.weight }
        // Fallback for when float rounding leaves pick just above zero after the last subtraction;
        // it also requires fest.pieces to be non-empty, since last() throws on an empty list.
        var chosen = fest.pieces.last().type
        // Walks the cumulative weights. Example with weights 3 and 1 (total 4): a draw of 0.6
        // gives pick 2.4, which drops to −0.6 at the first piece and selects it; a draw of 0.9
        // gives 3.6, leaving 0.6 after the first piece and −0.4 at the second.
        for (piece in fest.pieces) {
            pick -= piece.weight.toFloat()
            if (pick <= 0f) {
                chosen = piece.type
                break
            }
        }
        list += EggParticle(
            chosen,
            0.05f + r.nextFloat() * 0.9f,
            (0.42f + r.nextFloat() * 0.5f) * 0.86f,
            8f + r.nextFloat() * 8f,
            r.nextFloat() * (PI.toFloat() * 2f),
            9f + r.nextFloat() * 15f,
            r.nextFloat() * (PI.toFloat() * 2f),
            (r.nextFloat() - 0.5f) * 2.4f,
            r.nextFloat() * 0.22f,
            r.nextFloat(),
            false,
            false,
        )
    }
    // Order only affects drawing order; each draw loop filters on the background flag.
    return list
}

/**
 * Draws one festival piece centred at (cx, cy) with base size r in pixels and alpha a; mix picks
 * between two colours at a 0.5 threshold for shapes that use it, and types not listed draw
 * nothing. The rot multipliers turn the rotation value into degrees for rotate: factors near 57
 * approximate degrees per radian, while the sin(rot) forms rock the shape within a fixed angle
 * instead of spinning it.
 */
fun DrawScope.drawEggElement(
    type: String,
    cx: Float,
    cy: Float,
    r: Float,
    rot: Float,
    a: Float,
    c1: Color,
    c2: Color,
    c3: Color,
    mix: Float,
) {
    when (type) {
        "heart", "heartSm" -> {
            // The small heart is drawn at 0.42 of the size.
            val s = if (type == "heartSm") r * 0.42f else r
            // Transforms are listed as translate, rotate, scale about the local origin, so the
            // unit path is scaled first, then turned, then moved to (cx, cy).
            withTransform({
                translate(cx, cy)
                // Rocks between −14 and 14 degrees as rot changes.
                rotate(sin(rot) * 14f, Offset.Zero)
                scale(s * 0.78f, s * 0.78f, Offset.Zero)
            }) {
                drawPath(EGG_HEART, color = (if (mix > 0.5f) c1 else c2).copy(alpha = a))
            }
        }
        "star" -> withTransform({
            translate(cx, cy)
            rotate(rot * 17f, Offset.Zero)
            scale(r * 0.86f, r * 0.86f, Offset.Zero)
        }) {
            drawPath(EGG_STAR, color = (if (mix > 0.5f) c2 else c1).copy(alpha = a))
        }
        "moon" -> withTransform({
            translate(cx, cy)
            rotate(rot * 8f, Offset.Zero)
            scale(r * 0.74f, r * 0.74f, Offset.Zero)
        }) {
            // The star is drawn over the moon at the same scale.
            drawPath(EGG_MOON, color = c1.copy(alpha = a))
            drawPath(EGG_STAR, color = c2.copy(alpha = a))
        }
        "lantern" -> withTransform({
            translate(cx, cy)
            rotate(sin(rot) * 10f, Offset.Zero)
        }) {
            // The lantern body is an oval 1.44r wide and 1.76r tall, with c2 caps at top and
            // bottom and a tassel line below.
            drawOval(color = c1.copy(alpha = a), topLeft = Offset(-r * 0.72f, -r * 0.88f), size = Size(r * 1.44f, r * 1.76f))
            drawRect(color = c2.copy(alpha = a), topLeft = Offset(-r * 0.34f, -r * 0.98f), size = Size(r * 0.68f, r * 0.20f))
            drawRect(color = c2.copy(alpha = a), topLeft = Offset(-r * 0.34f, r * 0.78f), size = Size(r * 0.68f, r * 0.20f))
            // Stroke widths have a 1 px floor so very small pieces still show a line.
            drawLine(c2.copy(alpha = a), Offset(0f, r * 0.98f), Offset(0f, r * 1.34f), strokeWidth = max(1f, r * 0.10f))
        }
        "tree" -> withTransform({ translate(cx, cy) }) {
            // Three stacked triangles, each 0.52r tall, with tops at −0.86r, −0.44r and −0.02r and
            // half-widths 0.52r, 0.41r and 0.30r, so the tiers overlap.
            for (i in 0 until 3) {
                val w = r * (0.52f - i * 0.11f)
                val top = -r * (0.86f - i * 0.42f)
                val tri = Path().apply {
                    moveTo(0f, top)
                    lineTo(w, top + r * 0.52f)
                    lineTo(-w, top + r * 0.52f)
                    close()
                }
                drawPath(tri, color = c2.copy(alpha = a))
            }
            drawRect(color = Color(0xFF8A6A4A).copy(alpha = a), topLeft = Offset(-r * 0.09f, r * 0.36f), size = Size(r * 0.18f, r * 0.30f))
            // Ornament dot at the tip, 0.96r above the centre.
            drawCircle(color = c1.copy(alpha = a), radius = r * 0.15f, center = Offset(0f, -r * 0.96f))
        }
        "book" -> withTransform({
            translate(cx, cy)
            rotate(rot * 28f, Offset.Zero)
        }) {
            // The page block goes first, then the spine and top band are painted over it in the
            // festival colours.
            drawRect(color = Color.White.copy(alpha = a * 0.96f), topLeft = Offset(-r * 0.76f, -r * 0.50f), size = Size(r * 1.52f, r * 1.06f))
            drawRect(color = c2.copy(alpha = a), topLeft = Offset(-r * 0.80f, -r * 0.50f), size = Size(r * 0.22f, r * 1.06f))
            drawRect(color = c1.copy(alpha = a), topLeft = Offset(-r * 0.58f, -r * 0.50f), size = Size(r * 1.34f, r * 0.22f))
            drawLine(Color(0xFFA09687).copy(alpha = a * 0.55f), Offset(-r * 0.42f, -r * 0.06f), Offset(r * 0.60f, -r * 0.06f), strokeWidth = 1f)
        }
        "gear" -> withTransform({
            translate(cx, cy)
            rotate(rot * 57f, Offset.Zero)
        }) {
            val path = Path()
            val teeth = 8
            // Sixteen vertices, 22.5 degrees apart, alternating between outer radius 0.80r and
            // inner radius 0.52r, which gives 8 teeth.
            for (i in 0 until teeth * 2) {
                val ang = i / (teeth * 2f) * PI.toFloat() * 2f
                val rr = if (i % 2 == 0) r * 0.80f else r * 0.52f
                val px = cos(ang) * rr
                val py = sin(ang) * rr
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            path.close()
            drawPath(path, color = c1.copy(alpha = a))
            // The hub is drawn last so it covers the middle of the gear.
            drawCircle(Color.White.copy(alpha = a * 0.88f), radius = r * 0.24f, center = Offset.Zero)
        }
        "cross" -> withTransform({
            translate(cx, cy)
            rotate(rot * 20f, Offset.Zero)
        }) {
            // White disc behind a plus sign made of two bars, each 1.2r long and 0.21r thick.
            drawCircle(Color.White.copy(alpha = a * 0.96f), radius = r * 0.74f, center = Offset.Zero)
            drawRect(color = c1.copy(alpha = a), topLeft = Offset(-r * 0.105f, -r * 0.60f), size = Size(r * 0.21f, r * 1.20f))
            drawRect(color = c1.copy(alpha = a), topLeft = Offset(-r * 0.60f, -r * 0.105f), size = Size(r * 1.20f, r * 0.21f))
            withTransform({
                // Small heart at the upper right of the disc, using the unit heart path scaled to
                // 0.20r.
                translate(r * 0.52f, -r * 0.52f)
                scale(r * 0.20f, r * 0.20f, Offset.Zero)
            }) {
                drawPath(EGG_HEART, color = c2.copy(alpha = a))
            }
        }
        "firework" -> withTransform({
            translate(cx, cy)
            rotate(rot * 34f, Offset.Zero)
        }) {
            // Eight rays at 45-degree steps, each running from 0.26r to 0.95r from the centre.
            for (i in 0 until 8) {
                val ang = PI.toFloat() * 2f * (i / 8f)
                drawLine(
                    (if (mix > 0.5f) c1 else c2).copy(alpha = a),
                    Offset(cos(ang) * r * 0.26f, sin(ang) * r * 0.26f),
                    Offset(cos(ang) * r * 0.95f, sin(ang) * r * 0.95f),
                    strokeWidth = max(1.2f, r * 0.10f),
                )
            }
            drawCircle(Color.White.copy(alpha = a * 0.9f), radius = r * 0.12f, center = Offset.Zero)
        }
        "zongzi" -> withTransform({
            translate(cx, cy)
            rotate(rot * 57f, Offset.Zero)
        }) {
            // Triangle with its apex up, crossed by a band over its lower part.
            val path = Path().apply {
                moveTo(0f, -r * 0.86f)
                lineTo(r * 0.82f, r * 0.60f)
                lineTo(-r * 0.82f, r * 0.60f)
                close()
            }
            drawPath(path, color = c1.copy(alpha = a))
            drawLine(c2.copy(alpha = a), Offset(-r * 0.56f, r * 0.28f), Offset(r * 0.56f, r * 0.28f), strokeWidth = max(1f, r * 0.10f))
        }
        "leaf" -> withTransform({
            translate(cx, cy)
            rotate(rot * 57f, Offset.Zero)
        }) {
            // Oval 1.24r by 0.52r with a diagonal midrib.
            drawOval(color = c2.copy(alpha = a * 0.9f), topLeft = Offset(-r * 0.62f, -r * 0.26f), size = Size(r * 1.24f, r * 0.52f))
            drawLine(c1.copy(alpha = a * 0.7f), Offset(-r * 0.55f, r * 0.30f), Offset(r * 0.55f, -r * 0.30f), strokeWidth = max(0.8f, r * 0.08f))
        }
        "balloon" -> withTransform({
            translate(cx, cy)
            rotate(rot * 17f, Offset.Zero)
        }) {
            // Balloon body first, then a small white highlight at the upper left and a string
            // hanging from the bottom.
            drawOval(color = (if (mix > 0.5f) c1 else c2).copy(alpha = a), topLeft = Offset(-r * 0.62f, -r * 0.80f), size = Size(r * 1.24f, r * 1.60f))
            drawOval(Color.White.copy(alpha = a * 0.55f), topLeft = Offset(-r * 0.36f, -r * 0.52f), size = Size(r * 0.28f, r * 0.40f))
            drawLine(Color.White.copy(alpha = a * 0.75f), Offset(0f, r * 0.80f), Offset(r * 0.10f, r * 1.50f), strokeWidth = max(1f, r * 0.07f))
        }
        "confetti" -> withTransform({
            translate(cx, cy)
            rotate(rot * 40f, Offset.Zero)
        }) {
            // Colour follows the rotation value: rot 0.5 gives 3, and 3 mod 3 is 0, so c1; rot
            // −0.2 gives −1, and mod keeps the result in 0..2 as 2, so c3. As rot changes over
            // time, the strip cycles through the colours.
            val col = when ((rot * 7f).toInt().mod(3)) { 0 -> c1; 1 -> c2; else -> c3 }
            drawRect(color = col.copy(alpha = a), topLeft = Offset(-r * 0.21f, -r * 0.43f), size = Size(r * 0.42f, r * 0.86f))
        }
        "ribbon" -> withTransform({
            translate(cx, cy)
            rotate(rot * 46f, Offset.Zero)
        }) {
            // Open S-shaped curve made of two quadratic segments, drawn as a stroke rather than
            // filled.
            val path = Path().apply {
                moveTo(0f, -r * 0.9f)
                quadraticBezierTo(r * 0.9f, -r * 0.35f, 0f, r * 0.15f)
                quadraticBezierTo(-r * 0.9f, r * 0.65f, 0f, r * 1.15f)
            }
            drawPath(path, color = (if (mix > 0.5f) c1 else c2).copy(alpha = a * 0.92f), style = Stroke(width = max(1.2f, r * 0.2f)))
        }
        "wrench" -> withTransform({
            translate(cx, cy)
            rotate(rot * 34f, Offset.Zero)
        }) {
            // Handle bar with a ring at the top, formed by a c2 disc covered by a smaller white
            // one.
            drawRect(color = c2.copy(alpha = a * 0.85f), topLeft = Offset(-r * 0.14f, -r * 0.7f), size = Size(r * 0.28f, r * 1.4f))
            drawCircle(c2.copy(alpha = a * 0.85f), radius = r * 0.34f, center = Offset(0f, -r * 0.72f))
            drawCircle(Color.White.copy(alpha = a * 0.75f), radius = r * 0.15f, center = Offset(0f, -r * 0.72f))
        }
        "plane" -> withTransform({
            translate(cx, cy)
            rotate(rot * 28f, Offset.Zero)
        }) {
            // Arrow-like outline pointing right, notched at the back by the vertex at (−0.42r, 0).
            val path = Path().apply {
                moveTo(-r * 0.8f, -r * 0.5f)
                lineTo(r * 0.85f, 0f)
                lineTo(-r * 0.8f, r * 0.5f)
                lineTo(-r * 0.42f, 0f)
                close()
            }
            drawPath(path, color = c2.copy(alpha = a))
        }
        "chalk" -> drawCircle(Color.White.copy(alpha = a * 0.75f), radius = r * 0.26f, center = Offset(cx, cy))
        "spark" -> {
            // Glow radius is 1.6 times r, white at the centre and fading through c1 to clear.
            val rr = r * 1.6f
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color.White.copy(alpha = a * 0.95f), c1.copy(alpha = a * 0.55f), c1.copy(alpha = 0f)),
                    center = Offset(cx, cy),
                    radius = rr,
                ),
                radius = rr,
                center = Offset(cx, cy),
            )
        }
        "rain" -> drawLine(c1.copy(alpha = a * 0.7f), Offset(cx, cy), Offset(cx - 3.4f, cy + r * 2.4f), strokeWidth = max(1f, r * 0.2f))
        "snow" -> withTransform({
            translate(cx, cy)
            rotate(rot * 57f, Offset.Zero)
        }) {
            // Three lines through the centre at 0, 60 and 120 degrees give six arms.
            for (i in 0 until 3) {
                val ang = i / 3f * PI.toFloat()
                val dx = cos(ang) * r * 0.86f
                val dy = sin(ang) * r * 0.86f
                drawLine(c1.copy(alpha = a), Offset(dx, dy), Offset(-dx, -dy), strokeWidth = max(1f, r * 0.10f))
            }
            drawCircle(c2.copy(alpha = a), radius = r * 0.16f, center = Offset.Zero)
        }
    }
}

@Composable
private fun EggBanner(fest: FestivalEgg.Fest) {
    // Banner opacity and slide position, from 0 (hidden) to 1 (shown).
    val visible = remember(fest.id) { Animatable(0f) }
    // Fill fraction of the progress bar.
    val progress = remember(fest.id) { Animatable(0f) }

    LaunchedEffect(fest.id) {
        // Slide-in over 480 ms.
        visible.animateTo(1f, animationSpec = tween(480, easing = CubicBezierEasing(0.16f, 0.9f, 0.28f, 1.04f)))
    }
    // Runs alongside the slide-in: the bar fills over 3200 ms, then the banner hides over 340 ms,
    // 3540 ms in all, just under the overlay's 3.6 s. The slide-in ends long before the hide
    // starts, so the two animations on visible never overlap.
    LaunchedEffect(fest.id) {
        progress.animateTo(1f, animationSpec = tween(3200, easing = LinearEasing))
        visible.animateTo(0f, animationSpec = tween(340))
    }

    val y = visible.value
    // Composes nothing while hidden, both at the very start and after the hide completes.
    if (y <= 0.01f) return

    Box(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 9.dp, top = 8.dp, end = 9.dp),
    ) {
        // The card slides down from 54 dp above its resting place as visible goes from 0 to 1, and
        // every colour's alpha inside is scaled by that same value.
        Column(
            Modifier
                .fillMaxWidth()
                .offsetY((-54).dp * (1f - y))
                .clip(RoundedCornerShape(15.dp))
                .background(Color.White.copy(alpha = 0.985f * y))
                .padding(start = 11.dp, top = 9.dp, end = 11.dp, bottom = 11.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(fest.c1.copy(alpha = 0.16f * y)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(fest.icon, color = fest.c1.copy(alpha = y), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column the remaining row width, which bounds the
                // single description line so its ellipsis can apply.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(fest.name, color = AppInk.copy(alpha = y), fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(6.dp))
                        Box(Modifier.clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = 0.05f * y)).padding(horizontal = 5.dp, vertical = 1.dp)) {
                            Text(fest.tag, color = Color(0xFF6A6A6A).copy(alpha = y), fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Text(
                        fest.text,
                        color = Color(0xFF7A7A7A).copy(alpha = y),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth().height(2.dp).clip(RoundedCornerShape(2.dp)).background(Color.Black.copy(alpha = 0.055f * y))) {
                // Inner bar width follows progress, filling left to right with a c1-to-c2
                // gradient.
                Box(
                    Modifier
                        .fillMaxWidth(progress.value)
                        .height(2.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Brush.horizontalGradient(listOf(fest.c1.copy(alpha = 0.9f * y), fest.c2.copy(alpha = 0.9f * y)))),
                )
            }
        }
    }
}

/**
 * Shorthand for an offset along y only.
 */
private fun Modifier.offsetY(dy: Dp): Modifier = this.then(Modifier.offset(y = dy))

/**
 * Unit heart around the origin, with its point at y 0.75 and its notch at −0.35; callers scale it
 * by the piece size.
 */
private val EGG_HEART: Path = Path().apply {
    moveTo(0f, 0.75f)
    cubicTo(-1.4f, -0.3f, -0.4f, -1.3f, 0f, -0.35f)
    cubicTo(0.4f, -1.3f, 1.4f, -0.3f, 0f, 0.75f)
    close()
}

/**
 * Five-pointed star inside the unit circle: 10 vertices alternating between radius 1 and 0.42,
 * starting at −90 degrees so the first point faces up in screen coordinates.
 */
private val EGG_STAR: Path = Path().apply {
    val spikes = 5
    repeat(spikes * 2) { i ->
        val ang = (i / (spikes * 2f)) * PI.toFloat() * 2f - PI.toFloat() / 2f
        val rr = if (i % 2 == 0) 1f else 0.42f
        val px = cos(ang) * rr
        val py = sin(ang) * rr
        if (i == 0) moveTo(px, py) else lineTo(px, py)
    }
    close()
}

/**
 * Crescent built from two arcs, an outer one on the unit circle and a return arc on a narrower box
 * shifted right; the even-odd fill leaves any area the outline crosses over unfilled.
 */
private val EGG_MOON: Path = Path().apply {
    fillType = PathFillType.EvenOdd
    moveTo(0.55f, -1f)
    arcTo(Rect(-1f, -1f, 1f, 1f), -60f, 300f, false)
    arcTo(Rect(-0.55f, -0.8f, 1.1f, 0.8f), 230f, -280f, false)
    close()
}
