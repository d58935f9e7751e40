/*
 * Renders a 1080×1920 countdown card into a bitmap and hands it to the system share sheet. share
 * turns cd.bgImage into a file Uri, calls renderCard, writes the PNG into the cache through
 * saveTemp and starts a chooser that grants read access to the FileProvider Uri. renderCard first
 * paints a background, either the user image or a gradient, then draws text blocks from top to
 * bottom. One Paint is reused for all of them, so each block resets the fields it relies on.
 */
package com.hz.roster.android.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import androidx.core.content.FileProvider
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CountdownDto
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * 渲染倒数日分享卡 (1080×1920 竖屏):
 * - 中央超大数字 (天数绝对值) + "天"
 * - 标题
 * - 目标日期
 * - 底部 月月排班 水印
 * 背景用用户图片, 或渐变 (绿 / 已过期为灰).
 */
object CountdownSharer {

    /**
     * Every vertical position below is a fraction of H, and horizontal centring uses W / 2.
     */
    private const val W = 1080
    private const val H = 1920

    /** 渲染到 Bitmap, 用于 ShareSheet 系统分享 / 保存. bgUri 是用户自定义背景图. */
    fun renderCard(ctx: Context, state: AppState, cd: CountdownDto, bgUri: Uri? = null): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val today = LocalDate.now()
        // An unparseable or malformed date makes target null, so days is also null and both the
        // big number block and the target-date line are skipped.
        val target = runCatching { LocalDate.parse(cd.targetDate) }.getOrNull()
        // Positive for future dates, zero for today and negative once passed; a target three days
        // ago gives -3, drawn as "3" on the grey gradient.
        val days = target?.let { ChronoUnit.DAYS.between(today, it) }

        val userBg = bgUri?.let { loadBitmap(ctx, it) }
        if (userBg != null) {
            // cover crop to fill 1080×1920
            val scale = maxOf(W / userBg.width.toFloat(), H / userBg.height.toFloat())
            val dw = userBg.width * scale
            val dh = userBg.height * scale
            val dx = (W - dw) / 2f
            val dy = (H - dh) / 2f
            val rectF = RectF(dx, dy, dx + dw, dy + dh)
            val photoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
            canvas.drawBitmap(userBg, null, rectF, photoPaint)
            // soft darkening so white text stays readable
            canvas.drawColor(Color.argb(70, 0, 0, 0))
        } else {
            // Grey is chosen only when the date has passed; today, future dates and an unparseable
            // date all use the green pair.
            val pair = if (days != null && days < 0) "#B7C4B0" to "#E8E4D8"
                       else                          "#BFE8C8" to "#E9F6C9"
            val (g1, g2) = pair
            val bgPaint = Paint().apply {
                shader = LinearGradient(
                    0f, 0f, 0f, H.toFloat(),
                    intArrayOf(Color.parseColor(g1), Color.parseColor(g2)),
                    null, Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRect(0f, 0f, W.toFloat(), H.toFloat(), bgPaint)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // 自定义背景图下文字强制白色 + 阴影, 渐变色下用深绿
        val mainColor: Int = if (userBg != null) Color.WHITE else 0xFF2F6B3A.toInt()
        val subColor:  Int = if (userBg != null) Color.argb(215, 255, 255, 255) else 0xFF4E7A55.toInt()
        if (userBg != null) {
            // The shadow is never cleared, so it also applies to the divider, title, date and
            // footer drawn later.
            paint.setShadowLayer(8f, 0f, 2f, Color.argb(160, 0, 0, 0))
        }

        // 中央大数字
        if (days != null) {
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            paint.textSize = 300f
            paint.color = mainColor
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(absDay(days), W / 2f, H * 0.34f, paint)

            paint.textSize = 48f
            paint.color = subColor
            canvas.drawText("天", W / 2f, H * 0.42f, paint)

            paint.strokeWidth = 2f
            // These are raw ARGB ints; the top byte 0x50 is the alpha of the dark line.
            paint.color = if (userBg != null) Color.argb(120, 255, 255, 255) else 0x501F2E24
            // STROKE is only for the line; resetting to FILL keeps later text solid.
            paint.style = Paint.Style.STROKE
            canvas.drawLine(W / 2f - 324f, H * 0.47f, W / 2f + 324f, H * 0.47f, paint)
            paint.style = Paint.Style.FILL
        }

        // 标题
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = 62f
        paint.color = mainColor
        paint.textAlign = Paint.Align.CENTER
        // A blank title falls back to the default label, so drawCentered's empty check never skips
        // it here.
        drawCentered(canvas, cd.title.ifBlank { "倒数日" }, H * 0.55f, paint)

        // 目标日期
        if (target != null) {
            paint.typeface = Typeface.DEFAULT
            paint.textSize = 38f
            paint.color = subColor
            drawCentered(canvas,
                "目标日期：${target.year}-${"%02d".format(target.monthValue)}-${"%02d".format(target.dayOfMonth)}",
                H * 0.62f, paint)
        }

        // 底部水印
        paint.typeface = Typeface.DEFAULT
        paint.textSize = 26f
        paint.color = if (userBg != null) Color.argb(150, 255, 255, 255) else 0x641F2E24
        // Month and day come from the render date, not the target, and are not zero-padded.
        val footer = "月月排班日历 · ${today.monthValue}/${today.dayOfMonth}"
        // The alignment has to be reset because the earlier blocks left it at CENTER; the footer
        // is anchored 60 px from the left edge.
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText(footer, 60f, H - 56f, paint)
        return bmp
    }

    /** 根据采样像素的平均亮度判断图片是否偏亮. */
    private fun isLight(bmp: Bitmap): Boolean {
        var sum = 0.0
        var n = 0
        // Samples a grid of roughly 16×16 pixels; the coerceAtLeast(1) keeps images under 16 px
        // wide or high from looping forever.
        val stepX = (bmp.width / 16).coerceAtLeast(1)
        val stepY = (bmp.height / 16).coerceAtLeast(1)
        var y = 0
        while (y < bmp.height) {
            var x = 0
            while (x < bmp.width) {
                val p = bmp.getPixel(x, y)
                sum += (Color.red(p) * 0.299 + Color.green(p) * 0.587 + Color.blue(p) * 0.114)
                n++
                x += stepX
            }
            y += stepY
        }
        // Averages Rec. 601 luma on a 0–255 scale and treats a mean above 140 as light.
        return n > 0 && (sum / n) > 140
    }

    private fun absDay(days: Long): String = abs(days).toString()

    private fun drawCentered(canvas: Canvas, text: String, y: Float, paint: Paint) {
        if (text.isEmpty()) return
        canvas.drawText(text, W / 2f, y, paint)
    }

    /** 把用户选的图片 Uri 解码成 Bitmap，按宽度降采样回避 OOM. */
    private fun loadBitmap(ctx: Context, uri: Uri): Bitmap? = runCatching {
        // This first bounds probe's result is discarded; the second pass below is the one whose
        // outWidth is used.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeStream(input, null, probe)
            probe.outWidth
        }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, opts)
        }
        // 宽度降到 ≤ 1600 左右
        var sample = 1
        // Halves until the width is at most 1600: 4000 → 2000 (still too wide) → 1000, giving
        // sample = 4.
        while (opts.outWidth / sample > 1600) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        ctx.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, decodeOpts)
        }
    }.getOrNull()

    /** 渲染并拉起 ShareSheet. 返回 false 表示渲染或 PNG 保存失败. */
    fun share(ctx: Context, state: AppState, cd: CountdownDto): Boolean {
        // bgImage is treated as a local file path, not a content Uri.
        val bgUri = cd.bgImage?.let { runCatching { Uri.fromFile(java.io.File(it)) }.getOrNull() }
        // Any exception while rendering is reported as false rather than thrown.
        val bmp = runCatching { renderCard(ctx, state, cd, bgUri) }.getOrNull() ?: return false
        val name = "countdown_${System.currentTimeMillis()}.png"
        val fileUri = saveTemp(ctx, bmp, name) ?: return false

        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, fileUri)
            // The ClipData carries the Uri so the read grant reaches the app picked in the
            // chooser.
            clipData = ClipData.newRawUri("countdown", fileUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "分享倒数日").apply {
            // NEW_TASK lets this start from a non-Activity Context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(chooser)
        return true
    }

    fun saveTemp(ctx: Context, bmp: Bitmap, name: String): Uri? = runCatching {
        // Files go into a share subfolder of the cache; the authority below must match the
        // FileProvider declared for this package.
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val f = File(dir, name)
        // PNG is lossless, so the quality value has no effect; any I/O or provider error makes
        // saveTemp return null.
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 95, it) }
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    }.getOrNull()
}
