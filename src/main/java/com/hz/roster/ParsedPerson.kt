/*
 * Holds one person's parsed roster row, mapping each day number to its shift symbol for per-day
 * and counted lookups.
 */
package com.hz.roster

/**
 * 花名册里一个人的排班解析结果。
 */
data class ParsedPerson(
    val row: Int,
    val rawName: String,
    val name: String,
    val group: String?,      // 部门/组
    val days: Map<Int, String>   // 日 -> 班次符号
) {
    /**
     * Returns null when that day has no entry.
     */
    fun symbolAt(day: Int): String? = days[day]
    fun symbols(): List<String> = days.values.toList()

    /** 班次符号 -> 出现次数（按次数降序） */
    fun distinctSymbols(): Map<String, Int> =
        days.values.groupingBy { it }.eachCount().toList()
            .sortedByDescending { it.second }.toMap()
}
