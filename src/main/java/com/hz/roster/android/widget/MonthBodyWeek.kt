package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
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
import androidx.glance.layout.Spacer
import androidx.glance.layout.defaultWeight
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.MainActivity
import com.hz.roster.android.data.AppState
import com.hz.roster.android.dayLabelExOf
import com.hz.roster.android.themeStyleOf
import java.time.LocalDate

/** One week row of the month grid: [1, daysInMonth] cells, blank padding elsewhere. */
@Composable
internal fun RowScope.MonthBodyWeek(
    r: Int,
    lead: Int,
    daysInMonth: Int,
    base: LocalDate,
    state: AppState,
    monthOffset: Int,
    today: LocalDate,
    dayFontSize: TextUnit,
    roomy: Boolean
) {
    // Cell index runs across the week, then down the grid. With lead = 3, row 0 shows blanks at c
    // = 0..2 and day 1 at c = 3, because idx 3 - 3 + 1 = 1.
    for (c in 0..6) {
        val idx = r * 7 + c
        val day = idx - lead + 1
        // Padding cells take the same weight as day cells, so the seven columns stay aligned in
        // rows that start or end partly empty.
        if (day !in 1..daysInMonth) {
            // leading/trailing blank padding
            Spacer(GlanceModifier.defaultWeight())
            continue
        }
        // This is safe only because day is already within 1..daysInMonth. If daysInMonth did not
        // match the month of base, withDayOfMonth would throw for days past that month's end.
        val date = base.withDayOfMonth(day)
        val code = state.shiftOf(date)
        val st = state.typeOf(code)
        // A style colour is looked up only when the day has a shift code.
        val col = if (code != null) styleColor(state, code) else null
        // The highlight applies only when viewing the current month, even if today's date falls in
        // a shown month.
        val isToday = (monthOffset == 0 && date == today)
        Column(
            modifier = GlanceModifier.defaultWeight()
                .clickable(actionStartActivity<MainActivity>())
                .fillMaxHeight()
                .cornerRadius(6.dp)
                .background(
                    if (isToday) ColorProvider(mix(Ink3, Color.White, 0.78f))
                    else ColorProvider(Color.Transparent)
                )
                .padding(vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    day.toString(),
                    style = TextStyle(
                        color = ColorProvider(if (isToday) themeStyleOf(state).accent else Ink),
                        fontSize = dayFontSize, fontWeight = FontWeight.Bold
                    )
                )
                // tiny stacked lunar/holiday chars, only when the cell has room
                val lbl = if (roomy) dayLabelExOf(date, state.showLunar, state.showHoliday) else null
                if (lbl != null) {
                    Column(modifier = GlanceModifier.padding(start = 1.dp)) {
                        // At most two label characters are shown, stacked vertically beside the
                        // number.
                        for (ch in lbl.text.take(2)) {
                            Text(ch.toString(), style = TextStyle(color = ColorProvider(lbl.color), fontSize = 7.sp))
                        }
                    }
                }
            }
            Spacer(GlanceModifier.height(1.dp))
            // The badge needs both a resolved type and a colour. Otherwise a short spacer takes
            // its place so the cell keeps some height.
            if (st != null && col != null) {
                Box(
                    modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 6.dp)
                        .cornerRadius(5.dp).background(ColorProvider(col)).padding(vertical = 3.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Only the first two characters of the type name fit in the badge.
                    Text(
                        st.name.take(2),
                        style = TextStyle(color = ColorProvider(Color.White), fontSize = 9.5.sp, fontWeight = FontWeight.Medium)
                    )
                }
            } else {
                Spacer(GlanceModifier.height(9.dp))
            }
        }
    }
}
