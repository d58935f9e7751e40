/*
 * Renders the yearly pay review page. PayPage hands ReviewPage the total hours and an income line,
 * which is an estimate when hasRate is true and a prompt to set a rate otherwise, with
 * PayPageContent as the body. The body shows overtime and night-hour bars against total hours and
 * a night allowance row, each only when its value is positive.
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

// ══ 薪资 Tab ══
@Composable
internal fun PayPageContent(pay: Page.Pay) {
    Column(Modifier.padding(16.dp)) {
        // Set when any detail row is drawn; if none is, a plain total-hours line is shown instead.
        var any = false
        if (pay.overtime > 0.0) {
            RatioBar("加班工时", pay.overtime, pay.hours)
            Spacer(Modifier.height(12.dp)); any = true
        }
        if (pay.nightHours > 0.0) {
            RatioBar("夜班工时", pay.nightHours, pay.hours)
            Spacer(Modifier.height(12.dp)); any = true
        }
        if (pay.nightPay > 0.0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("夜班补贴", color = InkDim, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text("¥${fmt(pay.nightPay)}", color = Gold, fontSize = 12.sp)
            }
            any = true
        }
        if (!any) {
            Text("共 ${fmt(pay.hours)} 小时，按你的排班记录统计", color = InkDim, fontSize = 11.sp)
        }
    }
}

@Composable
fun PayPage(p: Page.Pay) {
    ReviewPage(
        "这一年的工时", fmt(p.hours), "小时",
        if (p.hasRate) "按你设的时薪，约合 ¥${fmt(p.money)}" else "设置时薪后，这里会估算收入",
    ) { PayPageContent(p) }
}

/** 标签 + 占比，下面一条按 part / total 填充的细条。 */
@Composable
fun RatioBar(label: String, part: Double, total: Double) {
    // Zero when total is not positive, and clamped to 0..1, so 5 of 20 hours gives 0.25, while 30
    // of 20 gives 1.
    val r = if (total > 0) (part / total).toFloat().coerceIn(0f, 1f) else 0f
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = InkDim, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // The percentage is truncated, not rounded, so r = 0.256 shows 25%.
            Text("${(r * 100).toInt()}%", color = Ink, fontSize = 11.sp)
        }
        Spacer(Modifier.height(5.dp))
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.Black.copy(alpha = 0.06f))) {
            // The fill covers fraction r of the grey track's width.
            Box(Modifier.fillMaxWidth(r).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Brand))
        }
    }
}
