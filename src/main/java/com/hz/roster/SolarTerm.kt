/*
 * Finds the Beijing-time days in a month on which the Sun's apparent longitude reaches a multiple
 * of 15°. ofMonth picks the two term indices that normally fall in the month. For each one, dateOf
 * refines a Julian day by Newton steps on apparentLongitude, which sums the VSOP87 tables through
 * series, then converts the result to UT with deltaT and to a UTC+8 date. on() only searches
 * ofMonth's result, and the object holds no mutable state.
 */
package com.hz.roster

import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * 二十四节气：按天文算法实时计算，不查表，适用于约 1900–2150 年。
 *
 * 节气时刻 = 太阳视黄经到达 k×15° 的瞬间（春分 0°，清明 15°，…，小寒 285°）。
 * 太阳位置取 VSOP87 地球黄经的截短级数（Meeus《天文算法》附录 III 节选），
 * 加 FK5 修正、章动、光行差，时刻误差约半分钟（低精度公式会差到 15 分钟，
 * 临近午夜的节气就会错一天）；再减 ΔT 得 UT，按北京时间（UTC+8）取日期。
 */
object SolarTerm {

    /** 按黄经序：NAMES[k] 对应视黄经 k×15° */
    private val NAMES = arrayOf(
        "春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露",
        "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至", "小寒", "大寒", "立春", "雨水", "惊蛰",
    )

    // VSOP87 地球日心黄经 L0..L4 的主要项，每 3 个数一组 (A, B, C)：A·cos(B + C·τ)，单位 1e-8 rad
    private val L0 = doubleArrayOf(
        175347046.0, 0.0, 0.0, 3341656.0, 4.6692568, 6283.07585, 34894.0, 4.6261, 12566.1517,
        3497.0, 2.7441, 5753.3849, 3418.0, 2.8289, 3.5231, 3136.0, 3.6277, 77713.7715,
        2676.0, 4.4181, 7860.4194, 2343.0, 6.1352, 3930.2097, 1324.0, 0.7425, 11506.7698,
        1273.0, 2.0371, 529.691, 1199.0, 1.1096, 1577.3435, 990.0, 5.233, 5884.927,
        902.0, 2.045, 26.298, 857.0, 3.508, 398.149, 780.0, 1.179, 5223.694,
        753.0, 2.533, 5507.553, 505.0, 4.583, 18849.228, 492.0, 4.205, 775.523,
        357.0, 2.92, 0.067, 317.0, 5.849, 11790.629, 284.0, 1.899, 796.298,
        271.0, 0.315, 10977.079, 243.0, 0.345, 5486.778, 206.0, 4.806, 2544.314,
        205.0, 1.869, 5573.143, 202.0, 2.458, 6069.777, 156.0, 0.833, 213.299,
        132.0, 3.411, 2942.463, 126.0, 1.083, 20.775, 115.0, 0.645, 0.98,
        103.0, 0.636, 4694.003, 102.0, 0.976, 15720.839, 102.0, 4.267, 7.114,
    )
    private val L1 = doubleArrayOf(
        628331966747.0, 0.0, 0.0, 206059.0, 2.678235, 6283.07585, 4303.0, 2.6351, 12566.1517,
        425.0, 1.59, 3.523, 119.0, 5.796, 26.298, 109.0, 2.966, 1577.344,
        93.0, 2.59, 18849.23, 72.0, 1.14, 529.69, 68.0, 1.87, 398.15,
        67.0, 4.41, 5507.55, 59.0, 2.89, 5223.69, 56.0, 2.17, 155.42,
    )
    private val L2 = doubleArrayOf(52919.0, 0.0, 0.0, 8720.0, 1.0721, 6283.0758, 309.0, 0.867, 12566.152)
    private val L3 = doubleArrayOf(289.0, 5.844, 6283.076, 35.0, 0.0, 0.0, 17.0, 5.49, 12566.15)
    private val L4 = doubleArrayOf(114.0, 3.142, 0.0, 8.0, 4.13, 6283.08)

    /**
     * Sums A·cos(B + C·τ) over consecutive triples, so each table's length must be a multiple of
     * three.
     */
    private fun series(t: DoubleArray, tau: Double): Double {
        var s = 0.0
        for (i in t.indices step 3) s += t[i] * cos(t[i + 1] + t[i + 2] * tau)
        return s
    }

    private fun rad(deg: Double) = deg * PI / 180

    /** 太阳视黄经（度，0..360），jde 为力学时儒略日 */
    private fun apparentLongitude(jde: Double): Double {
        // τ counts Julian millennia from JD 2451545.0 (J2000.0), as VSOP87 expects, and t is the
        // same span in centuries for the nutation angles.
        val tau = (jde - 2451545.0) / 365250
        val t = tau * 10
        // Horner form of L0 + L1·τ + L2·τ² + L3·τ³ + L4·τ⁴. Dividing by 1e8 turns the table units
        // into radians of Earth's heliocentric longitude.
        val l = (series(L0, tau) + tau * (series(L1, tau) + tau * (series(L2, tau) +
            tau * (series(L3, tau) + tau * series(L4, tau))))) / 1e8
        // 日地距离（AU），只取前三项，供光行差用
        val r = 1.00013989 + 0.016707 * cos(3.0984635 + 6283.07585 * tau) + 0.00013956 * cos(3.05525 + 12566.1517 * tau)
        // 章动 Δψ（角秒，简式，误差 0.5″）
        val om = rad(125.04452 - 1934.136261 * t)
        val ls = rad(280.4665 + 36000.7698 * t)
        val lm = rad(218.3165 + 481267.8813 * t)
        val dPsi = -17.2 * sin(om) - 1.32 * sin(2 * ls) - 0.23 * sin(2 * lm) + 0.21 * sin(2 * om)
        // Adding 180° turns Earth's heliocentric longitude into the Sun's geocentric one. The
        // nutation, FK5 and aberration terms are in arcseconds, hence the /3600.
        val deg = l * 180 / PI + 180 + (dPsi - 0.09033 - 20.4898 / r) / 3600
        // Kotlin's % keeps the dividend's sign, so −10 becomes −10 + 360 = 350 and then stays 350.
        return ((deg % 360) + 360) % 360
    }

    /** ΔT = TT − UT（秒），Espenak & Meeus 多项式 */
    private fun deltaT(year: Double): Double = when {
        // Branches are tested top to bottom, so each later branch only sees years the earlier ones
        // did not catch.
        year < 1961 || year >= 2150 -> { val u = (year - 1820) / 100; -20 + 32 * u * u }
        year < 1986 -> { val t = year - 1975; 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718 }
        year < 2005 -> {
            val t = year - 2000
            63.86 + t * (0.3345 + t * (-0.060374 + t * (0.0017275 + t * (0.000651814 + t * 0.00002373599))))
        }
        // Example: year 2024.5 gives t = 24.5 and 62.92 + 7.89 + 3.35 ≈ 74.2 seconds.
        year < 2050 -> { val t = year - 2000; 62.92 + 0.32217 * t + 0.005589 * t * t }
        else -> { val u = (year - 1820) / 100; -20 + 32 * u * u - 0.5628 * (2150 - year) }
    }

    /** 视黄经 k×15° 的北京时间日期 */
    private fun dateOf(k: Int, year: Int, month: Int, guessDay: Int): LocalDate {
        val target = k * 15.0
        // Adding 2440587.5 to the epoch day gives the Julian day of 0h UT on the guessed day.
        var jde = LocalDate.of(year, month, guessDay).toEpochDay() + 2440587.5
        for (i in 0 until 20) { // 牛顿迭代，太阳日行约 360/365.2422 度
            // Near 0°, a target of 0 and a longitude of 359.9 give (−359.9 + 540) % 360 − 180 =
            // 0.1. That is a small forward step instead of −359.9.
            val d = ((target - apparentLongitude(jde)) % 360 + 540) % 360 - 180 // 归到 [-180, 180)
            val step = d * 365.2422 / 360
            jde += step
            // Stops once a correction is under 1e-6 day, or after 20 rounds.
            if (abs(step) < 1e-6) break
        }
        // ΔT is taken at mid-month (month 3 uses year + 2.5/12), and its seconds are divided by
        // 86400 to match the day count.
        val ut = jde - deltaT(year + (month - 0.5) / 12) / 86400
        // Adds 8/24 day before flooring, so an instant at 16:48 UT (fraction 0.7) lands on the
        // next Beijing day.
        return LocalDate.ofEpochDay(floor(ut - 2440587.5 + 8.0 / 24).toLong())
    }

    /** 当月的节气（通常两个），按日期排序：(几号, 名称) */
    fun ofMonth(year: Int, month: Int): List<Pair<Int, String>> {
        // Each month advances two terms. For example, March gives (19 + 4) % 24 = 23 (惊蛰),
        // followed by index 0 (春分).
        val first = (19 + 2 * (month - 1)) % 24 // 1 月为小寒（285°）
        // Days 6 and 21 are only starting guesses. A term that computes into a neighbouring month
        // is filtered out, so the list may hold fewer than two entries.
        return listOf(first to 6, (first + 1) % 24 to 21)
            .map { (k, guess) -> dateOf(k, year, month, guess) to NAMES[k] }
            .filter { (d, _) -> d.year == year && d.monthValue == month }
            .map { (d, name) -> d.dayOfMonth to name }
            .sortedBy { it.first }
    }

    /** 该日（北京时间）的节气名，不是节气日则 null */
    fun on(year: Int, month: Int, day: Int): String? =
        ofMonth(year, month).firstOrNull { it.first == day }?.second
}
