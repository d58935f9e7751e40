/*
 * Renders the full-screen mate list, the add links, the settings entry links, and the rename and
 * delete confirmation dialogs. Six remembered state holders are passed, as the same MutableState
 * objects, to MateDrawerMenuItems and MateDrawerCycleWizard. Both can therefore write them, so a
 * choice made in a mate's menu shows up here as a dialog or as the cycle wizard. While
 * showCycleForm is true, the wizard replaces the whole drawer. Changes to mates are reported only
 * through the callbacks passed in.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.MateDto
import com.hz.roster.android.data.ShiftTypeDto
import java.time.LocalDate

/**
 * 同事抽屉：同事列表（点一行查看，「⋯」菜单改名 / 改周期或从表格导入 / 删除），添加同事，
 * 以及设置、班型、备份恢复、帮助、关于、反馈的入口。
 */
@Composable
fun MateDrawer(
    open: Boolean,
    state: AppState,
    today: LocalDate,
    onClose: () -> Unit,
    onImportExcel: (String) -> Unit,
    onReplaceMate: (MateDto, MateDto) -> Unit,
    onAddCycleMate: (MateDto) -> Unit,
    onAddMate: () -> Unit,
    onSelectMate: (MateDto) -> Unit,
    onDeleteMate: (MateDto) -> Unit,
    onRenameMate: (MateDto, MateDto) -> Unit,
    onAddShiftType: (ShiftTypeDto) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenShiftTypes: () -> Unit,
    onOpenBackup: () -> Unit,
    onOpenRestore: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenFeedback: () -> Unit,
) {
    // Returning before any remember call means a closed drawer keeps no UI state. Reopening it
    // starts with no menu, dialog or wizard showing.
    if (!open) return
    // menuMate is the mate whose menu is open. renaming and renameText drive the rename dialog.
    // editingMate is the mate the cycle wizard edits, and null means it adds a new one.
    // pendingDelete is the mate awaiting delete confirmation.
    val menuMate = remember { mutableStateOf<MateDto?>(null) }
    val renaming = remember { mutableStateOf<MateDto?>(null) }
    val renameText = remember { mutableStateOf("") }
    val editingMate = remember { mutableStateOf<MateDto?>(null) }
    val showCycleForm = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<MateDto?>(null) }
    // The wizard takes the place of the list. The early return also hides the rename and delete
    // dialogs while it is showing.
    if (showCycleForm.value) {
        MateDrawerCycleWizard(state, today, onReplaceMate, onAddCycleMate, onAddShiftType, editingMate, showCycleForm).Content()
        return
    }

    // Local helper for the plain full-width tappable rows below the mate list.
    @Composable
    fun link(title: String, onClick: () -> Unit) {
        Text(title, color = appInk, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(10.dp)).background(appCard).clickable { onClick() }.padding(horizontal = 14.dp, vertical = 13.dp))
    }
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        PageTopBar("同事", onClose)
        // weight(1f) gives the scrolling body all the height left under the top bar, so the bar
        // stays fixed while the list scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            if (state.mates.isEmpty()) Text("还没有同事。可以从排班表导入，或按周期添加。", color = appInk3, fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 10.dp))
            // Each mate gets a Box, so the row and that mate's menu content from
            // MateDrawerMenuItems sit together in the same slot.
            state.mates.forEach { m ->
                Box {
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp)).background(appCard)
                        .clickable { onSelectMate(m) }.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                            // The post is appended only when it is not blank. For example, name A
                            // with post B shows "A · B", and with a blank post it shows just "A".
                            Text(m.name + if (m.post.isNotBlank()) " · ${m.post}" else "", color = appInk, fontSize = 14.5.sp,
                                fontWeight = FontWeight.Medium)
                            // A mate with a cycle shows the cycle's own description. Otherwise the
                            // count of stored days is shown, so 12 days reads "12 天排班".
                            Text(m.cycle?.describe() ?: "${m.days.size} 天排班", color = appInk3, fontSize = 12.sp)
                        }
                        // The ⋯ target has its own clickable, so tapping it opens this mate's menu
                        // instead of firing onSelectMate for the row.
                        Text("⋯", color = appInk2, fontSize = 20.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable { menuMate.value = m }.padding(horizontal = 14.dp, vertical = 10.dp))
                    }
                    MateDrawerMenuItems(m, menuMate, onImportExcel, renaming, renameText, editingMate, showCycleForm, pendingDelete).Content()
                }
            }
            Spacer(Modifier.height(6.dp))
            link("＋ 添加同事", onAddMate)
            // editingMate is cleared first so the wizard opens for a new mate rather than the one
            // last edited.
            link("＋ 按周期添加") { editingMate.value = null; showCycleForm.value = true }
            SecTitle("设置")
            link("设置", onOpenSettings)
            link("班型管理", onOpenShiftTypes)
            link("备份", onOpenBackup)
            link("从备份恢复", onOpenRestore)
            link("使用帮助", onOpenHelp)
            link("关于", onOpenAbout)
            link("意见反馈", onOpenFeedback)
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog shows while renaming holds a mate. Confirm is disabled for blank text, and the
    // trimmed name is set on a copy that keeps every other field. onRenameMate receives the old
    // and new objects.
    renaming.value?.let { m ->
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text("改名") },
            text = { OutlinedTextField(renameText.value, { renameText.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = renameText.value.isNotBlank(), onClick = {
                    onRenameMate(m, m.copy(name = renameText.value.trim())); renaming.value = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("取消") } },
            containerColor = ThemePalette.dialogSurface,
        )
    }
    // Deletion reaches onDeleteMate only through this confirmation. Dismissing or cancelling just
    // clears pendingDelete.
    pendingDelete.value?.let { m ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除「${m.name}」？") },
            text = { Text("这位同事的排班会一起删掉。") },
            confirmButton = { TextButton(onClick = { onDeleteMate(m); pendingDelete.value = null }) { Text("删除", color = appDanger) } },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
            containerColor = ThemePalette.dialogSurface,
        )
    }
}
