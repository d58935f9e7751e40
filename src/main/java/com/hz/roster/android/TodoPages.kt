package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import com.hz.roster.android.data.TodoDto
import java.time.LocalDate

/** 重复方式 → 文案（null = 不重复）。 */
internal val TODO_REPEATS = listOf(null to "不重复", "daily" to "每天", "weekly" to "每周", "monthly" to "每月")

/** 按 id 找待办和它所在的日期。 */
internal fun AppState.todoById(id: String?): Pair<TodoDto, LocalDate>? =
    details.firstNotNullOfOrNull { d -> d.todos.firstOrNull { it.id == id }?.let { it to d.date } }

/** 写回一天的详情：一天一条，全空就删掉。 */
internal fun AppState.putDetail(d: DayDetail): AppState =
    copy(details = details.filterNot { it.date == d.date } + listOfNotNull(d.takeUnless { it.isEmpty }))

/** 写回待办：先从原来那天拿掉，再放进 date 那天（todo 为 null 即删除）；全空的详情删掉。 */
internal fun AppState.putTodo(id: String, date: LocalDate, todo: TodoDto?): AppState {
    val rest = details.map { d -> d.copy(todos = d.todos.filterNot { it.id == id }) }
    val day = rest.firstOrNull { it.date == date } ?: DayDetail(date.year, date.monthValue, date.dayOfMonth)
    val next = if (todo == null) rest else rest.filterNot { it.date == date } + day.copy(todos = day.todos + todo)
    return copy(details = next.filterNot { it.isEmpty })
}

/** 勾选 / 取消某天的待办：重复待办按日期记在 doneDates，单次待办改 done。 */
internal fun AppState.toggleTodo(id: String, on: LocalDate): AppState {
    val (t, src) = todoById(id) ?: return this
    val day = on.toString()
    val next = if (t.isRepeating()) t.copy(doneDates = if (t.isDoneOn(on)) t.doneDates - day else t.doneDates + day) else t.copy(done = !t.done)
    return copy(details = details.map { d -> if (d.date != src) d else d.copy(todos = d.todos.map { if (it.id == id) next else it }) })
}

/** 新建 / 编辑待办（todo_add）：内容、日期、重复、提醒时刻。草稿 [draft] 由调用方保管，每次改动经 [onDraft] 交回。 */
@Composable
fun TodoEditPage(
    draft: TodoDto,
    initialDate: LocalDate,
    isNew: Boolean,
    onDraft: (TodoDto) -> Unit,
    onSave: (LocalDate, TodoDto) -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
) {
    var date by remember { mutableStateOf(initialDate) }
    var pickDate by remember { mutableStateOf(false) }
    var pickTime by remember { mutableStateOf(false) }
    // 提醒时刻存成 "yyyy-MM-ddTHH:mm"，日期跟着待办的日期走
    val time = draft.remindAt?.substringAfter("T")?.take(5)
    if (pickDate) DatePickerDialogModern(date, "待办日期", { pickDate = false }) {
        date = it; pickDate = false
        if (time != null) onDraft(draft.copy(remindAt = "${it}T$time"))
    }
    if (pickTime) TimePickerDialogModern(time ?: "09:00", "提醒时间", { pickTime = false }) {
        onDraft(draft.copy(remindAt = "${date}T$it")); pickTime = false
    }
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding().navigationBarsPadding()) {
        PageTopBar(if (isNew) "新待办" else "编辑待办", onBack)
        Column(Modifier.weight(1f).padding(horizontal = 18.dp)) {
            TodoField(draft.text, "要做什么？", singleLine = false) { onDraft(draft.copy(text = it.take(200))) }
            SecTitle("日期")
            TodoRow("${date.year} 年 ${date.monthValue} 月 ${date.dayOfMonth} 日") { pickDate = true }
            SecTitle("重复")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TODO_REPEATS.forEach { (r, label) -> TodoChip(label, draft.repeat == r) { onDraft(draft.copy(repeat = r)) } }
            }
            SecTitle("提醒")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TodoChip("不提醒", time == null) { onDraft(draft.copy(remindAt = null)) }
                TodoChip(time ?: "设时间", time != null) { pickTime = true }
            }
        }
        Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (!isNew) TodoButton("删除", Modifier.weight(1f), appChip, appDanger, onDelete)
            TodoButton("保存", Modifier.weight(1.4f), if (draft.text.isBlank()) appInk3 else appBrand, Color.White) {
                if (draft.text.isNotBlank()) onSave(date, draft.copy(text = draft.text.trim()))
            }
        }
    }
}

/** 待办详情（todo_detail，小部件点开的也是它）：内容、日期、重复与提醒，按钮勾选 [on] 这天是否完成。 */
@Composable
fun TodoDetailPage(todo: TodoDto, date: LocalDate, on: LocalDate, onToggle: () -> Unit, onEdit: () -> Unit, onBack: () -> Unit) {
    val done = todo.isDoneOn(on)
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding().navigationBarsPadding()) {
        PageTopBar("待办", onBack)
        Column(Modifier.weight(1f).padding(horizontal = 18.dp)) {
            Text(todo.text, color = if (done) appInk3 else appInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            val repeat = TODO_REPEATS.firstOrNull { it.first == todo.repeat }?.second ?: "重复"
            Text("${date.monthValue}/${date.dayOfMonth} 起 · $repeat", color = appInk2, fontSize = 13.sp)
            todo.remindAt?.let { Text("提醒 " + it.substringAfter("T").take(5), color = appBrand, fontSize = 13.sp) }
            Spacer(Modifier.height(6.dp))
            Text(if (done) "${on.monthValue}/${on.dayOfMonth} 已完成" else "${on.monthValue}/${on.dayOfMonth} 未完成", color = appInk3, fontSize = 12.sp)
        }
        Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TodoButton("编辑", Modifier.weight(1f), appChip, appInk, onEdit)
            TodoButton(if (done) "标为未完成" else "完成", Modifier.weight(1.4f), appBrand, Color.White, onToggle)
        }
    }
}

@Composable
private fun TodoRow(text: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).clickable { onClick() }.padding(13.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = appInk, fontSize = 14.sp)
        Text("›", color = appInk3, fontSize = 16.sp)
    }
}

/** 编辑页的输入框：卡片底，空着时显示 [hint]。 */
@Composable
internal fun TodoField(value: String, hint: String, singleLine: Boolean, onValue: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(appCard).padding(14.dp)) {
        if (value.isEmpty()) Text(hint, color = appInk3, fontSize = 15.sp)
        BasicTextField(value, onValue, Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = appInk, fontSize = 15.sp), cursorBrush = SolidColor(appBrand), singleLine = singleLine)
    }
}

@Composable
internal fun TodoChip(label: String, picked: Boolean, onClick: () -> Unit) {
    Text(label, color = if (picked) Color.White else appInk, fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(if (picked) appBrand else appCard).clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp))
}

@Composable
internal fun TodoButton(label: String, modifier: Modifier, bg: Color, fg: Color, onClick: () -> Unit) {
    Box(modifier.height(46.dp).clip(RoundedCornerShape(10.dp)).background(bg).clickable { onClick() }, contentAlignment = Alignment.Center) {
        Text(label, color = fg, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
    }
}
