/*
 * Orders pairs by their second value, descending.
 */
package com.hz.roster.android.data

import kotlin.comparisons.compareValues
import kotlin.Pair

/** 按计数（second）从大到小排序。 */
class SecondDescendingComparator<T> : Comparator<Pair<T, Int>> {
    /**
     * Putting b before a reverses ascending order.
     */
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int =
        compareValues(b.second, a.second)
}
