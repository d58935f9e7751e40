package com.hz.roster.android

import androidx.compose.runtime.Composer
import com.hz.roster.android.data.AppState

// Passes the captured arguments, the composer and the change flags on to ProfileScreenContent.
class ProfileScreenExternalLambda21(val state: AppState, val content: (Any?, Composer, Int) -> Unit, val screen: () -> Unit, val shift: () -> Unit, val person: () -> Unit, val opener: () -> Unit, val onRequestMonthPick: () -> Unit, val onDayClick: (String) -> Unit, val onOpenPerson: () -> Unit, val onOpenPersonPicker: () -> Unit, val onOpenCompact: () -> Unit, val onScreenChange: () -> Unit, val onShiftActiveChange: () -> Unit, val expandedDay: Boolean, val onPersonActiveChange: () -> Unit, val onCompactModeChange: () -> Unit, val currentMonthMs: Int, val currentMonthTodayColumnIndex: Int, val currentMonthTodayRowIndex: Int) : (Composer, Int) -> Unit {
    /**
     * p1 is the composer and p2 the change flags; both are forwarded unchanged, with no flags
     * added or cleared here.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // Arguments are positional, so this order must match ProfileScreenContent's parameters
        // exactly, with the composer and flags last; swapped lambdas of the same type would still
        // compile.
        ProfileScreenContent(state,
            content,
            screen,
            shift,
            person,
            opener,
            onRequestMonthPick,
            onDayClick,
            onOpenPerson,
            onOpenPersonPicker,
            onOpenCompact,
            onScreenChange,
            onShiftActiveChange,
            expandedDay,
            onPersonActiveChange,
            onCompactModeChange,
            currentMonthMs,
            currentMonthTodayColumnIndex,
            currentMonthTodayRowIndex,
            p1,
            p2)
    }
}
