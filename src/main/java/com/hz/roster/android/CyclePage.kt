/*
 * Builds the shift-cycle editing screens: CyclePage edits the user's own cycle and MateCycleWizard
 * a colleague's. Both keep a draft in remembered state and share SeqEditor for the sequence, plus
 * the small chip, row and button helpers. SeqEditor owns no sequence; it hands each edited list
 * back through onSeq and the caller stores it. Nothing is saved until the bottom button fires,
 * which packs the draft into a CycleSetupResult or a MateDto for the caller to persist.
 */
package com.hz.roster.android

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CycleDto
import com.hz.roster.android.data.MateDto
import com.hz.roster.android.data.ShiftTypeDto
import java.time.LocalDate
import java.util.UUID

/** 常见倒班规律：下标取工作班，负数 = 休。 */
private val TEMPLATES = listOf(
    Template("白夜下休", listOf(0, 1, 2, -1)),
    Template("两白两夜两休", listOf(0, 0, 1, 1, -1, -1)),
    Template("做五休二", listOf(0, 0, 0, 0, 0, -1, -1)),
    Template("做一休一", listOf(0, -1)),
)
/**
 * Same names and patterns as TEMPLATES, wrapped as MateTemplate so the wizard's chips build
 * sequences through MateTemplate's build rather than Template's.
 */
private val MATE_TEMPLATES = TEMPLATES.map { MateTemplate(it.name, it.pattern) }

/** 可选班型：班型库为空且没清空过时用默认库（与 [AppState.typeOf] 一致）。 */
private fun catalogOf(state: AppState) =
    if (state.catalog.isEmpty() && !state.catalogCleared) AppState.DEFAULT_CATALOG else state.catalog

/** 周期序列编辑：套模板、点班型追加、退格、清空，「＋」新建班型。 */
@Composable
private fun SeqEditor(state: AppState, seq: List<String>, onSeq: (List<String>) -> Unit, onAddShiftType: (ShiftTypeDto) -> Unit,
                      templates: List<Pair<String, (List<String>, String?) -> List<String>>>) {
    // The catalog is resolved once per composition and feeds the add chips, the rest/work split
    // and the new-type dialog alike.
    val cat = catalogOf(state)
    // Local to the editor: it only decides whether AddShiftDialog is shown, and it is reset on
    // dismiss or after a type is added.
    var adding by remember { mutableStateOf(false) }
    SecTitle("一轮的班次（${seq.size} 天）")
    Text(if (seq.isEmpty()) "点下面的班型依次添加" else seq.joinToString(" → "), color = appInk, fontSize = 15.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(appCard).padding(12.dp))
    Spacer(Modifier.height(8.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only enabled types get an add chip; each tap passes up a new list with the code
        // appended, so [A, B] plus C gives [A, B, C].
        cat.filter { it.enabled }.forEach { t -> Chip(t.code, parseHexColor(t.color)) { onSeq(seq + t.code) } }
        // On an empty sequence dropLast returns an empty list, so backspace does nothing rather
        // than failing.
        Chip("⌫", appInk3) { onSeq(seq.dropLast(1)) }
        Chip("清空", appInk3) { onSeq(emptyList()) }
        Chip("＋", appInk3) { adding = true }
    }
    SecTitle("套用规律")
    // The rest code is the first catalog code containing the rest character, or null when none
    // does; with codes A, B and one containing it, rest is that code and work is [A, B].
    val rest = cat.firstOrNull { it.code.contains("休") }?.code
    // Work codes come from the whole catalog in its order, not only enabled types, and every
    // template builds from this list and the rest code.
    val work = cat.map { it.code }.filter { it != rest }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        templates.forEach { (name, build) -> Chip(name, appBrand) { onSeq(build(work, rest)) } }
    }
    // The dialog gets every existing code; on confirm the new type goes to onAddShiftType before
    // the dialog closes.
    if (adding) AddShiftDialog(cat.map { it.code }, { adding = false }, { onAddShiftType(it); adding = false })
}

/**
 * clickable sits before padding, so the padded area around the label also takes taps.
 */
@Composable
private fun Chip(text: String, color: Color, onClick: () -> Unit) {
    Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(color).clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp))
}

/**
 * LocalDate handles the rollover, so stepping back from the first of a month lands on the previous
 * month's last day, leap days included.
 */
@Composable
private fun DateStepper(label: String, date: LocalDate, onDate: (LocalDate) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = appInk2, fontSize = 14.sp, modifier = Modifier.weight(1f))
        NavBtn({ onDate(date.minusDays(1)) }) { ChevronLeftIcon() }
        Text(date.toString(), color = appInk, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 10.dp))
        NavBtn({ onDate(date.plusDays(1)) }) { ChevronRightIcon() }
    }
}

@Composable
private fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = appInk2, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(on, onChange)
    }
}

/**
 * navigationBarsPadding keeps the button above the system bar; when disabled it turns grey and
 * clickable(enabled = false) drops taps.
 */
@Composable
private fun BottomButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).clip(RoundedCornerShape(10.dp))
            .background(if (enabled) appBrand else appInk3).clickable(enabled = enabled) { onClick() }.padding(vertical = 14.dp),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}

/**
 * 排班规律：一轮的班次、第一天的日期、跳过周六/周日/节假日、是否覆盖已有的天，以及按规律写入的月数
 * （0 = 只保存规律）→ [CycleSetupResult]。
 */
@Composable
fun CyclePage(state: AppState, onBack: () -> Unit, onApply: (CycleSetupResult) -> Unit, onAddShiftType: (ShiftTypeDto) -> Unit) {
    // remember has no key, so the draft is read from the saved cycle once, and later changes to
    // state.cycle do not reset it while the page stays shown.
    var seq by remember { mutableStateOf(state.cycle?.seq ?: emptyList()) }
    var anchor by remember { mutableStateOf(state.cycle?.anchorDate ?: LocalDate.now()) }
    // Comparing with true turns a missing cycle into false.
    var skipSat by remember { mutableStateOf(state.cycle?.skipSaturday == true) }
    var skipSun by remember { mutableStateOf(state.cycle?.skipSunday == true) }
    var skipHol by remember { mutableStateOf(state.cycle?.skipHolidays == true) }
    // Overwrite is never read from the saved cycle and starts off each time the page opens.
    var overwrite by remember { mutableStateOf(false) }
    // Months to write, one of the chip values below; the default is three.
    var months by remember { mutableStateOf(3) }
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        PageTopBar("排班规律", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            SeqEditor(state, seq, { seq = it }, onAddShiftType, TEMPLATES.map { t -> t.name to t::build })
            SecTitle("从哪天开始")
            DateStepper("第 1 天", anchor) { anchor = it }
            SecTitle("写入排班")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Zero means save only the pattern; the chip matching months is drawn in the brand
                // color.
                listOf(0, 1, 3, 6, 12).forEach { n ->
                    Chip(if (n == 0) "只存规律" else "$n 个月", if (months == n) appBrand else appInk3) { months = n }
                }
            }
            SwitchRow("周六不排", skipSat) { skipSat = it }
            SwitchRow("周日不排", skipSun) { skipSun = it }
            SwitchRow("节假日不排", skipHol) { skipHol = it }
            SwitchRow("覆盖已有的天", overwrite) { overwrite = it }
            Spacer(Modifier.height(24.dp))
        }
        // Enabled only with at least one day in the sequence, so the cycle length passed below is
        // never zero.
        BottomButton("保存规律", seq.isNotEmpty()) {
            // The anchor is split into year, month and day, and the length is taken from the
            // sequence size. With months at 0, start and end stay null. Otherwise end is the day
            // before anchor plus months, so the 15th with 3 months ends on the 14th three months
            // on. Because plusMonths clamps, the 31st plus one month in a 30-day month gives the
            // 30th, then the 29th.
            onApply(CycleSetupResult(
                CycleDto(seq, anchor.year, anchor.monthValue, anchor.dayOfMonth, seq.size, 1.0),
                skipSaturday = skipSat, overwrite = overwrite, skipSunday = skipSun, skipHolidays = skipHol,
                start = if (months == 0) null else anchor.toString(),
                end = if (months == 0) null else anchor.plusMonths(months.toLong()).minusDays(1).toString(),
            ))
        }
    }
}

/** 按周期添加 / 修改同事（[mate] 非空时从它填起）：姓名、岗位、一轮的班次、第一天、跳过周六/周日/节假日 → [MateDto]。 */
@Composable
fun MateCycleWizard(state: AppState, today: LocalDate, onSubmit: (MateDto) -> Unit, onClose: () -> Unit, onAddShiftType: (ShiftTypeDto) -> Unit,
                    mate: MateDto? = null) {
    var name by remember { mutableStateOf(mate?.name ?: "") }
    var post by remember { mutableStateOf(mate?.post ?: "") }
    var seq by remember { mutableStateOf(mate?.cycle?.seq ?: emptyList()) }
    // Defaults to the caller's today rather than the clock.
    var anchor by remember { mutableStateOf(mate?.cycle?.anchorDate ?: today) }
    // The older skipWeekends flag turns on both the Saturday and Sunday switches; the saved
    // MateDto carries only the two separate flags.
    var skipSat by remember { mutableStateOf(mate?.run { skipSaturday || skipWeekends } == true) }
    var skipSun by remember { mutableStateOf(mate?.run { skipSunday || skipWeekends } == true) }
    var skipHol by remember { mutableStateOf(mate?.skipHolidays == true) }
    Column(Modifier.fillMaxSize().background(appBg).statusBarsPadding()) {
        PageTopBar(if (mate == null) "按周期添加同事" else "修改周期", onClose)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("同事姓名") }, singleLine = true)
            OutlinedTextField(post, { post = it }, Modifier.fillMaxWidth(), label = { Text("岗位（可不填）") }, singleLine = true)
            SeqEditor(state, seq, { seq = it }, onAddShiftType, MATE_TEMPLATES.map { t -> t.name to t::build })
            SecTitle("从哪天开始")
            DateStepper("第 1 天", anchor) { anchor = it }
            SwitchRow("周六休", skipSat) { skipSat = it }
            SwitchRow("周日休", skipSun) { skipSun = it }
            SwitchRow("节假日休", skipHol) { skipHol = it }
        }
        // Needs a non-blank name and a non-empty sequence.
        BottomButton("保存", name.isNotBlank() && seq.isNotEmpty()) {
            // A fresh random id is made even when editing; editPages' replaceMate puts the old id
            // back. Existing days are carried over, and name and post are trimmed.
            onSubmit(MateDto(
                id = UUID.randomUUID().toString(), name = name.trim(), post = post.trim(), days = mate?.days.orEmpty(),
                cycle = CycleDto(seq, anchor.year, anchor.monthValue, anchor.dayOfMonth, seq.size, 1.0),
                skipSaturday = skipSat, skipSunday = skipSun, skipHolidays = skipHol,
            ))
        }
    }
}
