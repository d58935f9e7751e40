/*
 * A Compose screen that turns a screenshot of a monthly schedule into a map from dates to shift
 * codes. The user picks an image, frames the calendar grid with four edges stored as 0~1 fractions
 * (gl, gt, gr, gb) and persisted in SharedPreferences, then taps tab ② to crop to that frame.
 * After that they tap grid cells to paint the selected shift code onto day numbers. In framing
 * mode the four fractions describe the whole image; after a successful crop they describe the crop
 * and are reset to 0..1, so the whole-image values are first copied into origL..origB and saved,
 * and tab ① copies them back. Taps become day numbers through cellDayAt using the 7-column grid,
 * the chosen row count and the weekday of the 1st. Day numbers become LocalDate values only when
 * Import is pressed, using the month selected at that moment.
 */
package com.hz.roster.android.import_ocr

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.AddShiftDialog
import com.hz.roster.android.AppBg
import com.hz.roster.android.AppBrand
import com.hz.roster.android.AppDanger
import com.hz.roster.android.AppInk
import com.hz.roster.android.AppInk2
import com.hz.roster.android.AppInk3
import com.hz.roster.android.ThemePalette
import com.hz.roster.android.appInk3
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.ShiftTypeDto
import java.time.LocalDate
import java.time.YearMonth

/**
 * Owns all page state in remembered locals, so leaving the composition drops the image, marks and
 * crop; only the frame and row count survive through prefs. onImport gets date→code pairs;
 * onAddShiftType gets a type created in AddShiftDialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ImageImportPage(
    state: AppState,
    onImport: (Map<LocalDate, String>) -> Unit,
    onBack: () -> Unit,
    onAddShiftType: (ShiftTypeDto) -> Unit = {}
) {
    // System back goes through the same onBack as the top-left arrow and the Cancel button.
    BackHandler { onBack() }
    val ctx = LocalContext.current
    // 截图图片
    var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    // 当前笔刷 = 选中的班型 code。默认取第一个
    var brush by remember { mutableStateOf(state.catalog.firstOrNull()?.code ?: "") }
    // 已标记 day → shift code
    var marks by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // 错误
    var error by remember { mutableStateOf<String?>(null) }
    var showAddShift by remember { mutableStateOf(false) }
    // 导入目标月份
    var ym by remember { mutableStateOf(java.time.YearMonth.now()) }
    // For a month whose 1st is a Wednesday, dayOfWeek.value is 3, so firstCol is 2 and day 1 sits
    // in the third column of the first row.
    val firstCol = (ym.atDay(1).dayOfWeek.value - 1).coerceIn(0, 6) // 周一=0 ... 周日=6
    // 校准参数持久化
    val prefs = remember { ctx.getSharedPreferences("roster_image_import", Context.MODE_PRIVATE) }
    // 日期区行数，默认 6
    var gridRows by remember { mutableStateOf(prefs.getInt("gridRows", 6)) }
    // 跨会话持久化的格子区域，值域 0~1
    var gl by remember { mutableStateOf(prefs.getFloat("gl", 0.0f)) }
    // A top edge of 0.28 leaves the upper part of a screenshot outside the initial frame; left,
    // right and bottom start at the image edges.
    var gt by remember { mutableStateOf(prefs.getFloat("gt", 0.28f)) }
    var gr by remember { mutableStateOf(prefs.getFloat("gr", 1.0f)) }
    var gb by remember { mutableStateOf(prefs.getFloat("gb", 1.0f)) }
    // adjusting=true：显示整图 + 可拖的框；false：打标模式，显示裁出的格子图
    var adjusting by remember { mutableStateOf(true) }
    // Remembered so the marking canvas can measure shift-code labels each frame without creating a
    // new measurer.
    val textMeasurer = androidx.compose.ui.text.rememberTextMeasurer()

    // 裁出的格子图
    var cropped by remember { mutableStateOf<ImageBitmap?>(null) }
    // 进入打标前的框选位置，回到框选时恢复
    var origL by remember { mutableStateOf(0f) }
    // These defaults match the prefs defaults, so tapping ① before any crop restores a sensible
    // frame.
    var origT by remember { mutableStateOf(0.28f) }
    var origR by remember { mutableStateOf(1f) }
    var origB by remember { mutableStateOf(1f) }
    // 正在拖的边
    var dragEdge by remember { mutableStateOf<String?>(null) }
    // 手势闭包里读最新的框选位置
    val glS by rememberUpdatedState(gl)
    val gtS by rememberUpdatedState(gt)
    val grS by rememberUpdatedState(gr)
    val gbS by rememberUpdatedState(gb)

    // apply() writes asynchronously, so saving on every slider finish or mode switch does not
    // block the UI thread. After a successful crop gl..gb are fractions of the crop, so the
    // whole-image selection recorded by ② is saved instead.
    fun saveCalibration() {
        // Reading cropped decides which set of fractions is written. For example, after cropping
        // with left 0.1, gl is 0 but origL is 0.1, and 0.1 is what gets stored.
        prefs.edit()
            .putFloat("gl", if (cropped != null) origL else gl)
            .putFloat("gt", if (cropped != null) origT else gt)
            .putFloat("gr", if (cropped != null) origR else gr)
            .putFloat("gb", if (cropped != null) origB else gb)
            .putInt("gridRows", gridRows)
            .apply()
    }

    // 选图
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: android.net.Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Both a null stream from the resolver and a null result from decodeStream end up as a
        // null bitmap, as does any thrown exception; the error text below is set from that single
        // outcome.
        bitmap = try {
            ctx.contentResolver.openInputStream(uri)?.use { stream: java.io.InputStream ->
                android.graphics.BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        } catch (e: Throwable) {
            null
        }
        error = if (bitmap == null) "图片打不开，换一张试试" else null
        // Marks belong to the previous image's grid, so they are cleared on any pick that returns
        // a URI, even one that fails to decode.
        marks = emptyMap()
        // A new image goes back to framing mode, so ② re-crops it with the current selection;
        // from marking mode that is the whole-image selection restored as ① does.
        if (!adjusting) { cropped = null; gl = origL; gt = origT; gr = origR; gb = origB }
        adjusting = true   // 新图：回到框裁模式
    }

    // Three stacked regions: a fixed header, a scrolling body that takes the remaining height via
    // weight(1f), and a bottom action bar shown only once an image is loaded.
    Column(
        Modifier
            .fillMaxSize()
            .background(AppBg)
            .statusBarsPadding()
    ) {
        // 顶部：返回 + 标题
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A 38dp tap target for back; the empty 38dp box at the end of the row mirrors it so
            // the title column stays centered.
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) { Text("←", fontSize = 21.sp, color = AppInk) }
            // The subtitle switches between step 1 and step 2 from the same adjusting flag that
            // picks the canvas below.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("图片导入排班", fontSize = 16.sp, color = AppInk, fontWeight = FontWeight.Medium)
                // 步骤提示跟随当前模式
                Text(
                    if (adjusting) "第 1 步：框出日历区" else "第 2 步：点格子标记",
                    fontSize = 11.sp, color = AppInk3
                )
            }
            // 占位，让标题居中
            Box(Modifier.size(38.dp))
        }

        // 主体：选图按钮 + 画布
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {
            // 选图按钮
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(ThemePalette.dialogSurface)
                    .clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center
            ) {
                // The same button both picks the first image and replaces it; the label follows
                // whether a bitmap is loaded.
                Text(
                    if (bitmap == null) "选择排班截图" else "换一张",
                    fontSize = 13.5.sp, color = AppBrand, fontWeight = FontWeight.Medium
                )
            }
            // The error line appears only after a pick fails to decode and is cleared by the next
            // successful pick.
            error?.let { Spacer(Modifier.height(8.dp)); Text(it, fontSize = 12.sp, color = AppDanger) }

            // Copied into a local val so the nullable state can be smart-cast to a non-null
            // ImageBitmap for the rest of the branch.
            val bmp = bitmap
            if (bmp == null) {
                Spacer(Modifier.height(18.dp))
                Text(
                    "选好图后：\n" +
                        "① 在图上按住拖一个框，框住日期格子区\n" +
                        "② 选班型当画笔，点格子标记\n" +
                        "③ 导入",
                    fontSize = 12.5.sp, color = AppInk3, lineHeight = 21.sp
                )
            } else {
                Spacer(Modifier.height(10.dp))

                // Framing mode draws the full image letterboxed in a fixed 300dp box; the overlay
                // below maps between box pixels and image fractions with fitRect and norm, so the
                // letterbox margins never count toward the selection.
                if (adjusting) {
                    // 框选模式：显示整图 + 可拖的框
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(300.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(androidx.compose.ui.graphics.Color(0xFFF3F3F6)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // ContentScale.Fit keeps the aspect ratio, so the drawn image fills the
                        // box in only one dimension; fitRect computes the same rectangle
                        // independently.
                        Image(
                            bitmap = bmp,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = androidx.compose.ui.layout.ContentScale.Fit
                        )
                        // 按下时离哪条边最近就拖哪条边
                        Canvas(
                            Modifier
                                .fillMaxSize()
                                .pointerInput(bmp) {
                                    // The edge is chosen once, at drag start, as the one with the
                                    // smallest distance in fraction units. For a touch at (0.5,
                                    // 0.3) with gt 0.28, gb 1, gl 0 and gr 1 the distances are
                                    // 0.02, 0.7, 0.5 and 0.5, so "top" is dragged. Each move then
                                    // clamps that edge so it stays at least 0.1 away from its
                                    // opposite edge; for example, with gb 1 the top cannot pass
                                    // 0.9.
                                    detectDragGestures(
                                        onDragStart = { off ->
                                            val rect = fitRect(size.width.toFloat(), size.height.toFloat(), bmp)
                                            val n = norm(off, rect)            // 0~1
                                            fun d(e: Float, other: Float) = kotlin.math.abs(e - other)
                                            val best = listOf(
                                                "top" to d(n.y, gtS),
                                                "bottom" to d(n.y, gbS),
                                                "left" to d(n.x, glS),
                                                "right" to d(n.x, grS),
                                            ).minByOrNull { it.second }
                                            dragEdge = best?.first
                                        },
                                        onDragEnd = { dragEdge = null },
                                        onDragCancel = { dragEdge = null },
                                        onDrag = { change, _ ->
                                            change.consume()
                                            val rect = fitRect(size.width.toFloat(), size.height.toFloat(), bmp)
                                            val n = norm(change.position, rect)
                                            when (dragEdge) {
                                                "top" -> gt = n.y.coerceIn(0f, gbS - 0.1f)
                                                "bottom" -> gb = n.y.coerceIn(gtS + 0.1f, 1f)
                                                "left" -> gl = n.x.coerceIn(0f, grS - 0.1f)
                                                "right" -> gr = n.x.coerceIn(glS + 0.1f, 1f)
                                            }
                                        }
                                    )
                                }
                        ) {
                            // Converts the stored fractions back to canvas pixels inside the
                            // fitted rectangle; with a fitted rectangle of l=125, w=150, gl=0.2
                            // gives a left line at x=155.
                            val rect = fitRect(size.width, size.height, bmp)
                            val l = rect.l + gl * rect.w
                            val r = rect.l + gr * rect.w
                            val t = rect.t + gt * rect.h
                            val bo = rect.t + gb * rect.h
                            // 半透明填充
                            drawRect(
                                androidx.compose.ui.graphics.Color(0x226C63E8),
                                topLeft = androidx.compose.ui.geometry.Offset(l, t),
                                size = androidx.compose.ui.geometry.Size(r - l, bo - t)
                            )
                            // 四个外边：拖某边时该线加粗
                            val edgeColor = androidx.compose.ui.graphics.Color(0xFF6C63E8)
                            val edgeNormal = 3f
                            val edgeActive = 7f
                            // The line being dragged is drawn at 7px instead of 3px, which is the
                            // only visual feedback of which edge the gesture picked.
                            drawLine(edgeColor, androidx.compose.ui.geometry.Offset(l, t), androidx.compose.ui.geometry.Offset(r, t), if (dragEdge == "top") edgeActive else edgeNormal)
                            drawLine(edgeColor, androidx.compose.ui.geometry.Offset(l, bo), androidx.compose.ui.geometry.Offset(r, bo), if (dragEdge == "bottom") edgeActive else edgeNormal)
                            drawLine(edgeColor, androidx.compose.ui.geometry.Offset(l, t), androidx.compose.ui.geometry.Offset(l, bo), if (dragEdge == "left") edgeActive else edgeNormal)
                            drawLine(edgeColor, androidx.compose.ui.geometry.Offset(r, t), androidx.compose.ui.geometry.Offset(r, bo), if (dragEdge == "right") edgeActive else edgeNormal)
                            // 四角小圆点——视觉参考
                            listOf(l to t, r to t, l to bo, r to bo).forEach { (x, y) ->
                                drawCircle(edgeColor, radius = 9f, center = androidx.compose.ui.geometry.Offset(x, y))
                                // A white center drawn over the 9px purple circle turns each
                                // corner marker into a ring.
                                drawCircle(androidx.compose.ui.graphics.Color.White, radius = 4f, center = androidx.compose.ui.geometry.Offset(x, y))
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "拖四条紫线到日期格子的边缘：上边对齐第一行顶部、下边对齐最后一行底部，左右对齐第一列/最后一列。" +
                            "离哪条线近就拖哪条。",
                        fontSize = 11.sp, color = AppInk3, lineHeight = 16.sp
                    )
                } else {
                    // 打标模式：显示裁出的格子图，没有就用整图
                    val shown = cropped ?: bmp
                    // In marking mode the box has no fixed height: the image fills the width and
                    // the canvas gets the same aspect ratio, so canvas fractions line up with
                    // image fractions.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(androidx.compose.ui.graphics.Color.White),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Shows the crop when it exists; if the crop failed, the whole image is
                        // shown and the grid uses the unreset whole-image fractions, so the
                        // overlay still lines up.
                        Image(
                            bitmap = shown,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = androidx.compose.ui.layout.ContentScale.FillWidth
                        )
                        // 格子线 + 已标记覆盖层；点格子刷当前笔刷，再点一次取消
                        Canvas(
                            Modifier
                                .fillMaxWidth()
                                .aspectRatio(shown.width.toFloat() / shown.height)
                                .pointerInput(brush, firstCol, gridRows, cropped) {
                                    // A tap is a down followed by an up; waitForUpOrCancellation
                                    // returns null when the pointer is consumed elsewhere or
                                    // leaves the bounds, and that gesture is ignored.
                                    awaitEachGesture {
                                        awaitFirstDown()
                                        val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                                        // The edges read here are fractions of whatever image is
                                        // shown: 0..1 of the crop after a successful crop, or the
                                        // whole-image frame otherwise.
                                        val day = cellDayAt(
                                            up.position, size.width.toFloat(), size.height.toFloat(),
                                            glS, gtS, grS, gbS, gridRows, firstCol, ym.lengthOfMonth()
                                        ) ?: return@awaitEachGesture
                                        // Consumed only when the tap hit a valid day, so taps on
                                        // padding cells or outside the frame are left unconsumed.
                                        up.consume()
                                        // A tap with an empty brush, or on a day already holding
                                        // the current brush, removes that day; any other tap
                                        // assigns or overwrites. For example, {3:"A"} with brush
                                        // "A" tapped on 3 gives {}, and with brush "B" gives
                                        // {3:"B"}.
                                        marks = if (brush.isEmpty() || marks[day] == brush) {
                                            marks - day
                                        } else {
                                            marks + (day to brush)
                                        }
                                    }
                                }
                        ) {
                            // Same geometry as cellDayAt: 7 equal columns and gridRows equal rows
                            // between the four edges, so drawn cells match tap targets.
                            val l = size.width * gl
                            val r = size.width * gr
                            val t = size.height * gt
                            val bo = size.height * gb
                            val cw = (r - l) / 7f
                            val ch = (bo - t) / gridRows
                            // 淡格线
                            val gridColor = androidx.compose.ui.graphics.Color(0x55000000)
                            // Drawing 8 vertical and gridRows+1 horizontal lines outlines every
                            // cell, including the outer border.
                            for (i in 0..7) drawLine(gridColor, androidx.compose.ui.geometry.Offset(l + i * cw, t), androidx.compose.ui.geometry.Offset(l + i * cw, bo), 1.5f)
                            for (i in 0..gridRows) drawLine(gridColor, androidx.compose.ui.geometry.Offset(l, t + i * ch), androidx.compose.ui.geometry.Offset(r, t + i * ch), 1.5f)
                            // 已标记格子：班型色半透明底 + 居中白字 code
                            marks.forEach { (day, code) ->
                                val idx = day - 1 + firstCol
                                // Inverse of cellDayAt: with firstCol 2, day 8 has index 9, giving
                                // row 1 and column 2.
                                val row = idx / 7
                                val col = idx % 7
                                // Days that fall past the last row are skipped; for example, day
                                // 31 with firstCol 5 has index 35, row 5, and is not drawn when
                                // gridRows is 5, though the mark is kept and still imported.
                                if (row !in 0 until gridRows || col !in 0..6) return@forEach
                                // Uses the first catalog entry with a matching code; a code
                                // missing from the catalog falls back to "#888888".
                                val shift = state.catalog.firstOrNull { it.code == code }
                                // 颜色解析失败时用灰色
                                val cellColor = try {
                                    // parseColor throws on strings it cannot parse, so a malformed
                                    // color stored on a shift type shows as gray instead of
                                    // crashing the draw.
                                    androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(shift?.color ?: "#888888"))
                                } catch (e: Throwable) {
                                    androidx.compose.ui.graphics.Color.Gray
                                }
                                val x0 = l + col * cw
                                val y0 = t + row * ch
                                drawRect(cellColor.copy(alpha = 0.72f),
                                    topLeft = androidx.compose.ui.geometry.Offset(x0, y0),
                                    size = androidx.compose.ui.geometry.Size(cw, ch))
                                // Measured per marked cell per frame so the label can be centered
                                // in the cell's actual size.
                                val lay = textMeasurer.measure(
                                    code,
                                    androidx.compose.ui.text.TextStyle(color = androidx.compose.ui.graphics.Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold),
                                    maxLines = 1
                                )
                                // Centering offsets: a 40px-wide label in a 100px cell starts 30px
                                // from the cell's left.
                                val tx = x0 + (cw - lay.size.width) / 2f
                                val ty = y0 + (ch - lay.size.height) / 2f
                                // 放得下才画字
                                if (lay.size.width <= cw && lay.size.height <= ch) drawText(lay, topLeft = androidx.compose.ui.geometry.Offset(tx, ty))
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The count shows the number of marked day numbers, including any the current
                    // month may not have; those are dropped only on import.
                    Text(
                        "点格子刷当前班型，再点一次取消。${ym.monthValue} 月已标记 ${marks.size} 天",
                        fontSize = 11.sp, color = AppInk3, lineHeight = 16.sp
                    )
                }
                Spacer(Modifier.height(10.dp))

                // 模式切换：① 框选 / ② 打标
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Tab ① leaves marking mode. Marks are kept, since they are day numbers and do
                    // not depend on the crop.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (adjusting) AppBrand else ThemePalette.dialogSurface)
                            .clickable {
                                // In marking mode gl..gb describe the crop (0,0,1,1), so going
                                // back to framing must restore the whole-image selection recorded
                                // when ② was tapped. In framing mode the tab does nothing.
                                if (adjusting) return@clickable
                                adjusting = true
                                cropped = null
                                gl = origL
                                gt = origT
                                gr = origR
                                gb = origB
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "① 框选区域",
                            fontSize = 13.sp,
                            color = if (adjusting) Color.White else AppInk2,
                            fontWeight = if (adjusting) FontWeight.Medium else FontWeight.Normal
                        )
                    }
                    // Tab ② enters marking mode. The order is fixed: record, save, crop, then
                    // reset. Resetting before recording would lose the whole-image frame.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (!adjusting) AppBrand else ThemePalette.dialogSurface)
                            .clickable {
                                // Record the selection before the crop resets it to 0..1, and save
                                // it first too, so the stored calibration and the values restored
                                // by ① are fractions of the whole image, not of the crop. In
                                // marking mode the tab does nothing.
                                if (!adjusting) return@clickable
                                origL = gl
                                origT = gt
                                origR = gr
                                origB = gb
                                saveCalibration()
                                // 按框选区域裁出格子图，之后覆盖层铺满裁出的图
                                cropped = try {
                                    val src = bmp.asAndroidBitmap()
                                    // Fractions map to source pixels, clamped to keep the
                                    // rectangle inside the bitmap. For a 1000×2000 image with gl
                                    // 0.1, gt 0.28, gr 0.9 and gb 1.0: x=100, y=560, w=800,
                                    // h=1440.
                                    val x = (gl * src.width).toInt().coerceIn(0, src.width - 1)
                                    val y = (gt * src.height).toInt().coerceIn(0, src.height - 1)
                                    val w = ((gr - gl) * src.width).toInt().coerceIn(1, src.width - x)
                                    val h = ((gb - gt) * src.height).toInt().coerceIn(1, src.height - y)
                                    android.graphics.Bitmap.createBitmap(src, x, y, w, h).asImageBitmap()
                                } catch (e: Throwable) {
                                    null
                                }
                                // The edges reset to the full crop only if cropping succeeded; on
                                // failure they keep the whole-image frame, which matches the
                                // fallback of showing the uncropped image.
                                if (cropped != null) {
                                    gl = 0f
                                    gt = 0f
                                    gr = 1f
                                    gb = 1f
                                }
                                // Marking mode is entered even when the crop failed, so the grid
                                // is then laid over the whole image.
                                adjusting = false
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "② 点格子标记",
                            fontSize = 13.sp,
                            color = if (!adjusting) Color.White else AppInk2,
                            fontWeight = if (!adjusting) FontWeight.Medium else FontWeight.Normal
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text("微调（框偏了一点时用）", fontSize = 12.sp, color = AppInk3, fontWeight = FontWeight.Medium)
                // Saving happens when a slider drag finishes, not on each value change.
                val onFinish = { saveCalibration() }
                // 拖一边时保证两边至少隔 0.2
                EdgeSlider("左", gl, 0f, 0.5f, { v: Float ->
                    gl = v
                    // Each slider keeps its opposite edge at least 0.2 away by pushing it. For
                    // example, left set to 0.45 while right is 0.6 moves right to 0.65, capped at
                    // 1.
                    if (v > gr - 0.2f) gr = (0.2f + v).coerceAtMost(1f)
                }, onFinish)
                // The left and right sliders cover different halves (0~0.5 and 0.5~1), so neither
                // can cross the midline on its own.
                EdgeSlider("右", gr, 0.5f, 1f, { v: Float ->
                    gr = v
                    if (v < gl + 0.2f) gl = (v - 0.2f).coerceAtLeast(0f)
                }, onFinish)
                // The top slider stops at 0.6 and the bottom starts at 0.4, leaving an overlap in
                // which the 0.2 push rule applies.
                EdgeSlider("上", gt, 0f, 0.6f, { v: Float ->
                    gt = v
                    if (v > gb - 0.2f) gb = (0.2f + v).coerceAtMost(1f)
                }, onFinish)
                EdgeSlider("下", gb, 0.4f, 1f, { v: Float ->
                    gb = v
                    if (v < gt + 0.2f) gt = (v - 0.2f).coerceAtLeast(0f)
                }, onFinish)

                Spacer(Modifier.height(12.dp))
                Text("给哪个月排班", fontSize = 12.sp, color = AppInk3, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Changing the month leaves marks untouched; firstCol is recomputed, so the
                    // overlay and tap mapping shift to the new month's layout.
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(ThemePalette.dialogSurface)
                            .clickable { ym = ym.minusMonths(1) },
                        contentAlignment = Alignment.Center
                    ) { Text("‹", fontSize = 18.sp, color = AppInk2) }
                    Text(
                        "${ym.year} 年 ${ym.monthValue} 月",
                        Modifier.padding(horizontal = 18.dp),
                        fontSize = 15.sp, color = AppInk, fontWeight = FontWeight.Medium
                    )
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(ThemePalette.dialogSurface)
                            .clickable { ym = ym.plusMonths(1) },
                        contentAlignment = Alignment.Center
                    ) { Text("›", fontSize = 18.sp, color = AppInk2) }
                }
                Spacer(Modifier.height(4.dp))
                // Indexes the weekday names by firstCol, which is limited to 0..6, so the lookup
                // stays in range.
                Text(
                    "1 号是周${listOf("一", "二", "三", "四", "五", "六", "日")[firstCol]} · 共 ${ym.lengthOfMonth()} 天",
                    fontSize = 11.sp, color = AppInk3
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("日期区行数", Modifier.width(78.dp), fontSize = 12.sp, color = AppInk3)
                    // Changing the row count is saved right away, since it is part of the stored
                    // calibration along with the edges.
                    listOf(5, 6).forEach { n ->
                        Box(
                            Modifier
                                .padding(end = 6.dp)
                                .height(30.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(if (gridRows == n) AppBrand else ThemePalette.dialogSurface)
                                .clickable {
                                    gridRows = n
                                    saveCalibration()
                                }
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("$n 行", fontSize = 12.sp, color = if (gridRows == n) Color.White else AppInk2)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text("画笔", fontSize = 12.sp, color = AppInk3, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                // One chip per catalog code; the selected brush is compared by code string, so
                // after a catalog change a brush that no longer matches any chip simply shows no
                // selection.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    maxItemsInEachRow = 5
                ) {
                    state.catalog.forEach { t ->
                        val selected = brush == t.code
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) AppBrand else ThemePalette.dialogSurface)
                                .clickable { brush = t.code }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(t.code, fontSize = 13.sp, color = if (selected) Color.White else AppInk2)
                        }
                    }
                    // 新建班型
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(ThemePalette.dialogSurface)
                            .clickable { showAddShift = true }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("＋", fontSize = 13.sp, color = AppInk2)
                    }
                }
                // With an empty catalog the brush starts as "", and taps in marking mode only
                // remove marks until a type is created with "＋".
                if (state.catalog.isEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text("点右边「＋」建一个班型", fontSize = 11.sp, color = AppInk3)
                }
                Spacer(Modifier.height(80.dp))
            }
        }

        // 底部操作：取消 / 导入
        if (bitmap != null) {
            // The action bar sits outside the scrolling column, so Cancel and Import stay visible
            // while the body scrolls.
            Row(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(ThemePalette.dialogSurface)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) { Text("取消", fontSize = 14.sp, color = AppInk2) }
                // Disabled and grayed while no day is marked; the label shows the count of marked
                // day numbers.
                Box(
                    Modifier
                        .weight(1.4f)
                        .height(46.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (marks.isEmpty()) AppInk3 else AppBrand)
                        .clickable(enabled = marks.isNotEmpty()) {
                            // Day numbers become dates only here, using the month selected at
                            // import time. Changing the month after marking moves the same day
                            // numbers to the new month; days it lacks are left out.
                            onImport(marks.filterKeys { it <= ym.lengthOfMonth() }.mapKeys { (day, _) -> ym.atDay(day) })
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (marks.isEmpty()) "先标记几天" else "导入 ${marks.size} 天",
                        fontSize = 14.5.sp, color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }

    // A newly created type is passed up through onAddShiftType and becomes the brush immediately;
    // the existing codes are passed to the dialog.
    if (showAddShift) {
        AddShiftDialog(state.catalog.map { it.code }, { showAddShift = false }) { t ->
            onAddShiftType(t)
            brush = t.code   // 新建的班型直接作为画笔
            showAddShift = false
        }
    }

}

/**
 * Writes the same five keys as the page's local saveCalibration, but takes the values explicitly
 * instead of choosing between the current and the original edges.
 */
private fun saveCalibration(prefs: android.content.SharedPreferences, gl: Float, gt: Float, gr: Float, gb: Float, gridRows: Int) {
    prefs.edit().putFloat("gl", gl).putFloat("gt", gt).putFloat("gr", gr).putFloat("gb", gb).putInt("gridRows", gridRows).apply()
}

// Remembers the current grid lines, crops the bitmap to them and resets the lines to the whole (cropped) image.
private fun applyCrop(
    glState: MutableState<Float>,
    origLState: MutableState<Float>,
    gtState: MutableState<Float>,
    origTState: MutableState<Float>,
    grState: MutableState<Float>,
    origRState: MutableState<Float>,
    gbState: MutableState<Float>,
    origBState: MutableState<Float>,
    bitmap: ImageBitmap,
    croppedState: MutableState<ImageBitmap?>,
    adjustingState: MutableState<Boolean>,
    prefs: android.content.SharedPreferences,
    gridRowsState: MutableState<Int>
) {
    // Property delegates on the passed MutableState objects let this function read and write the
    // caller's state as plain variables.
    var gl by glState
    var gt by gtState
    var gr by grState
    var gb by gbState
    var origL by origLState
    var origT by origTState
    var origR by origRState
    var origB by origBState
    var cropped by croppedState
    var adjusting by adjustingState
    val gridRows by gridRowsState
    // The original edges are recorded before the reset, and those recorded values are the ones
    // saved. The edges are set to 0..1 and marking mode is entered whether or not cropBitmap
    // succeeded; a failed crop only leaves cropped null.
    origL = gl; origT = gt; origR = gr; origB = gb
    cropped = runCatching { cropBitmap(bitmap, gl, gt, gr, gb) }.getOrNull()
    gl = 0f; gt = 0f; gr = 1f; gb = 1f; adjusting = false
    saveCalibration(prefs, origL, origT, origR, origB, gridRows)
}

/**
 * Sets the row count through its state and persists it along with the given edges in one write.
 */
private fun setGridRowsAndSave(
    n: Int,
    gridRowsState: MutableState<Int>,
    prefs: android.content.SharedPreferences,
    gl: Float,
    gt: Float,
    gr: Float,
    gb: Float
) {
    var gridRows by gridRowsState
    gridRows = n
    saveCalibration(prefs, gl, gt, gr, gb, n)
}

/**
 * For example, marks {30:"A", 5:"B"} with February 2024 (29 days) yield only 2024-02-05 → "B".
 */
private fun importMarks(onImport: (Map<LocalDate, String>) -> Unit, marks: Map<Int, String>, ym: YearMonth) {
    // YearMonth.atDay throws DateTimeException for a day outside the month, so those days are left out.
    onImport(marks.filterKeys { it <= ym.lengthOfMonth() }.map { (d, b) -> ym.atDay(d) to b }
        .toMap())
}

// Maps a position on the image to the day of the month in the 7-column grid, or null outside it.
internal fun cellDayAt(
    off: Offset,
    w: Float,
    h: Float,
    gl: Float,
    gt: Float,
    gr: Float,
    gb: Float,
    gridRows: Int,
    firstCol: Int,
    daysInMonth: Int
): Int? {
    // The parameters are shadowed by their pixel equivalents, so from here on gl..gb are canvas
    // coordinates, not fractions.
    val gl = w * gl
    val gr = w * gr
    val gt = h * gt
    val gb = h * gb
    // A zero-size canvas yields no day; the later cell-size check also covers a frame that has
    // collapsed to zero width or height.
    if (w <= 0f || h <= 0f) return null
    // The bounds are inclusive, so a tap exactly on the right or bottom edge lands in the last
    // column or row because of the clamps below.
    if (off.x < gl || off.x > gr || off.y < gt || off.y > gb) return null
    val cellW = (gr - gl) / 7f
    val cellH = (gb - gt) / gridRows.toFloat()
    if (cellW <= 0f || cellH <= 0f) return null
    val col = ((off.x - gl) / cellW).toInt().coerceIn(0, 6)
    val row = ((off.y - gt) / cellH).toInt().coerceIn(0, gridRows - 1)
    // Example: a 700×600 canvas with the frame at 0..1, 6 rows and firstCol 2; a tap at (250, 150)
    // gives col 2, row 1, day 1·7+2−2+1 = 8. A tap in the top-left cell gives day −1, which the
    // range check turns into null.
    val day = row * 7 + col - firstCol + 1
    return day.takeIf { it in 1..daysInMonth }
}

/**
 * Same clamping as the inline crop in tab ②: x and y stay inside the bitmap, and width and height
 * are at least 1 and never past the far edge. Bitmap.createBitmap may share pixels with the source
 * or return it as is when the rectangle is the whole image.
 */
private fun cropBitmap(src: ImageBitmap, l: Float, t: Float, r: Float, b: Float): ImageBitmap {
    val sa = src.asAndroidBitmap()
    val x = (sa.width * l).toInt().coerceIn(0, sa.width - 1)
    val y = (sa.height * t).toInt().coerceIn(0, sa.height - 1)
    val w = ((r - l) * sa.width).toInt().coerceIn(1, sa.width - x)
    val h = ((b - t) * sa.height).toInt().coerceIn(1, sa.height - y)
    return Bitmap.createBitmap(sa, x, y, w, h).asImageBitmap()
}

/** ContentScale.Fit 的真实落点矩形，只在它内部裁剪，页边留白不算进选区。 */
private fun fitRect(boxW: Float, boxH: Float, bmp: ImageBitmap): FitRect {
    // Returns (left, top, width, height) of the drawn image inside the box; a zero-size box yields
    // a 1×1 rectangle at the origin. Example: a 400×300 box and a 1000×2000 image have ratios
    // 1.333 and 0.5; the image is the taller, so width = 300·0.5 = 150, left = 125, top = 0,
    // height = 300.
    if (boxW <= 0f || boxH <= 0f) return FitRect(0f, 0f, 1f, 1f)
    val imgRatio = bmp.width.toFloat() / bmp.height
    val boxRatio = boxW / boxH
    return if (imgRatio > boxRatio) {
        val h = boxW / imgRatio
        FitRect(0f, (boxH - h) / 2f, boxW, h)
    } else {
        val w = boxH * imgRatio
        FitRect((boxW - w) / 2f, 0f, w, boxH)
    }
}

/**
 * Converts a box position to 0~1 fractions of the fitted rectangle, clamped so touches in the
 * letterbox margin snap to the nearest image edge. With the rectangle above, (200, 150) becomes
 * (0.5, 0.5) and (50, 150) becomes (0, 0.5).
 */
private fun norm(pt: Offset, r: FitRect): Offset {
    if (r.w <= 0f || r.h <= 0f) return Offset.Zero
    return Offset(((pt.x - r.l) / r.w).coerceIn(0f, 1f), ((pt.y - r.t) / r.h).coerceIn(0f, 1f))
}

/**
 * A labeled Slider whose value is owned by the caller: onChange must write the new value back for
 * the thumb to move, and onFinished fires once the drag or tap ends.
 */
@Composable
private fun EdgeSlider(label: String, value: Float, min: Float, max: Float,
                       onChange: (Float) -> Unit, onFinished: () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 11.5.sp, color = appInk3, modifier = Modifier.width(22.dp))
        // Material3 Slider keeps the value inside min..max, so each edge stays within its own
        // sub-range.
        Slider(value = value, onValueChange = onChange, valueRange = min..max,
            onValueChangeFinished = onFinished,
            modifier = Modifier.weight(1f).height(26.dp))
        // Shows the fraction as a truncated whole percentage: 0.285 displays as 28%.
        Text("${(value * 100).toInt()}%", fontSize = 10.5.sp, color = appInk3,
            modifier = Modifier.width(34.dp))
    }
}
