/*
 * Compose screen for reminder settings. It reads flags from AppState and never changes them in
 * place: every toggle calls onSave with a copied state, and every entry row calls onOpen with a
 * sub-page key. The two permission self-checks are remembered against a counter that OnResume
 * bumps, so they are re-read after the user returns from a system settings screen. SwitchRow,
 * EntryRow and CheckRow are the row building blocks, and the internal ones can be reused by other
 * pages.
 */
package com.hz.roster.android

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.alarm.KeepAliveHelper
import com.hz.roster.android.data.AppState

/**
 * 闹钟设置总页（subPage "settings_alarm"）：按班次提醒 / 提醒规则 / 免打扰 三个入口，
 * 通知与日历兜底开关，精确闹钟、电池优化的自检（点一下去系统设置），以及国产机型的自启动指引。
 */
@Composable
fun AlarmSettingsPage(
    state: AppState,
    onOpen: (String) -> Unit,
    onSave: (AppState) -> Unit,
    onRequestNotification: () -> Unit,
    onRequestCalendar: () -> Unit,
    onExportCalendar: (scope: Int) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // 从系统设置回来时重读权限状态
    var resumes by remember { mutableIntStateOf(0) }
    // OnResume also fires on first entry. Each increment invalidates the two remembered checks
    // below; without the key they would stay cached for as long as this composable lives.
    OnResume { resumes++ }
    val exact = remember(resumes) { AlarmScheduler.canScheduleExact(ctx) }
    val battery = remember(resumes) { AlarmScheduler.ignoringBatteryOptimizations(ctx) }
    // A null guide hides the whole auto-start section further down.
    val guide = KeepAliveHelper.brandGuide()
    // runCatching keeps a settings screen that cannot be started from crashing the page. NEW_TASK
    // lets startActivity work from a non-Activity context.
    fun open(i: Intent) = runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        SubHead("闹钟与提醒", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            SecTitle("提醒")
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard)) {
                EntryRow("按班次提醒", "每个班次上班前几分钟") { onOpen("shiftalarm") }
                // The subtitle counts come straight from the sizes of the state lists.
                EntryRow("提醒规则", "${state.rules.size} 条规则 · ${state.alarms.size} 个闹钟") { onOpen("rules") }
                EntryRow("上班免打扰", if (state.dndEnabled) "已开启" else "未开启") { onOpen("dnd") }
            }
            SecTitle("通知")
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard)) {
                // Saves first, then asks for permission only when switching on. Switching off
                // revokes nothing.
                SwitchRow("排班提醒通知", "允许 App 发提醒通知", state.pushShiftAlert) { on ->
                    onSave(state.copy(pushShiftAlert = on))
                    if (on) onRequestNotification()
                }
                // Same order as above: persist the flag, then request calendar access only on
                // enable.
                SwitchRow("日历兜底提醒", "把未来 30 天的班同步进系统日历，闹钟被拦时还有日历提醒", state.calendarMirror) { on ->
                    onSave(state.copy(calendarMirror = on))
                    if (on) onRequestCalendar()
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("导出到系统日历", color = appInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // Each label maps to a CalendarExport scope that is passed to
                    // onExportCalendar. The export itself happens in the caller.
                    listOf("本月" to CalendarExport.SCOPE_THIS_MONTH, "下月" to CalendarExport.SCOPE_NEXT_MONTH, "两个月" to CalendarExport.SCOPE_BOTH).forEach { (t, scope) ->
                        Text(t, color = appBrand, fontSize = 13.sp, modifier = Modifier.clickable { onExportCalendar(scope) }.padding(horizontal = 8.dp, vertical = 4.dp))
                    }
                }
            }
            SecTitle("响铃保障")
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard)) {
                CheckRow("精确闹钟", exact) {
                    // The exact-alarm settings action only exists from API S, so on older systems
                    // the tap does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // The package: URI points the settings screen at this app's own entry.
                        open(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}")))
                    }
                }
                // Opens the general battery-optimization list rather than a request for this one
                // app.
                CheckRow("电池优化白名单", battery) { open(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            }
            if (guide != null) {
                SecTitle("${guide.brand} 自启动")
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
                    Text("这类手机默认会拦后台闹钟，请允许自启动：", color = appInk2, fontSize = 12.5.sp)
                    Text(guide.hint, color = appInk, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(vertical = 6.dp))
                    // This link is always tappable; only the check rows disable themselves once
                    // satisfied.
                    Text("去设置 ›", color = appBrand, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable { KeepAliveHelper.openAutoStart(ctx) }.padding(vertical = 4.dp))
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/** 页面回到前台（含首次进入）时执行。 */
@Composable
internal fun OnResume(block: () -> Unit) {
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner: if the lifecycle owner changes, the observer moves from the old owner to
    // the new one.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) block() }
        // A lifecycle that is already resumed replays ON_RESUME to a new observer at once, which
        // is why the first entry also triggers block.
        owner.lifecycle.addObserver(obs)
        // Removing the observer on dispose keeps it from outliving the page.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
}

/**
 * A stateless row: the switch shows on, so the caller must save the new value for a toggle to
 * stick.
 */
@Composable
internal fun SwitchRow(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = appInk, fontSize = 14.sp)
            // An empty sub leaves out the second line entirely.
            if (sub.isNotEmpty()) Text(sub, color = appInk3, fontSize = 11.5.sp)
        }
        Switch(checked = on, onCheckedChange = onChange)
    }
}

@Composable
private fun EntryRow(title: String, sub: String, onClick: () -> Unit) {
    // The whole row is the tap target, not just the arrow.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = appInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(sub, color = appInk3, fontSize = 12.sp)
        Text("  ›", color = appInk3, fontSize = 16.sp)
    }
}

/** 自检行：未开启时可点，去系统设置。 */
@Composable
internal fun CheckRow(title: String, ok: Boolean, onFix: () -> Unit) {
    // Clickable only while the check fails, so a row showing 已开启 ignores taps.
    Row(Modifier.fillMaxWidth().clickable(enabled = !ok, onClick = onFix).padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = appInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(if (ok) "已开启" else "未开启 · 去开启 ›", color = if (ok) Color(0xFF3E9E7A) else Color(0xFFD93F0B), fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
    }
}
