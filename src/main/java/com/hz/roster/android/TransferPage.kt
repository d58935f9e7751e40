/*
 * Runs a phone-to-phone data move over the local network from a single screen, where the same
 * device can act as sender or receiver. To send, it builds a migration pack from the current
 * AppState and starts a LocalTransfer.Server with a fresh token. The endpoint is shown as a QR
 * code that expires after a 90-second countdown. The server, endpoint and QR bitmap sit in shared
 * state holders that startSend, stopSend, the countdown effect and the server's sent callback all
 * clear together. To receive, it asks for camera permission if needed, scans a code, parses it
 * into an endpoint and hands it to importPeerPack in a coroutine. A pack waiting in pendingImport
 * raises a dialog that passes either the received state or a merge with the local state to
 * onImported, and dismissing the dialog drops the pack.
 */
package com.hz.roster.android

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.MigrationPack
import com.hz.roster.android.transfer.LocalTransfer
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 换机直传。两个角色在同一个页面切换：
 *  - 旧手机「发送」：生成二维码，开一个临时本地链接等新手机来拉；
 *  - 新手机「接收」：扫码拿到地址，把数据拉过来。
 * 全程不经过任何服务器、不消耗流量。
 *
 * 注意：只有「导入」会改动本地数据；「发送」只是读本地数据去展示，绝不修改。
 */
@Composable
fun TransferPage(
    state: AppState,
    onBack: () -> Unit,
    onImported: (AppState) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember runs the lookup only on the first composition; if getPackageInfo throws or
    // versionName is null, "1.0.0" goes into the pack instead.
    val appVersion = remember {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "1.0.0"
    }

    // The endpoint, QR bitmap and server are set and cleared as a group; the sending card shows
    // the QR only while both endpoint and bitmap are non-null, so clearing either one brings back
    // the generate button.
    val endpointState = remember { mutableStateOf<LocalTransfer.Endpoint?>(null) }
    val qrState = remember { mutableStateOf<Bitmap?>(null) }
    val statusState = remember { mutableStateOf<String?>(null) }
    val serverState = remember { mutableStateOf<LocalTransfer.Server?>(null) }
    // busy is raised when a scan is accepted; while it is true, the scan button ignores taps and
    // shows the receiving label.
    val busy = remember { mutableStateOf(false) }
    // Seconds left before the QR expires; only the countdown effect writes it, and it keeps its
    // last value after the QR is cleared.
    val countdown = remember { mutableStateOf(0) }

    // 待确认导入的数据包：收到后先弹框让用户选「覆盖」或「合并」，再交给 onImported 写入。
    val pendingImport = remember { mutableStateOf<AppState?>(null) }

    // Keyed on Unit, this effect is set up once for as long as the page stays in composition;
    // ServerStopEffect receives the state holder rather than its value, so it can read whichever
    // server is current when it runs.
    DisposableEffect(Unit) { ServerStopEffect(serverState) }
    // 二维码 90 秒后自动过期
    LaunchedEffect(endpointState.value) {
        // The effect is keyed on the endpoint, so any change to it restarts the countdown: a new
        // send, a stop, or the sent callback clearing it. A null endpoint ends the effect at once.
        if (endpointState.value != null) {
            countdown.value = 90
            // Counts 90 down to 0 in one-second steps, so the QR stays live for about 90 seconds
            // plus any delay drift.
            while (countdown.value > 0) {
                delay(1000)
                countdown.value -= 1
            }
            // Reaching here with the QR still shown means nothing else cleared it during the
            // countdown, so the server is stopped and all three values are reset.
            if (qrState.value != null) {
                serverState.value?.stop(); serverState.value = null
                endpointState.value = null; qrState.value = null
                statusState.value = "二维码已过期，重新生成一次"
            }
        }
    }

    fun startSend() {
        // The pack is built from the state passed in at this composition, so what gets sent is the
        // local data as it stood at the tap.
        val pack = MigrationPack.build(state, "android", appVersion)
        val token = LocalTransfer.newToken()
        // The first callback clears the QR and endpoint and asks the user to confirm on the new
        // phone; the second puts whatever text the server reports into the status area.
        val server = LocalTransfer.Server(
            pack,
            token,
            { statusState.value = "已发送，请到新手机上确认导入"; qrState.value = null; endpointState.value = null },
            { statusState.value = it },
        )
        val ep = server.start()
        // A null endpoint from start() is reported as no LAN address; nothing is stored in that
        // case, so the generate button stays visible.
        if (ep == null) {
            statusState.value = "没有检测到局域网地址，请先连上 WiFi（两台手机要连同一个）"
            return
        }
        serverState.value = server
        endpointState.value = ep
        // The receiving side of this page decodes scanned text with LocalTransfer.parseQrText, so
        // the QR carries ep.toQrText().
        qrState.value = LocalTransfer.qrBitmap(ep.toQrText())
        // Clearing the status removes any earlier error or expiry message from the status box.
        statusState.value = null
    }

    // Stopping by hand clears the same three values as expiry does; this also restarts the
    // countdown effect with a null endpoint, so the effect does nothing.
    fun stopSend() {
        serverState.value?.stop(); serverState.value = null
        endpointState.value = null; qrState.value = null
        statusState.value = "已停止发送"
    }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { res: ScanIntentResult ->
        val text = res.contents
        // A null or blank result, as when the scanner is closed without reading a code, returns
        // without changing the status.
        if (text.isNullOrBlank()) return@rememberLauncherForActivityResult
        val ep = LocalTransfer.parseQrText(text)
        // Text that parseQrText cannot turn into an endpoint is rejected with a hint to scan the
        // code on the sending page.
        if (ep == null) {
            statusState.value = "这不是本应用的传输二维码，请扫旧手机「换机直传」页面的码"
            return@rememberLauncherForActivityResult
        }
        // busy is raised before the coroutine starts, so the scan button ignores further taps
        // while this import is under way.
        busy.value = true
        statusState.value = "正在接收数据…"
        // Empty local data is restored at once; otherwise the pack waits in pendingImport for the
        // overwrite/merge choice.
        scope.launch { importPeerPack(ep, busy, state, onImported, pendingImport, statusState) }
    }

    // This is launched only when the camera permission check fails. On grant the scanner opens
    // right away; on denial the status points to exporting the pack instead.
    val camPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) openScanner(scanLauncher)
        else statusState.value = "没有相机权限，扫不了码。可以回到上一页用「导出数据包」，通过微信或华为分享传输。"
    }

    // ——— 导入确认弹窗 ———
    pendingImport.value?.let { imp ->
        AlertDialog(
            onDismissRequest = { pendingImport.value = null },
            title = { Text("导入方式", fontWeight = FontWeight.SemiBold) },
            text = {
                Text(
                    "收到 ${imp.days.size} 天排班、${imp.catalog.size} 种班型。\n\n" +
                    "覆盖：本机数据被替换\n" +
                    "合并：保留本机独有的排班日期",
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onImported(imp)
                    pendingImport.value = null
                    statusState.value = "已覆盖导入：${imp.days.size} 天排班"
                }) { Text("覆盖导入") }
            },
            dismissButton = {
                TextButton(onClick = {
                    onImported(MigrationPack.merge(state, imp))
                    pendingImport.value = null
                    statusState.value = "已合并导入，本机独有日期已保留"
                }) { Text("合并导入") }
            }
        )
    }

    // The page is a top bar, then a scrolling column with the sending card, the receiving card, an
    // optional status box and a closing tip.
    Column(modifier = Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        PageTopBar("换机直传", onBack)

        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)
        ) {
            Text(
                "两台手机连同一个 WiFi，旧手机出二维码，新手机扫一下就搬过去。" +
                "数据只在这两台手机之间传输，不经过任何服务器，也不需要流量。",
                color = appInk3, fontSize = 12.5.sp, lineHeight = 18.sp
            )

            Spacer(Modifier.height(16.dp))

            // ——— 旧手机：出二维码 ———
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(appCard).padding(16.dp)
            ) {
                Text("旧手机：生成二维码", color = appInk, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Text("让新手机扫这个码，扫到后数据会自动传过去", color = appInk3, fontSize = 11.5.sp)
                Spacer(Modifier.height(12.dp))

                // Both values are tested together here, and the non-null assertions on the image
                // and address lines below read those same values.
                if (qrState.value != null && endpointState.value != null) {
                    Box(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(Color.White).padding(14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(bitmap = qrState.value!!.asImageBitmap(), contentDescription = null, modifier = Modifier.size(230.dp))
                    }
                    Spacer(Modifier.height(10.dp))
                    // Shows the IP, port and token from the endpoint as text next to the QR, for
                    // reading by eye.
                    Text(
                        "地址 ${endpointState.value!!.ip}:${endpointState.value!!.port} · 配对码 ${endpointState.value!!.token}",
                        color = appInk3, fontSize = 11.sp
                    )
                    // countdown changes every second, so this label recomposes and ticks down
                    // while the effect runs.
                    Text("${countdown.value} 秒内有效", color = appBrand, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = { stopSend() }) {
                        Text("停止发送", color = appBad, fontSize = 12.sp)
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(appBrand).padding(vertical = 13.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "生成二维码",
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier.clickableNoRipple { startSend() }
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // ——— 新手机：扫码接收 ———
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(appCard).padding(16.dp)
            ) {
                Text("新手机：扫码接收", color = appInk, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Text("扫描旧手机屏幕上显示的二维码，接收后可直接覆盖或合并", color = appInk3, fontSize = 11.5.sp)
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(appChip).padding(vertical = 13.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        if (busy.value) "接收中…" else "扫描二维码",
                        color = if (busy.value) appInk3 else appInk, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickableNoRipple {
                            // Taps during an import are ignored here, in addition to the label
                            // changing.
                            if (busy.value) return@clickableNoRipple
                            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED
                            // With permission already granted the scanner opens directly;
                            // otherwise the request goes through camPerm, whose callback opens the
                            // scanner on grant.
                            if (granted) openScanner(scanLauncher) else camPerm.launch(Manifest.permission.CAMERA)
                        }
                    )
                }
            }

            // ——— 状态 ———
            statusState.value?.let { msg ->
                Spacer(Modifier.height(12.dp))
                // Shown only while a status message is set; any later assignment replaces the text
                // in place.
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(appChip.copy(alpha = 0.7f)).padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(msg, color = appInk2, fontSize = 11.5.sp, lineHeight = 17.sp)
                }
            }

            Spacer(Modifier.height(14.dp))
            Text(
                "提示：如果扫不出来，可以回到上一页用「导出数据包」通过微信或华为分享传输。",
                color = appInk3, fontSize = 11.sp, lineHeight = 17.sp
            )
            Spacer(Modifier.height(30.dp))
        }
    }
}

/** 打开扫码界面，只识别二维码 */
private fun openScanner(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    // The scanner is limited to QR codes, runs without a beep and may rotate with the device; its
    // result comes back to the scanLauncher callback.
    launcher.launch(ScanOptions().apply {
        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        setPrompt("扫描旧手机上的二维码")
        setBeepEnabled(false)
        setOrientationLocked(false)
    })
}

/** 点击时不显示水波纹 */
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick)
