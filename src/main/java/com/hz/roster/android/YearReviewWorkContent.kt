/*
 * Renders the work-days page of a year review: WorkPage gives ReviewPage its headline figures plus
 * a content block built by YearReviewWorkContent. A remembered flag starts false and is set true
 * once the page composes, which makes MonthBars grow its bars up from zero. MonthBars draws, per
 * month, a faint recorded-days bar under a solid worked-days bar, all on one shared scale, with
 * month numbers below.
 */
package com.hz.roster.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign

/**
 * The flag must be the state WorkPage flips, or the bars never grow.
 */
private class YearReviewWorkContent(
    private val work: Page.Work,
    private val shown: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("每月上班天数", color = InkDim, fontSize = 11.sp)
                // Takes the leftover width, pushing the busiest-month label to the right edge.
                Spacer(Modifier.weight(1f))
                if (work.busiestMonth > 0) {
                    Text("最忙 ${work.busiestMonth} 月", color = Brand, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            // Reading shown.value during composition recomposes this block whenever the flag
            // changes.
            MonthBars(work.monthly, work.recorded, shown.value)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("平均每周上 ${fmt1(work.avgPerWeek)} 天", color = InkDim, fontSize = 12.5.sp)
                Spacer(Modifier.weight(1f))
                Text(if (work.derived > 0) "含推算 ${work.derived} 天" else "全部有记录", color = InkDim.copy(alpha = 0.75f), fontSize = 10.5.sp)
            }
        }
    }
}

@Composable
fun WorkPage(p: Page.Work) {
    // 翻到本页后柱子从 0 长起
    val shown = remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once after the first composition, so the first frame draws
    // zero-height bars before growing.
    LaunchedEffect(Unit) { shown.value = true }
    ReviewPage("这一年你上了", "${p.days}", "天班", "有排班的日子一共 ${p.yearDays} 天") { YearReviewWorkContent(p, shown)() }
}

/** 12 个月的柱子：浅色为记录天数，深色为上班天数；shown 为 true 时长到实际高度。 */
@Composable
fun MonthBars(monthly: List<Int>, recorded: List<Int>, shown: Boolean) {
    val grow by animateFloatAsState(if (shown) 1f else 0f, tween(700), label = "bars")
    // One maximum over both lists keeps both bar kinds on one scale; the floor of 1 and the
    // empty-list fallback prevent division by zero, e.g. monthly [4, 20] with recorded [22, 23]
    // gives 23.
    val mx = (monthly + recorded).maxOrNull()?.coerceAtLeast(1) ?: 1
    Canvas(Modifier.fillMaxWidth().height(90.dp)) {
        // n+1 gaps of width/(5n) flank n bars: width 600 and 12 months give gap 10 and barW (600 −
        // 130) / 12 ≈ 39.2.
        val gap = size.width / (monthly.size * 5f)
        val barW = (size.width - gap * (monthly.size + 1)) / monthly.size
        monthly.forEachIndexed { i, v ->
            val left = gap + i * (barW + gap)
            // Recorded goes first so the worked bar paints over it; a month missing from recorded
            // counts as 0.
            listOf(recorded.getOrElse(i) { 0 } to Brand.copy(alpha = 0.16f), v to Brand).forEach { (n, c) ->
                val h = n.toFloat() / mx * size.height * grow
                // Zero heights are skipped; otherwise bars rise from the bottom edge, e.g. 20 of
                // 23 at full grow fills about 87%.
                if (h > 0f) drawRoundRect(c, Offset(left, size.height - h), Size(barW, h), CornerRadius(3f, 3f))
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        monthly.indices.forEach { i -> Text("${i + 1}", color = InkFaint, fontSize = 9.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f)) }
    }
}
