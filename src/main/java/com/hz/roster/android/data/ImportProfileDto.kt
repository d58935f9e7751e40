/*
 * Serializable import settings stored under a fingerprint: own name, blank rule and saved mates.
 */
package com.hz.roster.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ImportProfileDto(
    val fingerprint: String,
    val myName: String,
    val blankRule: String,
    val savedMates: List<String> = emptyList(),
    val savedAt: String = "",
)
