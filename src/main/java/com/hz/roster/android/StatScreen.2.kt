package com.hz.roster.android

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private var MutableIntState.rangeValue: Int
    get() = intValue
    set(v) { intValue = v }
private var MutableState<LocalDate>.customStartValue: LocalDate
    get() = value
    set(v) { value = v }
private var MutableState<LocalDate>.customEndValue: LocalDate
    get() = value
    set(v) { value = v }

// Asks for the start date first, then the end date; the end never ends up before the start.
private fun pickRange(ctx: Context, customStart: MutableState<LocalDate>, customEnd: MutableState<LocalDate>) {
    // DatePickerDialog months run 0 to 11 and LocalDate months 1 to 12, hence the -1 and +1 on
    // each side.
    DatePickerDialog(ctx, { _, y, m, d ->
        val s0 = LocalDate.of(y, m + 1, d)
        customStart.customStartValue = s0
        // Pulling the end forward first makes the second dialog open on a date no earlier than the
        // new start.
        if (customEnd.customEndValue.isBefore(s0)) customEnd.customEndValue = s0
        // Opens only after the start is confirmed; cancelling the first dialog changes neither
        // date.
        DatePickerDialog(ctx, { _, y2, m2, d2 ->
            val e0 = LocalDate.of(y2, m2 + 1, d2)
            // The picker still allows earlier dates, so those snap to the start.
            customEnd.customEndValue =
                if (e0.isBefore(customStart.customStartValue)) customStart.customStartValue else e0
        }, customEnd.customEndValue.year, customEnd.customEndValue.monthValue - 1,
            customEnd.customEndValue.dayOfMonth).apply { show() }
    }, customStart.customStartValue.year, customStart.customStartValue.monthValue - 1,
        customStart.customStartValue.dayOfMonth).apply {
        show()
    }
}

private fun launchFirstPageScroll(scope: CoroutineScope, pagerState: PagerState) {
    scope.launch { pagerState.animateScrollToPage(0) }
}

private fun launchSecondPageScroll(scope: CoroutineScope, pagerState: PagerState) {
    scope.launch { pagerState.animateScrollToPage(1) }
}
