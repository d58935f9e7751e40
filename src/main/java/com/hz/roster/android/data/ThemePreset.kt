/*
 * Serializable theme preset pairing an id and name with color strings; onImage defaults to false.
 */
package com.hz.roster.android.data

import kotlinx.serialization.Serializable

/**
 * 主题预设。
 *
 * - id="custom" 表示用户自定义调色板模式。
 */
@Serializable
data class ThemePreset(
    val id: String,
    val name: String,
    val colors: List<String>,
    val onImage: Boolean = false,
) {
    /**
     * Exact, case-sensitive match on id "custom" selects the user palette mode.
     */
    val isCustom: Boolean get() = id == "custom"
}
