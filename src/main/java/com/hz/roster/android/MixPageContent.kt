/*
 * Builds the shift-mix review page. MixPage totals all slice counts, draws ratio bars for the
 * first three slices, then hands the page to MixPageContent. MixPageContent shows night-shift data
 * when p.night is positive, and monthly work days otherwise. MiniBars draws the chosen monthly
 * list as bars scaled to its largest value.
 */
package com.hz.roster.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

private class MixPageContent(private val p: Page.Mix) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(13.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Header label and count share the p.night > 0 switch, so the caption always
                // matches the series passed to MiniBars.
                Text(if (p.night > 0) "夜班的月度分布" else "每月上班天数", color = InkDim, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text(if (p.night > 0) "共 ${p.night} 个" else "共 ${p.workDays} 天", color = Brand, fontSize = 11.sp)
            }
            Spacer(Modifier.height(9.dp))
            MiniBars(if (p.night > 0) p.nightMonthly else p.monthlyWork)
        }
    }
}

@Composable
fun MixPage(p: Page.Mix) {
    // The total covers every slice, so the three bars shown are fractions of the whole, not of
    // each other.
    val total = p.slices.sumOf { it.count }.toDouble()
    ReviewPage(
        "班种占比", if (p.night > 0) "${p.night}" else "${p.workDays}", if (p.night > 0) "个夜班" else "天班",
        if (p.nightEvery > 0) "平均每上 ${p.nightEvery} 天班，就有一个夜班" else "这一年没有夜班",
    ) {
        Column {
            Column(Modifier.padding(start = 13.dp, end = 13.dp, top = 13.dp)) {
                p.slices.take(3).forEach { RatioBar(it.name, it.count.toDouble(), total); Spacer(Modifier.height(8.dp)) }
            }
            MixPageContent(p)()
        }
    }
}

/** 12 个月的迷你柱：按最大值等比缩放，0 不画。 */
@Composable
fun MiniBars(values: List<Int>) {
    // The floor of 1 keeps the division defined when the list is empty or all zeros.
    val mx = (values.maxOrNull() ?: 0).coerceAtLeast(1)
    Canvas(Modifier.fillMaxWidth().height(44.dp)) {
        // The gap is a quarter of one slot: 12 values on 480px give gap 10 and barW (480 - 130) /
        // 12 ≈ 29.2.
        val gap = size.width / (values.size * 4f)
        val barW = (size.width - gap * (values.size + 1)) / values.size
        values.forEachIndexed { i, v ->
            val h = v.toFloat() / mx * size.height
            // The top edge sits at size.height - h so bars grow up from the bottom; zero or
            // negative values are skipped.
            if (h > 0f) drawRoundRect(Brand, Offset(gap + i * (barW + gap), size.height - h), Size(barW, h), CornerRadius(2f, 2f))
        }
    }
}
