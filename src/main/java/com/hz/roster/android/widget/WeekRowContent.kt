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
import com.hz.roster.android.data.AppState
import java.time.LocalDate

/** 一行 7 个等宽单元格：日号 + 农历/节假日(+班次色条)，点整格 → 打开 App（不预选日期）。 */
class WeekRowContent(private val start: LocalDate, private val state: AppState, private val weekOffset: Int, private val today: LocalDate) {
    @Composable
    operator fun RowScope.invoke() {
        for (i in 0 until 7) {
            val d = start.plusDays(i.toLong())
            val c = state.shiftOf(d); val t = state.typeOf(c)
            val tint = if (c != null) styleColor(state, c) else null
            // Only the current week (weekOffset 0) highlights today; in other weeks a date equal
            // to today stays plain.
            val isToday = weekOffset == 0 && d == today
            val extra = com.hz.roster.android.dayLabelExOf(d, state.showLunar, state.showHoliday)
            // defaultWeight splits the row into seven equal cells, and the whole cell opens
            // MainActivity.
            Column(
                GlanceModifier.defaultWeight().clickable(actionStartActivity<MainActivity>())
                    .padding(horizontal = 1.dp).then(if (isToday) GlanceModifier.cornerRadius(8.dp).background(ColorProvider(mix(Ink3, Color.White, 0.78f))).padding(vertical = 3.dp) else GlanceModifier.background(ColorProvider(Color.Transparent))),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(d.dayOfMonth.toString(), style = TextStyle(color = ColorProvider(if (isToday) com.hz.roster.android.themeStyleOf(state).accent else Ink), fontSize = 13.5.sp, fontWeight = FontWeight.Bold))
                    // With no lunar or holiday label, only the day number is shown.
                    if (extra != null) Column(GlanceModifier.padding(start = 1.dp)) { DayLabelColumn(extra) }
                }
                // The shift bar needs both a type and a colour; a day with no shift has neither.
                if (t != null && tint != null) {
                    Box(GlanceModifier.fillMaxWidth().cornerRadius(5.dp).background(ColorProvider(tint)).padding(vertical = 1.dp), contentAlignment = Alignment.Center) {
                        // Shows at most the first two characters of the type name.
                        Text(t.name.take(2), style = TextStyle(color = ColorProvider(Color.White), fontSize = 8.5.sp, fontWeight = FontWeight.Medium))
                    }
                }
            }
        }
    }
}
