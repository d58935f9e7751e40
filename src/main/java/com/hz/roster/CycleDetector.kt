/*
 * Infers a repeating shift sequence from dated codes and replays it over a date range. detect
 * tries each period from 2 to maxPeriod, using the p consecutive days from the earliest known date
 * as the candidate sequence, scores it against all known days and keeps the best rate not below
 * minRate. expand then indexes the returned Result's seq by days counted from its anchorDate.
 */
package com.hz.roster

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 从班次表反推循环序列，用于数据补全。
 *
 * 思路：对每个候选周期 p（2..maxPeriod），以最早的已知天为锚点，取其后连续 p 天的码作为序列，
 * 再让已知天按锚点起自动对齐，统计回代匹配率；取匹配率最高者（≥ minRate）。
 */
object CycleDetector {

    data class Result(
        val period: Int,
        val seq: List<String>,
        val matchRate: Double,
        val anchorDate: LocalDate,
        val totalDays: Int,
        val matchedDays: Int,
    ) {
        fun describe(): String = seq.joinToString(" → ") + "（$period 天一轮）"
        fun percent(): Int = Math.round(matchRate * 100).toInt()
    }

    /**
     * @param days 已知日期 → 码（空行不放进来）
     * @return 最优循环；数据过少 / 无候选达 [minRate] 返回 null
     */
    fun detect(
        days: Map<LocalDate, String>,
        maxPeriod: Int = 15,
        minRate: Double = 0.60,
    ): Result? {
        // Fewer than four known days returns null before any period is tried.
        if (days.size < 4) return null
        val sorted = days.toSortedMap()
        val start = sorted.keys.first()
        val list = sorted.entries.toList()
        var best: Result? = null
        for (p in 2..maxPeriod) {
            // Each period needs at least twice as many known days as its length, so 7 known days
            // only allow p of 2 or 3.
            if (list.size < p * 2) continue
            val seq = ArrayList<String>(p)
            for (i in 0 until p) {
                // A missing day among the first p days stops the loop, and the size check below
                // then drops this period.
                val code = days[start.plusDays(i.toLong())] ?: break
                seq.add(code)
            }
            if (seq.size < p) continue
            // 序列至少要有 2 种不同的码
            if (seq.distinct().size < 2) continue
            // 回代匹配：每个已知天按锚点起对齐，看循环序列是否一致
            var matched = 0
            for ((date, code) in list) {
                val offset = ChronoUnit.DAYS.between(start, date).toInt()
                // Offset is never negative because start is the earliest key; with p = 5, a day 12
                // days after start is compared with seq[2].
                if (offset >= 0 && seq[offset % p] == code) matched++
            }
            val rate = matched.toDouble() / list.size
            if (rate < minRate) continue
            // Ties keep the shorter period already found: if p = 3 and p = 6 both score 0.9, p = 3
            // stays.
            if (best == null || rate > best.matchRate + 1e-9) {
                best = Result(p, seq, rate, start, list.size, matched)
            }
        }
        return best
    }

    /** 用补出的循环把 [from, until] 整段逐日给码（含已知天） */
    fun expand(result: Result, from: LocalDate, until: LocalDate): Map<LocalDate, String> {
        // Floor modulo keeps the index in range when `from` is before the anchor; for example,
        // floorMod(-1, 5) = 4.
        fun floorMod(a: Int, b: Int): Int { val m = a % b; return if (m < 0) m + b else m }
        val out = linkedMapOf<LocalDate, String>()
        val base = ChronoUnit.DAYS.between(result.anchorDate, from).toInt()
        var d = from
        while (!d.isAfter(until)) {
            val i = base + ChronoUnit.DAYS.between(from, d).toInt()
            out[d] = result.seq[floorMod(i, result.period)]
            d = d.plusDays(1)
        }
        return out
    }
}
