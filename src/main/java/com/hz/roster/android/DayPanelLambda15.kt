package com.hz.roster.android

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.hz.roster.android.data.AppState
import java.time.LocalDate

// Captures the day panel's arguments and re-invokes it with a given composer.
class DayPanelLambda15(
    val state: AppState,
    val date: LocalDate,
    val onDismiss: () -> Unit,
    val onSave: () -> Unit,
    val onCancel: () -> Unit,
    val onSelect: (LocalDate) -> Unit,
    val onChange: (String) -> Unit,
    val dayIndex: Int,
    val onPick: (Int) -> Unit,
    val onClear: () -> Unit,
    val shifts: List<DayChangeShift>,
    val content: @Composable ColumnScope.() -> Unit,
    val padding: Float,
    val scrollState: ScrollState,
    val slot: (LocalDate, Int) -> Unit,
    val onOpen: (Int) -> Unit,
    val onReset: () -> Unit,
    val onNote: (String) -> Unit,
    val onMove: (DayBounds) -> Unit,
    val changed: Int,
    val changedMask: Int,
    val changedFlags: Int
) : Function2<Composer?, Int?, Unit> {
    /**
     * Each value captured at construction is passed back unchanged, and only the composer and the
     * trailing Int come from the caller. Neither nullable argument is checked here.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        // The order here must match dayPanelLambda's parameters. The three change ints sit between
        // the day arguments and the composer, so reordering fields or arguments misroutes values
        // of the same type.
        dayPanelLambda(
            state,
            date,
            onDismiss,
            onSave,
            onCancel,
            onSelect,
            onChange,
            dayIndex,
            onPick,
            onClear,
            shifts,
            content,
            padding,
            scrollState,
            slot,
            onOpen,
            onReset,
            onNote,
            onMove,
            changed,
            changedMask,
            changedFlags,
            p1,
            p2
        )
    }
}
