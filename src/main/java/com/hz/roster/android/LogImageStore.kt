/*
 * Keeps work-log photos as JPEG files in a logs folder under the app's files directory; only the
 * file names are handed back to callers. import decodes a picked image, shrinks it, writes it and
 * returns the new name, while load and delete resolve a name back to the same folder. Any
 * exception in import or load is caught and turned into null.
 */
package com.hz.roster.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.time.LocalDate

/** 工作日志配图：存在 filesDir/logs/ 下，DayDetail.logImages 只记文件名。 */
object LogImageStore {

    /**
     * Creates the folder on first use, so each call can write or read straight away.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, "logs").apply { if (!exists()) mkdirs() }

    /** 把相册选的图压成 ≤1600px 的 JPEG 拷进来；返回文件名，失败返回 null。 */
    fun import(ctx: Context, date: LocalDate, uri: Uri): String? = runCatching {
        val src = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // A 4000x3000 photo gets scale 0.4 and is saved at 1600x1200; a photo with a long side of
        // 1600 or less keeps its size.
        val scale = minOf(1f, 1600f / maxOf(src.width, src.height))
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true) else src
        // The nanoTime suffix keeps names distinct when several photos are saved for the same
        // date.
        val name = "log_${date.year}${"%02d".format(date.monthValue)}${"%02d".format(date.dayOfMonth)}_${System.nanoTime()}.jpg"
        File(dir(ctx), name).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        name
    }.getOrNull()

    /** 按长边 ≤ maxPx 降采样解码；文件缺失或解码失败返回 null。 */
    fun load(ctx: Context, name: String, maxPx: Int): ImageBitmap? = runCatching {
        val f = File(dir(ctx), name)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bounds)
        var sample = 1
        // Doubles the sample size while the halved long side still reaches maxPx. With a long side
        // of 4000 and maxPx 500, the sample goes 2, 4, 8 and stops before 16, so the image decodes
        // at 500. The decoded size never drops below maxPx.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
    }.getOrNull()

    fun delete(ctx: Context, name: String) {
        File(dir(ctx), name).delete()
    }
}
