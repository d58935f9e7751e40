/*
 * Picks the single small label shown under a calendar day cell, with its colour and whether it is
 * drawn vertically.
 */
package com.hz.roster.android

import androidx.compose.ui.graphics.Color
import com.hz.roster.Festival
import com.hz.roster.Lunar
import com.hz.roster.SolarTerm
import com.hz.roster.WorkCalendar
import java.time.LocalDate

data class DayLabelEx(val text: String, val color: Color, val vertical: Boolean)

/**
 * 日格下的小字：法定假日（红 0xFFD14343，showHoliday）> 节日 > 节气 > 农历日（showLunar）；
 * 农历表覆盖不到的日子（Lunar.fromSolar 为 null）没有农历字，全无则 null。
 */
fun dayLabelExOf(date: LocalDate, showLunar: Boolean, showHoliday: Boolean): DayLabelEx? {
    /**
     * Any label longer than one character is marked vertical.
     */
    fun lbl(text: String, argb: Long) = DayLabelEx(text, Color(argb), text.length > 1)
    if (showHoliday) WorkCalendar.holidayName(date)?.let { return lbl(it, 0xFFD14343) }
    if (!showLunar) return null
    /**
     * Only the pair's first element is used, as the label text.
     */
    Festival.of(date)?.let { return lbl(it.first, 0xFFE0793A) }
    SolarTerm.on(date.year, date.monthValue, date.dayOfMonth)?.let { return lbl(it, 0xFF4F8A3C) }
    return Lunar.fromSolar(date)?.let { lbl(it.shortLabel, 0xFFA2A7B4) }
}
