package com.hz.roster.android.data

import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * 单日详情：当日排班覆盖、补充班次、日志（备注）、图片、待办、休假与标签。
 */
@Serializable
data class DayDetail(
    val year: Int,
    val month: Int,
    val day: Int,
    val mainOverride: String? = null,
    val extraCodes: List<String> = emptyList(),
    val note: String = "",
    val logImages: List<String> = emptyList(),   // 图片文件名
    val todos: List<TodoDto> = emptyList(),
    val dayOff: Boolean = false,
    val leaveType: String = "",
    val tags: List<String> = emptyList(),
) {
    /**
     * Built anew on each read and, having no backing field, left out of serialization; an
     * impossible date such as month 2, day 30 makes LocalDate.of throw DateTimeException.
     */
    val date: LocalDate get() = LocalDate.of(year, month, day)

    /** 是否全空。 */
    val isEmpty: Boolean
        get() = mainOverride == null && extraCodes.isEmpty() && note.isBlank() &&
            todos.isEmpty() && !dayOff && tags.isEmpty() && logImages.isEmpty()
}
