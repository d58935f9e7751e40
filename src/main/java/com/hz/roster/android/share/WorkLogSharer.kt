/*
 * Renders one day's work-log note and its photos into a single PNG card, then hands the card to
 * the system share sheet. dayOf lays the page's unsaved edits over the stored day. renderCard
 * first measures the wrapped text and the photo grid so the bitmap height is known before any
 * drawing, then paints the header, body, grid and footer from top to bottom. shareBitmap writes
 * the card to a cache file and shares it through a FileProvider URI. share runs both steps and
 * recycles the bitmap; errors come back as null (render) or as a message string (sharing).
 */
package com.hz.roster.android.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.FileProvider
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import java.io.File
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * 把当日「工作日志」渲染成一张图片并唤起系统分享。
 * 文字用 Android Canvas + Paint 动态绘制，配图直接叠画。
 */
object WorkLogSharer {

    /**
     * Card width in pixels. Other sizes are point values multiplied by K, so PAD is 44 × 1.44 =
     * 63.36.
     */
    private const val W = 1440
    private const val PAD = 63.36f             // 44pt * K

    /**
     * Indexed by DayOfWeek.value - 1, so Monday (1) maps to index 0.
     */
    private val WEEK = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /**
     * Every point size in this object is multiplied by this factor.
     */
    private const val K = 1.44f

    /**
     * rows holds the column count of each row, and every cell has the same size.
     */
    private class Grid(val rows: List<Int>, val cellW: Float, val cellH: Float, val gap: Float) {
        /**
         * With n rows there are n - 1 gaps. The empty grid has gap 0, so its height comes out as 0
         * rather than negative.
         */
        val totalH: Float get() = rows.size * cellH + (rows.size - 1) * gap
    }

    /**
     * The card shows the unsaved edits from the page, copied over the stored detail; the stored
     * detail itself is not changed here. A day with no stored detail still gets a card, built from
     * a new DayDetail for that date.
     */
    fun dayOf(state: AppState, date: LocalDate, note: String, images: List<String>): DayDetail =
        (state.detailOf(date) ?: DayDetail(date.year, date.monthValue, date.dayOfMonth)).copy(note = note, logImages = images)

    /** 渲染失败（如内存不足）返回 null。 */
    fun render(ctx: Context, state: AppState, d: DayDetail): Bitmap? = runCatching { renderCard(ctx, state, d) }.getOrNull()

    /**
     * Throws if anything fails, for example when the bitmap cannot be allocated. render wraps this
     * call and returns null instead.
     */
    fun renderCard(ctx: Context, state: AppState, d: DayDetail): Bitmap {
        val date = d.date
        val contentW = W - PAD * 2

        // ---- 预算高度 ----
        val headH = 200f * K                      // 渐变头（200pt）
        val footH = 96f * K                       // 落款区
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bodyPaint.textSize = 30f * K
        bodyPaint.color = 0xFF2B2B33.toInt()
        // Wrapping measures with the same paint that draws the body, so the line breaks match the
        // drawn widths.
        val lines = wrap(d.note.trim(), bodyPaint, contentW)
        val lineH = 46f * K
        // A non-blank note reserves at least one line. A blank note reserves no height.
        val bodyH = (lines.size * lineH).coerceAtLeast(if (d.note.isBlank()) 0f else lineH)

        val hasImages = d.logImages.isNotEmpty()
        val grid = gridFor(d.logImages.size, contentW)
        val gridH = if (hasImages) grid.totalH else 0f

        // Example with a blank note and no images: 288 + 0 + 138.24 + 63.36 = 489.6, which rounds
        // to 490 px.
        val totalH = (headH + bodyH + (if (gridH > 0f) gridH + 26f else 0f) + footH + PAD).roundToInt()
        val bmp = Bitmap.createBitmap(W, totalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        // 白底
        p.color = 0xFFFFFFFF.toInt()
        // A new ARGB_8888 bitmap starts fully transparent, so the background is filled first.
        canvas.drawRect(0f, 0f, W.toFloat(), totalH.toFloat(), p)

        // 渐变头
        p.shader = LinearGradient(0f, 0f, 0f, headH, intArrayOf(0xFF6C63E8.toInt(), 0xFF9B94F0.toInt()), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, W.toFloat(), headH, p)
        // The shader is cleared so that later fills use the plain colour instead of the gradient.
        p.shader = null

        // 头部文字
        p.color = 0xFFFFFFFF.toInt()
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        p.textSize = 54f * K
        canvas.drawText("工作日志", PAD, 96f * K, p)

        p.typeface = Typeface.DEFAULT
        p.textSize = 32f * K
        p.color = 0xD9FFFFFF.toInt()
        // The shift name is appended only when the date has a shift code and that code resolves to
        // a type.
        val code = state.shiftOf(date)
        val typeName = code?.let { state.typeOf(it)?.name }
        val subtitle = buildString {
            append("${date.monthValue}/${date.dayOfMonth} ${WEEK[date.dayOfWeek.value - 1]}")
            if (typeName != null) append(" · $typeName")
        }
        canvas.drawText(subtitle, PAD, 152f * K, p)

        // 正文
        var y = headH + 52f * K
        bodyPaint.typeface = Typeface.DEFAULT
        lines.forEach { line ->
            canvas.drawText(line, PAD, y, bodyPaint)
            y += lineH
        }
        if (d.note.isBlank() && lines.isEmpty()) {
            bodyPaint.color = 0xFF9A9AA5.toInt()
            canvas.drawText("（没有正文）", PAD, y, bodyPaint)
        }

        // 配图网格
        if (hasImages) {
            y += 26f * K
            // idx moves through logImages across all rows. getOrNull ends a row early when the
            // images run out, so 5 images in 3-column rows draw 3 and then 2.
            var idx = 0
            grid.rows.forEach { cols ->
                val cw = grid.cellW
                val ch = grid.cellH
                for (c in 0 until cols) {
                    val name = d.logImages.getOrNull(idx) ?: break
                    idx++
                    val x = PAD + c * (cw + grid.gap)
                    val dst = RectF(x, y, x + cw, y + ch)
                    drawImage(ctx, canvas, name, dst, p)
                }
                // Moves y down by one cell height plus the gap, even after the last row.
                y += ch + grid.gap
            }
        }

        // 落款
        val fy = totalH - 40f * K
        p.typeface = Typeface.DEFAULT
        p.textSize = 26f * K
        p.color = 0xFFA5A5B0.toInt()
        canvas.drawText("月月排班日历 · ${date.year}/${date.monthValue}/${date.dayOfMonth}", PAD, fy, p)

        return bmp
    }

    /** 照片宫格排版：张数决定列数/行数。单图大图 / 2 图 1 行 / ≤4 图 2×2 / 更多 3 列。 */
    private fun gridFor(count: Int, contentW: Float): Grid {
        if (count <= 0) return Grid(emptyList(), 0f, 0f, 0f)
        val gap = 16f * K
        return when {
            // The single image is 1.25 × contentW tall: 1313.28 × 1.25 = 1641.6, which is below
            // the W × 1.15 = 1656 cap.
            count == 1 -> Grid(listOf(1), contentW, (contentW * 1.25f).coerceAtMost(W * 1.15f), gap)
            count == 2 -> {
                val w = (contentW - gap) / 2
                Grid(listOf(2), w, w, gap)
            }
            count <= 4 -> {
                val w = (contentW - gap) / 2
                // This branch is reached only for 3 or 4 images, so it always gives two rows of 2.
                Grid(List(if (count > 2) 2 else 1) { 2 }, w, w, gap)
            }
            else -> {
                val w = (contentW - gap * 2) / 3
                // Ceiling division: 7 images give (7 + 2) / 3 = 3 rows.
                val rows = (count + 2) / 3
                Grid(List(rows) { 3 }, w, w, gap)
            }
        }
    }

    /** 按图片原始比例（居中裁剪）绘制进 dst 框。 */
    private fun drawImage(ctx: Context, canvas: Canvas, name: String, dst: RectF, p: Paint) {
        // A missing file, a decode that returns null, or a thrown exception all end as null.
        val src = runCatching {
            val f = File(File(ctx.filesDir, "logs"), name)
            if (!f.exists()) null else BitmapFactory.decodeFile(f.absolutePath)
        }.getOrNull()

        // An image that cannot be loaded still takes its cell as a grey rounded placeholder.
        if (src == null) {
            p.color = 0xFFEFEFF3.toInt()
            canvas.drawRoundRect(dst, 18f * K, 18f * K, p)
            return
        }

        // 居中裁剪到 dst 的宽高比
        val scale = maxOf(dst.width() / src.width, dst.height() / src.height)
        val dw = src.width * scale
        val dh = src.height * scale
        val dx = dst.left + (dst.width() - dw) / 2f
        val dy = dst.top + (dst.height() - dh) / 2f
        // save and restore limit the clip to this cell, so later cells and the footer are not
        // clipped.
        canvas.save()
        canvas.clipRect(dst)
        canvas.drawBitmap(src, null, RectF(dx, dy, dx + dw, dy + dh), p)
        canvas.restore()
        // Each cell decodes its own bitmap, so it is freed right after drawing.
        src.recycle()
    }

    /** 按像素宽度简单折行（兼容中文，不用 StaticLayout）。 */
    private fun wrap(text: String, paint: Paint, maxW: Float): List<String> {
        if (text.isBlank()) return emptyList()
        val out = mutableListOf<String>()
        text.split("\n").forEach { para ->
            if (para.isEmpty()) { out.add(""); return@forEach }
            var line = StringBuilder()
            for (ch in para) {
                val trial = line.toString() + ch
                // The isNotEmpty check lets a single character wider than maxW still start a line
                // instead of producing empty lines.
                if (paint.measureText(trial) > maxW && line.isNotEmpty()) {
                    // 行首禁则：标点不放行首，顶回上一行末
                    if (ch in "，。、；：！？）」』") {
                        out.add(trial)
                        line = StringBuilder()
                    } else {
                        out.add(line.toString())
                        line = StringBuilder().append(ch)
                    }
                } else {
                    line.append(ch)
                }
            }
            if (line.isNotEmpty()) out.add(line.toString())
        }
        return out
    }

    /** 把已渲染好的 Bitmap 写入缓存并唤起系统分享；返回错误文案（null=成功）。 */
    fun shareBitmap(ctx: Context, bmp: Bitmap, d: DayDetail): String? = runCatching {
            // The file name zero-pads month and day, so month 3, day 7 gives "0307". The same day
            // overwrites its earlier export.
            val file = File(File(ctx.cacheDir, "export").apply { if (!exists()) mkdirs() },
                "日志_${d.year}${"%02d".format(d.month)}${"%02d".format(d.day)}.png")
            // PNG is lossless, so the quality value 100 has no effect on the output.
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

            // This authority must match a FileProvider registered in the app, otherwise the call
            // throws and the thrown message is returned.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK allows starting the chooser from a Context that is not an Activity.
            ctx.startActivity(Intent.createChooser(intent, "分享工作日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.fold({ null }, { it.message ?: "分享失败" })

    /** 渲染并分享；返回错误文案（null=成功）。 */
    fun share(ctx: Context, state: AppState, d: DayDetail): String? {
        val bmp = renderCard(ctx, state, d)
        // The PNG file has already been written when shareBitmap returns, so recycling the bitmap
        // does not affect what is shared.
        return shareBitmap(ctx, bmp, d).also { bmp.recycle() }
    }
}
