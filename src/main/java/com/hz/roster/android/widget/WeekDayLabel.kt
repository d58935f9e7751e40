package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.DayLabelEx

// ── 格子标签 ──
private class WeekDayLabel(
    private val lbl: DayLabelEx,
) {
    /**
     * Only the first two characters render, so longer text is cut and an empty label draws
     * nothing.
     */
    @Composable
    fun ColumnScope.Content() {
        // 上下一行一个字
        for (ch in lbl.text.take(2)) {
            Text(ch.toString(), style = TextStyle(color = ColorProvider(lbl.color), fontSize = 6.5.sp))
        }
    }
}
