/*
 * Text helpers that clean cell strings, split multi-shift symbols and tell whether a cell looks
 * like a person's name.
 */
package com.hz.roster

object Text {
    /** 去空白、全角转半角。 */
    fun normalizeName(raw: String?): String {
        val sb = StringBuilder()
        if (raw != null) for (ch in raw) {
            if (ch == '\u3000' || ch.isWhitespace()) continue
            // Fullwidth forms U+FF01..U+FF5E shift down by 0xFEE0 to ASCII, e.g. U+FF21 'Ａ'
            // becomes 'A'.
            sb.append(if (ch.code in 0xFF01..0xFF5E) (ch.code - 0xFEE0).toChar() else ch)
        }
        return sb.toString()
    }

    /** 符号归一：去全半角空白、全角转半角。 */
    fun normalizeSymbol(raw: String?): String {
        val sb = StringBuilder()
        if (raw != null) for (ch in raw) {
            if (ch == '\u3000' || ch.isWhitespace()) continue
            sb.append(if (ch.code in 0xFF01..0xFF5E) (ch.code - 0xFEE0).toChar() else ch)
        }
        return sb.toString()
    }

    /** "早/中"、"晚、夜" 拆成班次数组，去空。 */
    fun splitMulti(symbol: String, separators: String = "/、"): List<String> {
        // Each separator character splits on its own, e.g. "早/中、晚" gives [早, 中, 晚]; "//" gives an
        // empty list.
        return symbol.split(*separators.toCharArray())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /* 判断一段文字"像人名"：长度 2..10、不含数字、不是表头关键词。 */
    fun looksLikeName(s: String): Boolean {
        if (s.length !in 2..10) return false
        if (s.any { it.isDigit() }) return false
        val banned = setOf("星期", "日期", "备注", "合计", "总计", "说明")
        // Banned words match only exactly, so "星期一" still passes.
        return s !in banned
    }
}
