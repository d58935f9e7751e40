package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.data.ShiftTypeDto
import java.time.LocalDate

// ── 明日行 ──
private class TodayTomorrowRow(
    private val tmr: LocalDate,
    private val tmrType: ShiftTypeDto?,
) {
    /**
     * The date label takes the free width, which pushes the shift name to the end of the row.
     */
    @Composable
    fun RowScope.Content() {
        Text(
            "明天 ${tmr.monthValue}/${tmr.dayOfMonth}",
            GlanceModifier.defaultWeight(),
            style = TextStyle(color = ColorProvider(Ink3), fontSize = 9.sp),
        )
        // A null shift type shows the rest label "休息" in the dimmer Ink3. A named type uses Ink2.
        Text(
            tmrType?.name ?: "休息",
            style = TextStyle(
                color = ColorProvider(if (tmrType != null) Ink2 else Ink3),
                fontSize = 9.sp, fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }
}
