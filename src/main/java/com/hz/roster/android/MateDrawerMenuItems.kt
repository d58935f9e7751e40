/*
 * Builds the dropdown menu for one mate's drawer entry, offering rename, then either cycle editing
 * or spreadsheet import, then delete. The menu is shown only while the shared menuMate matches
 * this entry's id, and every item clears menuMate so the menu closes. Most items only write to
 * state holders the caller shares, such as renaming, renameText, pendingDelete, editingMate and
 * showCycleForm, the last two being the ones the cycle wizard reads.
 */
package com.hz.roster.android

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.hz.roster.android.data.MateDto

class MateDrawerMenuItems(
    private val m: MateDto,
    private val menuMate: MutableState<MateDto?>,
    private val onImportExcel: (String) -> Unit,
    private val renaming: MutableState<MateDto?>,
    private val renameText: MutableState<String>,
    private val editingMate: MutableState<MateDto?>,
    private val showCycleForm: MutableState<Boolean>,
    private val pendingDelete: MutableState<MateDto?>
) {
    @Composable
    fun Content() {
            // Ids are compared rather than whole objects, so a changed copy of the same mate still
            // expands this entry's menu.
            val expanded = menuMate.value?.id == m.id
            DropdownMenu(expanded = expanded, onDismissRequest = { menuMate.value = null }) {
                // Renaming seeds renameText with the current name, so the edit starts from it.
                DropdownMenuItem(
                    text = {
                        Text("改名", style = MaterialTheme.typography.bodyMedium)
                    },
                    onClick = {
                        renaming.value = m
                        renameText.value = m.name
                        menuMate.value = null
                    }
                )
                MenuDivider()
                // Mates with a cycle are edited through the cycle form. Mates without one get an
                // import keyed by m.name.
                if (m.cycle != null) {
                    // Setting editingMate together with showCycleForm opens the wizard on this
                    // mate, and its submit then replaces the mate instead of adding a new one.
                    DropdownMenuItem(
                        text = {
                            Text("修改周期", style = MaterialTheme.typography.bodyMedium)
                        },
                        onClick = {
                            menuMate.value = null
                            editingMate.value = m
                            showCycleForm.value = true
                        }
                    )
                } else {
                    DropdownMenuItem(
                        text = {
                            Text("从表格导入", style = MaterialTheme.typography.bodyMedium)
                        },
                        onClick = {
                            menuMate.value = null
                            onImportExcel(m.name)
                        }
                    )
                }
                MenuDivider()
                // Delete only records the mate in pendingDelete and removes nothing here.
                DropdownMenuItem(
                    text = {
                        Text("删除", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFE57373))
                    },
                    onClick = {
                        pendingDelete.value = m
                        menuMate.value = null
                    }
                )
            }
    }
}
