package com.hz.roster.android

import androidx.compose.runtime.Composer
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.MateDto
import com.hz.roster.android.data.ShiftTypeDto
import java.time.LocalDate

// Restart lambda: re-invokes the drawer composable with the captured arguments.
class MateDrawerLambda22(
    val open: Boolean,
    val state: AppState,
    val today: LocalDate,
    val onClose: () -> Unit,
    val onImportExcel: (String) -> Unit,
    val onReplaceMate: (MateDto, MateDto) -> Unit,
    val onAddCycleMate: (MateDto) -> Unit,
    val onAddMate: () -> Unit,
    val onSelectMate: (MateDto) -> Unit,
    val onDeleteMate: (MateDto) -> Unit,
    val onRenameMate: (MateDto, MateDto) -> Unit,
    val onAddShiftType: (ShiftTypeDto) -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenShiftTypes: () -> Unit,
    val onOpenBackup: () -> Unit,
    val onOpenRestore: () -> Unit,
    val onOpenHelp: () -> Unit,
    val onOpenAbout: () -> Unit,
    val onOpenFeedback: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * force and the three captured masks (changed, changed1, defaults) are forwarded untouched, so
     * a restart repeats the original call exactly.
     */
    override fun invoke(composer: Composer?, force: Int) {
        // Arguments are positional and must follow mateDrawerLambda's parameter order.
        // onReplaceMate and onRenameMate share a type, so swapping them would still compile.
        return mateDrawerLambda(
                this.open,
                this.state,
                this.today,
                this.onClose,
                this.onImportExcel,
                this.onReplaceMate,
                this.onAddCycleMate,
                this.onAddMate,
                this.onSelectMate,
                this.onDeleteMate,
                this.onRenameMate,
                this.onAddShiftType,
                this.onOpenSettings,
                this.onOpenShiftTypes,
                this.onOpenBackup,
                this.onOpenRestore,
                this.onOpenHelp,
                this.onOpenAbout,
                this.onOpenFeedback,
                this.changed,
                this.changed1,
                this.defaults,
                composer,
                force
            )
    }
}
