package com.hz.roster

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 纯循环班次规则：给定一个循环序列和某一天将落在该序列的哪个位置。
 *
 * 由 [resolve] 按天推算，不受跨月/年影响。
 *
 * @param seq 循环序列，如 ["C","C","休","休","休"]
 * @param anchorDate 起算日期
 * @param anchorIndex 起算日落在 seq 中的位置（从 0）
 */
data class CycleRule(
    val seq: List<String>,
    val anchorDate: LocalDate,
    val anchorIndex: Int,
) {
    /**
     * These checks guarantee resolve always has a valid index into seq.
     */
    init {
        require(seq.isNotEmpty()) { "循环序列不能为空" }
        require(anchorIndex in seq.indices) { "anchorIndex 超出序列范围" }
    }

    fun resolve(date: LocalDate): String {
        val d = ChronoUnit.DAYS.between(anchorDate, date).toInt()
        // floorMod keeps dates before anchorDate in range. With anchorIndex 0 and 5 codes, the day
        // before the anchor gives seq[4].
        return seq[Math.floorMod(anchorIndex + d, seq.size)]
    }

    /** 展示用，如 "C → C → 休 → 休 → 休（5 天一轮）" */
    fun describe(): String =
        seq.joinToString(" → ") + "（${seq.size} 天一轮）"
}
