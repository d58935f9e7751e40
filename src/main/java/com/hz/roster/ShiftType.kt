/*
 * Describes a shift kind; durationMinutes parses both optional HH:mm times through parseMinutes
 * and returns null if either is missing or invalid.
 */
package com.hz.roster

/**
 * 班次定义：代码、名称、颜色、起止时刻。
 * 起止时刻可空；crossDay=true 表示跨天班次。
 *
 * dayWeight：该班次折成“工作日等效”的权重，默认 1.0。
 */
data class ShiftType(
    val code: String,
    val name: String,
    val color: String = "#C9C9C0",
    val startTime: String? = null,  // "HH:mm"
    val endTime: String? = null,
    val crossDay: Boolean = false,
    val dayWeight: Double = 1.0,
) {
    /** 班次时长(分钟)；起/止时刻缺失返回 null；结束早于开始时加 1440。 */
    fun durationMinutes(): Int? {
        val s = parseMinutes(startTime) ?: return null
        val e = parseMinutes(endTime) ?: return null
        var d = e - s
        // Wraps past midnight: 22:00 to 06:00 gives 360 - 1320 + 1440 = 480; crossDay is not
        // consulted.
        if (d < 0) d += 1440
        return d
    }

    companion object {
        fun parseMinutes(t: String?): Int? {
            if (t == null) return null
            val parts = t.split(":")
            if (parts.size != 2) return null
            val h = parts[0].trim().toIntOrNull() ?: return null
            val m = parts[1].trim().toIntOrNull() ?: return null
            // " 8:30" yields 510; "24:00" yields null.
            if (h !in 0..23 || m !in 0..59) return null
            return h * 60 + m
        }
    }
}
