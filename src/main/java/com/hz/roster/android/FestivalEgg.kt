/*
 * Picks at most one festival decoration for a date from fourteen fixed Fest records, each holding
 * a name, a date label, a glyph, a greeting, three colors and a weighted list of particle kinds
 * built by the pieces helper. of() first asks Lunar.fromSolar for the lunar date and checks three
 * lunar festivals. It then falls back to eleven fixed solar month-day pairs and returns null when
 * nothing matches. Because the lunar check returns first, a lunar festival wins on a day that also
 * matches a solar date.
 */
package com.hz.roster.android

import androidx.compose.ui.graphics.Color
import com.hz.roster.Lunar
import java.time.LocalDate

/** 节日彩蛋 —— 按月·日查表,阴历节日优先 */
object FestivalEgg {

    /**
     * Pairs a particle kind name with an integer weight; the weights are kept exactly as written,
     * such as 5, 3 and 4 for NEW_YEAR, and nothing here scales them.
     */
    data class Piece(val type: String, val weight: Int)

    /**
     * id is a short lowercase key that differs for each record below; tag holds month·day for
     * solar festivals and the lunar day name for lunar ones; each color is an ARGB long whose 0xFF
     * top byte makes it fully opaque.
     */
    data class Fest(
        val id: String,
        val name: String,          // 节日名
        val tag: String,           // 日期标签,如 1·1 / 初一
        val icon: String,          // 装饰字
        val text: String,          // 文案
        val c1: Color, val c2: Color, val c3: Color, // 三种配色
        val pieces: List<Piece>,   // 加权碎片
    )

    /**
     * Maps each pair to a Piece in argument order and does not merge duplicate names, so
     * pieces("snow" to 7, "spark" to 4) gives Piece(snow, 7) then Piece(spark, 4).
     */
    private fun pieces(vararg pairs: Pair<String, Int>) = pairs.map { (t, w) -> Piece(t, w) }

    // 元旦(阳历 1/1) —— 气球 + 彩带 + 火花
    val NEW_YEAR = Fest(
        "newyear", "元旦", "1·1", "✦", "新年好，这一年也顺顺利利",
        Color(0xFFE8B84B), Color(0xFFE06B6B), Color(0xFFF2D48A),
        pieces("balloon" to 5, "ribbon" to 3, "spark" to 4),
    )

    // 春节(阴历 正月初一) —— 灯笼 + 彩屑 + 火花
    val SPRING = Fest(
        "spring", "春节", "初一", "福", "新春快乐，愿你日日安稳",
        Color(0xFFD9534F), Color(0xFFE8B84B), Color(0xFFF3C9C6),
        pieces("lantern" to 5, "confetti" to 4, "spark" to 3),
    )

    // 清明(阳历 4/4) —— 雨丝 + 叶子 + 火花
    val QINGMING = Fest(
        "qingming", "清明节", "4·4", "雨", "清明，记得添件外衣",
        Color(0xFF7FB8A4), Color(0xFFA8CDBF), Color(0xFFD8E8E2),
        pieces("rain" to 7, "leaf" to 3, "spark" to 2),
    )

    // 劳动节(阳历 5/1) —— 齿轮 + 扳手
    val LABOR = Fest(
        "labor", "劳动节", "5·1", "⚙", "劳动节快乐，辛苦了",
        Color(0xFFE39A5C), Color(0xFFC9803F), Color(0xFFF5D6B8),
        pieces("gear" to 5, "wrench" to 2, "spark" to 4),
    )

    // 护士节(阳历 5/12) —— 十字 + 心
    val NURSE = Fest(
        "nurse", "护士节", "5·12", "✚", "护士节快乐，今天也要照顾好自己",
        Color(0xFF8FD6DF), Color(0xFFE79AAE), Color(0xFFFFFFFF),
        pieces("cross" to 5, "heart" to 3, "spark" to 4),
    )

    // 儿童节(阳历 6/1) —— 气球 + 纸飞机
    val CHILDREN = Fest(
        "children", "儿童节", "6·1", "✈", "六一快乐，心里的小孩也过节",
        Color(0xFFF2B8C6), Color(0xFF8FD6DF), Color(0xFFF7E08A),
        pieces("balloon" to 4, "plane" to 3, "spark" to 4),
    )

    // 端午(阴历 五月初五) —— 粽子 + 叶子 + 火花
    val DRAGON = Fest(
        "dragon", "端午节", "初五", "粽", "端午安康，记得吃个粽子",
        Color(0xFF7FA86B), Color(0xFFD9C36A), Color(0xFFCFE2BE),
        pieces("zongzi" to 5, "leaf" to 3, "spark" to 3),
    )

    // 教师节(阳历 9/10) —— 书 + 粉笔
    val TEACHER = Fest(
        "teacher", "教师节", "9·10", "书", "教师节快乐，谢谢你的耐心",
        Color(0xFFE8C07A), Color(0xFFB98B5E), Color(0xFFF7EBD5),
        pieces("book" to 5, "chalk" to 5, "spark" to 2),
    )

    // 中秋(阴历 八月十五) —— 月亮 + 星
    val MID_AUTUMN = Fest(
        "midautumn", "中秋节", "十五", "☾", "中秋快乐，月圆人团圆",
        Color(0xFFF0C96A), Color(0xFF8FA8D6), Color(0xFFFFF0C9),
        pieces("moon" to 4, "star" to 3, "spark" to 4),
    )

    // 国庆(阳历 10/1) —— 星 + 彩带
    val NATIONAL = Fest(
        "national", "国庆节", "10·1", "★", "国庆快乐，假期好好休息",
        Color(0xFFD9534F), Color(0xFFE8B84B), Color(0xFFF5CFCB),
        pieces("star" to 5, "ribbon" to 3, "spark" to 4),
    )

    // 情人节(阳历 2/14) —— 爱心
    val VALENTINE = Fest(
        "valentine", "情人节", "2·14", "♥", "情人节快乐",
        Color(0xFFE79AAE), Color(0xFFD9534F), Color(0xFFF8DCE3),
        pieces("heart" to 6, "heartSm" to 4, "spark" to 3),
    )

    // 平安夜(阳历 12/24) —— 雪花为主
    val XMAS_EVE = Fest(
        "xmaseve", "平安夜", "12·24", "❄", "平安夜，愿你平安",
        Color(0xFF8FA8D6), Color(0xFFE8EEF6), Color(0xFFFFFFFF),
        pieces("snow" to 7, "spark" to 4),
    )

    // 圣诞(阳历 12/25) —— 树 + 雪花
    val XMAS = Fest(
        "xmas", "圣诞节", "12·25", "✦", "圣诞快乐，年末也算圆满",
        Color(0xFFC0504D), Color(0xFF6FA06F), Color(0xFFF5D9C8),
        pieces("tree" to 4, "snow" to 4, "spark" to 3),
    )

    // 跨年(阳历 12/31) —— 烟花 + 星
    val CROSSOVER = Fest(
        "crossover", "跨年", "12·31", "✧", "又一年，明年也一起记下去",
        Color(0xFF9B8FD6), Color(0xFFE8B84B), Color(0xFFD9D3F2),
        pieces("firework" to 4, "star" to 3, "spark" to 5),
    )

    /** 判定今天的彩蛋(没有则 null) */
    fun of(date: LocalDate): Fest? {
        // 阴历节日(按阴历 月*100+日 命中;闰月不算)
        Lunar.fromSolar(date)?.let { lu ->
            if (!lu.isLeap) {
                // Packs lunar month and day into one number, e.g. eighth month day 15 gives
                // 8*100+15 = 815; other values fall through to the solar table, and the isLeap
                // check keeps day 1 of a leap first month from counting as Spring Festival.
                when (lu.month * 100 + lu.day) {
                    101 -> return SPRING          // 正月初一
                    505 -> return DRAGON          // 五月初五
                    815 -> return MID_AUTUMN      // 八月十五
                }
            }
        }
        // 阳历固定日
        when (date.monthValue to date.dayOfMonth) {
            // Pair equality compares both month and day, so each branch matches the same calendar
            // day every year, which ties Qingming to April 4.
            1 to 1 -> return NEW_YEAR
            2 to 14 -> return VALENTINE
            4 to 4 -> return QINGMING
            5 to 1 -> return LABOR
            5 to 12 -> return NURSE
            6 to 1 -> return CHILDREN
            9 to 10 -> return TEACHER
            10 to 1 -> return NATIONAL
            12 to 24 -> return XMAS_EVE
            12 to 25 -> return XMAS
            12 to 31 -> return CROSSOVER
        }
        // Also reached when Lunar.fromSolar returns null and the date is not one of the solar
        // days.
        return null
    }
}
