/*
 * Shows a PRO license screen that loads the current license and stored raw code from LicenseStore
 * into local Compose state, and lets the user activate a code by scanning a QR code or pasting
 * text. Scanning first asks for camera permission, and only a grant opens the scanner. Both the
 * scan and paste paths end in the shared activate function, which updates the license state and a
 * status message. A beta build shows PRO as unlocked whether or not a license exists. Removing the
 * license goes through a confirmation dialog that clears the store and resets the local state.
 */
package com.hz.roster.android

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.LicenseVerifier
import com.hz.roster.android.data.LicenseStore
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** PRO 授权页：内测版全部功能解锁，正式版需要激活授权码。 */
@Composable
fun LicensePage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Read on each composition; it decides isPro and picks the beta wording in the status card and
    // section title.
    val beta = LicenseStore.isBetaBuild
    // Seeded from the store only once, by remember. After that, only activate and the removal
    // dialog change it, so store changes made elsewhere while this page stays composed do not show
    // here.
    var licensed by remember { mutableStateOf(LicenseStore.license(ctx)) }
    // Holds the trimmed code after a successful activation; a non-empty value is what shows the
    // removal button.
    var savedCode by remember { mutableStateOf(LicenseStore.rawCode(ctx)) }
    var input by remember { mutableStateOf("") }
    // An empty message hides the status line entirely.
    var msg by remember { mutableStateOf("") }
    // Chooses the status colour: true gives red, false gives the brand colour.
    var msgBad by remember { mutableStateOf(false) }
    // While true, the confirmation dialog at the end of the function is composed.
    var showClear by remember { mutableStateOf(false) }

    // Blank codes are dropped without any message. On Ok, the new license and trimmed code are
    // stored and the input is cleared. On Fail, the verifier's reason is shown in red and the
    // input is kept so it can be corrected.
    fun activate(code: String) {
        if (code.isBlank()) return
        when (val r = LicenseStore.activate(ctx, code)) {
            is LicenseVerifier.Result.Ok -> {
                licensed = r.license; savedCode = code.trim(); input = ""
                msg = "已解锁 · ${r.license.summary}"; msgBad = false
            }
            is LicenseVerifier.Result.Fail -> { msg = r.reason; msgBad = true }
        }
    }

    // When the scanner returns null or blank contents, such as when nothing was scanned, an error
    // is shown; otherwise the scanned text goes through the same activate path as a pasted code.
    val scanLauncher = rememberLauncherForActivityResult(
        ScanContract()
    ) { res ->
        val code = res.contents
        if (code.isNullOrBlank()) { msg = "没有扫到码"; msgBad = true } else activate(code)
    }
    // Only called from the permission callback after the camera permission is granted. It limits
    // scanning to QR codes, turns off the beep and allows rotation.
    fun openScanner() {
        scanLauncher.launch(
            ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("扫描授权二维码")
                setBeepEnabled(false)
                setOrientationLocked(false)
            }
        )
    }
    // The scan button launches this request rather than the scanner. A denial leaves the scanner
    // closed and points the user to the paste box instead.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openScanner() else { msg = "没有相机权限，可以改用下方的粘贴方式"; msgBad = true }
    }

    // Beta builds count as PRO even when licensed is null; this only affects the badge, while the
    // detail text and license row still depend on licensed.
    val isPro = beta || licensed != null
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        SubHead("PRO 授权", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(4.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).padding(18.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(30.dp).clip(RoundedCornerShape(9.dp))
                            .background(if (isPro) appBrand else appChip),
                        contentAlignment = Alignment.Center
                    ) { Text(if (isPro) "✓" else "—", color = if (isPro) Color.White else appInk3, fontSize = 15.sp) }
                    Spacer(Modifier.width(11.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            when {
                                beta -> "内测版 · 全部功能已解锁"
                                licensed != null -> "已解锁 PRO"
                                else -> "未解锁"
                            },
                            color = appInk, fontSize = 15.sp, fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            when {
                                beta -> "正式上架后会给你补发终身授权码"
                                // The `!!` is needed because licensed is a delegated local var,
                                // which Kotlin cannot smart-cast after the null check in the when
                                // branch.
                                licensed != null -> licensed!!.summary
                                else -> "免费版已包含完整的排班日历与提醒"
                            },
                            color = appInk3, fontSize = 11.5.sp, lineHeight = 17.sp
                        )
                    }
                }
                // The seat hint is added only when seats exceeds 1. For example, seats 3 appends a
                // suggestion of at most 3 devices, while seats 1 appends nothing.
                if (licensed != null) {
                    Spacer(Modifier.height(12.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(appChip))
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "批次 ${licensed!!.batch} · 序号 ${licensed!!.serial}" +
                            if (licensed!!.seats > 1) " · 建议不超过 ${licensed!!.seats} 台" else "",
                        color = appInk3, fontSize = 11.sp
                    )
                }
            }

            // In a beta build the section is titled as replacing a license, because features are
            // already unlocked.
            SecTitle(if (beta) "更换授权" else "解锁")
            if (beta) {
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appChip).padding(14.dp)
                ) {
                    Text(
                        "当前是内测版，功能已全部解锁。正式上架后把终身授权码粘到这里即可，不用卸载重装。",
                        color = appInk3, fontSize = 11.5.sp, lineHeight = 18.sp
                    )
                }
                Spacer(Modifier.height(10.dp))
            }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appBrand)
                    .clickable { permLauncher.launch(Manifest.permission.CAMERA) }
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) { Text("扫描授权二维码", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard)
                    .border(0.5.dp, appChip, RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // The placeholder sits in the same Box as the text field and is drawn beneath it,
                // only while the input is empty.
                if (input.isEmpty()) Text("或把授权码粘贴到这里", color = appInk3, fontSize = 13.sp)
                BasicTextField(
                    value = input, onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                    textStyle = TextStyle(color = appInk, fontSize = 12.5.sp, lineHeight = 18.sp),
                    cursorBrush = SolidColor(appBrand)
                )
            }
            Spacer(Modifier.height(10.dp))
            // Greyed and not clickable while the input is blank; activate also rejects blank
            // codes, so both layers keep empty submissions out.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(if (input.isBlank()) appChip else appBrand)
                    .clickable(enabled = input.isNotBlank()) { activate(input) }
                    .padding(vertical = 13.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    "激活", color = if (input.isBlank()) appInk3 else Color.White,
                    fontSize = 14.sp, fontWeight = FontWeight.Medium
                )
            }
            if (msg.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(msg, color = if (msgBad) Color(0xFFC0392B) else appBrand, fontSize = 12.sp, lineHeight = 18.sp)
            }
            // Depends on savedCode rather than licensed, so the button follows whether a raw code
            // was stored by activation.
            if (savedCode.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard)
                        .clickable { showClear = true }.padding(horizontal = 15.dp, vertical = 13.dp)
                ) { Text("移除本机授权", color = Color(0xFFC0392B), fontSize = 13.sp) }
            }

            SecTitle("一次买断")
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appChip).padding(14.dp)
            ) {
                Text(
                    "不订阅、不自动续费、没有广告。\n" +
                        "你的排班数据始终只存在这台手机里，授权校验也在本机完成，全程不联网。\n" +
                        "换手机需要重新用授权码激活 —— 需要时可以找开发者换发。",
                    color = appInk3, fontSize = 11.5.sp, lineHeight = 18.sp
                )
            }
            Spacer(Modifier.height(30.dp))
        }
    }

    if (showClear) {
        // Confirming closes the dialog, clears the store and resets licensed, savedCode and input,
        // then shows a neutral message. Dismissing or cancelling only closes the dialog and
        // changes nothing.
        AlertDialog(
            onDismissRequest = { showClear = false },
            confirmButton = {
                TextButton(onClick = {
                    showClear = false; LicenseStore.clear(ctx); licensed = null; savedCode = ""; input = ""
                    msg = "已移除"; msgBad = false
                }) { Text("移除", color = Color(0xFFC0392B)) }
            },
            dismissButton = { TextButton(onClick = { showClear = false }) { Text("取消", color = appInk3) } },
            title = { Text("移除本机授权？") },
            text = { Text("授权码本身仍然有效，可以再扫码或粘贴重新解锁。", fontSize = 13.sp) },
            containerColor = appDialogBg
        )
    }
}
