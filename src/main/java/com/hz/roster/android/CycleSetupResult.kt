package com.hz.roster.android

import com.hz.roster.android.data.CycleDto

/**
 * Callers omitting overwrite must pass the following arguments by name.
 */
data class CycleSetupResult(
    val cycle: CycleDto,
    val skipSaturday: Boolean,
    val overwrite: Boolean = true,
    val skipSunday: Boolean,
    val skipHolidays: Boolean,
    val start: String?,
    val end: String?,
)
