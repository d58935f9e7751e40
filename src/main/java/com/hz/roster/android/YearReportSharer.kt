/*
 * Captures every page of a year-review pager, stitches the frames into one tall image and shares
 * it as a PNG. The calls run in order: captureAll, then stitch, then share. captureAll scrolls the
 * pager to each page, waits, draws the view to a bitmap and crops off the top and bottom bars plus
 * fixed dp margins. stitch scales each frame to 720 px wide, keeping its aspect ratio, and stacks
 * the frames with 18 px gaps under a 244 px title header. share saves the image through
 * CountdownSharer.saveTemp, opens a chooser and returns false if saving returns null or anything
 * throws.
 */
package com.hz.roster.android

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.compose.foundation.pager.PagerState
import androidx.core.view.ViewCompat
import androidx.core.view.drawToBitmap
import androidx.core.view.WindowInsetsCompat
import com.hz.roster.android.share.CountdownSharer
import kotlinx.coroutines.delay

/**
 * 年度回顾截图：用 scrollToPage 程序化翻到每一页，等 [SETTLE_MS] 落定后 drawToBitmap，
 * 剪掉顶部（状态栏 + 一截）与底部（导航条 + 一截），逐页收集。
 *
 * 拍完靠 [stitch] 拼成单张竖长图，再由 [share] 分享。
 */
object YearReportSharer {
    /**
     * Every frame is scaled to this pixel width; for example, a 1080×1986 frame becomes 720×1324.
     */
    private const val OUT_WIDTH = 720

    /** 程序化翻到每页后等待「落定」的毫秒。 */
    private const val SETTLE_MS = 180L

    /**
     * 逐页拍年度回顾：用 [PagerState.scrollToPage] 依次翻到 0..count-1 页，
     * 每页等 [SETTLE_MS] 落定后拍一张，并裁掉顶部与底部。
     *
     * @param view    年度回顾所在的视图（drawToBitmap 目标）
     * @param pagerState 年度回顾 pager 的 state
     * @param count   要拍的页数
     * @param onProgress 拍第 i 页前回调（i 从 0 起）
     */
    suspend fun captureAll(
        view: android.view.View,
        pagerState: PagerState,
        count: Int,
        onProgress: (Int) -> Unit = {}
    ): List<Bitmap> {
        // 状态栏 / 导航条高度，取不到时按 0 算
        val insets = ViewCompat.getRootWindowInsets(view)
        // Insets are null when the view is not attached, so both crops fall back to their dp
        // margins alone.
        val sbTop = insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        val navBottom = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
        // 顶裁 = 状态栏 + 52dp；底裁 = 导航条 + 46dp。
        val density = view.resources.displayMetrics.density
        // For example, density 3 with a 72 px status bar gives cropTop 228, and a 48 px nav bar
        // gives cropBot 186.
        val cropTop = sbTop + (52 * density).toInt()
        val cropBot = navBottom + (46 * density).toInt()

        fun capture(): Bitmap {
            val raw = view.drawToBitmap(Bitmap.Config.ARGB_8888)
            // Clamping keeps top inside the bitmap and h at least 1, so the region never leaves
            // the source. A 2400 px capture with the crops above gives top 228 and h 1986.
            val top = cropTop.coerceAtMost(raw.height - 1)
            val h = (raw.height - cropTop - cropBot).coerceAtLeast(1)
            val cropped = Bitmap.createBitmap(raw, 0, top, raw.width, h)
            // createBitmap can return the source itself when the region is the whole bitmap, so
            // raw is recycled only when it is a separate object.
            if (cropped !== raw) raw.recycle()
            return cropped
        }

        val out = ArrayList<Bitmap>(count)
        // 逐页：先回调进度，再程序化翻页，落定后拍这一帧。
        for (page in 0 until count) {
            // Progress is reported before scrolling, so the caller sees page i as it begins.
            onProgress(page)
            pagerState.scrollToPage(page)
            // The delay gives the pager time to redraw the new page before it is captured.
            delay(SETTLE_MS)
            out.add(capture())
        }
        return out
    }

    /**
     * 多帧竖向拼接成单张位图：顶部标题 + 副标题，下面每帧按 OUT_WIDTH 等比缩放、帧间留空。
     */
    fun stitch(shots: List<Bitmap>, year: Int): Bitmap {
        // An empty list throws IllegalArgumentException.
        require(shots.isNotEmpty()) { "no shots" }
        val pad = 18
        val headerH = 244                       // 标题 + 副标题区的高度
        // The multiplication runs in Long so height × 720 cannot overflow Int before the division.
        val scaledHeights = shots.map { s ->
            (s.height.toLong() * OUT_WIDTH / s.width).toInt()
        }
        // Padding is counted after every frame, including the last. Two 1324 px frames give 244 +
        // 2648 + 36 = 2928.
        val total = headerH + scaledHeights.sum() + pad * shots.size
        val out = Bitmap.createBitmap(OUT_WIDTH, total.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // A white fill gives the gaps and header an opaque background.
        val c = Canvas(out).apply { drawColor(0xFFFFFFFF.toInt()) }
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF111318.toInt()
            textSize = 61.2f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5E6472.toInt()
            textSize = 27.359999f
            textAlign = Paint.Align.CENTER
        }
        // The baselines sit at 52% and 78% of the header, about 127 px and 190 px.
        c.drawText("$year 年度回顾", OUT_WIDTH / 2f, headerH * 0.52f, textPaint)
        c.drawText("月月守护 · 我的排班记录", OUT_WIDTH / 2f, headerH * 0.78f, subPaint)

        var y = headerH
        shots.forEachIndexed { i, bmp ->
            val hh = scaledHeights[i]
            // Each frame is drawn from its full source rect into a 720-wide slot, with filtering
            // smoothing the scale.
            c.drawBitmap(bmp, Rect(0, 0, bmp.width, bmp.height), Rect(0, y, OUT_WIDTH, y + hh), paint)
            y += hh + pad
        }
        return out
    }

    /** 拼完走系统分享。 */
    fun share(ctx: Context, bmp: Bitmap, year: Int): Boolean = try {
        // If saving returns null, share returns false without opening a chooser.
        val uri = CountdownSharer.saveTemp(ctx, bmp, "year_review_$year.png")
        if (uri == null) false else {
            val text = "${year} 年就这么过去了。这一年上了多少班、多少个夜班，都在图里。"
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_TITLE, "$year 年度回顾")
                // The URI goes into ClipData as well as EXTRA_STREAM, so the read grant flag
                // covers it.
                clipData = ClipData.newRawUri("year_review", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(
                Intent.createChooser(send, "分享年度报告")
            )
            // true means only that the chooser was started, not that anything was sent.
            true
        }
    } catch (t: Throwable) { false }
}
