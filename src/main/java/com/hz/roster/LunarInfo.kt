/*
 * Holds one lunar date and builds display labels from the name tables, showing the month name on
 * day 1 and a day name otherwise.
 */
package com.hz.roster

/**
 * 一个公历日期对应的农历信息。
 * day：农历日数值 1..30（初一=1）；初一显示月名而非日名。
 */
data class LunarInfo(val year: Int, val month: Int, val day: Int, val isLeap: Boolean) {

    /** 月名（区分闰月），用于农历初一等锚点展示 */
    val monthName: String
        get() = (if (isLeap) "" else "") + MONTH_NAMES[month - 1] + ""

    /** 日名，用于普通日展示 */
    val dayName: String
        get() = lunarDayName(day)

    /** 网格标签：初一显示月名，其余显示日名 */
    val shortLabel: String
        get() = if (day == 1) monthName else dayName

    companion object {
        /**
         * Indexed by month - 1, so month must be 1..12.
         */
        private val MONTH_NAMES = arrayOf(
            "", "", "", "", "", "",
            "", "", "", "", "", ""
        )
        private val CN_NUM = arrayOf(
            "", "", "", "", "", "", "", "", "", "", ""
        )

        /** 农历日数值 → 日名 */
        fun lunarDayName(d: Int): String = when {
            d == 10 -> ""
            d == 20 -> ""
            d == 30 -> ""
            // e.g. 15 uses CN_NUM[5] and 23 uses CN_NUM[3]; 10, 20 and 30 take the fixed labels
            // above, and values over 30 fall to the last branch.
            d < 10 -> "" + CN_NUM[d]
            d < 20 -> "" + CN_NUM[d - 10]
            d < 30 -> "" + CN_NUM[d - 20]
            else -> ""
        }
    }
}
