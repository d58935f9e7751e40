/*
 * Turns a list of day entries into one Markdown work log and hands it to the system share sheet as
 * a file. buildMarkdown writes a title, an entry count and one section per entry: the date and
 * weekday, the shift type name when one resolves, the trimmed note and an image count. share
 * writes that text to a timestamped file under the cache's export folder. It exposes the file
 * through FileProvider with the package name plus ".fileprovider" as authority, then starts a
 * chooser, returning null on success or an error message.
 */
package com.hz.roster.android

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import java.io.File
import kotlin.text.Charsets

/**
 * 导出工作日志：把传入的日志拼成一份 Markdown（附图只标注张数，图本体留在 App 内不打包），
 * 走系统分享 sheet 发出去。
 */
object WorkLogExport {

    /**
     * Indexed by dayOfWeek.value - 1, so value 1 picks the first entry and 7 the last.
     */
    private val WEEK = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    fun buildMarkdown(state: AppState, list: List<DayDetail>): String = buildString {
        append("# 工作日志\n\n")
        if (list.isEmpty()) {
            append("（还没有记录）\n")
            // An empty list yields only the title and placeholder, with no count or separators.
            return@buildString
        }
        append("共 ${list.size} 篇\n\n")
        append("---\n\n")
        list.forEach { d ->
            val date = d.date
            append("## ${date.monthValue}/${date.dayOfMonth} ${WEEK[date.dayOfWeek.value - 1]}")
            // The suffix appears only when both the shift code and its type name resolve to
            // non-null.
            state.shiftOf(date)?.let { code ->
                state.typeOf(code)?.name?.let { append(" · $it") }
            }
            append("\n\n")
            val note = d.note.trim()
            // Trimming first means a whitespace-only note adds nothing.
            if (note.isNotBlank()) append("$note\n\n")
            val imgs = d.logImages
            if (imgs.isNotEmpty()) append("> 附图 ${imgs.size} 张（图片在 App 内，未包含在本文件）\n\n")
            append("---\n\n")
        }
    }

    /** 写进缓存目录并唤起系统分享。返回 null=成功，否则为错误信息。 */
    fun share(ctx: Context, state: AppState, list: List<DayDetail>): String? = try {
        val md = buildMarkdown(state, list)
        val dir = File(ctx.cacheDir, "export").apply { if (!exists()) mkdirs() }
        // The millisecond timestamp gives each call its own file name.
        val f = File(dir, "工作日志_${System.currentTimeMillis()}.md")
        f.writeText(md, Charsets.UTF_8)
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/markdown"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "工作日志")
            // Lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a context that is not an activity.
        ctx.startActivity(Intent.createChooser(send, "导出工作日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        null
    } catch (t: Throwable) {
        // Any failure, including writing or URI creation, becomes a message, with a fixed fallback
        // when it has none.
        t.message ?: "导出失败"
    }
}
