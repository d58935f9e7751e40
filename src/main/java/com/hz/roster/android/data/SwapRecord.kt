package com.hz.roster.android.data

import kotlinx.serialization.Serializable

/**
 * 一条换班记录：记录与哪位同事、哪天、交换前后班种。
 */
@Serializable
data class SwapRecord(
    val id: String = "",
    val date: String = "",
    val mateName: String = "",
    val myCode: String = "",
    val theirCode: String = "",
    val applied: Boolean = false,
    val createdAt: Long = 0,
)
