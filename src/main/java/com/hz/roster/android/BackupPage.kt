/*
 * Renders a screen for moving app data between phones: exporting the current AppState as a
 * migration-pack file, importing such a file, and handing off to a separate transfer flow through
 * a callback. Export turns the state into text with MigrationPack.build, writes it under the cache
 * directory and shares it through a FileProvider URI in the system chooser. Import reads the
 * picked file as UTF-8 and parses it with MigrationPack.parse. A successful parse waits in pending
 * until the user chooses overwrite, merge or cancel. Failures from either path go to toast, and
 * restored data leaves only through onRestore.
 */
package com.hz.roster.android

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.MigrationPack
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun BackupPage(state: AppState, onBack: () -> Unit, onRestore: (AppState) -> Unit, onOpenTransfer: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Holds one message at a time, so a later error replaces an unread earlier one; setting it to
    // null closes the dialog.
    var toast by remember { mutableStateOf<String?>(null) }
    // Non-null only after a successful parse; while set, it drives the confirmation dialog.
    var pending by remember { mutableStateOf<MigrationPack.Parsed?>(null) }
    // Only the file name of the latest export, shown in the export card's subtitle; it is lost
    // when this composable leaves the composition.
    var lastExport by remember { mutableStateOf<String?>(null) }
    // Looked up once and remembered; if the lookup throws or yields null, "1.0.0" is written into
    // the pack instead.
    val appVersion = remember {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "1.0.0"
    }

    fun doExport() {
        runCatching {
            // The timestamp goes only down to the minute, so two exports in the same minute
            // produce the same name and the second overwrites the first file.
            val ts = SimpleDateFormat("yyyyMMdd-HHmm", Locale.getDefault()).format(Date())
            // The result of mkdirs is ignored; if the folder is missing, writeText throws and
            // onFailure reports it.
            val dir = File(ctx.cacheDir, "backup").apply { mkdirs() }
            val file = File(dir, "排班迁移包-$ts.roster")
            file.writeText(MigrationPack.build(state, "android", appVersion))
            // The authority must match a FileProvider whose paths cover cacheDir/backup, otherwise
            // getUriForFile throws and the export fails with a message.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "${AppMeta.name()} 换机迁移包")
                putExtra(Intent.EXTRA_TEXT, "这是${AppMeta.name()}的数据包，在新手机的「数据与换机 → 导入数据包」里选择它即可恢复。")
                // Without this grant the receiving app could not open the content URI of the
                // cached file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when ctx is not an Activity
            // context.
            ctx.startActivity(Intent.createChooser(send, "把迁移包发到新手机").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Set once the chooser has launched, which does not confirm that the file was actually
            // sent anywhere.
            lastExport = file.name
        }.onFailure { toast = "导出失败：${it.message}" }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            // The whole file is read into memory; if openInputStream returns null, orEmpty passes
            // empty text to parse.
            val text = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val parsed = MigrationPack.parse(text)
            // Success only stages the pack for confirmation; no data changes until a dialog button
            // is pressed.
            if (parsed.ok) pending = parsed else toast = parsed.err
        }.onFailure { toast = "读取失败：${it.message}" }
    }

    toast?.let {
        AlertDialog(onDismissRequest = { toast = null },
            confirmButton = { TextButton(onClick = { toast = null }) { Text("知道了", letterSpacing = 0.sp) } },
            text = { Text(it, fontSize = 14.sp) })
    }
    pending?.let { p ->
        val imp = p.state
        // The dialog appears only when the parsed pack carries a state.
        if (imp != null) {
            // With metadata, the label shows the platform and version, with a blank version shown
            // as "?"; without metadata, the file is labelled as an old-format backup.
            val fromLabel = p.meta?.let { "${MigrationPack.platformLabel(it.platform)} · v${it.appVersion.ifBlank { "?" }}" } ?: "旧版备份文件"
            // Overwrite passes the imported state as is, while merge passes
            // MigrationPack.merge(state, imp). Each button clears pending before showing its
            // result message.
            AlertDialog(onDismissRequest = { pending = null },
                confirmButton = { TextButton(onClick = { onRestore(imp); pending = null; toast = "已覆盖导入，请返回检查数据" }) { Text("覆盖导入", letterSpacing = 0.sp) } },
                dismissButton = { Row { TextButton(onClick = { onRestore(MigrationPack.merge(state, imp)); pending = null; toast = "已合并导入，请返回检查数据" }) { Text("合并导入", letterSpacing = 0.sp) }; TextButton(onClick = { pending = null }) { Text("取消", letterSpacing = 0.sp) } } },
                title = { Text("确认导入") },
                text = { Text("来源：$fromLabel\n排班 ${imp.days.size} 天 · 班型 ${imp.catalog.size} 种 · 同事 ${imp.mates.size} 人 · 倒数日 ${imp.countdowns.size} 个\n\n覆盖：本机数据被完全替换\n合并：保留本机独有的排班日期，其余以数据包为准", fontSize = 13.sp, lineHeight = 20.sp) })
        }
    }

    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        PageTopBar("数据与换机", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
            Text("排班、班型、同事、闹钟规则、待办、倒数日、皮肤都会打包成一个文件。换手机时把它发到新设备导入即可，全程不经过任何服务器。", color = appInk3, fontSize = 12.5.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(18.dp))
            // Tapping anywhere on the card starts an export right away, with no confirmation step.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).clickable { doExport() }.padding(horizontal = 16.dp, vertical = 15.dp)) {
                Text("导出数据包", color = appInk, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                Text(lastExport?.let { "上次导出：$it" } ?: "生成 .roster 文件并选择发送给谁（微信 / 华为分享 / 网盘）", color = appInk3, fontSize = 11.5.sp)
            }
            Spacer(Modifier.height(12.dp))
            // Launches the document picker; the result arrives in the picker callback above.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).clickable { picker.launch(arrayOf("*/*")) }.padding(horizontal = 16.dp, vertical = 15.dp)) {
                Text("导入数据包", color = appInk, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                Text("选 .roster 迁移包，也兼容旧版 .json 备份", color = appInk3, fontSize = 11.5.sp)
            }
            Spacer(Modifier.height(12.dp))
            // onOpenTransfer defaults to an empty lambda, so this card does nothing unless the
            // caller supplies a handler.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).clickable { onOpenTransfer() }.padding(horizontal = 16.dp, vertical = 15.dp)) {
                Text("换机直传（同一 WiFi）", color = appInk, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                Text("旧手机出二维码，新手机扫一下就搬完，不用流量也不经服务器", color = appInk3, fontSize = 11.5.sp)
            }

            Spacer(Modifier.height(20.dp))
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appChip.copy(alpha = 0.7f)).padding(horizontal = 14.dp, vertical = 13.dp)) {
                Text("换手机三步走", color = appInk2, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                Text("1. 旧手机点「导出数据包」，选「微信 → 文件传输助手」或「华为分享」发过去\n2. 新手机装好应用（同一版本），把文件存到手机里\n3. 新手机点「导入数据包」，选中那个 .roster 文件即可", color = appInk3, fontSize = 11.5.sp, lineHeight = 19.sp)
            }
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appChip.copy(alpha = 0.7f)).padding(horizontal = 14.dp, vertical = 12.dp)) {
                Text("提示：数据包里不含皮肤背景图片，恢复后可在「外观」里重新选图。", color = appInk2, fontSize = 11.5.sp)
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}
