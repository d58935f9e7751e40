package com.hz.roster.android.data

import kotlinx.serialization.Serializable

/** 数据迁移统计。 */
@Serializable
data class MigrationCounts(
    val days: Int = 0,
    val catalog: Int = 0,
    val mates: Int = 0,
    val countdowns: Int = 0,
    val alarms: Int = 0,
)
