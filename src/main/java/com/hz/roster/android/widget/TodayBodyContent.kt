package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.data.ShiftTypeDto

/**
 * A null st means no shift today. Each line then falls back to fixed text, and the colour falls
 * back to Ink3 instead of the shift colour.
 */
@Composable
internal fun ColumnScope.TodayBodyContent(st: ShiftTypeDto?, col: Color) {
    // maxLines = 1 keeps each line to a single row so the three lines fit the widget's height.
    Text(
        st?.name ?: "休息",
        style = TextStyle(color = ColorProvider(if (st != null) col else Ink3), fontSize = 22.sp, fontWeight = FontWeight.Medium),
        maxLines = 1
    )
    Spacer(GlanceModifier.height(2.dp))
    Text(
        st?.timeText ?: "今天不用上班",
        style = TextStyle(color = ColorProvider(Ink3), fontSize = 10.sp),
        maxLines = 1
    )
    Spacer(GlanceModifier.height(6.dp))
    Text(
        todayStatusLine(st),
        style = TextStyle(color = ColorProvider(if (st != null) col else Ink3), fontSize = 11.sp, fontWeight = FontWeight.Medium),
        maxLines = 1
    )
}
