/*
 * Builds the full-screen editor for one day's work log: a note capped at 2000 characters and up to
 * 9 images that LogImageStore keeps and that this page tracks by the names it returns. The note
 * and image list live in state keyed on date and are seeded from state.detailOf(date). Changes go
 * back only through onSave, which the 完成 and 发送 buttons call directly. In every other case the
 * DisposableEffect calls it when the page leaves or the date changes, and only if the content
 * differs from the stored detail. Nullable state fields drive the dialogs: previewBitmap with
 * previewDay opens the share preview, previewImage the enlarged image, and pendingDelete the
 * delete confirmation.
 */
package com.hz.roster.android

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import com.hz.roster.android.share.WorkLogSharer
import java.time.LocalDate

// 每日工作日志页：文字（最多 2000 字）+ 图片（最多 9 张）。
// 轻点缩略图预览、长按删除；离开页面时保存。
@Composable
fun WorkLogPage(
    state: AppState,
    date: LocalDate,
    onSave: (note: String, images: List<String>) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Used only as the seed for the date-keyed state below: remember(date) evaluates its
    // initializer once per date, so a later change to the stored detail does not overwrite edits
    // in progress.
    val existing = state.detailOf(date)

    // Keyed on date so switching days reloads the note; the fields below it that are not keyed
    // (toast and the dialog states) carry over across a date change.
    var note by remember(date) { mutableStateOf(existing?.note ?: "") }
    var toast by remember { mutableStateOf<String?>(null) }
    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var previewDay by remember { mutableStateOf<DayDetail?>(null) }
    var images by remember(date) { mutableStateOf(existing?.logImages ?: emptyList()) }
    var previewImage by remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    // 系统相册选图（PhotoPicker）：无须申请相册权限，最多 9 张
    val pickImages = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(9)
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Picker results are capped to the free slots: with 6 images and 5 picked, room is 3,
            // so only the first 3 URIs are imported. The add tile is hidden at 9 images, so room
            // is at least 1 whenever the picker can be opened from here.
            val room = 9 - images.size
            // import may return null for a URI; mapNotNull drops it, so fewer names than picked
            // can be added. Each returned name is what load and delete later take.
            val added = uris.take(room).mapNotNull {
                LogImageStore.import(ctx, date, it)
            }
            // Appends by building a new list so the state write triggers recomposition and the
            // thumbnails redraw.
            if (added.isNotEmpty()) images = images + added
        }
    }

    // 切走即存：返回 / 手势退回时取最新的文字与图片（同 rememberUpdatedState，但每个日期各一份）。
    val latestNote by remember(date) { mutableStateOf(note) }.apply { value = note }
    // The apply block runs on every composition, so this holder always has the current list even
    // though it is only created once per date.
    val latestImages by remember(date) { mutableStateOf(images) }.apply { value = images }
    // The effect is keyed only on date, so its onDispose lambda is created once per date. Reading
    // latestNote and latestImages gives that date's values from the last composition. Reading note and
    // images here would give the values from when the effect started. onDispose also runs when
    // date changes, so edits for the old date are flushed before the new date's state is loaded.
    DisposableEffect(date) {
        // The disposal callback has no return path to the UI. It only decides whether onSave
        // should run.
        onDispose {
            // 内容有变化才保存
            val old = state.detailOf(date)
            // Missing detail is treated as an empty note and no images, so opening a blank day and
            // leaving it untouched calls nothing. The list comparison is element by element and
            // order-sensitive. After 完成 or 发送 has already called onSave, whether this saves a
            // second time depends on whether onSave has updated what detailOf returns.
            if ((old?.note ?: "") != latestNote || (old?.logImages ?: emptyList()) != latestImages) {
                onSave(latestNote, latestImages)
            }
        }
    }
    // 返回键：直接返回，保存交给 onDispose
    BackHandler { onBack() }

    // Keyed on the message. Resetting it to null after showing means the next assignment, even the
    // same text, changes the key and shows again.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            toast = null
        }
    }

    // No shift or no matching type leaves typeName null, and the subtitle then shows only
    // month/day.
    val shift = state.shiftOf(date)
    val typeName = shift?.let { state.typeOf(it)?.name }

    Column(
        modifier = Modifier.fillMaxSize().background(appBg).statusBarsPadding(),
    ) {
        // ── 顶栏：← / 标题（日期 · 班种） ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) { Text("←", color = appInk, fontSize = 21.sp) }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("工作日志", color = appInk, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // Month 3, day 5 with a type named A renders "3/5 · A"; without a type it is just
                // "3/5".
                Text(
                    "${date.monthValue}/${date.dayOfMonth}" +
                        (typeName?.let { " · $it" } ?: ""),
                    color = appInk3, fontSize = 11.sp,
                )
            }
            Box(modifier = Modifier.size(38.dp)) // 右侧占位，保持标题居中
        }

        // ── 内容区（竖向滚动）：文字 → 图片 ──
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // — 文字：固定高度的输入框，最多 2000 字
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(ThemePalette.dialogSurface)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The hint shares the TopStart box with the field and is drawn beneath it, so it
                // is visible only while the note is empty.
                if (note.isEmpty()) {
                    Text(
                        "记点什么？\n\n比如交接事项、设备故障、旅客投诉处理…",
                        color = appInk3, fontSize = 14.sp, lineHeight = 22.sp,
                    )
                }
                // An edit that would exceed 2000 characters is rejected whole rather than
                // truncated. Pasting text that would bring the note to 2050 leaves the note as it
                // was. Length counts UTF-16 chars.
                BasicTextField(
                    value = note,
                    onValueChange = { if (it.length <= 2000) note = it },
                    modifier = Modifier.fillMaxWidth().height(260.dp),
                    textStyle = TextStyle(color = appInk, fontSize = 14.sp, lineHeight = 22.sp),
                    cursorBrush = SolidColor(appBrand),
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Switches to the danger colour exactly at the cap, the point where further typing
                // is rejected.
                Text(
                    "${note.length} / 2000",
                    color = if (note.length >= 2000) appDanger else appInk3,
                    fontSize = 10.5.sp,
                )
            }

            Spacer(Modifier.height(10.dp))
            // — 图片
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("图片", color = appInk3, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(6.dp))
                // Counts the stored names, so it matches the 9 limit checked for the add tile and
                // in the picker callback.
                Text("${images.size}/9", color = appInk3, fontSize = 11.sp)
            }
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Thumbnails load at size 260, against 1400 for the full preview. A null bitmap
                // leaves an empty chip that can still be tapped or long-pressed.
                images.forEach { name ->
                    // key 绑 name：删除中间项后缩略图重新取对应图片，不错位
                    val bmp = remember(name) { LogImageStore.load(ctx, name, 260) }
                    // Tap and long-press only set state. The preview and delete dialogs at the end
                    // of this function render from previewImage and pendingDelete.
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(appChip)
                            .combinedClickable(
                                onClick = { previewImage = name },
                                onLongClick = { pendingDelete = name },
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (bmp != null) {
                            Image(
                                bitmap = bmp, contentDescription = null,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
                // The add tile disappears once 9 images are present, which keeps room in the
                // picker callback above zero.
                if (images.size < 9) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(appChip)
                            .clickable {
                                // Restricts the picker to images. The picked URIs come back
                                // through the pickImages callback, which applies the slot cap.
                                pickImages.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly
                                    )
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text("+", color = appInk3, fontSize = 22.sp) }
                }
            }

            Spacer(Modifier.height(20.dp))
        }

        // ── 底部按钮：分享（到外部应用）/ 完成（存回即返回）──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(ThemePalette.dialogSurface)
                    .border(1.dp, appInk3.copy(alpha = 0.22f), RoundedCornerShape(10.dp))
                    .clickable {
                        // A whitespace-only note with no images counts as empty, so nothing is
                        // rendered and only the hint toast shows.
                        if (note.isBlank() && images.isEmpty()) { toast = "先写点内容再分享"; return@clickable }
                        // 生成分享图，先预览再发送
                        val day = WorkLogSharer.dayOf(state, date, note, images)
                        val bmp = WorkLogSharer.render(ctx, state, day)
                        // The preview dialog opens because previewBitmap becomes non-null.
                        // previewDay is kept alongside it so 发送 shares the same day data that was
                        // rendered.
                        if (bmp != null) {
                            previewBitmap = bmp
                            previewDay = day
                        } else {
                            toast = "生成分享图失败"
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Text("分享", color = appInk2, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
            Box(
                modifier = Modifier
                    .weight(1.4f)
                    .height(46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(appBrand)
                    .clickable {
                        // Saves explicitly before leaving. The later onDispose comparison then
                        // decides whether a second save happens.
                        onSave(note, images)
                        onBack()
                    },
                contentAlignment = Alignment.Center,
            ) { Text("完成", color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Medium) }
        }
    }

    // 分享预览：满意再发到外部应用
    previewBitmap?.let { bmp ->
        Dialog(
            onDismissRequest = { previewBitmap = null; previewDay = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // With usePlatformDefaultWidth off the dialog can fill the screen, so this column
            // provides its own insets and dark backdrop.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xF2000000))
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(
                    "分享效果",
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(vertical = 10.dp),
                )
                // The rendered image is scaled to full width and can be taller than the screen, so
                // it scrolls inside the weighted area while the buttons stay fixed below.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth(),
                ) {
                    Image(
                        bitmap = bmp.asImageBitmap(), contentDescription = null,
                        modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color(0x33FFFFFF)).clickable {
                                // Frees the rendered bitmap and clears both fields, which closes
                                // the preview and returns to editing.
                                previewBitmap?.recycle(); previewBitmap = null; previewDay = null
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text("重写", color = Color.White, fontSize = 14.sp) }
                    Box(
                        modifier = Modifier.weight(1.4f).height(46.dp).clip(RoundedCornerShape(10.dp))
                            .background(appBrand).clickable {
                                // Both values are checked again inside the click; if either is
                                // already null the tap does nothing.
                                val b = previewBitmap ?: return@clickable
                                val d = previewDay ?: return@clickable
                                // Any non-null value returned by shareBitmap is shown as a short
                                // toast.
                                WorkLogSharer.shareBitmap(ctx, b, d)?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
                                // The bitmap is recycled once it has been handed to shareBitmap,
                                // and both preview fields are cleared so the dialog closes.
                                b.recycle()
                                previewBitmap = null; previewDay = null
                                // 发送后保存并返回
                                onSave(note, images)
                                // Leaves the page after saving. This matches 完成, but only once the
                                // share has been started.
                                onBack()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("发送", color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }

    // 图片预览（黑底大图）
    previewImage?.let { name ->
        Dialog(onDismissRequest = { previewImage = null }) {
            // The whole backdrop is clickable, so a tap anywhere, including on the image, clears
            // previewImage and closes the dialog.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xEE000000))
                    .clickable { previewImage = null },
                contentAlignment = Alignment.Center,
            ) {
                // Loaded once per name and reloaded only when a different image is opened. A null
                // result shows just the close hint.
                val big = remember(name) { LogImageStore.load(ctx, name, 1400) }
                if (big != null) {
                    Image(
                        bitmap = big, contentDescription = null,
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Text(
                    "点击任意处关闭", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp),
                )
            }
        }
    }

    // 删图确认（长按触发）
    pendingDelete?.let { name ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                Text(
                    "删除", color = appDanger, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                        // Removes the name from the on-screen list first and then deletes the
                        // stored image. The shortened list reaches storage only when onSave runs
                        // later, from 完成, 发送 or onDispose. List minus removes the first matching
                        // entry only.
                        images = images - name
                        LogImageStore.delete(ctx, name)
                        // Clearing pendingDelete closes the dialog. Cancel and dismiss clear it
                        // without touching the list or the stored image.
                        pendingDelete = null
                    }.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            },
            dismissButton = {
                Text(
                    "取消", color = appInk3, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { pendingDelete = null }.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            },
            title = { Text("删除图片？", color = appInk, fontSize = 16.sp, fontWeight = FontWeight.Medium) },
            text = { Text("删除后无法恢复。", color = appInk2, fontSize = 13.sp) },
        )
    }
}
