package com.hz.roster.android

/** 当月统计。 */
internal data class MonthStats(
    val totalHours: Double, val workDays: Int, val nightShifts: Int, val totalDays: Int,
    val buckets: List<Bucket>,
    /** 最长连班天数 */
    val maxStreak: Int = 0,
    /** 连班段数 */
    val streakCount: Int = 0,
)
