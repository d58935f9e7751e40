/*
 * Builds a share screen that previews a rendered countdown image, lets the user pick a background
 * photo, and sends the image through the system share sheet. The chosen background URI is the key
 * state: each change restarts a background render whose Bitmap drives both the preview and whether
 * Send is enabled. Sending writes the current bitmap to a temp file through
 * CountdownSharer.saveTemp, then wraps the returned URI in an ACTION_SEND chooser. The error state
 * is set only when that save returns null.
 */
package com.hz.roster.android.share

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.ThemePalette
import com.hz.roster.android.appBg
import com.hz.roster.android.appBrand
import com.hz.roster.android.appInk
import com.hz.roster.android.appInk2
import com.hz.roster.android.appInk3
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CountdownDto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 倒数日分享页：预览分享图 + 换背景图 + 通过系统分享发出去。
 *
 * @param state 渲染分享图时使用的应用状态
 * @param cd 要分享的倒计时
 * @param onBack 返回上一页
 */
@Composable
fun CountdownSharePage(
    state: AppState,
    cd: CountdownDto,
    onBack: () -> Unit,
) {
    BackHandler { onBack() }
    val ctx = LocalContext.current

    // Seeds the background from the countdown's stored file path; runCatching turns a path that
    // cannot become a file URI into null, so the render starts with no background instead of
    // throwing.
    val bgUri = remember { mutableStateOf<Uri?>(cd.bgImage?.let { runCatching { Uri.fromFile(File(it)) }.getOrNull() }) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val rendering = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // The picker hands back null when the user cancels, so the current background is kept; any
    // real pick changes bgUri and triggers a re-render.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) bgUri.value = uri }

    // 背景图变化时在后台线程重新渲染分享图
    LaunchedEffect(bgUri.value) {
        // Because the effect is keyed on bgUri, a new pick cancels a render still in progress and
        // starts again with the new URI.
        rendering.value = true
        // renderCountdown runs on Dispatchers.Default so the main thread is not blocked while the
        // image is built.
        val result = withContext(Dispatchers.Default) { renderCountdown(ctx, state, cd, bgUri.value) }
        // The result may be null; the preview then falls through to the error text, which reads
        // 生成失败 unless a save failure has already set a message.
        bitmap.value = result
        rendering.value = false
    }

    Column(modifier = Modifier.fillMaxSize().background(appBg).statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).clickable { onBack() }, contentAlignment = Alignment.Center) {
                Text("←", color = appInk, fontSize = 21.sp)
            }
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("分享倒数日", color = appInk, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text("可以换一张自己的背景", color = appInk3, fontSize = 11.sp)
            }
            // 右侧留同尺寸空位，标题视觉居中
            Box(modifier = Modifier.size(38.dp))
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
            val bmp = bitmap.value
            // The bitmap branch is checked first, so while a new background renders the old
            // preview stays visible rather than switching to 生成中….
            when {
                bmp != null -> Image(bitmap = bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Fit)
                rendering.value -> Text("生成中…", color = appInk3, fontSize = 12.5.sp)
                else -> Text(error.value ?: "生成失败", color = appInk3, fontSize = 12.5.sp)
            }
        }
        Row(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 18.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(10.dp)).background(ThemePalette.dialogSurface).clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                contentAlignment = Alignment.Center,
            ) {
                // The label switches to 换一张 once any background URI is set, including one restored
                // from the countdown.
                Text(if (bgUri.value == null) "换背景图" else "换一张", color = appInk2, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            // Send stays disabled and grey until a bitmap exists, and it is disabled again if a
            // later render yields null.
            val canSend = bitmap.value != null
            Box(
                modifier = Modifier.weight(1.2f).height(46.dp).clip(RoundedCornerShape(10.dp)).background(if (!canSend) appInk3 else appBrand).clickable(enabled = canSend) {
                    val bmp = bitmap.value ?: return@clickable
                    // The millisecond timestamp gives each send its own file name; a null return
                    // means the save failed and sharing stops here.
                    val shareUri = CountdownSharer.saveTemp(ctx, bmp, "countdown_${System.currentTimeMillis()}.png")
                    if (shareUri == null) { error.value = "保存分享图失败"; Toast.makeText(ctx, error.value, Toast.LENGTH_SHORT).show(); return@clickable }
                    // FLAG_GRANT_READ_URI_PERMISSION lets the app chosen in the share sheet read
                    // the image behind shareUri.
                    val intent = Intent(Intent.ACTION_SEND).apply { type = "image/png"; putExtra(Intent.EXTRA_STREAM, shareUri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when ctx is not an
                    // Activity context.
                    val chooser = Intent.createChooser(intent, "分享倒数日").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    ctx.startActivity(chooser)
                },
                contentAlignment = Alignment.Center,
            ) {
                Text("发送", color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
            }
        }
        // 背景图操作小提示
        if (bgUri.value != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
            ) { Text("点「换一张」可以重新选，或长按选中的图片清除", color = appInk3, fontSize = 11.sp) }
            Spacer(Modifier.height(8.dp))
        }
    }
}
