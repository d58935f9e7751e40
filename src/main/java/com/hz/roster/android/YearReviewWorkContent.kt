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

/**
 * Instances are composable lambdas themselves, so one can fill any () -> Unit content slot.
 */
private class YearReviewWorkContent(
    private val work: Page.Work,
    private val state: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("每月上班天数", color = InkDim, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                // Zero or less means no busiest month, so the label is hidden.
                if (work.busiestMonth > 0) {
                    Text("最忙 ${work.busiestMonth} 月", color = Brand, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            // Reading state.value during composition recomposes this block whenever the flag
            // changes.
            MonthBars(work.monthly, work.recorded, state.value)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("平均每周上 ${fmt1(work.avgPerWeek)} 天", color = InkDim, fontSize = 12.5.sp)
                Spacer(Modifier.weight(1f))
                // Zero or less derived days reads as fully recorded.
                Text(if (work.derived > 0) "含推算 ${work.derived} 天" else "全部有记录", color = InkDim.copy(alpha = 0.75f), fontSize = 10.5.sp)
            }
        }
    }
}
