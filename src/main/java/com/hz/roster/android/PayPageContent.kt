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

// ══ 薪资 Tab ══
@Composable
internal fun PayPageContent(pay: Page.Pay) {
    Column(Modifier.padding(16.dp)) {
        // Set by every section that renders; when overtime, night hours and night pay are all zero
        // or negative, only the total-hours line below is shown.
        var any = false
        if (pay.overtime > 0.0) {
            // Both bars take total hours as the base, so they share one scale.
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
