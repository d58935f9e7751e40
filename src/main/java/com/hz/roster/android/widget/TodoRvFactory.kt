package com.hz.roster.android.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.hz.roster.android.R
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.TodoDto
import java.time.LocalDate

/**
 * todo 小组件列表的数据源：展示未完成 todo（跨所有有详情的日期），附带所属日期用于点击跳转。
 * 读本地 AppStore。
 */
class TodoRvFactory(private val context: Context, private val intent: Intent) :
    RemoteViewsService.RemoteViewsFactory {

    companion object {
        private const val TAG = "TODO_RV"
    }

    /** 待展示的一项 = todo + 它所属的日期 */
    private data class Row(val date: LocalDate, val todo: TodoDto)

    /**
     * Replaced as a whole on each refresh, never edited in place.
     */
    private var rows: List<Row> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        // 整体包 try-catch：出错时记录日志并展示空列表
        rows = try {
            val s = AppStore.load(context)
            s.details
                .flatMap { d -> d.todos.filter { !it.done }.map { Row(d.date, it) } }
                .sortedBy { it.date } // 最新的在后面
                .take(30)
                .also { Log.d(TAG, "onDataSetChanged: details=${s.details.size} rows=${it.size}") }
        } catch (t: Throwable) {
            // Any failure, including errors, leaves the widget showing an empty list rather than
            // stale rows.
            Log.e(TAG, "onDataSetChanged 失败: $t")
            emptyList()
        }
    }

    override fun onDestroy() { rows = emptyList() }
    override fun getCount(): Int = rows.size
    override fun getViewTypeCount(): Int = 1
    override fun hasStableIds(): Boolean = true
    /**
     * A position out of range or a null id gives 0.
     */
    override fun getItemId(position: Int): Long = rows.getOrNull(position)?.todo?.id?.hashCode()?.toLong() ?: 0L
    override fun getLoadingView(): RemoteViews? = null

    override fun getViewAt(position: Int): RemoteViews? {
        val row = rows.getOrNull(position) ?: return null
        val rv = RemoteViews(context.packageName, R.layout.widget_todo_rv_item)
        rv.setTextViewText(R.id.todo_text, row.todo.text)
        // Takes the five characters after the first "T", so "T09:30:00" gives "09:30"; a null
        // remindAt or one without "T" gives "".
        val t = row.todo.remindAt?.substringAfter("T", "")?.take(5).orEmpty()
        rv.setTextViewText(
            R.id.todo_time,
            when {
                // A reminder time wins; otherwise today shows nothing and other dates show
                // unpadded month/day, e.g. "3/7".
                t.isNotEmpty() -> t // 有时间就展示 HH:mm
                // 当天的不显示日期，其他日期显示月/日
                row.date == LocalDate.now() -> ""
                else -> "${row.date.monthValue}/${row.date.dayOfMonth}"
            }
        )
        // Merged into the list's click template; the date travels as an ISO string.
        val fill = Intent().apply {
            putExtra("todo_date", row.date.toString())
            putExtra("todo_id", row.todo.id)
        }
        rv.setOnClickFillInIntent(R.id.todo_row, fill)
        return rv
    }
}
