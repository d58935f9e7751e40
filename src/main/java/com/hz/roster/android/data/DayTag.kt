/*
 * Serializable day tag with an id, name, short label and colour; the companion holds the built-in
 * tags and creates new ones.
 */
package com.hz.roster.android.data

import kotlinx.serialization.Serializable

@Serializable
data class DayTag(
    val id: String,
    val name: String,
    val short: String = name.take(1),
    val color: String = "#D93F0B",
) {
    companion object {
        /** Built-in day tags. */
        val DEFAULT = listOf(
            DayTag("overtime", "今日加班", "加", "#D93F0B"),
            DayTag("leave", "请假", "假", "#7C3AED"),
            DayTag("swap", "代班", "代", "#2A5AA8"),
            DayTag("training", "培训", "训", "#3E9E7A"),
        )

        private val COLORS = listOf("#D93F0B", "#7C3AED", "#2A5AA8", "#3E9E7A", "#C4709E", "#E08A2E")

        /**
         * The id comes from the current time; the colour cycles the palette by existingCount, e.g.
         * 7 gives index 7 % 6 = 1.
         */
        fun create(name: String, existingCount: Int): DayTag = DayTag(
            id = "t${System.currentTimeMillis()}",
            name = name,
            short = name.take(1),
            color = COLORS[existingCount % COLORS.size],
        )
    }
}
