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

private class MixPageContent(private val p: Page.Mix) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(13.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Heading, total and bars all test p.night > 0 so they describe the same series;
                // zero or fewer nights falls back to work days.
                Text(if (p.night > 0) "夜班的月度分布" else "每月上班天数", color = InkDim, fontSize = 11.sp)
                // The weighted spacer takes the leftover width, pushing the total to the row's
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(if (p.night > 0) "共 ${p.night} 个" else "共 ${p.workDays} 天", color = Brand, fontSize = 11.sp)
            }
            Spacer(Modifier.height(9.dp))
            MiniBars(if (p.night > 0) p.nightMonthly else p.monthlyWork)
        }
    }
}
