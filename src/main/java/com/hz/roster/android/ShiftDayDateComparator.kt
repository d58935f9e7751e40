/*
 * Orders ShiftDayDto values by their date field, for sorting.
 */
package com.hz.roster.android

import com.hz.roster.android.data.ShiftDayDto

import kotlin.comparisons.compareValues

private class ShiftDayDateComparator : Comparator<ShiftDayDto> {
    /**
     * compareValues ranks a null date below any non-null date, so null dates sort first.
     */
    override fun compare(left: ShiftDayDto, right: ShiftDayDto): Int =
        compareValues(left.date, right.date)
}
