package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One shift line: a tappable row with a label, a name chip and an optional time.
@Composable
private fun ShiftRow(label: String, name: String, time: String, color: Color, empty: Boolean = false, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and the tap ripple stay inside the
    // rounded corners. Padding comes after clickable, so the padded edge is tappable too.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(ThemePalette.chip)
            .clickable { onClick() }.padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed width keeps the chips lined up across rows.
        Text(label, color = appInk3, fontSize = 10.5.sp, modifier = Modifier.width(18.dp))
        // An empty shift drops the tint and the side padding, so its placeholder text sits flush
        // after the label.
        Box(
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .background(if (empty) Color.Transparent else color.copy(alpha = 0.16f))
                .padding(horizontal = if (empty) 0.dp else 9.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                name,
                color = if (empty) appInk3 else darken(color),
                fontSize = 12.5.sp,
                fontWeight = if (empty) FontWeight.Normal else FontWeight.SemiBold,
            )
        }
        // Pushes the time to the row's end edge.
        Spacer(Modifier.weight(1f))
        if (time.isNotBlank()) Text(time, color = appInk3, fontSize = 10.5.sp)
    }
}
