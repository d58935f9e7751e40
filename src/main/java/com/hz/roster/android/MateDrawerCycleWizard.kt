/*
 * Wraps MateCycleWizard so that one submit handler either replaces the mate held in editingMate or
 * adds a new cycle mate when editingMate is null. Both submit and close clear showCycleForm and
 * editingMate, which leaves the shared states closed and not editing.
 */
package com.hz.roster.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.MateDto
import com.hz.roster.android.data.ShiftTypeDto
import java.time.LocalDate

class MateDrawerCycleWizard(
    private val state: AppState,
    private val today: LocalDate,
    private val onReplaceMate: (MateDto, MateDto) -> Unit,
    private val onAddCycleMate: (MateDto) -> Unit,
    private val onAddShiftType: (ShiftTypeDto) -> Unit,
    private val editingMate: MutableState<MateDto?>,
    private val showCycleForm: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // remember is keyed only on the two callbacks. This is enough because editingMate is read
        // when the lambda runs, not when it is created, so it always sees the current value.
        val cb = remember(onReplaceMate, onAddCycleMate) {
            { mate: MateDto ->
            val ed = editingMate.value
            if (ed != null) onReplaceMate(ed, mate)
            else onAddCycleMate(mate)
            showCycleForm.value = false
            editingMate.value = null
        }
        }
        MateCycleWizard(
            state = state,
            today = today,
            onSubmit = cb,
            onClose = {
            showCycleForm.value = false
            editingMate.value = null
        },
            onAddShiftType = onAddShiftType,
            mate = editingMate.value
        )
    }
}
