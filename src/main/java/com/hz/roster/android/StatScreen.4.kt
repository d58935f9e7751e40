package com.hz.roster.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This part of the stats screen file holds the small stat tile
// and the donut chart that draws one arc per bucket.

@Composable
private fun MiniStat(label: String, value: String, unit: String, modifier: Modifier) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(appCard)
            .padding(horizontal = 14.dp, vertical = 15.dp)
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            Text(text = value, color = appInk, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.8).sp)
            Spacer(Modifier.width(3.dp))
            Text(text = unit, color = appInk3, fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp))
        }
        Spacer(Modifier.height(3.dp))
        Text(text = label, color = appInk3, fontSize = 11.sp)
    }
}

/** Donut: one rounded arc per bucket, sized by its share of the month's total. */
@Composable
private fun Donut(stats: MonthStats, selCode: String = "") {
    // The floor of 1 avoids dividing by zero when there are no buckets or all counts are zero;
    // every sweep is then 0, so each bucket draws only a 1° mark.
    val total = stats.buckets.sumOf { it.count }.coerceAtLeast(1)
    Canvas(Modifier.size(126.dp)) {
        val stroke = 19.dp.toPx()
        // Half the stroke plus 2dp keeps the thick stroke inside the canvas bounds.
        val inset = stroke / 2f + 2.dp.toPx()
        // Angles run clockwise from 3 o'clock, so -90 starts the first arc at 12 o'clock.
        var start = -90f
        for (b in stats.buckets) {
            val sweep = b.count.toFloat() / total * 360f
            // With a code selected, every other segment is dimmed.
            val seen = selCode.isEmpty() || selCode == b.code
            // Shifting the start by 1.6° and trimming 3.2° leaves a gap between neighbours. A
            // bucket with 10 of 40 sweeps 90° and is drawn as 86.8°. The 1° floor keeps tiny
            // buckets visible.
            drawArc(
                color = b.color.copy(alpha = if (seen) 1f else 0.22f),
                startAngle = start + 1.6f,
                sweepAngle = (sweep - 3.2f).coerceAtLeast(1f),
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - inset * 2, size.height - inset * 2),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // Advance by the full sweep rather than the drawn one so the gaps don't accumulate and
            // the arcs still add up to 360°.
            start += sweep
        }
    }
}
