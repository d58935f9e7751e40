/*
 * Shows a full-screen celebration: a dimmed scrim, about three seconds of falling shapes drawn on
 * a Canvas, and a centered message on top. One progress value drives every particle's position,
 * spin and fade each frame, and a launched effect calls onDone afterwards.
 */
package com.hz.roster.android

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.sin
import kotlin.random.Random

/** The message is shown centered on a dim scrim; shapes fall around it. `onDone` fires when the animation ends so the caller can dismiss and continue. */
@Composable
fun CelebrationOverlay(
  visible: Boolean,
  text: String,
  onDone: () -> Unit = {},
  accent: Color = Color(0xFFFFE9A8),
) {
  // Returning before any remember means hiding drops the state, so showing it again restarts the
  // animation from 0f.
  if (!visible) return

  // A [0f..1f] timeline the whole effect runs on -- ~3s, then we tell the caller to clean up.
  // It starts at 0f and runs once the effect below sets started.
  var started by remember { mutableStateOf(false) }
  // The animation ends at 3200 ms, and onDone runs 200 ms later at 3400 ms, so the final frame
  // stays on screen briefly.
  val progress by animateFloatAsState(
    targetValue = if (started) 1f else 0f,
    animationSpec = tween(durationMillis = 3200, easing = LinearEasing),
    label = "celebrate",
  )
  // Keyed on Unit, so it runs once per appearance; changing the text or onDone does not restart
  // the timer.
  LaunchedEffect(Unit) { started = true; delay(3400); onDone() }

  // Deterministic particle seeds, so they never reshuffle between frames.
  val particles = remember { List(30) { i -> val r = Random(i * 977 + 13); Triple(r.nextFloat(), r.nextFloat() * 0.5f + 0.55f, r.nextFloat() * 6.28f) } }

  // Children draw in order, so the Column's message is painted over the Canvas particles.
  Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.TopStart) {
    Canvas(modifier = Modifier.fillMaxSize()) {
      val w = size.width; val h = size.height
      // Each seed is (horizontal fraction in [0,1), speed in [0.55,1.05), phase in [0,6.28)).
      particles.forEachIndexed { i, (sx, speed, phase) ->
        // fall = progress * speed, loops so particles keep coming over the animation.
        val p = ((progress * speed) % 1f)
        // p=0 starts 60 px above the top and p=1 ends 60 px below the bottom; with h=1000 and
        // p=0.4, y=388.
        val y = -60f + p * (h + 120f)
        // Sways ±34 px and completes one sine cycle as p goes from 0 to 1.
        val x = sx * w + sin((phase + p * 6.28f)) * 34f
        val rot = p * 140f
        // Fades linearly from 1 at the top to 0.15 at p=1.
        val alpha = (1f - p * 0.85f).coerceIn(0f, 1f)
        // Size steps by shape type; with w=1000, sz is 14, 22 or 30 px.
        val sz = w * (0.014f + (i % 3) * 0.008f)
        // Each third particle is a crescent, a four-point star or a translucent dot.
        when (i % 3) {
          0 -> rotate(rot, pivot = Offset(x, y)) {
            val path = Path().apply {
              // Joins an outer 300° arc to a smaller inner arc swept back the other way, forming a
              // crescent.
              moveTo(x + sz * 0.55f, y - sz); arcTo(androidx.compose.ui.geometry.Rect(x - sz, y - sz, x + sz, y + sz), -60f, 300f, false)
              arcTo(androidx.compose.ui.geometry.Rect(x - sz * 0.55f, y - sz * 0.8f, x + sz * 1.1f, y + sz * 0.8f), 230f, -280f, false); close()
            }
            drawPath(path, color = accent.copy(alpha = alpha))
          }
          1 -> rotate(p * 90f, pivot = Offset(x, y)) {
            val path = Path().apply {
              // Tips lie 1.5·sz out on each axis, with inner corners at 0.42·sz on the diagonals.
              moveTo(x, y - sz * 1.5f); lineTo(x + sz * 0.42f, y - sz * 0.42f); lineTo(x + sz * 1.5f, y)
              lineTo(x + sz * 0.42f, y + sz * 0.42f); lineTo(x, y + sz * 1.5f); lineTo(x - sz * 0.42f, y + sz * 0.42f)
              lineTo(x - sz * 1.5f, y); lineTo(x - sz * 0.42f, y - sz * 0.42f); close()
            }
            drawPath(path, color = Color.White.copy(alpha = alpha * 0.9f))
          }
          else -> drawCircle(color = accent.copy(alpha = alpha * 0.55f), radius = sz * 0.45f, center = Offset(x, y))
        }
      }
    }
    // The message, centered, on top of the falling shapes.
    Column(
      modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp),
      verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The shadow keeps the white text readable over light particles.
      Text(
        text = text,
        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 28.sp,
        style = androidx.compose.ui.text.TextStyle(shadow = Shadow(color = Color.Black.copy(alpha = 0.55f), offset = Offset(0f, 2f), blurRadius = 8f)),
      )
    }
  }
}
