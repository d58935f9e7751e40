/*
 * Picks a greeting scene from the roster state and plays it as a three-second moon overlay.
 * sceneOf reads AppState to work out days away, recent night shifts, the working streak and how
 * old the roster is, then returns the first matching Scene. MoonEggOverlay takes that Scene and
 * drives a frame clock. From the clock it fades a night-sky backdrop, a moon glow, seeded
 * particles and the scene's caption in and out, and it calls onDone once the clock reaches
 * MOON_DURATION. The Scene's colours, piece names and slow factor feed both the particle builder
 * and the drawing code.
 */
package com.hz.roster.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/** 月亮彩蛋：根据班表和上次打开日期挑选场景与文案。 */
object MoonEgg {
    /**
     * Each scene sets this: MAINTAIN for the "back" and "stale" scenes, CARE for the others.
     */
    enum class Kind { CARE, MAINTAIN }

    /**
     * c1 tints the moon glow and the particles, c2 tints the label and also feeds the particles.
     * pieces are the shape names that the thematic particles cycle through, and slow scales every
     * particle's speed.
     */
    data class Scene(
        val id: String, val kind: Kind, val label: String, val texts: List<String>,
        val c1: Color, val c2: Color, val pieces: List<String>, val slow: Float,
    )

    /** 按命中顺序取第一个满足的场景。 */
    fun sceneOf(state: AppState, today: LocalDate): Scene {
        /**
         * A blank nickname leaves the prefix empty, so the texts start directly with their
         * sentence.
         */
        val who = state.nickname.trim()
        val prefix = if (who.isEmpty()) "" else "$who，"
        /**
         * A missing or non-ISO date parses to null, which gives awayDays 0 and rules out the
         * "back" scene.
         */
        val lastOpen = runCatching { LocalDate.parse(state.eggMoonDate) }.getOrNull()
        val awayDays = if (lastOpen == null) 0L else ChronoUnit.DAYS.between(lastOpen, today)
        /**
         * Counts shifts containing 夜 over today and the six days before it; they need not be
         * consecutive.
         */
        val nights = (0L until 7L)
            .count { state.shiftOf(today.minusDays(it))?.contains("夜") == true }
        /**
         * The key works like YYYYMMDD, so month 3 day 5 adds 305, and the largest key is the
         * latest roster day.
         */
        val lastShift = state.days.maxByOrNull { it.year * 10000 + it.month * 100 + it.day }
        /**
         * With no roster days, staleDays is 0 and the "stale" scene cannot fire.
         */
        val staleDays = lastShift?.let {
            ChronoUnit.DAYS.between(LocalDate.of(it.year, it.month, it.day), today)
        } ?: 0L
        /**
         * Walks back from today and stops at the first day whose shift is null or contains 休. For
         * example, five working days plus today give 6, and the result is capped at 41.
         */
        val streak = (0L..40L)
            .takeWhile { d -> state.shiftOf(today.minusDays(d))?.let { !it.contains("休") } == true }
            .size
        val todayShift = state.shiftOf(today)

        /**
         * Order is priority: being away 3+ days beats a post-night shift, which beats nights, then
         * streak, then staleness.
         */
        return when {
            awayDays >= 3 -> Scene(
                "back", Kind.MAINTAIN, "好几天没见",
                listOf(
                    "${prefix}月亮还亮着，不用赶，慢慢来",
                    "${prefix}几天没来，班表还在这儿等着",
                    "${prefix}不着急，慢慢来就好",
                ),
                Color(0xFFE0A94F), Color(0xFFF2D48A),
                listOf("spark", "star", "spark"), 0.55f,
            )
            // A today's shift containing 下 marks the day after a night shift.
            todayShift?.contains("下") == true -> Scene(
                "postnight", Kind.CARE, "刚下夜班",
                listOf(
                    "${prefix}先睡一觉，别的都等醒了再说",
                    "${prefix}这个点回来，今天就算过完了",
                    "${prefix}窗帘拉上，睡到自然醒",
                    "${prefix}夜里的都过去了，先补个觉",
                ),
                Color(0xFF8FA2C4), Color(0xFFC7D2E8),
                listOf("spark", "moon", "spark"), 0.5f,
            )
            nights >= 3 -> Scene(
                "nights", Kind.CARE, "连着 $nights 个夜班",
                listOf(
                    "${prefix}今晚早点睡，别硬撑",
                    "${prefix}连着 $nights 个夜班了，白天尽量补回来",
                    "${prefix}这几天辛苦，睡够比什么都重要",
                ),
                Color(0xFF6F7FB8), Color(0xFF9FB0DC),
                listOf("star", "spark", "star"), 0.42f,
            )
            streak >= 6 -> Scene(
                "streak", Kind.CARE, "已经连上 $streak 天",
                listOf(
                    "${prefix}撑不住就歇一天，班是上不完的",
                    "${prefix}已经连着 $streak 天了，给自己留个空",
                    "${prefix}连轴转的时候，别忘了吃饭",
                    "${prefix}再撑一下，也记得留力气给自己",
                ),
                Color(0xFFC2703F), Color(0xFFE8A87C),
                listOf("spark", "chalk", "spark"), 0.47f,
            )
            // Strictly more than 7 days, so a roster ending exactly a week ago still falls through
            // to the default scene.
            staleDays > 7 -> Scene(
                "stale", Kind.MAINTAIN, "排班表该更新了",
                listOf(
                    "已经 $staleDays 天没有新排班了，记得补一下",
                    "排班表停在 $staleDays 天前了，有空更新一下",
                ),
                Color(0xFF7FAA96), Color(0xFFC7D8CE),
                listOf("chalk", "spark", "chalk"), 0.45f,
            )
            else -> Scene(
                "care", Kind.CARE, "今天也辛苦了",
                listOf("$prefix${state.moonMessages(today).random()}"),
                Color(0xFFE8C883), Color(0xFFFFF0C9),
                listOf("spark", "heartSm", "spark"), 0.4f,
            )
        }
    }
}

// 首屏彩蛋:月光碎片从月头洒落,3 秒后淡出并结束。

private const val MOON_DURATION = 3.0f
/**
 * After this second, the master alpha falls linearly to 0 at MOON_DURATION; at 2.7 s it is 0.5.
 */
private const val MOON_FADE_START = 2.4f

// 生成背景碎点与主题碎片;种子固定,同一场景每次结果一致。
private fun buildMoonParticles(scene: MoonEgg.Scene): List<MoonParticle> {
    // The 46 background particles come first, then the 24 thematic ones. The draw loops tell them
    // apart by the background flag, not by their position in the list.
    val ps = mutableListOf<MoonParticle>()
    // background stars/snow
    for (i in 0 until 46) {
        // The per-index seed makes each particle identical across calls, so only scene.slow
        // changes the background layer between scenes.
        val r = Random(i * 23 + 7)
        ps.add(
            MoonParticle(
                type = "chalk",
                x0 = r.nextFloat(),
                speed = (0.20f + r.nextFloat() * 0.28f) * scene.slow,
                delay = 1.4f + r.nextFloat() * 2.4f,
                phase = r.nextFloat() * 6.2831855f,
                swing = 6f + r.nextFloat() * 14f,
                rot0 = 0f,
                spin = 0f,
                size = r.nextFloat() * 0.5f,
                colorMix = r.nextFloat(),
                background = true
            )
        )
    }
    // thematic shapes
    for (i in 0 until 24) {
        // The delay of 9–17 s exceeds MOON_DURATION. In the draw loop, these pieces therefore keep
        // their phase-based height and only sway, spin and breathe.
        val r = Random(i * 41 + 101)
        // The piece name cycles by index, so with three names each one is used for 8 of the 24
        // particles.
        val t = scene.pieces[i % scene.pieces.size]
        ps.add(
            MoonParticle(
                type = t,
                x0 = 0.05f + r.nextFloat() * 0.9f,
                speed = (0.38f + r.nextFloat() * 0.42f) * scene.slow,
                delay = 9f + r.nextFloat() * 8f,
                phase = r.nextFloat() * 6.2831855f,
                swing = 9f + r.nextFloat() * 14f,
                rot0 = r.nextFloat() * 6.2831855f,
                spin = (r.nextFloat() - 0.5f) * 1.6f,
                size = r.nextFloat() * 0.25f,
                colorMix = r.nextFloat(),
                background = false
            )
        )
    }
    return ps
}

/**
 * Meant to be shown over the first screen; the caller removes it when onDone fires.
 */
@Composable
fun MoonEggOverlay(scene: MoonEgg.Scene, onDone: () -> Unit) {
    // Keyed on scene.id so that a new scene restarts the clock at 0.
    var time by remember(scene.id) { mutableFloatStateOf(0f) }
    LaunchedEffect(scene.id) {
        // Times are measured from the first frame, not from composition, so a slow first frame
        // does not eat into the animation.
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            val t = (now - start) / 1_000_000_000f
            time = t
            // onDone runs once, and then the loop ends. If the composable leaves early, the effect
            // is cancelled and onDone is not called.
            if (t >= MOON_DURATION) {
                onDone()
                break
            }
        }
    }

    // Built once per scene id; the draw loops only read these values.
    val particles = remember(scene.id) { buildMoonParticles(scene) }

    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val t = time
            // The Canvas reads time, so every update of time redraws it.
            val master = when {
                t <= MOON_FADE_START -> 1f
                else -> ((MOON_DURATION - t) / (MOON_DURATION - MOON_FADE_START)).coerceIn(0f, 1f)
            }
            // Skips all drawing once fully faded, which happens from 3 s on.
            if (master <= 0f) return@Canvas

            val w = size.width
            val h = size.height
            val dpx = density // 把 dp 量纲的粒子尺寸/摆幅换算为像素

            val moonX = w * 0.64f
            val moonY = h * 0.085f
            // Oscillates between 0.7 and 1.0, pulsing the glow radius.
            val breathe = 0.85f + sin(t * 2.2f) * 0.15f
            // The backdrop radius grows from 0.55 to 1.1 times the longer side during the first
            // second, then holds.
            val blobR = max(w, h) * (0.55f + t.coerceAtMost(1f) * 0.55f)

            // 夜空暗底
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to Color(0xFF101A2E).copy(alpha = 0.84f * master),
                        0.45f to Color(0xFF121A28).copy(alpha = 0.64f * master),
                        1f to Color(0xFF0B0F16).copy(alpha = 0f)
                    ),
                    center = Offset(moonX, moonY),
                    radius = blobR
                ),
                radius = blobR,
                center = Offset(moonX, moonY)
            )
            // 月头辉光
            val shineR = max(w, h) * 0.12f * breathe
            // The glow shares the backdrop centre, placed at 64% of the width and 8.5% of the
            // height.
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to scene.c1.copy(alpha = 0.42f * master),
                        0.5f to scene.c1.copy(alpha = 0.16f * master),
                        1f to scene.c1.copy(alpha = 0f)
                    ),
                    center = Offset(moonX, moonY),
                    radius = shineR
                ),
                radius = shineR,
                center = Offset(moonX, moonY)
            )

            // 背景碎点
            for (p in particles) {
                if (!p.background) continue
                // Before delay the time term is 0, so the particle sits at its phase-derived
                // height. After that, the wrap at 1.20 restarts it from the top.
                val life = ((t - p.delay).coerceAtLeast(0f) * p.speed * 0.85f + p.phase * 0.12f) % 1.20f
                // Life 0 maps to 24 px above the top, and life 1.2 maps to about 0.2h below the
                // bottom.
                val y = life * (h + 44f) - 24f
                // lt is 1 above the bottom 46 px band and falls to 0 at the bottom edge, so
                // particles fade out as they leave.
                val lt = ((h - y) / 46f).coerceIn(0f, 1f)
                if (lt <= 0.02f) continue
                val x = p.x0 * w + sin(1.1f * t + p.phase) * p.swing * dpx
                // Twinkles between 0.04 and 0.48 before scaling; the 0.02 cutoff skips
                // near-invisible draws.
                val alpha = master * lt * (0.26f + sin(1.5f * t + p.phase) * 0.22f)
                if (alpha <= 0.02f) continue
                drawEggElement("spark", x, y, p.size * dpx, 0f, alpha, scene.c1, scene.c2, Color.White, p.colorMix)
            }

            // 主题碎片
            for (p in particles) {
                if (p.background) continue
                // Same scheme as the background layer, but with a 1.16 wrap, a 52 px span and a
                // smaller phase offset.
                val life = ((t - p.delay).coerceAtLeast(0f) * p.speed * 0.9f + p.phase * 0.08f) % 1.16f
                val y = life * (h + 52f) - 34f
                val lt = ((h - y) / 42f).coerceIn(0f, 1f)
                if (lt <= 0.02f) continue
                val x = p.x0 * w + sin(1.4f * t + p.phase) * p.swing * dpx
                // rot0 and spin come from the particle builder; spin is within ±0.8 radians per
                // second.
                val rot = p.rot0 + p.spin * t
                val breathePiece = 0.93f + sin(2.0f * t + p.phase) * 0.07f
                // Ranges from 0.42 to 0.82, so thematic pieces stay brighter than the background
                // specks.
                val alpha = master * lt * (0.62f + sin(1.7f * t + p.phase) * 0.20f)
                if (alpha <= 0.02f) continue
                drawEggElement(p.type, x, y, p.size * breathePiece * dpx, rot, alpha, scene.c1, scene.c2, Color.White, p.colorMix)
            }
        }

        // 文案
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 34.dp)
                // 文案整体下移,避开上方的月头
                .offset(y = 96.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val t = time
            val textAlpha = when {
                // Fades in over the first 0.28 s; at 0.14 s the text is at half opacity. It fades
                // out on the same curve as the canvas.
                t < 0.28f -> (t / 0.28f).coerceIn(0f, 1f)
                t > MOON_FADE_START -> ((MOON_DURATION - t) / (MOON_DURATION - MOON_FADE_START)).coerceIn(0f, 1f)
                else -> 1f
            }
            Text(
                text = scene.label,
                color = scene.c2.copy(alpha = textAlpha * 0.85f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(7.dp))
            // Keyed on the whole Scene, so an equal scene keeps its line across recompositions
            // while a different one picks again.
            val line = remember(scene) { scene.texts.random() } // 每次首屏随机一句
            Text(
                text = line,
                color = Color(0xFFF3EFE6).copy(alpha = textAlpha),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 26.sp
            )
        }
    }
}
