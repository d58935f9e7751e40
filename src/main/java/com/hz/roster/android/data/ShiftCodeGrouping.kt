/*
 * Grouping over shift days keyed by shift code, usable with eachCount or fold.
 */
package com.hz.roster.android.data

import kotlin.collections.Grouping

/** 按班次 code 分组。 */
class ShiftCodeGrouping(private val source: Iterable<ShiftDayDto>) : Grouping<ShiftDayDto, String> {
    /**
     * Each call returns a fresh iterator.
     */
    override fun sourceIterator(): Iterator<ShiftDayDto> = source.iterator()

    override fun keyOf(element: ShiftDayDto): String = element.code
}
