package com.hz.roster.android

// ---------------------------------------------------------------------------
// 自动排班模板：按 pattern 规律生成班次序列（纯函数）
// ---------------------------------------------------------------------------

internal data class Template(val name: String, val pattern: List<Int>) {
    /** pattern 中负数 = 休班；否则取 workCodes[idx]，找不到也按休班。休班码为空时跳过该项。 */
    fun build(workCodes: List<String>, restCode: String?): List<String> =
        pattern.mapNotNull { idx -> if (idx < 0) restCode else workCodes.getOrNull(idx) ?: restCode }
}
