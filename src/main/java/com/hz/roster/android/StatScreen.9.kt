package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A single pay line: colour dot, name, hours and an optional amount.
@Composable
private fun PayLine(name: String, hours: Double, pay: Double?, color: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(5.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        // Weight takes the leftover width, pushing hours and pay to the right edge.
        Text(name, color = appInk2, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text("${formatHours(hours)}h", color = appInk3, fontSize = 12.sp)
        // A null pay drops both the amount and its spacer, leaving hours at the row's end; zero
        // still shows "¥0".
        if (pay != null) {
            Spacer(Modifier.width(12.dp))
            // Rounds to whole units and groups thousands with the default locale's separator, so
            // 12345.6 shows as "¥12,346".
            Text("¥%,.0f".format(pay), color = appInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

// Maps a leave type code to its display label.
private fun leaveName(t: String) = when (t) {
    "annual" -> "年假"; "sick" -> "病假"; "personal" -> "事假"; "comp" -> "调休"; else -> "请假"
}
