/*
 * Drawer sheets and dialogs for importing a parsed roster: a preview, a person picker, an
 * overwrite-or-merge choice, a result report and a bulk mate picker. The three drawer sheets share
 * ImportDrawer for the dimmed backdrop and bottom card, and DrawerButtons for the cancel and
 * confirm pair. Each composable only reports the user's choice through its callbacks and saves
 * nothing itself. Picker selections live in state remembered per roster, so passing a different
 * roster value starts the selection over.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.ParsedPerson
import com.hz.roster.android.data.AppStore

/** 底部抽屉：半透明遮罩 + 贴底卡片（点遮罩 = 取消）。 */
@Composable
private fun ImportDrawer(onCancel: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The backdrop's clickable has no indication, so a tap anywhere outside the card cancels
    // without a ripple.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(remember { MutableInteractionSource() }, null) { onCancel() }) {
        // The empty clickable on the card absorbs taps on it, so they do not fall through to the
        // backdrop and cancel. The card is capped at 620dp, and its ColumnScope content lets
        // callers give their list a weight.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 620.dp)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(appDialogBg)
                .clickable(remember { MutableInteractionSource() }, null) {}.navigationBarsPadding().padding(16.dp),
            content = content,
        )
    }
}

/**
 * Cancel takes weight 1 and confirm takes weight 1.4, so confirm is always the wider button;
 * cancel can always be tapped.
 */
@Composable
private fun DrawerButtons(cancel: String, ok: String, okEnabled: Boolean, onCancel: () -> Unit, onOk: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(10.dp)).background(appChip).clickable { onCancel() },
            contentAlignment = Alignment.Center) { Text(cancel, color = appInk2, fontSize = 14.sp) }
        // With okEnabled false, the confirm button turns grey (appInk3) and its clickable is
        // disabled, so onOk cannot fire.
        Box(Modifier.weight(1.4f).height(46.dp).clip(RoundedCornerShape(10.dp)).background(if (okEnabled) appBrand else appInk3)
            .clickable(enabled = okEnabled) { onOk() }, contentAlignment = Alignment.Center) {
            Text(ok, color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** 导入预览：年月、人数、班次种类和每个人的天数，确认后进入导入流程。 */
@Composable
fun ImportPreviewSheet(roster: AppStore.ParsedRoster, onCancel: () -> Unit, onConfirm: () -> Unit) {
    // Shows the roster's year, month, head count and shift symbols, then one row per person;
    // confirming is left to the caller.
    ImportDrawer(onCancel) {
        Text("${roster.year} 年 ${roster.month} 月排班表", color = appInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Counts distinct shift symbols from the inventory's keys but names at most the first 8,
        // in the map's own order.
        val symbols = roster.parser.symbolInventory().keys
        Text("共 ${roster.count} 人 · ${symbols.size} 种班次：${symbols.take(8).joinToString("、")}",
            color = appInk3, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
        // weight(1f, fill = false) lets a short list take only its own height, while a long list
        // scrolls inside the 620dp cap so the buttons stay on screen.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            items(roster.people.size) { i ->
                val p = roster.people[i]
                Row(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
                    Text(p.name, color = appInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // listOfNotNull drops a null group: a person in group "A" with 22 days shows
                    // "A · 22 天", and one with no group shows only "22 天".
                    Text(listOfNotNull(p.group, "${p.days.size} 天").joinToString(" · "), color = appInk3, fontSize = 12.sp)
                }
            }
        }
        // Import stays disabled when the roster has no people.
        DrawerButtons("取消", "导入", roster.count > 0, onCancel, onConfirm)
    }
}

/**
 * 选人：点一行选中「我」；[keepMates] 为真时其余每行可勾「关注」，作为要一并保存的同事。
 */
@Composable
fun PersonPickerSheet(
    roster: AppStore.ParsedRoster,
    title: String,
    keepMates: Boolean,
    onCancel: () -> Unit,
    onPick: (ParsedPerson, Set<String>) -> Unit,
) {
    // The chosen "me" and the set of followed names are keyed on roster, so both clear when a
    // different roster is shown.
    var me by remember(roster) { mutableStateOf<ParsedPerson?>(null) }
    var kept by remember(roster) { mutableStateOf(emptySet<String>()) }
    ImportDrawer(onCancel) {
        Text(title, color = appInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        if (keepMates) Text("点自己的名字；想一起保存的同事勾上「关注」", color = appInk3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp))
        LazyColumn(Modifier.weight(1f, fill = false).padding(top = 8.dp)) {
            items(roster.people.size) { i ->
                val p = roster.people[i]
                val sel = me == p
                // Tapping a row makes that person "me" and removes their name from kept, so the
                // user can never also be saved as their own mate.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(if (sel) appBrand.copy(alpha = 0.14f) else Color.Transparent)
                    .clickable { me = p; kept = kept - p.name }.padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(p.name, color = appInk, fontSize = 14.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.weight(1f).padding(vertical = 8.dp))
                    // The selected row shows no follow checkbox, and no row shows one when
                    // keepMates is false, so kept stays empty in that mode.
                    if (keepMates && !sel) {
                        Text("关注", color = appInk3, fontSize = 12.sp)
                        // kept holds names, not people, so two people with the same name tick and
                        // untick together.
                        Checkbox(p.name in kept, { on -> kept = if (on) kept + p.name else kept - p.name })
                    }
                }
            }
        }
        // Confirm is enabled only once someone is picked; it passes that person together with the
        // followed names.
        DrawerButtons("取消", if (keepMates) "就是我" else "确定", me != null, onCancel) { me?.let { onPick(it, kept) } }
    }
}

/** 同月已有排班：覆盖（整月换成新表）或合并（新表有的天替换，其余保留）。 */
@Composable
fun ImportConflictDialog(year: Int, month: Int, onOverwrite: () -> Unit, onMerge: () -> Unit, onCancel: () -> Unit) {
    // Dismissing by back or an outside tap is treated the same as Cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("$year 年 $month 月已有排班") },
        text = { Text("覆盖：这个月换成新表；合并：新表里有的天替换，没有的天保留。") },
        confirmButton = {
            Row {
                // Merge is placed before Overwrite in the confirm row; each button only calls its
                // callback.
                TextButton(onClick = onMerge) { Text("合并") }
                TextButton(onClick = onOverwrite) { Text("覆盖") }
            }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } },
        containerColor = ThemePalette.dialogSurface,
    )
}

/** 导入结果报告。 */
@Composable
fun ImportReportDialog(lines: List<String>, onDismiss: () -> Unit) {
    // Each report string becomes its own text line; dismissing and "知道了" both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("导入结果") },
        text = { Column { lines.forEach { Text(it, fontSize = 13.sp, modifier = Modifier.padding(vertical = 3.dp)) } } },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        containerColor = ThemePalette.dialogSurface,
    )
}

/**
 * Reads the picked set; called inside composition, so a change to picked recomposes the reader.
 */
internal fun personBulkPickerPicked(picked: MutableState<Set<String>>): Set<String> = picked.value

/**
 * Replaces the whole set in one assignment, which is what triggers recomposition.
 */
internal fun personBulkPickerSetPicked(picked: MutableState<Set<String>>, value: Set<String>) {
    picked.value = value
}

/** 批量添加同事：勾选表里的人（已是同事的默认勾上），确认后一起保存。 */
@Composable
fun PersonBulkPicker(roster: AppStore.ParsedRoster, existing: Set<String>, onCancel: () -> Unit, onConfirm: (List<ParsedPerson>) -> Unit) {
    // Starts with the roster names already in existing: existing {A, C} against roster people A
    // and B gives {A}. Keyed only on roster, so a later change to existing does not reset it.
    val picked = remember(roster) { mutableStateOf(roster.people.map { it.name }.filter { it in existing }.toSet()) }
    // Typed as List<Any?> so it can be handed to the key and content-type helpers below.
    val people: List<Any?> = roster.people
    ImportDrawer(onCancel) {
        Text("选择要添加的同事", color = appInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text("${roster.year} 年 ${roster.month} 月 · 已选 ${personBulkPickerPicked(picked).size} 人", color = appInk3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp))
        LazyColumn(Modifier.weight(1f, fill = false)) {
            // The key helper gets a lambda that casts each item to ParsedPerson and reads its row,
            // along with the list itself.
            items(people.size, PersonBulkPickerItemKey({ (it as ParsedPerson).row }, people),
                PersonBulkPickerContentType(PersonBulkPickerNullContentType, people)) { i ->
                val p = roster.people[i]
                val checked = p.name in personBulkPickerPicked(picked)
                // The row click and the checkbox call the same toggle object, so both act
                // identically on picked.
                val toggle = PersonBulkPickerToggle(checked, p, picked)
                Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked, { toggle() })
                    Text(p.name, color = appInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    p.group?.let { Text(it, color = appInk3, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp)) }
                }
            }
        }
        // Read once for both the button label and the confirm filter, so the count shown matches
        // what gets sent.
        val sel = personBulkPickerPicked(picked)
        DrawerButtons("取消", "添加 ${sel.size} 位", sel.isNotEmpty(), onCancel) {
            // Filters by name in roster order, so every person sharing a picked name is included.
            onConfirm(roster.people.filter { it.name in sel })
        }
    }
}
