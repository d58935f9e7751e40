package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.MainActivity
import com.hz.roster.android.dayLabelExOf
import com.hz.roster.android.data.AppState
import com.hz.roster.android.themeStyleOf
import java.time.LocalDate

// 双周视图的单周行：7 个日格（日期 + 农历/节假日标签 + 班次块），点击打开 App。
@Composable
internal fun RowScope.BiweekDayRow(
    weekStart: LocalDate,
    week: Int,
    state: AppState,
    weekOffset: Int,
    today: LocalDate,
) {
            for (i in 0..6) {
                // Offset from weekStart counts whole weeks first: week 1, i = 3 gives weekStart
                // plus 10 days, so week 0 is the first row.
                val d = weekStart.plusDays((week * 7 + i).toLong())
                // A null code means no shift that day; codeColor then stays null and no shift
                // block is drawn.
                val code = state.shiftOf(d)
                val type = state.typeOf(code)
                // 班次块颜色取自该班次的样式色。
                val codeColor = if (code != null) styleColor(state, code)
                    else null
                // The highlight needs weekOffset 0 as well as a date match; any other offset never
                // highlights.
                val isToday = (weekOffset == 0 && d == today)
                // A null label leaves only the day number in the top row.
                val dl = dayLabelExOf(d, state.showLunar, state.showHoliday)
                Column(
                    modifier = GlanceModifier
                        .defaultWeight()
                        .clickable(actionStartActivity<MainActivity>())
                        .padding(horizontal = 1.dp)
                        // 今天：圆角浅色底高亮；否则透明底。
                        .then(if (isToday)
                            GlanceModifier.cornerRadius(8.dp).background(ColorProvider(mix(Ink3, Color.White, 0.78f))).padding(vertical = 3.dp)
                        else GlanceModifier.background(ColorProvider(Color.Transparent))),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = d.dayOfMonth.toString(),
                            style = TextStyle(
                                color = ColorProvider(if (isToday) themeStyleOf(state).accent else Ink),
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        )
                        if (dl != null) {
                            Column(modifier = GlanceModifier.padding(start = 1.dp)) {
                                // The label is stacked one character per line and cut to two, so a
                                // five-character label shows only its first two.
                                for (ch in dl.text.take(2)) {
                                    Text(text = ch.toString(), style = TextStyle(color = ColorProvider(dl.color), fontSize = 6.5.sp))
                                }
                            }
                        }
                    }
                    // 班次块：圆角矩形 + 班次色背景 + 班次名前两字。
                    if (type != null && codeColor != null) {
                        Box(
                            modifier = GlanceModifier
                                .fillMaxWidth()
                                .cornerRadius(5.dp).background(ColorProvider(codeColor))
                                .padding(vertical = 1.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = type.name.take(2),
                                style = TextStyle(color = ColorProvider(Color.White), fontSize = 8.5.sp, fontWeight = FontWeight.Medium)
                            )
                        }
                    }
                }
            }
}
