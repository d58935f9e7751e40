package com.hz.roster.android.data

import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * 待办 / 提醒。
 *
 * - 单次待办：[done] 直接表示完成。
 * - 重复待办（[repeat] 非空）：完成是按【日期】记的——[doneDates] 里哪天出现过 = 那天做完了；
 *   复位靠日期判定（哪天不在 [doneDates] 里就是没做），无需定时清零。[done] 字段在重复待办上不用。
 * - [remindAt]：可选提醒时刻；空则不提醒。
 * - [repeat]：null=单次；非空=重复。
 */
@Serializable
data class TodoDto(
    val id: String,
    val text: String,
    val done: Boolean = false,
    val remindAt: String? = null,
    val repeat: String? = null,
    val doneDates: List<String> = emptyList()
) {
    /**
     * Any non-null repeat, even blank, counts as repeating. doneDates entries must match
     * LocalDate.toString() in yyyy-MM-dd form.
     */
    fun isRepeating() = repeat != null
    /** 给定日期是否已完成：重复待办看 doneDates，单次待办看 done。 */
    fun isDoneOn(date: LocalDate): Boolean =
        if (repeat != null) doneDates.contains(date.toString()) else done
}
