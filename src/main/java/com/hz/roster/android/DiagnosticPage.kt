/*
 * Shows a diagnostics screen with four permission checks, three run counters, the most recent log
 * lines, a share action and a confirmed clear. The log lines are held in Compose state that is
 * read once when the page is first composed and re-read only after a clear. The counters are keyed
 * on that state, so clearing the log also recomputes them. Permission checks are plain reads made
 * during composition.
 */
package com.hz.roster.android

import android.content.Context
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.Diagnostics

/**
 * 诊断页：权限体检 + 运行统计 + 最近关键事件日志 + 一键分享给开发者 + 清空日志。
 * 日志只在这台手机上，只有用户点"发送给开发者"才会离开设备；不含班表/姓名/工号。
 */
@Composable
fun DiagnosticPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // This is read once, when the page is first composed. Events logged while the page stays open
    // do not appear here, and neither does sharing. Only the clear dialog assigns a new value.
    var lines by remember { mutableStateOf(Diagnostics.readAll(ctx)) }
    var showClear by remember { mutableStateOf(false) }

    // 统计：lines 变了才重算。
    val (fire, miss, crash) = remember(lines) { Diagnostics.stats(ctx) }

    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        SubHead("诊断日志", onBack)

        // 权限体检：4 项关键权限一眼看哪个没开，不用一层层翻系统设置找
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            // These values are not Compose state, so changing a system setting does not by itself
            // redraw this block. They are only refreshed when something else causes a
            // recomposition.
            val exact = AlarmScheduler.canScheduleExact(ctx)
            val battery = AlarmScheduler.ignoringBatteryOptimizations(ctx)
            val notif = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            Text("权限自检", color = appInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            // Each pair maps a label to its check result. The calendar check is evaluated inline
            // here, unlike the first three.
            listOf("精确闹钟" to exact, "电池优化白名单" to battery, "通知" to notif, "日历读写权限" to CalendarExport.hasPermission(ctx)).forEach { (name, ok) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(name, color = appInk2, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
                    // An enabled item shows green text and a disabled one shows red.
                    Text(if (ok) "已开启" else "未开启", color = if (ok) Color(0xFF3E9E7A) else Color(0xFFD93F0B), fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        Spacer(Modifier.height(6.dp))

        // The weight gives this column all the height left under the permission block. That
        // bounded height is what allows the log list below to take its own weighted share.
        Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(4.dp))

            // —— 运行统计：一眼看这套装得稳不稳 ——
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).padding(vertical = 18.dp),
                verticalAlignment = Alignment.Top
            ) {
                StatCell("提醒已响", fire.toString(), Modifier.weight(1f))
                StatCell("疑似漏响", miss.toString(), Modifier.weight(1f))
                StatCell("崩溃", crash.toString(), Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "「疑似漏响」= 到达预定时间 5 分钟后仍没有响铃记录（下次打开 App 时自动核对）。" +
                    "这个数字比崩溃更值得盯 —— 漏一次班就是一星差评。",
                color = appInk3, fontSize = 11.5.sp, lineHeight = 18.sp
            )
            Spacer(Modifier.height(18.dp))

            // —— 按钮：发送给开发者 / 清空日志 ——
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appBrand).clickable { Diagnostics.share(ctx) }.padding(vertical = 14.dp),
                verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center
            ) { Text("发送给开发者", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
            Spacer(Modifier.height(10.dp))
            // Tapping this button only opens the confirmation dialog. The log is cleared in the
            // dialog's confirm handler.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).clickable { showClear = true }.padding(vertical = 13.dp),
                verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center
            ) { Text("清空日志", color = Color(0xFFC0392B), fontSize = 13.sp) }
            Spacer(Modifier.height(18.dp))

            Text(
                "日志只存在这台手机上，只有你点「发送给开发者」时才会离开设备。\n" +
                "不含班表内容、姓名、工号；只记事件、时间和权限状态。",
                color = appInk3, fontSize = 11.5.sp, lineHeight = 18.sp
            )
            Spacer(Modifier.height(16.dp))
            SecTitle("最近记录")

            // If the log is empty, a placeholder card is shown instead of the list.
            if (lines.isEmpty()) {
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("还没有记录", color = appInk3, fontSize = 13.sp)
                }
            } else {
                // The outer columns do not scroll, so only this list scrolls. It fills whatever
                // height remains after the counters, buttons and notes.
                LazyColumn(Modifier.weight(1f)) {
                    // At most the last 60 entries are shown, in reverse order. For example, with
                    // 100 lines, indices 40 to 99 are shown, and index 99 is at the top.
                    items(lines.takeLast(60).reversed()) { line ->
                        Text(line, color = appInk2, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp)
                    }
                    // This spacer adds empty room after the last log line.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }

    // The dialog is composed outside the page column, so it overlays the whole page.
    if (showClear) {
        // On confirm, the dialog is hidden, the log is cleared, and then the log is re-read.
        // Re-reading after clearing updates both the list and the key for the counters. Tapping
        // outside the dialog or pressing cancel only hides it.
        AlertDialog(
            onDismissRequest = { showClear = false },
            confirmButton = {
                TextButton(onClick = { showClear = false; Diagnostics.clear(ctx); lines = Diagnostics.readAll(ctx) }) {
                    Text("清空", color = appBrand, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            },
            dismissButton = { TextButton(onClick = { showClear = false }) { Text("取消", color = appInk3, fontSize = 14.sp) } },
            title = { Text("清空诊断日志？", color = appInk, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
            text = { Text("不可恢复。清空后仍会继续记录新事件。", color = appInk2, fontSize = 13.sp, lineHeight = 18.sp) },
            containerColor = appDialogBg
        )
    }
}

/**
 * Each cell shows the large value above a small title. The caller passes weight(1f) for each cell,
 * which splits the counter row into three equal columns.
 */
@Composable
private fun StatCell(title: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = appInk, fontSize = 19.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(3.dp))
        Text(title, color = appInk3, fontSize = 11.sp)
    }
}
