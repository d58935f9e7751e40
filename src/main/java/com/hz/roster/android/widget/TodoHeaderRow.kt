package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// ── 头行 ──
private class TodoHeaderRow(
    private val total: Int,
) {
    @Composable
    fun RowScope.Content() {
        // The count is printed in full with no cap, so large totals widen the header.
        Text(
            "$total",
            style = TextStyle(color = ColorProvider(Color(0xFF111318)), fontSize = 26.sp, fontWeight = FontWeight.Bold),
        )
        Spacer(GlanceModifier.width(6.dp))
        Text("待办", style = TextStyle(color = ColorProvider(Color(0xFF6B7080)), fontSize = 12.sp))
        // This weighted spacer absorbs the leftover width, so the "+" sits flush at the right
        // edge.
        Spacer(GlanceModifier.defaultWeight())
        // The "+" here is plain text with no click action attached.
        Text(
            "+",
            style = TextStyle(color = ColorProvider(Color(0xFFE0A21B)), fontSize = 16.sp, fontWeight = FontWeight.Bold),
        )
    }
}
