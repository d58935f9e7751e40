/*
 * This is the rule page: lists of alarms and auto-reminder rules, with at most one editor open at
 * the top of the scroll column. The alarm draft belongs to the caller through editingAlarm and
 * onEditAlarm, while the rule draft lives locally in editingRule. Each editor edits its own copy
 * and hands back a finished DTO. RuleScreen then merges it into a copied AppState, appending when
 * the id is new, replacing by id otherwise, or filtering it out on delete, and passes the whole
 * state to onSave. Row switches save at once without opening an editor.
 */
package com.hz.roster.android

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AlarmDto
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.RuleDto
import com.hz.roster.android.data.ShiftTypeDto
import kotlinx.coroutines.launch

/**
 * This must run in a coroutine. It is used right after an editor opens, because editors render
 * above the lists and would otherwise be off screen when a row far down was tapped.
 */
private suspend fun scrollToTop(state: ScrollState) = state.animateScrollTo(0)

/**
 * 提醒规则页（subPage "rules"）：我的闹钟（state.alarms）与自动提醒规则（state.rules）的列表、新建、编辑、删除。
 * 编辑区在页顶展开，点下面的行会滚回顶部。保存走 [onSave]（persist 里会重排闹钟）。
 * [editingAlarm] 是 MainActivity 持有的闹钟草稿，null = 没在编辑。
 */
@Composable
fun RuleScreen(
    state: AppState,
    editingAlarm: AlarmDto?,
    onEditAlarm: (AlarmDto?) -> Unit,
    onSave: (AppState) -> Unit,
    onProPrompt: (String) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // The rule draft is kept with plain remember, so it lives only while RuleScreen stays
    // composed. The alarm draft, in contrast, is held by the caller.
    var editingRule by remember { mutableStateOf<RuleDto?>(null) }
    // 同一时间只开一个编辑区
    fun editRule(r: RuleDto?) { onEditAlarm(null); editingRule = r; scope.launch { scrollToTop(scroll) } }
    fun editAlarm(a: AlarmDto?) { editingRule = null; onEditAlarm(a); scope.launch { scrollToTop(scroll) } }

    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        SubHead("提醒规则", onBack)
        Column(Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 16.dp)) {
            editingAlarm?.let { a ->
                val isNew = state.alarms.none { it.id == a.id }
                AlarmEditor(a, state.catalog, onCancel = { onEditAlarm(null) },
                    onSave = { saved ->
                        onSave(state.copy(alarms = if (isNew) state.alarms + saved else state.alarms.map { if (it.id == saved.id) saved else it }))
                        onEditAlarm(null)
                    },
                    onDelete = if (isNew) null else ({ onSave(state.copy(alarms = state.alarms.filter { it.id != a.id })); onEditAlarm(null) }),
                )
            }
            editingRule?.let { r ->
                val isNew = state.rules.none { it.id == r.id }
                RuleEditor(r, state.catalog, onCancel = { editingRule = null },
                    onSave = { saved ->
                        onSave(state.copy(rules = if (isNew) state.rules + saved else state.rules.map { if (it.id == saved.id) saved else it }))
                        editingRule = null
                    },
                    onDelete = if (isNew) null else ({ onSave(state.copy(rules = state.rules.filter { it.id != r.id })); editingRule = null }),
                )
            }

            SecTitle("我的闹钟")
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard)) {
                state.alarms.forEach { a ->
                    val shifts = if (a.normal || a.shiftCodes.isEmpty()) "任意班次" else a.shiftCodes.joinToString("、") { c -> state.typeOf(c)?.name ?: c }
                    // A blank label falls back to a default chosen by the normal flag.
                    ToggleRow("${a.timeText}  ${a.label.ifBlank { if (a.normal) "普通闹钟" else "轮班闹钟" }}", "${a.offsetText} · $shifts", a.enabled,
                        onToggle = { on -> onSave(state.copy(alarms = state.alarms.map { if (it.id == a.id) it.copy(enabled = on) else it })) },
                        onClick = { editAlarm(a) })
                }
                if (state.alarms.isEmpty()) Text("还没有闹钟", color = appInk3, fontSize = 12.5.sp, modifier = Modifier.padding(14.dp))
            }
            // The draft id comes from the clock, and the default time is 07:00. It is only shown
            // in the editor and is not added to state.alarms until saved.
            AddRow("+ 新建闹钟") { editAlarm(AlarmDto(id = "alarm_${System.currentTimeMillis()}", hour = 7, minute = 0)) }

            SecTitle("自动提醒规则")
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard)) {
                state.rules.forEach { r ->
                    ToggleRow(r.name, "${r.shiftLabel(state.catalog)} · ${r.dayLabel} · ${r.eventLabel}  ${r.actionLabel}", r.enabled,
                        onToggle = { on -> onSave(state.copy(rules = state.rules.map { if (it.id == r.id) it.copy(enabled = on) else it })) },
                        onClick = { editRule(r) })
                }
                if (state.rules.isEmpty()) Text("还没有规则", color = appInk3, fontSize = 12.5.sp, modifier = Modifier.padding(14.dp))
            }
            // The limit check counts saved rules only, so an open unsaved draft does not count.
            // When refused, the Pro prompt is shown with a feature name instead of opening an
            // editor.
            AddRow("+ 新建规则") {
                // 免费版最多 ProGate.FREE_RULE_LIMIT 条
                if (ProGate.canAddRule(ctx, state.rules.size)) editRule(RuleDto(id = "rule_${System.currentTimeMillis()}", name = "新提醒"))
                else onProPrompt("更多提醒规则")
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

@Composable
private fun ToggleRow(title: String, sub: String, on: Boolean, onToggle: (Boolean) -> Unit, onClick: () -> Unit) {
    // The whole row opens the editor, and the weighted text column keeps the switch pinned to the
    // right edge.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = appInk, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(sub, color = appInk3, fontSize = 11.5.sp)
        }
        Switch(checked = on, onCheckedChange = onToggle)
    }
}

@Composable
private fun AddRow(text: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(8.dp)).background(appCard).clickable(onClick = onClick).padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
    ) { Text(text, color = appBrand, fontSize = 13.5.sp, fontWeight = FontWeight.Medium) }
}

@Composable
private fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    // Padding is applied after clickable, so the whole padded chip is the tap target. Selection is
    // shown by brand text and a tinted background.
    Text(
        label, color = if (on) appBrand else appInk2, fontSize = 12.sp,
        fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(if (on) appBrand.copy(alpha = 0.14f) else appChip)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

@Composable
private fun Field(label: String, content: @Composable () -> Unit) {
    // The label and content are emitted as siblings into the caller's layout, so stacking depends
    // on the editor card's Column.
    Text(label, color = appInk3, fontSize = 11.5.sp, modifier = Modifier.padding(top = 10.dp, bottom = 6.dp))
    content()
}

@Composable
private fun NameField(value: String, hint: String, onChange: (String) -> Unit) {
    BasicTextField(
        value = value, onValueChange = onChange, singleLine = true,
        textStyle = TextStyle(color = appInk, fontSize = 14.sp), cursorBrush = SolidColor(appBrand),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp)).background(appChip).padding(horizontal = 12.dp, vertical = 10.dp),
        decorationBox = { inner -> if (value.isEmpty()) Text(hint, color = appInk3, fontSize = 14.sp) else inner() },
    )
}

/** 班型多选：空集合 = 所有班型。 */
@Composable
private fun ShiftChips(catalog: List<ShiftTypeDto>, codes: List<String>, onChange: (List<String>) -> Unit) {
    // An empty list means all types, so the "all" chip is selected exactly when codes is empty.
    // Tapping a type toggles its code. From [] tapping A gives [A], and tapping A again returns to
    // [], which reads as all types again.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Chip("所有班型", codes.isEmpty()) { onChange(emptyList()) }
        catalog.forEach { t -> Chip(t.name, t.code in codes) { onChange(if (t.code in codes) codes - t.code else codes + t.code) } }
    }
}

@Composable
private fun EditorButtons(onDelete: (() -> Unit)?, onCancel: () -> Unit, onSave: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Delete appears only for items that already exist. The weighted spacer pushes cancel and
        // save to the right.
        if (onDelete != null) Text("删除", color = appDanger, fontSize = 13.5.sp, modifier = Modifier.clickable(onClick = onDelete).padding(8.dp))
        Spacer(Modifier.weight(1f))
        Text("取消", color = appInk2, fontSize = 13.5.sp, modifier = Modifier.clickable(onClick = onCancel).padding(8.dp))
        Spacer(Modifier.width(8.dp))
        Text("保存", color = appBrand, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(onClick = onSave).padding(8.dp))
    }
}

@Composable
private fun EditorCard(title: String, content: @Composable () -> Unit) {
    // The inner padding comes after background, so content is inset within the card colour.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(10.dp)).background(appCard).padding(14.dp)) {
        Text(title, color = appInk, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        content()
    }
}

/** 闹钟编辑：时刻（TimePickerDialogModern）、名称、哪天的班表、提醒哪些班次。 */
@Composable
private fun AlarmEditor(initial: AlarmDto, catalog: List<ShiftTypeDto>, onCancel: () -> Unit, onSave: (AlarmDto) -> Unit, onDelete: (() -> Unit)?) {
    // The draft is reset only when a different alarm id comes in. A new initial with the same id,
    // such as after a row toggle, leaves the draft as it was.
    var a by remember(initial.id) { mutableStateOf(initial) }
    // This flag is not keyed by id, so the picker stays open if the edited alarm changes while it
    // is showing.
    var picking by remember { mutableStateOf(false) }
    EditorCard("闹钟") {
        Field("时间") { Chip(a.timeText, true) { picking = true } }
        Field("名称") { NameField(a.label, "上班闹钟") { a = a.copy(label = it) } }
        Field("按哪天的班") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // dayOffset picks whose schedule the alarm follows: -1 means the previous day, 0
                // the same day and 1 the next day.
                listOf(-1 to "前一天", 0 to "当天", 1 to "后一天").forEach { (v, n) -> Chip(n, a.dayOffset == v) { a = a.copy(dayOffset = v) } }
            }
        }
        Field("提醒哪些班次") {
            Column {
                // Turning normal on hides the shift chips but keeps shiftCodes. The list row
                // ignores those codes while normal is set.
                Chip("普通闹钟（不看班次）", a.normal) { a = a.copy(normal = !a.normal) }
                if (!a.normal) { Spacer(Modifier.height(6.dp)); ShiftChips(catalog, a.shiftCodes) { a = a.copy(shiftCodes = it) } }
            }
        }
        EditorButtons(onDelete, onCancel) { onSave(a) }
    }
    if (picking) {
        // The picked text is split at its first colon into hour and minute, so it must have the
        // form H:M with digits on both sides or toInt throws.
        TimePickerDialogModern(initial = a.timeText, title = "闹钟时间", onDismiss = { picking = false }) { t ->
            a = a.copy(hour = t.substringBefore(":").toInt(), minute = t.substringAfter(":").toInt())
            picking = false
        }
    }
}

/** 规则编辑：名称、班型、星期、时机、提前分钟、免打扰（结束时刻用 TimePickerDialogModern）。 */
@Composable
private fun RuleEditor(initial: RuleDto, catalog: List<ShiftTypeDto>, onCancel: () -> Unit, onSave: (RuleDto) -> Unit, onDelete: (() -> Unit)?) {
    // Like the alarm draft, this resets only when the rule id changes.
    var r by remember(initial.id) { mutableStateOf(initial) }
    var picking by remember { mutableStateOf(false) }
    EditorCard("提醒规则") {
        Field("名称") { NameField(r.name, "上班提醒") { r = r.copy(name = it) } }
        Field("班型") { ShiftChips(catalog, r.shiftCodes) { r = r.copy(shiftCodes = it) } }
        Field("星期") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // An empty set means every day, so this chip is selected when nothing is picked
                // and tapping it clears the picks.
                Chip("每天", r.daysOfWeek.isEmpty()) { r = r.copy(daysOfWeek = emptySet()) }
                // 1 = 周一 … 7 = 周日（DayOfWeek.value）
                listOf("一", "二", "三", "四", "五", "六", "日").forEachIndexed { i, n ->
                    val d = i + 1
                    // Day values are toggled in and out. Picking Monday and Friday gives {1,5},
                    // and removing both gives back the empty set, shown as every day.
                    Chip("周$n", d in r.daysOfWeek) { r = r.copy(daysOfWeek = if (d in r.daysOfWeek) r.daysOfWeek - d else r.daysOfWeek + d) }
                }
            }
        }
        Field("时机") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The event is stored as these literal keys, and a value outside the two leaves
                // neither chip selected.
                listOf("before_start" to "上班前", "before_end" to "下班前").forEach { (v, n) -> Chip(n, r.event == v) { r = r.copy(event = v) } }
            }
        }
        Field("提醒") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // This chip is selected when reminding is off. Turning reminding off hides the
                // minute chips but keeps remindMinutes.
                Chip("不响铃", !r.actionRemind) { r = r.copy(actionRemind = !r.actionRemind) }
                // A remindMinutes value not in this list leaves no offset chip selected.
                if (r.actionRemind) listOf(0, 15, 30, 45, 60, 90, 120).forEach { m ->
                    Chip(if (m == 0) "正点" else "提前 $m 分", r.remindMinutes == m) { r = r.copy(remindMinutes = m) }
                }
            }
        }
        Field("免打扰") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Chip(if (r.actionDnd) "开启" else "不开启", r.actionDnd) { r = r.copy(actionDnd = !r.actionDnd) }
                // The hour is unpadded and the minute is two digits, so 7 and 5 show as "到 7:05
                // 结束".
                if (r.actionDnd) Chip("到 %d:%02d 结束".format(r.dndEndHour, r.dndEndMinute), true) { picking = true }
            }
        }
        // A blank name gets a default only at save time, so the draft may stay blank while
        // editing.
        EditorButtons(onDelete, onCancel) { onSave(r.copy(name = r.name.ifBlank { "提醒" })) }
    }
    if (picking) {
        // The picker starts from zero-padded text, so 7:05 is passed as "07:05". The result is
        // parsed the same way as in the alarm editor.
        TimePickerDialogModern(initial = "%02d:%02d".format(r.dndEndHour, r.dndEndMinute), title = "免打扰结束", onDismiss = { picking = false }) { t ->
            r = r.copy(dndEndHour = t.substringBefore(":").toInt(), dndEndMinute = t.substringAfter(":").toInt())
            picking = false
        }
    }
}
