package com.hz.roster.android.data

import java.time.LocalDate

/** 每个 event 只保留匹配分数最高的规则；分数相同时保留先出现的。 */
fun effectiveRules(rules: List<RuleDto>, code: String, date: LocalDate): Map<String, RuleDto> {
    val out = LinkedHashMap<String, RuleDto>()
    for (r in rules) {
        val score = r.matchesOn(code, date, r.event, null)
        // Rules scoring zero or less never enter the map.
        if (score > 0) {
            val prev = out[r.event]
            val prevScore = if (prev == null) -1 else prev.matchesOn(code, date, prev.event, null)
            // Only a strictly higher score replaces the kept rule; ties keep the earlier one.
            if (prev != null && score <= prevScore) continue
            out[r.event] = r
        }
    }
    return out
}
