package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.MainActivity
import com.hz.roster.android.data.TodoDto
import java.time.LocalDate

internal class TodoRowContent(
    private val date: LocalDate,
    private val t: TodoDto,
    private val today: LocalDate,
) {
    @Composable
    fun RowScope.Content() {
        // 圆圈 → TodoToggleActivity
        val circle = GlanceModifier.size(22.dp)
        // 用 Box + clickable 模拟圆圈
        Box(
            modifier = circle.clickable(
                actionStartActivity<TodoToggleActivity>(
                    actionParametersOf(
                        todoDateKey to date.toString(),
                        todoIdKey to t.id,
                    )
                )
            ),
            contentAlignment = Alignment.Center,
        ) {
        }
        Spacer(GlanceModifier.width(8.dp))
        // 文字 → 点击打开主页面
        Text(
            t.text,
            GlanceModifier
                .defaultWeight()
                .clickable(
                    actionStartActivity<MainActivity>(
                        actionParametersOf(openDateKey to date.toString())
                    )
                ),
            style = TextStyle(color = ColorProvider(Color(0xFF111318)), fontSize = 11.sp),
            maxLines = 1,
        )
        // This takes the five characters after the first "T" of remindAt, e.g. "…T09:30:00"
        // becomes "09:30". A null value or one without a "T" gives an empty string.
        val tm = t.remindAt?.substringAfter("T", "")?.take(5).orEmpty()
        if (tm.isNotEmpty()) {
            Text(tm, style = TextStyle(color = ColorProvider(Color(0xFF8A8F99)), fontSize = 10.sp))
        } else if (date != today) {
            Text("${date.monthValue}/${date.dayOfMonth}", style = TextStyle(color = ColorProvider(Color(0xFFA2A7B4)), fontSize = 10.sp))
        }
    }
}
