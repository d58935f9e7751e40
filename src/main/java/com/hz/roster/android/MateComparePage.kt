/*
 * Shows a month table that sets the user's shifts beside each mate's, one row per day.
 * MateComparePage keeps the shown month as local state and builds that month's dates. It draws a
 * header and a lazy list of day rows. Each row asks AppState for the user's shift and each MateDto
 * for that mate's shift on the date. ShiftPill turns a code into a coloured label through
 * AppState's type lookup. The header and the rows line up because both use a 64dp date column
 * followed by equal-weight columns.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.MateDto
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

/* ===== 同事排班对比表（日期 / 我 / 同事 …）===== */
@Composable
fun MateComparePage(state: AppState, onBack: () -> Unit) {
    // The roster's year and month are each used only when positive; otherwise today's value
    // replaces that part alone, so year 0 with month 3 opens March of the current year. Since
    // remember has no keys, later roster changes do not reset the chosen month.
    var ym by remember { mutableStateOf(YearMonth.of(if (state.rosterYear > 0) state.rosterYear else LocalDate.now().year, if (state.rosterMonth > 0) state.rosterMonth else LocalDate.now().monthValue)) }
    val today = LocalDate.now()
    // Holds one date per day of the shown month, e.g. 29 for February 2024, rebuilt from ym on
    // each recomposition.
    val days = (1..ym.lengthOfMonth()).map { ym.atDay(it) }
    val mates: List<MateDto> = state.mates
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).clickable { onBack() }, contentAlignment = Alignment.Center) { Text("←", color = appInk, fontSize = 21.sp) }
            Text("同事排班表", modifier = Modifier.weight(1f), color = appInk, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            // An empty box the size of the back button keeps the title centred between them.
            Box(Modifier.size(38.dp))
        }
        // 月份切换
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // YearMonth arithmetic rolls over years, so stepping back from January 2025 gives
            // December 2024.
            Text("‹", modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { ym = ym.minusMonths(1) }.padding(horizontal = 10.dp, vertical = 2.dp), color = appInk2, fontSize = 20.sp)
            Text("${ym.year} 年 ${ym.monthValue} 月", modifier = Modifier.padding(horizontal = 12.dp), color = appInk, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            Text("›", modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { ym = ym.plusMonths(1) }.padding(horizontal = 10.dp, vertical = 2.dp), color = appInk2, fontSize = 20.sp)
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // 表头
        Row(Modifier.fillMaxWidth().background(appCard).padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("日期", modifier = Modifier.width(64.dp), color = appInk3, fontSize = 11.5.sp)
            Text("我的班表", modifier = Modifier.weight(1f), color = appInk3, fontSize = 11.5.sp, textAlign = TextAlign.Center)
            // Every mate gets one equal-weight column; each row walks mates in the same order, so
            // the names stay above their own shifts. maxLines keeps long names from growing the
            // header.
            mates.forEach { m -> Text(m.name, modifier = Modifier.weight(1f), color = appInk3, fontSize = 11.5.sp, textAlign = TextAlign.Center, maxLines = 1) }
        }
        LazyColumn(Modifier.weight(1f)) {
            // Epoch days are unique per date, so the list keys never collide within a month.
            items(days, key = { it.toEpochDay() }) { d ->
                val isToday = d.year == today.year && d.monthValue == today.monthValue && d.dayOfMonth == today.dayOfMonth
                // A day without a shift (no override, entry or cycle) gives null, which ShiftPill shows as a dash.
                val mine = state.shiftOf(d)
                // The highlight is applied before the padding, so today's colour fills the whole
                // padded row.
                Row(Modifier.fillMaxWidth().background(if (isToday) appToday else Color.Transparent).padding(horizontal = 12.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The date cell shows the short Chinese weekday name, and its width matches
                    // the header's date column.
                    Text("${d.monthValue}/${d.dayOfMonth} ${d.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, Locale.CHINA)}", modifier = Modifier.width(64.dp), color = appInk2, fontSize = 11.5.sp, fontWeight = if (isToday) FontWeight.SemiBold else FontWeight.Normal)
                    ShiftPill(mine, state, Modifier.weight(1f))
                    mates.forEach { m -> ShiftPill(m.shiftOf(d), state, Modifier.weight(1f)) }
                }
            }
            // A trailing spacer leaves room below the last day.
            item { Spacer(Modifier.height(28.dp)) }
        }
    }
}

@Composable
private fun ShiftPill(code: String?, state: AppState, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        if (code == null) {
            Text("—", color = appInk3.copy(alpha = 0.5f), fontSize = 11.sp)
        } else {
            val t = state.typeOf(code)
            // A code with no matching type gets a fixed grey.
            val c = t?.color ?: "#C9C9C0"
            // The pill fills 84% of its column, which leaves a gap between neighbouring pills.
            Box(Modifier.fillMaxWidth(0.84f).clip(RoundedCornerShape(7.dp)).background(parseHexColor(c)).padding(horizontal = 4.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
                // The label shows the type's name when one is found and the raw code otherwise.
                Text(t?.name ?: code, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
