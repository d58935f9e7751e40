/*
 * Draws one month of the roster as a 1080-pixel-wide share card and hands the saved PNG to the
 * system share sheet. renderCard takes the grid shape from the month length and the user's
 * week-start setting. It paints, in order, a white background, a gradient header, a weekday row,
 * one square cell per day with a tinted block for days that have a shift, and a footer line. share
 * saves a bitmap that the caller has already rendered through CountdownSharer.saveTemp, then opens
 * a chooser for it.
 */
package com.hz.roster.android.share

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.hz.roster.android.data.AppState
import java.time.YearMonth

/**
 * 把一个月的排班画成分享卡（1080 宽，按周数定高）并唤起系统分享。
 * 版式同 [WorkLogSharer]：渐变头 + 正文 + 底部水印；存图走 [CountdownSharer.saveTemp]。
 */
object RosterSharer {

    private const val W = 1080
    private const val PAD = 48f
    private val WEEK = listOf("一", "二", "三", "四", "五", "六", "日")

    fun renderCard(state: AppState, year: Int, month: Int): Bitmap {
        val ym = YearMonth.of(year, month)
        val monday = state.weekStartMonday
        // 首日在周内的列：周一起 0..6，周日起把周日放第 0 列
        val lead = if (monday) ym.atDay(1).dayOfWeek.value - 1 else ym.atDay(1).dayOfWeek.value % 7
        // lead counts the empty cells before day 1. A month starting on a Sunday (value 7) gives
        // lead 6 with Monday-first weeks and 7 % 7 = 0 with Sunday-first weeks. rows is a ceiling
        // division: lead 6 with 31 days gives (6 + 31 + 6) / 7 = 6 rows, and lead 0 with 28 days
        // gives 34 / 7 = 4 rows.
        val rows = (lead + ym.lengthOfMonth() + 6) / 7
        // Cells are square and their side is the inner width split seven ways: (1080 - 96) / 7 ≈
        // 140.57 px. Row heights reuse this same value.
        val cell = (W - PAD * 2) / 7
        val headH = 220f
        val weekH = 64f
        val footH = 110f
        // The card height follows the row count. Six rows give 220 + 64 + 6 × 140.57 + 110 ≈
        // 1237.4, truncated to 1237 px.
        val h = (headH + weekH + rows * cell + footH).toInt()
        val bmp = Bitmap.createBitmap(W, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        p.color = Color.WHITE
        canvas.drawRect(0f, 0f, W.toFloat(), h.toFloat(), p)
        p.shader = LinearGradient(0f, 0f, 0f, headH, intArrayOf(0xFF6C63E8.toInt(), 0xFF9B94F0.toInt()), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, W.toFloat(), headH, p)
        // The shader has to be cleared here; otherwise every later fill and text drawn with this
        // shared Paint would be painted with the header gradient.
        p.shader = null

        p.color = Color.WHITE
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        p.textSize = 72f
        canvas.drawText("${year}年${month}月 排班", PAD, 120f, p)
        p.typeface = Typeface.DEFAULT
        p.textSize = 38f
        p.color = 0xD9FFFFFF.toInt()
        canvas.drawText(state.myName.ifBlank { "我的排班" }, PAD, 180f, p)

        p.textAlign = Paint.Align.CENTER
        p.textSize = 32f
        p.color = 0xFF9A9AA5.toInt()
        // For Sunday-first weeks the labels rotate so that 日 comes first, followed by Monday to
        // Saturday, matching the lead column computed above.
        val week = if (monday) WEEK else listOf("日") + WEEK.dropLast(1)
        week.forEachIndexed { i, w -> canvas.drawText(w, PAD + cell * i + cell / 2, headH + 46f, p) }

        for (d in 1..ym.lengthOfMonth()) {
            // idx is the day's slot in the grid, counted from the top-left cell. The column is idx
            // % 7 and the row is idx / 7. With lead 3, day 5 lands at idx 7, which is column 0 of
            // row 1.
            val idx = lead + d - 1
            val x = PAD + cell * (idx % 7)
            val y = headH + weekH + cell * (idx / 7)
            val code = state.shiftOf(ym.atDay(d))
            val type = state.typeOf(code)
            if (code != null) {
                // 班次色的淡底色块 + 深色班次名
                val c = type?.let { runCatching { Color.parseColor(it.color) }.getOrNull() } ?: 0xFFC9C9C0.toInt()
                // The colour falls back to a fixed grey when the day has no type or its colour
                // string does not parse. This line keeps the RGB of that colour and replaces its
                // alpha with 0x2E, so the rounded block is a pale tint of the same hue.
                p.color = (c and 0x00FFFFFF) or 0x2E000000
                canvas.drawRoundRect(RectF(x + 6f, y + 6f, x + cell - 6f, y + cell - 6f), 18f, 18f, p)
                p.color = c
                p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                p.textSize = 34f
                // When the code has no matching type, the raw shift code is drawn instead of a
                // name. The name sits lower in the cell (0.74) than the day number (0.38).
                canvas.drawText(type?.name ?: code, x + cell / 2, y + cell * 0.74f, p)
            }
            // The typeface, size and colour are reset on every day because the shift branch above
            // changed them. Days without a shift still get their number drawn.
            p.typeface = Typeface.DEFAULT
            p.textSize = 30f
            p.color = 0xFF2B2B33.toInt()
            canvas.drawText("$d", x + cell / 2, y + cell * 0.38f, p)
        }

        // The alignment goes back to LEFT because the grid left it CENTER, and the footer is
        // anchored at the left padding.
        p.textAlign = Paint.Align.LEFT
        p.textSize = 28f
        p.color = 0xFFA5A5B0.toInt()
        canvas.drawText("月月排班日历 · ${year}/${month}", PAD, h - 44f, p)
        return bmp
    }

    /** 存成 PNG 后唤起 ShareSheet；存图失败抛出，由调用方提示。 */
    fun share(activity: Activity, bmp: Bitmap, year: Int, month: Int) {
        // When saveTemp returns null, error() throws an IllegalStateException, and the caller
        // shows the message to the user.
        val uri = CountdownSharer.saveTemp(activity, bmp, "roster_${year}_${month}.png") ?: error("分享图保存失败")
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The URI is also set as the ClipData so that the read-grant flag covers it for
            // whichever app is chosen through the chooser.
            clipData = ClipData.newRawUri("roster", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, "分享${month}月排班"))
    }
}
