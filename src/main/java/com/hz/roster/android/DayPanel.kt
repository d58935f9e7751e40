package com.hz.roster.android

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import com.hz.roster.android.data.SwapRecord
import com.hz.roster.android.data.TodoDto
import java.time.LocalDate

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DayPanel(
    state: AppState,
    date: LocalDate,
    onClose: () -> Unit,
    onGoToday: () -> Unit,
    onOpenMates: () -> Unit = {},
    onOpenTodo: (TodoDto) -> Unit = {},
    onOpenBatch: (LocalDate) -> Unit = {},
    nightStreak: Int = 0,
    onSetSecondVisible: (Boolean) -> Unit = {},
    onSaveSwap: (SwapRecord?) -> Unit = {},
    inheritedTodos: List<Triple<TodoDto, LocalDate, Boolean>> = emptyList(),
    onToggleInherited: (TodoDto, LocalDate, Boolean) -> Unit = { _, _, _ -> },
    maxHeight: Dp = Dp.Unspecified,
    contentScroll: ScrollState = rememberScrollState(),
    footer: @Composable () -> Unit = {},
    onAddTag: (String) -> Unit = {},
    onOpenLog: () -> Unit = {},
    onSetNoteOnCalendar: (Boolean) -> Unit = {},
    onSave: (DayDetail) -> Unit
) {
    val existing = state.detailOf(date)
    // A non-null mainOverride always wins. A null override falls back to state.shiftOf(date),
    // which may itself give null and leave the day with no main code.
    val mainCode = existing?.mainOverride ?: state.shiftOf(date)
    val mainType = state.typeOf(mainCode)
    // Only the first extra code counts as the second shift. A null or empty extraCodes leaves
    // secondCode null, and the second row then shows its add prompt.
    val secondCode = existing?.extraCodes?.firstOrNull()
    val secondType = state.typeOf(secondCode)
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, and % 7 maps Sunday to 0 to match
    // the string, which starts with Sunday's character. Example: Wednesday has value 3, and 3 % 7
    // = 3 picks the fourth character; Sunday's 7 % 7 = 0 picks the first.
    val week = "日一二三四五六"[(date.dayOfWeek.value % 7)]
    // Compared with the device's current date on each composition. It decides both the today badge
    // and whether the back-to-today button appears.
    val isToday = date == LocalDate.now()

    // These copies are keyed on date, so moving to another day rebuilds them from that day's
    // stored detail. Within one day they survive recomposition and hold edits until the stored
    // detail catches up.
    var note by remember(date) { mutableStateOf(existing?.note ?: "") }
    var askShowSecond by remember(date) { mutableStateOf(false) }
    var todos by remember(date) { mutableStateOf(existing?.todos ?: emptyList()) }
    var tags by remember(date) { mutableStateOf(existing?.tags ?: emptyList()) }
    // Sync with the stored detail; a note being typed is only filled in while still empty
    LaunchedEffect(existing?.todos, existing?.note) {
        todos = existing?.todos ?: emptyList()
        val extNote = existing?.note ?: ""
        if (note.isEmpty() && extNote.isNotEmpty()) note = extNote
        tags = existing?.tags ?: emptyList()
    }
    // These flags are not keyed on date, so a dialog that is open stays open if the panel switches
    // to another date.
    var askSecond by remember { mutableStateOf(false) }
    var askMain by remember { mutableStateOf(false) }
    var dragOffset by remember { mutableStateOf(0f) }
    var showSwapDialog by remember { mutableStateOf(false) }
    var showAddTag by remember { mutableStateOf(false) }

    // AlertDialog opens in its own window, so composing the swap dialog before the panel body does
    // not change where it appears. Save and clear both go through onSaveSwap, with null meaning
    // clear, and both close the dialog.
    if (showSwapDialog) {
        // With no main code the dialog gets an empty code string and uses its own placeholder text
        // in the title.
        SwapDialog(
            state,
            date,
            state.swapOf(date),
            mainCode ?: "",
            { showSwapDialog = false },
            { record ->
                onSaveSwap(record)
                showSwapDialog = false
            },
            {
                onSaveSwap(null)
                showSwapDialog = false
            }
        )
    }

    val scope = rememberCoroutineScope()
    var pendingCode by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxWidth()) {
        // 日期面板
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(appCard)
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${date.monthValue}.${date.dayOfMonth} 周$week",
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = appInk)
                if (isToday) {
                    Spacer(Modifier.width(6.dp))
                    Text("今天", fontSize = 9.5.sp, fontWeight = FontWeight.Medium, color = appBrand)
                }
                // The weighted spacer pushes the action buttons to the right edge of the header.
                Spacer(Modifier.weight(1f))
                // The back-to-today button is left out when the panel already shows today.
                if (!isToday) {
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onGoToday() }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) { Text("返回今天", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = appBrand) }
                }
                // The batch editor is opened for the shown date.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onOpenBatch(date) }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) { Text("批量设置", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = appBrand) }
            }
            Spacer(Modifier.height(8.dp))
            // Thin divider between the header and the shift rows.
            Box(Modifier.fillMaxWidth().height(0.6.dp).background(appInk3.copy(alpha = 0.12f)))
            Spacer(Modifier.height(10.dp))

            Column(Modifier.fillMaxWidth()) {
                // The name falls back to the raw code when typeOf gives no type, and to the
                // no-shift label when there is no code at all. Example: an unmatched code "X"
                // shows as "X".
                val mName = mainType?.name ?: (mainCode ?: "无")
                val mTime = mainType?.timeText ?: ""
                // Without a type the chip uses appInk3 instead of a catalog colour.
                val mColor = mainType?.let { parseHexColor(it.color) } ?: appInk3
                ShiftRow("主", mName, mTime, mColor) { askMain = true }
                Spacer(Modifier.height(6.dp))
                val sName = secondType?.name ?: "+ 添加第二班次"
                val sTime = secondType?.timeText ?: ""
                val sColor = secondType?.let { parseHexColor(it.color) } ?: appInk3
                // The empty styling depends on the code alone. Tapping either row opens the
                // matching picker dialog.
                ShiftRow("次", sName, sTime, sColor, secondCode == null) { askSecond = true }

                Spacer(Modifier.height(12.dp))
                // The row opens the swap dialog both when a record exists and when it doesn't.
                SwapSection(state.swapOf(date)) { showSwapDialog = true }
                Spacer(Modifier.height(12.dp))

                // 标签
                Text("标签", fontSize = 11.5.sp, fontWeight = FontWeight.Medium, color = appInk3)
                Spacer(Modifier.height(6.dp))
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Every day tag from state gets a chip. Its on state reads the local tags
                    // copy, so a tapped chip flips before the stored detail updates.
                    state.dayTags.forEach { tag ->
                        val on = tags.contains(tag.id)
                        val c = parseHexColor(tag.color)
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(7.dp))
                                .background(if (on) c.copy(alpha = 0.12f) else Color.Transparent)
                                .then(if (on) Modifier.border(1.dp, c, RoundedCornerShape(7.dp))
                                else Modifier.border(1.dp, appInk3.copy(alpha = 0.35f), RoundedCornerShape(7.dp)))
                                .clickable {
                                    // Tags work as a single choice. Tapping the active tag clears
                                    // the list, and tapping another tag replaces the whole list
                                    // with just its id. Example: [a], then tap b gives [b]; tap b
                                    // again gives [].
                                    val newTags = if (on) emptyList() else listOf(tag.id)
                                    tags = newTags
                                    val d = existing ?: DayDetail(date.year, date.monthValue, date.dayOfMonth)
                                    onSave(d.copy(note = note, todos = todos, tags = newTags))
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        ) { Text(tag.name, fontSize = 12.sp, fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
                            color = if (on) c else appInk3) }
                    }
                    // 添加标签
                    Box(
                        modifier = Modifier.height(30.dp).width(42.dp).clip(RoundedCornerShape(7.dp))
                            .drawBehind {
                                // Draws a dashed rounded outline, with 7 px dashes and 6 px gaps
                                // in the path effect. Stroke width and corner radius are converted
                                // from dp to pixels.
                                drawRoundRect(color = Color(0x55808080), style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 6f))), cornerRadius = CornerRadius(7.dp.toPx()))
                            }
                            .clickable { showAddTag = true },
                        contentAlignment = Alignment.Center
                    ) { Text("＋", fontSize = 15.sp, color = appInk3) }
                }
                if (showAddTag) {
                    // The entered name only goes to onAddTag. The new chip appears once
                    // state.dayTags contains it, and it is not selected here.
                    AddTagDialog({ showAddTag = false }, { name -> onAddTag(name) })
                }
                Spacer(Modifier.height(12.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("工作日志", fontSize = 11.5.sp, fontWeight = FontWeight.Medium, color = appInk3)
                    Spacer(Modifier.weight(1f))
                    // The calendar-visibility toggle appears only when the note has non-blank
                    // text.
                    if (note.isNotBlank()) {
                        // Counts as shown when the second shift is visible or noteOnCalendar is
                        // true. A null noteOnCalendar counts as off. A tap sends the opposite of
                        // this combined value, so while showSecondShift is on every tap sends
                        // false.
                        val shown = state.showSecondShift || state.noteOnCalendar == true
                        Text(
                            if (shown) "已显示到日历" else "只在详情里",
                            modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                .clickable { onSetNoteOnCalendar(!shown) }
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            color = if (shown) appBrand else appInk3,
                            fontSize = 10.5.sp
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The note is not edited in place: a tap on the preview calls onOpenLog.
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appChip)
                        .clickable { onOpenLog() }
                        .padding(horizontal = 12.dp, vertical = 11.dp)
                ) {
                    if (note.isBlank()) {
                        Text("记录今天的工作日志", fontSize = 12.5.sp, color = appInk3)
                    } else {
                        // The preview is capped at three lines and ends in an ellipsis when
                        // longer.
                        Text(note, fontSize = 13.sp, color = appInk, lineHeight = 19.sp, maxLines = 3,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }

        if (todos.isNotEmpty() || inheritedTodos.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(appCard)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Text("待办", fontSize = 11.5.sp, fontWeight = FontWeight.Medium, color = appInk3)
                Spacer(Modifier.height(4.dp))
                todos.forEach { todo ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .clickable { onOpenTodo(todo) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.size(18.dp).clip(RoundedCornerShape(6.dp))
                                .background(if (todo.done) appBrand else Color(0xFFEDEDE7))
                                .clickable {
                                    val next = todos.map { if (it == todo) it.copy(done = !it.done) else it }
                                    todos = next
                                    val d = existing ?: DayDetail(date.year, date.monthValue, date.dayOfMonth)
                                    onSave(d.copy(todos = next))
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            if (todo.done) Text("✓", fontSize = 11.sp, color = Color.White)
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(todo.text, fontSize = 13.5.sp, color = if (todo.done) appInk3 else appInk,
                                textDecoration = if (todo.done) TextDecoration.LineThrough else null)
                            if (todo.remindAt != null) {
                                Spacer(Modifier.height(2.dp))
                                // remindAt is handled as text: the part after the first "T", cut
                                // to five characters. Example: a value shaped yyyy-MM-ddTHH:mm:ss
                                // shows HH:mm. Without a "T", substringAfter returns the whole
                                // string and its first five characters are shown.
                                Text("闹钟 " + todo.remindAt.substringAfter("T").take(5),
                                    fontSize = 10.5.sp, color = appBrand)
                            }
                        }
                    }
                }
                inheritedTodos.forEach { (t, srcDate, doneToday) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .clickable { onToggleInherited(t, srcDate, !doneToday) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.size(18.dp).clip(RoundedCornerShape(6.dp))
                                .background(if (doneToday) appBrand else Color(0xFFEDEDE7)),
                            contentAlignment = Alignment.Center
                        ) {
                            if (doneToday) Text("✓", fontSize = 11.sp, color = Color.White)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(t.text, modifier = Modifier.weight(1f), fontSize = 13.5.sp,
                            color = if (doneToday) appInk3 else appInk,
                            textDecoration = if (doneToday) TextDecoration.LineThrough else null)
                        // A repeat value outside the three known ones gives an empty label.
                        val repeatLabel = when (t.repeat) {
                            "daily" -> "每天"
                            "weekly" -> "每周"
                            "monthly" -> "每月"
                            else -> ""
                        }
                        Text(repeatLabel, fontSize = 10.sp, color = appInk3)
                    }
                }
            }
        }

        // The reminder shows from three night shifts in a row. With the default streak of 0 it
        // never shows.
        if (nightStreak >= 3) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(appChip.copy(alpha = 0.6f))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("🌙", fontSize = 12.sp)
                Spacer(Modifier.width(7.dp))
                Text("连上 $nightStreak 个夜班了，记得补觉", fontSize = 11.5.sp, color = appInk2)
            }
        }

        // The caller's footer sits between the reminder and the colleagues card.
        footer()

        // The colleagues card is built only when state has at least one mate.
        if (state.mates.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(appCard)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("同事这天", fontSize = 11.5.sp, fontWeight = FontWeight.Medium, color = appInk3)
                    Spacer(Modifier.weight(1f))
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onOpenMates() }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) { Text("查看", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = appBrand) }
                }
                Spacer(Modifier.height(6.dp))
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // At most the first eight mates are listed. Each mate's code for the date goes
                    // through state.typeOf for a display name.
                    state.mates.take(8).forEach { mate ->
                        val c = mate.shiftOf(date)
                        val t = state.typeOf(c)
                        Row(
                            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(appChip)
                                .padding(horizontal = 9.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(mate.name, fontSize = 11.sp, color = appInk2)
                            Spacer(Modifier.width(5.dp))
                            // A mate with no code shows a dash. A code that typeOf can't match
                            // shows the raw code.
                            Text(if (c == null) "—" else t?.name ?: c,
                                fontSize = 11.sp, fontWeight = FontWeight.Medium, color = appInk)
                        }
                    }
                }
            }
        }
    }

    if (askMain) {
        QuickShiftDialog(state, date, { askMain = false }, { code ->
            val d = existing ?: DayDetail(date.year, date.monthValue, date.dayOfMonth)
            onSave(d.copy(mainOverride = code, note = note, todos = todos))
            askMain = false
        })
    }

    if (askSecond) {
        SecondShiftDialog(state, date, existing, { askSecond = false }, { code ->
            val d = existing ?: DayDetail(date.year, date.monthValue, date.dayOfMonth)
            // extraCodes is replaced by a list holding only the chosen code (empty when the pick is
            // cleared), so any other extra codes are dropped.
            onSave(d.copy(extraCodes = listOfNotNull(code), note = note, todos = todos))
            askSecond = false
            // Offers to turn on second-shift display after every pick while it is hidden,
            // including a pick that clears the code.
            if (!state.showSecondShift) askShowSecond = true
        })
    }

    if (askShowSecond) {
        // Confirming calls onSetSecondVisible(true). Both buttons, and a dismiss, only close the
        // prompt.
        AlertDialog(
            onDismissRequest = { askShowSecond = false },
            confirmButton = {
                TextButton(onClick = {
                    onSetSecondVisible(true)
                    askShowSecond = false
                }) { Text("显示") }
            },
            dismissButton = {
                TextButton(onClick = { askShowSecond = false }) { Text("不用") }
            },
            title = { Text("显示第二班次？") },
            text = { Text("要在日历上显示第二班次吗？") },
            containerColor = appDialogBg
        )
    }
}

// One shift line: a tappable row with a label, a name chip and an optional time.
@Composable
private fun ShiftRow(label: String, name: String, time: String, color: Color, empty: Boolean = false, onClick: () -> Unit) {
    // The whole row is the tap target for onClick.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(ThemePalette.chip)
            .clickable { onClick() }.padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = appInk3, fontSize = 10.5.sp, modifier = Modifier.width(18.dp))
        // An empty row drops the chip background and horizontal padding, so the prompt sits right
        // after the label like plain text.
        Box(
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .background(if (empty) Color.Transparent else color.copy(alpha = 0.16f))
                .padding(horizontal = if (empty) 0.dp else 9.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                name,
                color = if (empty) appInk3 else shiftInk(color),
                fontSize = 12.5.sp,
                fontWeight = if (empty) FontWeight.Normal else FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.weight(1f))
        // The time column is left out when the time text is blank.
        if (time.isNotBlank()) Text(time, color = appInk3, fontSize = 10.5.sp)
    }
}

/**
 * 二次勤务编辑弹窗。
 */
@Composable
private fun SecondShiftDialog(
    state: AppState, date: LocalDate,
    existing: DayDetail?,
    onDismiss: () -> Unit, onPick: (String?) -> Unit,
) {
    // 当前已选的第二条勤务代码(没有则为 null)
    val cur = existing?.extraCodes?.firstOrNull()
    // The Done button only dismisses. The save and close of the dialog happen in DayPanel's onPick
    // handler.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("设置二次勤务", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // SecondShiftDialogChips returns content with a FlowRow receiver. Invoking it with
                // this lays the chips out inside this FlowRow.
                SecondShiftDialogChips(state, cur, onPick).invoke(this)
            }
        },
        containerColor = appDialogBg,
    )
}

/** 换班一行：有记录时显示「与谁换、我 ⇄ 对方」，没有时是添加入口。 */
@Composable
private fun SwapSection(swap: SwapRecord?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appChip)
            .clickable { onClick() }.padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("换班", fontSize = 11.5.sp, fontWeight = FontWeight.Medium, color = appInk3)
        Spacer(Modifier.width(10.dp))
        // With no record the row acts as an add entry. Otherwise it shows the mate's name and both
        // codes.
        if (swap == null) Text("+ 记录换班", fontSize = 12.5.sp, color = appInk3)
        else Text("与 ${swap.mateName} 换班：${swap.myCode} ⇄ ${swap.theirCode}",
            fontSize = 12.5.sp, fontWeight = FontWeight.Medium, color = appInk)
    }
}

/** 换班弹窗：填同事（可点关注的同事带出其当天班次）和对方班次；已有记录时可清除。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SwapDialog(
    state: AppState, date: LocalDate, existing: SwapRecord?, mainCode: String,
    onDismiss: () -> Unit, onSave: (SwapRecord) -> Unit, onClear: () -> Unit,
) {
    // Keyed on date, so the fields reload from that day's record when the date changes. With no
    // record both fields start empty.
    var mate by remember(date) { mutableStateOf(existing?.mateName ?: "") }
    var theirCode by remember(date) { mutableStateOf(existing?.theirCode ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onSave(SwapRecord(existing?.id ?: "s${System.currentTimeMillis()}", date.toString(),
                    mate.trim(), mainCode, theirCode, existing?.applied ?: false, System.currentTimeMillis()))
            }, enabled = mate.isNotBlank() && theirCode.isNotBlank()) { Text("保存") }
        },
        dismissButton = {
            if (existing != null) TextButton(onClick = onClear) { Text("清除换班") }
            else TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("换班 · 我是${state.typeOf(mainCode)?.name ?: mainCode.ifEmpty { "无" }}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The mate field takes free text, so the name does not need to match a known mate.
                OutlinedTextField(mate, { mate = it }, singleLine = true, label = { Text("同事") })
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a mate fills the name and, when shiftOf gives that mate a code for
                    // the date, also sets theirCode. If shiftOf gives no code, theirCode is left
                    // as it was. The highlight needs an exact name match, so a typed name with
                    // extra spaces stays unhighlighted.
                    state.mates.forEach { m ->
                        Text(m.name, fontSize = 12.sp, color = if (m.name == mate) appBrand else appInk2,
                            modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(appChip)
                                .clickable { mate = m.name; m.shiftOf(date)?.let { theirCode = it } }
                                .padding(horizontal = 10.dp, vertical = 6.dp))
                    }
                }
                Text("对方班次", fontSize = 11.5.sp, color = appInk3)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each catalog shift becomes a chip, and tapping one sets theirCode. A chip is
                    // highlighted when its code equals theirCode, whether that code was picked
                    // here or filled in from a mate.
                    state.catalog.forEach { t ->
                        val on = t.code == theirCode
                        Text(t.name, fontSize = 12.sp, color = if (on) darken(parseHexColor(t.color)) else appInk2,
                            modifier = Modifier.clip(RoundedCornerShape(7.dp))
                                .background(if (on) parseHexColor(t.color).copy(alpha = 0.20f) else appChip)
                                .clickable { theirCode = t.code }.padding(horizontal = 10.dp, vertical = 6.dp))
                    }
                }
            }
        },
        containerColor = appDialogBg,
    )
}

/** 改主班次：点选班次；点回排班表本来的班次（computed）传 null，即清掉当天的改班。 */
@Composable
private fun QuickShiftDialog(state: AppState, date: LocalDate, onDismiss: () -> Unit, onPick: (String?) -> Unit) {
    // computed is the day's scheduled code without any override. An entry in state.days for this
    // date wins, the cycle resolves it otherwise, and with neither it stays null. It is handed to
    // QuickShiftChips together with onPick.
    val computed = state.days.firstOrNull { it.date == date }?.code ?: state.cycle?.resolve(date)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("${date.monthValue}月${date.dayOfMonth}日 上什么班", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) },
        text = { QuickShiftChips(state, date, onPick, computed) },
        containerColor = appDialogBg,
    )
}
