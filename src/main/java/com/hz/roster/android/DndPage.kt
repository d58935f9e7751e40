/*
 * Shows the work-time Do Not Disturb settings. Each switch saves a changed copy of AppState
 * through onSave. The permission flag is read from DndController when the screen is composed and
 * again each time it resumes, and the lower text lists the reminder rules that put a shift into
 * DND.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.alarm.DndController
import com.hz.roster.android.data.AppState

/**
 * 上班免打扰（subPage "dnd"）：总开关 dndEnabled、免打扰时仍响闹钟 dndKeepAlarm、勿扰访问权限。
 * 哪些班次进免打扰由提醒规则的「免打扰」决定，这里列出来。
 */
@Composable
fun DndPage(state: AppState, onSave: (AppState) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // 授权要去系统设置，回来时重读
    var granted by remember { mutableStateOf(DndController.hasPermission(ctx)) }
    OnResume { granted = DndController.hasPermission(ctx) }
    // Only enabled rules with actionDnd set are listed; a disabled rule is left out even if its
    // DND action is on.
    val dndRules = state.rules.filter { it.enabled && it.actionDnd }

    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        SubHead("上班免打扰", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text("上班时自动进入勿扰模式，到点自动恢复；只动 App 自己打开的勿扰。", color = appInk3, fontSize = 12.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp))
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard)) {
                // The setting is saved first, and the permission request opens only when switching
                // on without access; switching off leaves the permission alone.
                SwitchRow("上班自动免打扰", "", state.dndEnabled) { on ->
                    onSave(state.copy(dndEnabled = on))
                    if (on && !granted) DndController.requestPermission(ctx)
                }
                SwitchRow("免打扰时仍响闹钟", "系统闹钟和本 App 的提醒照常响", state.dndKeepAlarm) { onSave(state.copy(dndKeepAlarm = it)) }
                // Tapping always opens the request, whether or not access is already granted.
                CheckRow("勿扰访问权限", granted) { DndController.requestPermission(ctx) }
            }
            SecTitle("哪些班次会免打扰")
            Text(
                if (dndRules.isEmpty()) "还没有规则开启免打扰，去「提醒规则」里给规则打开免打扰。"
                else dndRules.joinToString("\n") { "${it.name}：${it.shiftLabel(state.catalog)} · ${it.actionLabel}" },
                color = appInk2, fontSize = 12.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(horizontal = 4.dp),
            )
            Spacer(Modifier.height(30.dp))
        }
    }
}
