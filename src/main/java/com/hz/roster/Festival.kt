/*
 * Maps a date to a festival name plus a flag that is true for lunar festivals. Fixed solar dates
 * are checked first, so a solar match wins. Otherwise the date is converted with Lunar.fromSolar
 * and looked up by lunar month and day, and a failed conversion or a leap month yields null.
 */
package com.hz.roster

import java.time.LocalDate

/**
 * 节日识别：阳历固定节日 + 农历固定节日（由 [Lunar] 转换得出）。
 *
 * 农历换算依赖 [Lunar]；若超出其覆盖范围，[Lunar.fromSolar] 返回 null，
 * 此处一律静默跳过 —— 绝不编造错的节日。
 */
object Festival {

    /**
     * Nested to builds each key as a (month, day) pair mapped to the festival name.
     */
    private val SOLAR = mapOf(
        1 to 1 to "元旦",
        2 to 14 to "情人节",
        3 to 8 to "妇女节",
        3 to 12 to "植树节",
        4 to 1 to "愚人节",
        5 to 1 to "劳动节",
        5 to 4 to "青年节",
        6 to 1 to "儿童节",
        7 to 1 to "建党节",
        8 to 1 to "建军节",
        9 to 10 to "教师节",
        10 to 1 to "国庆节",
        12 to 24 to "平安夜",
        12 to 25 to "圣诞节",
    )

    /** (农历月, 农历日) -> 名称 */
    private val LUNAR = mapOf(
        1 to 1 to "春节",
        1 to 15 to "元宵节",
        2 to 2 to "龙抬头",
        5 to 5 to "端午节",
        7 to 7 to "七夕",
        7 to 15 to "中元节",
        8 to 15 to "中秋节",
        9 to 9 to "重阳节",
        12 to 8 to "腊八节",
        12 to 23 to "小年",
    )

    /** 节日名 + 是否农历节日（true=农历，false=阳历），无则 null */
    fun of(date: LocalDate): Pair<String, Boolean>? {
        SOLAR[date.monthValue to date.dayOfMonth]?.let { return it to false }
        val l = Lunar.fromSolar(date) ?: return null
        if (l.isLeap) return null           // 闰月不计农历节日
        LUNAR[l.month to l.day]?.let { return it to true }
        return null
    }
}
