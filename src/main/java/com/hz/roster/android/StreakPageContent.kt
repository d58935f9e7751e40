/*
 * Renders the longest-streak page of a review sequence. StreakPage passes the streak length, a day
 * unit and a subtitle to ReviewPage, whose trailing lambda draws StreakPageContent. That content
 * shows a header with the number of listed streaks, then one row per entry of streak.top in list
 * order. Each row gives a one-based rank, the start month and day, a bar scaled against the
 * longest entry, and the length in days.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StreakPageContent(streak: Page.Streak) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("最长的几段", color = InkDim, fontSize = 11.sp)
            // The weighted spacer pushes the count to the right edge of the header row.
            Spacer(Modifier.weight(1f))
            Text("共 ${streak.top.size} 段", color = Brand, fontSize = 11.sp)
        }
        Spacer(Modifier.height(6.dp))
        // Bars are scaled against the longest listed streak, and coerceAtLeast(1) keeps the
        // divisor nonzero when every length is 0.
        val mx = streak.top.maxOf { it.len }.coerceAtLeast(1)
        streak.top.forEachIndexed { i, s ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${i + 1}", color = InkFaint, fontSize = 10.sp, modifier = Modifier.width(16.dp))
                Text("${s.month}.${s.day} 起", color = InkDim, fontSize = 11.5.sp, modifier = Modifier.width(74.dp))

                Box(modifier = Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.Black.copy(alpha = 0.06f))) {
                    // The fill fraction is len / mx, so lengths 10 and 5 with mx 10 fill the whole
                    // track and half of it.
                    Box(modifier = Modifier.fillMaxWidth(s.len.toFloat() / mx).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Brand))
                }
                Spacer(Modifier.width(8.dp))
                Text("${s.len} 天", color = Ink, fontSize = 11.sp, textAlign = TextAlign.End, modifier = Modifier.width(40.dp))
            }
        }
    }
}

@Composable
fun StreakPage(p: Page.Streak) {
    // The subtitle mentions night shifts only when nights is above zero.
    ReviewPage("最长一次连着上了", "${p.len}", "天", if (p.nights > 0) "其中有 ${p.nights} 个夜班，辛苦了" else "辛苦了") { StreakPageContent(p) }
}
