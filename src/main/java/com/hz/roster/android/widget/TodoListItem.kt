package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.data.TodoDto
import java.time.LocalDate

// ── 待办列表项 ──
private class TodoListItem(
    private val pending: List<Pair<LocalDate, TodoDto>>,
    private val today: LocalDate,
) {
    @Composable
    fun LazyItemScope.Content(idx: Int) {
        // idx indexes pending directly, so an index outside the list throws.
        val (date, t) = pending[idx]
        // 行背景 4 色循环
        val blockBg = when (idx % 4) {
            // The colour follows idx % 4, so rows 0, 4 and 8 share this beige.
            0 -> Color(0xFFFDF6EC) // 米黄
            1 -> Color(0xFFFDECEF) // 淡粉
            2 -> Color(0xFFEAF2FD) // 淡蓝
            else -> Color(0xFFEDF7F0) // 淡绿
        }
        // 行：main（圆圈+文字+时间）
        Row(
            GlanceModifier.fillMaxWidth().height(34.dp)
                .cornerRadius(8.dp)
                .background(ColorProvider(blockBg))
                .padding(horizontal = 8.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The with block supplies the receiver that the RowScope extension Content needs.
            with(TodoRowContent(date, t, today)) { Content() }
        }
        // This spacer makes the gap between items and also follows the last one.
        Spacer(GlanceModifier.height(7.dp))
    }
}
