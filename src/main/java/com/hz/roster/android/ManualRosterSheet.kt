/*
 * Shows a full-screen sheet for filling in a roster one day at a time: a month calendar picks the
 * target day (the cursor), tapping a shift-type chip assigns it through onPick and moves the
 * cursor forward one day, and a bottom bar offers undo and done. The cursor, the displayed month
 * and an undo stack are local Compose state, while assignments and the catalog come from AppState.
 * Each chip tap pushes the day's previous value onto the stack before calling onPick, so undo can
 * replay that value back through the same callback.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.ShiftTypeDto
import java.time.LocalDate

@Composable
fun ManualRosterSheet(
    state: AppState,
    initialDate: LocalDate,
    onPick: (LocalDate, String) -> Unit,
    onAddShiftType: (ShiftTypeDto) -> Unit,
    onClose: () -> Unit,
) {
    // Read on every recomposition, so the highlighted day follows the clock while the sheet stays
    // open.
    val today = LocalDate.now()
    // Plain remember with no key, so a later change to initialDate does not move the cursor or the
    // displayed month.
    var cursor by remember { mutableStateOf(initialDate) }
    var viewDate by remember { mutableStateOf(initialDate.withDayOfMonth(1)) }
    // Stack of (day, value before the pick) pairs; the most recent entry is last, and it lasts
    // only as long as this composable stays in the composition.
    val undo = remember { mutableStateListOf<Pair<LocalDate, String>>() }
    var showAddShift by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().background(ThemePalette.bg)
            .statusBarsPadding().navigationBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.width(40.dp).height(40.dp).clip(RoundedCornerShape(8.dp)).clickable { onClose() },
                contentAlignment = Alignment.Center,
            ) { Text("←", color = ThemePalette.ink, fontSize = 21.sp) }
            Text("手动排班", color = ThemePalette.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }

        // weight(1f) gives the scrolling area whatever height is left, which keeps the undo and
        // done bar pinned at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // 可点选日期的简化日历
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(10.dp))
                    .background(ThemePalette.dialogSurface).padding(vertical = 8.dp),
            ) {
                Text("${viewDate.year} 年 ${viewDate.monthValue} 月",
                    color = ThemePalette.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 4.dp))
                // state.weekStartMonday decides whether the header row starts on Monday or Sunday.
                val labels = if (state.weekStartMonday)
                    listOf("一", "二", "三", "四", "五", "六", "日") else
                    listOf("日", "一", "二", "三", "四", "五", "六")
                Row(Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 2.dp)) {
                    labels.forEach { w ->
                        val wc = if (w == "六" || w == "日") ThemePalette.weekendRed.copy(alpha = 0.75f) else ThemePalette.ink3
                        Text(w, color = wc, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                    }
                }
                // Passes the day of month only when the displayed month contains today; for
                // example, if today is the 15th of the shown month the grid gets 15, and in any
                // other month it gets -1.
                val todayDay = if (today.year == viewDate.year && today.month == viewDate.month) today.dayOfMonth else -1
                CalendarGrid(
                    state = state, month = viewDate, todayDay = todayDay,
                    initialMarqueeDay = null,
                    onDayTap = { d -> cursor = d; viewDate = d.withDayOfMonth(1) },
                    onDayLong = {}, cursorDate = cursor,
                )
            }

            Text("选班型填 ${cursor.monthValue}/${cursor.dayOfMonth}",
                modifier = Modifier.padding(start = 18.dp, top = 14.dp, bottom = 8.dp),
                color = ThemePalette.ink3, fontSize = 12.sp, fontWeight = FontWeight.Medium)

            // 班型 chip（填后光标自动后移一天）+ 自定义
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only enabled catalog entries get a chip, but the add dialog below still checks
                // against every code.
                state.catalog.filter { it.enabled }.forEach { t ->
                    Box(
                        Modifier.clip(RoundedCornerShape(8.dp)).background(parseHexColor(t.color))
                            .clickable {
                                // Captured before onPick so the stack keeps the value the day had
                                // before this pick; shiftOf returning null is stored as "".
                                undo.add(cursor to (state.shiftOf(cursor) ?: ""))
                                onPick(cursor, t.code)
                                // After filling a day the cursor moves on by one, so tapping chips
                                // repeatedly fills consecutive days.
                                val next = cursor.plusDays(1)
                                cursor = next
                                // Crossing a month boundary, for example from the 31st to the 1st,
                                // switches the displayed month so the cursor stays visible; within
                                // the same month the view is left unchanged.
                                if (next.year != viewDate.year || next.month != viewDate.month)
                                    viewDate = next.withDayOfMonth(1)
                            }.padding(horizontal = 15.dp, vertical = 10.dp),
                    ) { Text(t.name, color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Medium) }
                }
                // Dashed tile that opens the add-shift dialog instead of assigning a shift.
                Box(
                    Modifier.width(56.dp).height(38.dp).clip(RoundedCornerShape(8.dp))
                        .drawBehind {
                            drawRoundRect(
                                Color(0x55808080),
                                style = Stroke(
                                    1.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 6f)),
                                ),
                                cornerRadius = CornerRadius(8.dp.toPx()),
                            )
                        }
                        .clickable { showAddShift = true },
                    contentAlignment = Alignment.Center,
                ) { Text("＋", color = ThemePalette.ink3, fontSize = 17.sp) }
            }
            Spacer(Modifier.height(14.dp))
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                Modifier.width(96.dp).height(50.dp).clip(RoundedCornerShape(8.dp))
                    .background(ThemePalette.chip)
                    .clickable(enabled = undo.isNotEmpty()) {
                        // Pops the newest entry, so repeated undos walk back through the picks in
                        // reverse order.
                        val (d, old) = undo.removeAt(undo.size - 1)
                        // Writes the saved earlier value back through onPick and moves both the
                        // cursor and the displayed month to that day, so the next chip tap refills
                        // it.
                        onPick(d, old); cursor = d; viewDate = d.withDayOfMonth(1)
                    },
                contentAlignment = Alignment.Center,
            ) { Text("撤回", color = if (undo.isEmpty()) ThemePalette.ink3.copy(alpha = 0.45f) else ThemePalette.ink,
                fontSize = 14.sp, fontWeight = FontWeight.Medium) }
            Box(
                Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(8.dp))
                    .background(ThemePalette.brand).clickable { onClose() },
                contentAlignment = Alignment.Center,
            ) { Text("完成", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
        }
    }

    // The dialog is only in the composition while showAddShift is true; dismissing or confirming
    // sets it back to false.
    if (showAddShift) {
        // Receives the codes of the whole catalog, disabled entries included.
        AddShiftDialog(
            existingCodes = state.catalog.map { it.code },
            onDismiss = { showAddShift = false },
            onConfirm = { t -> onAddShiftType(t); showAddShift = false },
        )
    }
}
