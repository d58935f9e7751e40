/*
 * Holds each annual-review page's figures as an immutable data subclass of a sealed class, so any
 * when over Page must cover all six subclasses.
 */
package com.hz.roster.android

/** 年度复盘各页的数据。 */
sealed class Page {
    data class Cover(val year: Int, val days: Int) : Page()
    /**
     * Being data classes, two pages with identical figures compare equal and share a hashCode, and
     * copy can change single fields.
     */
    data class Work(
        val days: Int,
        val monthly: List<Int>,
        val recorded: List<Int>,
        val busiestMonth: Int,
        val avgPerWeek: Double,
        val yearDays: Int,
        val derived: Int,
    ) : Page()
    data class Mix(
        val slices: List<YearReview.Slice>,
        val night: Int,
        val nightEvery: Int,
        val nightMonthly: List<Int>,
        val monthlyWork: List<Int>,
        val workDays: Int,
    ) : Page()
    data class Pay(
        val hasRate: Boolean,
        val money: Double,
        val hours: Double,
        val nightHours: Double,
        val overtime: Double,
        val nightPay: Double,
    ) : Page()
    data class Streak(
        val len: Int,
        val nights: Int,
        val top: List<YearReview.StreakSeg>,
    ) : Page()
    data class Outro(val days: Int, val logs: Int) : Page()
}
