package com.hz.roster.android

/**
 * Each pattern entry yields one code, or none when restCode is null.
 */
internal data class MateTemplate(val name: String, val pattern: List<Int>) {
    /** 按下标从 workCodes 取班次码；下标为负或越界时用 restCode，restCode 为 null 时跳过该位。 */
    fun build(workCodes: List<String>, restCode: String?): List<String> =
        pattern.mapNotNull { idx -> if (idx < 0) restCode else workCodes.getOrNull(idx) ?: restCode }
}
