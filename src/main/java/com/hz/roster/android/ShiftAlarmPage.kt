/*
 * Edits per-shift-type alarm rules. Each row from ShiftAlarmView.rows can be switched on and, when
 * expanded, given minutes before start and before end, special-day overrides, a delivery channel
 * and a ringtone. One row at a time is expanded, tracked by its code in open, and kind selects
 * which special-day override is being edited. Every change goes through the local save helper,
 * which fills unspecified fields from the row, runs ShiftAlarmView.apply and hands the result to
 * onSave. MinuteChips and OptionChips draw the choice chips, and Preview shows computed alarm
 * times.
 */
package com.hz.roster.android

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.IntentCompat
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.ShiftAlarmException
import com.hz.roster.android.data.ShiftAlarmRow
import com.hz.roster.android.data.ShiftAlarmView

/**
 * 按班次提醒（subPage "shiftalarm"）：每个班型一行，开关 + 上班前 / 下班前几分钟（最多 [ShiftAlarmView.MAX_POINTS] 个），
 * 下面预览折算出的真实时刻；再往下是特殊日（周末 / 法定节假日 / 调休补班）另设的上班前分钟、提醒方式和铃声。
 * 每次改动经 [ShiftAlarmView.apply] 写回规则并 [onSave]。
 */
@Composable
fun ShiftAlarmPage(state: AppState, onSave: (AppState) -> Unit, onBack: () -> Unit) {
    // Rows are rebuilt from state on every recomposition, so each save is reflected as soon as the
    // caller supplies the new state.
    val rows = ShiftAlarmView.rows(state)
    // open holds the code of the expanded row, or null. kind is shared by all rows, so switching
    // rows keeps the last chosen special-day kind.
    var open by remember { mutableStateOf<String?>(null) }
    var kind by remember { mutableStateOf("weekend") }
    // Defaults copy the row's current values, so each call changes only the arguments it names.
    // For example, save(row, tone = x) keeps enabled, minutes, exceptions and channel as they are.
    fun save(row: ShiftAlarmRow, enabled: Boolean = row.enabled, remind: List<Int> = row.remindMinutes, end: List<Int> = row.endMinutes,
             exceptions: List<ShiftAlarmException> = row.exceptions, channel: String = row.channel, tone: String = row.ringtone) =
        onSave(ShiftAlarmView.apply(state, row.code, enabled, remind, end, exceptions, channel, tone))
    // 系统铃声选择器，选中的铃声 URI 存进展开的那个班次
    val tonePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val uri = r.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
        // The picked tone goes to the row whose code is in open. If the picker is cancelled,
        // returns no URI, or no row is open, nothing is saved.
        rows.find { it.code == open }?.let { row -> if (uri != null) save(row, tone = uri.toString()) }
    }

    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        SubHead("按班次提醒", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text("给每个班次设上班前几分钟提醒，排到这个班的日子自动响。", color = appInk3, fontSize = 12.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp))
            rows.forEach { row ->
                val type = state.typeOf(row.code)
                Column(Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(8.dp)).background(appCard)) {
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = row.hasTime) { open = if (open == row.code) null else row.code }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // parseHexColor turns the type's stored colour string into the dot's fill.
                        Box(Modifier.size(12.dp).clip(CircleShape).background(parseHexColor(row.color)))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // Types not scheduled in the last two weeks still get a row, marked
                            // with a note.
                            Text(row.name + if (row.inRecent) "" else "（近两周没排）", color = appInk, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(if (row.hasTime) row.summary else "没有上下班时间，不能提醒", color = appInk3, fontSize = 11.5.sp)
                            if (row.exceptions.isNotEmpty()) Text(row.exceptionSummary, color = appInk3, fontSize = 11.5.sp)
                        }
                        // 刚打开时给一个默认的上班前 30 分
                        Switch(checked = row.enabled, enabled = row.hasTime, onCheckedChange = { on ->
                            save(row, enabled = on, remind = if (on && row.remindMinutes.isEmpty() && row.endMinutes.isEmpty()) listOf(30) else row.remindMinutes)
                            if (on) open = row.code
                        })
                    }
                    // Details show only for the open row while it is enabled. Switching off hides
                    // them even though open still names the row.
                    if (open == row.code && row.enabled) {
                        Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp)) {
                            MinuteChips("上班前", ShiftAlarmView.PRESETS_BEFORE, row.remindMinutes) { save(row, remind = it) }
                            // Preview times are counted back from the type's first start. No start
                            // time, or no minutes, gives an empty list and no preview line.
                            val starts = ShiftAlarmView.previewTimes(type?.firstStart, row.remindMinutes)
                            if (starts.isNotEmpty()) Preview("${type?.firstStart} 上班 → ${starts.joinToString("·")} 收到提醒")
                            MinuteChips("下班前", ShiftAlarmView.PRESETS_END, row.endMinutes) { save(row, end = it) }
                            // The end preview uses lastEnd when present, otherwise endTime.
                            val endAt = type?.lastEnd ?: type?.endTime
                            val ends = ShiftAlarmView.previewEndTimes(endAt, row.endMinutes)
                            if (ends.isNotEmpty()) Preview("$endAt 下班 → ${ends.joinToString("·")} 收到提醒")
                            OptionChips("特殊日另设", listOf("weekend" to "周末", "holiday" to "法定节假日", "makeup" to "调休补班"), { it == kind }) { kind = it }
                            // A kind with no stored override starts from a blank exception for
                            // that kind.
                            val ex = row.exceptions.find { it.dateKind == kind } ?: ShiftAlarmException(kind)
                            MinuteChips(ex.label + "上班前", ShiftAlarmView.PRESETS_BEFORE, ex.remindMinutes) { m ->
                                save(row, exceptions = row.exceptions.filter { it.dateKind != kind } + ex.copy(remindMinutes = m))
                            }
                            OptionChips("提醒方式", listOf("app" to "App 响铃", "calendar" to "只进系统日历"), { it == row.channel }) { save(row, channel = it) }
                            // Tone options appear only for the in-app channel. A stored tone
                            // containing a colon, as a URI string does, is shown as "pick".
                            if (row.channel == "app") OptionChips("铃声", listOf("sound" to "响铃", "vibrate" to "仅震动", "silent" to "静音", "pick" to "其他铃声…"),
                                { it == if (":" in row.ringtone) "pick" else row.ringtone }) { t ->
                                if (t != "pick") save(row, tone = t)
                                else tonePicker.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, if (":" in row.ringtone) Uri.parse(row.ringtone) else null))
                            }
                        }
                    }
                }
            }
            if (rows.isEmpty()) Text("还没有班型，先导入排班或添加班型", color = appInk3, fontSize = 12.5.sp, modifier = Modifier.padding(14.dp))
            Spacer(Modifier.height(30.dp))
        }
    }
}

/** 分钟多选；超出的由 ShiftAlarmView.sanitize 截掉。 */
@Composable
private fun MinuteChips(label: String, presets: List<Int>, chosen: List<Int>, onChange: (List<Int>) -> Unit) =
    OptionChips(label, presets.map { it to "$it 分" }, { it in chosen }) { m -> onChange(ShiftAlarmView.sanitize(if (m in chosen) chosen - m else chosen + m)) }

/** 一排可点的选项，[isOn] 的高亮。 */
@Composable
private fun <K> OptionChips(label: String, options: List<Pair<K, String>>, isOn: (K) -> Boolean, onPick: (K) -> Unit) {
    // The label sits above its chips with fixed spacing before and after.
    Text(label, color = appInk3, fontSize = 11.5.sp, modifier = Modifier.padding(top = 8.dp, bottom = 6.dp))
    // FlowRow wraps the chips onto new lines when they do not fit across the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (key, text) ->
            val on = isOn(key)
            // A selected chip uses brand text on a 14% brand tint. An unselected chip uses the
            // normal chip background.
            Text(
                text, color = if (on) appBrand else appInk2, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(if (on) appBrand.copy(alpha = 0.14f) else appChip)
                    .clickable { onPick(key) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

/**
 * Shows a computed alarm-time line in the brand colour under the minute chips it belongs to.
 */
@Composable
private fun Preview(text: String) {
    Text(text, color = appBrand, fontSize = 11.5.sp, modifier = Modifier.padding(top = 6.dp))
}
