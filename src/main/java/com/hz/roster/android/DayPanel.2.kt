package com.hz.roster.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import java.time.LocalDate

/**
 * 二次勤务编辑弹窗。
 */
@Composable
private fun SecondShiftDialog(
    state: AppState, date: LocalDate,
    existing: DayDetail?,
    onDismiss: () -> Unit, onPick: (String) -> Unit,
) {
    // 当前已选的第二条勤务代码(没有则为 null)
    val cur = existing?.extraCodes?.firstOrNull()
    // The confirm button and an outside tap both just call onDismiss, so this dialog has no
    // separate save step; any choice reaches the caller only through onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("设置二次勤务", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Only the first entry of extraCodes is passed as the current choice; it is null
                // when there is no detail or the list is empty.
                secondShiftPicker(state, cur, onPick)
            }
        },
        containerColor = appDialogBg,
    )
}
