package com.hz.roster.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import java.time.LocalDate

/**
 * Points run oldest to newest, so the last index is always the anchor's month; they are recomputed
 * only when state or anchor change.
 */
@Composable
private fun TrendCard(state: AppState, anchor: LocalDate) {
    // 近 6 个月(含选中月)工时趋势,迷你柱状
    val points = remember(state, anchor) {
        (5 downTo 0).map { back ->
            val d = anchor.withDayOfMonth(1).minusMonths(back.toLong())
            val st = computeStats(state, d.year, d.monthValue)
            Triple(d, st.totalHours, st.nightShifts)
        }
    }
    // The floor of 1.0 keeps the bar division finite when every month has zero hours; then no bar
    // is drawn at all.
    val maxHours = (points.maxOfOrNull { it.second.toDouble() } ?: 0.0).coerceAtLeast(1.0)
    // The average counts zero-hour months too, and the label truncates rather than rounds.
    val avg = points.map { it.second.toDouble() }.average()

    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).padding(16.dp)) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("近 6 个月工时", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = appInk)
            Spacer(Modifier.weight(1f))
            Text("月均 ${avg.toInt()} h", fontSize = 11.5.sp, color = appInk3)
        }
        Spacer(Modifier.height(14.dp))
        Canvas(modifier = Modifier.fillMaxWidth().height(96.dp)) {
            val n = points.size
            // With width 360 and 6 bars, each gap is 10 and each bar is (360 - 70) / 6, about 48.3
            // wide.
            val gap = size.width / (n * 6f)
            val barW = (size.width - gap * (n + 1)) / n
            points.forEachIndexed { i, p ->
                val v = p.second.toDouble()
                // A month with no hours keeps its slot empty, so later bars stay in place.
                if (v <= 0) return@forEachIndexed
                // Bars scale into the height minus 18, leaving 14 below the tallest bar and 4
                // above it.
                val h = (v / maxHours * (size.height - 18f)).toFloat()
                val left = gap + i * (barW + gap)
                val top = size.height - h - 14f
                drawRoundRect(
                    color = if (i == n - 1) appBrand else appBrand.copy(alpha = 0.28f),
                    topLeft = Offset(left, top),
                    size = Size(barW, h.coerceAtLeast(2f)),
                    cornerRadius = CornerRadius(4f, 4f)
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            points.forEachIndexed { i, p ->
                Text(
                    "${p.first.monthValue}月", modifier = Modifier.weight(1f),
                    color = if (i == points.size - 1) appBrand else appInk3, fontSize = 10.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "最深色为当月 · 柱高按这 6 个月里的最高工时等比缩放",
            color = appInk3, fontSize = 10.5.sp
        )
    }
}
