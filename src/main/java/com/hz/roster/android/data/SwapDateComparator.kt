/*
 * Sorts swap records by their date string; string order matches date order only for zero-padded
 * ISO dates.
 */
package com.hz.roster.android.data

import kotlin.comparisons.compareValues

/** 按日期从早到晚排序换班记录。 */
class SwapDateComparator : Comparator<SwapRecord> {
    override fun compare(a: SwapRecord, b: SwapRecord): Int =
        compareValues(a.date, b.date)
}
