/*
 * Serializable period whose start and end stay unparsed strings, with no order check.
 */
package com.hz.roster.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PeriodDto(val start: String, val end: String)
