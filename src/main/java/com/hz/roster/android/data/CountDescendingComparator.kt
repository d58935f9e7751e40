/*
 * Comparator that orders pairs by their Int count, largest first.
 */
package com.hz.roster.android.data

import kotlin.comparisons.compareValues
import kotlin.Pair

/** 按计数（second）从大到小排序。 */
class CountDescendingComparator<T> : Comparator<Pair<T, Int>> {
    /**
     * Swapping the arguments reverses ascending order.
     */
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int =
        compareValues(b.second, a.second)
}
