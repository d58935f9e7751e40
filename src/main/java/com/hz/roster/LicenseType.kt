/*
 * Enumerates license kinds by numeric code, and of falls back to PERSONAL for any unknown code.
 */
package com.hz.roster

enum class LicenseType(val code: Int, val label: String) {
    PERSONAL(1, "个人永久授权"),
    TEAM(2, "科室团授权"),
    BETA(3, "内测授权"),
    ;

    companion object {
        fun of(code: Int): LicenseType = entries.firstOrNull { it.code == code } ?: PERSONAL
    }
}
