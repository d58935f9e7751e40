/*
 * Routes MainActivity's editing sub-pages and import steps. editPages shows one page, chosen by a
 * pending image import first and then by the sub-page name. importLayer shows each import step
 * whose activity field is set and clears that field before moving on. Both work on the activity's
 * state, save through persist and report via toast. writeDays is the shared path for writing shift
 * days to the user or a colleague.
 */
package com.hz.roster.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.MateDto
import com.hz.roster.android.data.ShiftDayDto
import com.hz.roster.android.import_ocr.ImageImportPage
import java.time.LocalDate
import java.util.UUID

/** 由 [editPages] 接管的二级页。 */
internal val EDIT_PAGES = setOf("mate", "shift", "cycle", "manual")

/**
 * 把 day → 班次 写进我的排班（[mateName] 为空）或这位同事的排班（没有就新建）；空串 = 清掉那天。
 */
internal fun MainActivity.writeDays(mateName: String?, days: Map<LocalDate, String>) {
    // Entries whose date is in days are dropped, non-empty values are added back, and the result
    // is sorted: old {1st: A, 2nd: B} with {2nd: "", 3rd: C} gives {1st: A, 3rd: C}.
    fun merge(old: List<ShiftDayDto>) = (old.filterNot { it.date in days.keys } +
        days.filterValues { it.isNotEmpty() }.map { (d, c) -> ShiftDayDto(d.year, d.monthValue, d.dayOfMonth, c) }).sortedBy { it.date }
    if (mateName == null) { persist(state.copy(days = merge(state.days))); return }
    // Colleagues are matched by name, and the first match wins.
    val old = state.mates.find { it.name == mateName }
    // A missing colleague is created with a random id and just the name.
    val m = (old ?: MateDto(UUID.randomUUID().toString(), mateName)).let { it.copy(days = merge(it.days)) }
    // Replacement is by id, so the list order and the other colleagues stay as they were.
    persist(state.copy(mates = if (old == null) state.mates + m else state.mates.map { if (it.id == old.id) m else it }))
}

/** 同事页（抽屉）、班型、排班规律、手动排班，以及给同事的截图导入。 */
@Composable
internal fun MainActivity.editPages(
    subPage: String, setSubPage: (String) -> Unit,
    manualForMate: String?, setManualForMate: (String?) -> Unit,
    manualStartDate: LocalDate,
    imageForMate: String?, setImageForMate: (String?) -> Unit,
    setShiftTypesFrom: (String) -> Unit,
    setMateAction: (String) -> Unit, setAskMateName: (Boolean) -> Unit,
) {
    // Going back through the dispatcher makes every in-page back act like the system back.
    val back = { onBackPressedDispatcher.onBackPressed() }
    val addShift = { t: com.hz.roster.android.data.ShiftTypeDto -> saveShiftType("", t) }
    // The edited mate keeps the old id whatever id it carries, which matters because
    // MateCycleWizard always issues a new one.
    val replaceMate = { old: MateDto, new: MateDto -> persist(state.copy(mates = state.mates.map { if (it.id == old.id) new.copy(id = old.id) else it })) }
    var chooseAdd by remember { mutableStateOf(false) }
    when {
        // A pending image import wins over subPage; both its done and cancel paths clear
        // imageForMate to leave it.
        imageForMate != null -> ImageImportPage(state, { m ->
            writeDays(imageForMate, m); setImageForMate(null); toast = "已写入「$imageForMate」${m.size} 天"
        }, { setImageForMate(null) }, addShift)
        // Excel import for a colleague stores the name before opening the picker, so the later
        // person-picker step asks for that colleague.
        subPage == "mate" -> MateDrawer(
            true, state, LocalDate.now(), back,
            onImportExcel = { pendingMateName = it; openPicker() },
            onReplaceMate = replaceMate,
            onAddCycleMate = { persist(state.copy(mates = state.mates + it)); toast = "已添加同事「${it.name}」" },
            onAddMate = { chooseAdd = true },
            onSelectMate = { setSubPage("matecompare") },
            onDeleteMate = { m -> persist(state.copy(mates = state.mates.filterNot { it.id == m.id })) },
            onRenameMate = replaceMate,
            onAddShiftType = addShift,
            onOpenSettings = { setSubPage("settings") },
            onOpenShiftTypes = { setShiftTypesFrom("mate"); setSubPage("shift") },
            onOpenBackup = { setSubPage("backup") },
            onOpenRestore = { restoreBackup() },
            onOpenHelp = { setSubPage("settings_about") },
            onOpenAbout = { setSubPage("settings_about") },
            onOpenFeedback = {
                runCatching { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${AppMeta.supportEmail()}"))) }
            },
        )
        // The rebuild action is offered only while pendingRoster is set; otherwise null is passed.
        subPage == "shift" -> ShiftTypesPage(state, back, this::saveShiftType,
            pendingRoster?.let { r -> { persist(state.copy(catalog = buildCatalog(r))); toast = "已按导入的表重建班型" } })
        // The applied result is saved first, then the toast is set, then the page is left.
        subPage == "cycle" -> CyclePage(state, back, { persist(it.applyTo(state)); toast = "已保存排班规律"; back() }, addShift)
        // Each edit writes one day at once, to the colleague in manualForMate or, when that is
        // null, to the user.
        subPage == "manual" -> ManualRosterSheet(state, manualStartDate, { d, code -> writeDays(manualForMate, mapOf(d to code)) },
            addShift, { setManualForMate(null); back() })
    }
    if (chooseAdd) {
        // The three named options store the action and open the name prompt; the batch option
        // skips the name and goes straight to the file picker in bulk mode.
        fun pick(action: String) { chooseAdd = false; setMateAction(action); setAskMateName(true) }
        AlertDialog(
            onDismissRequest = { chooseAdd = false },
            title = { Text("添加同事") },
            text = {
                Column {
                    TextButton({ chooseAdd = false; mateBulkMode = true; openPicker() }) { Text("从排班表批量添加") }
                    TextButton({ pick("excel") }) { Text("按姓名从排班表导入") }
                    TextButton({ pick("manual") }) { Text("手动录入") }
                    TextButton({ pick("image") }) { Text("截图导入") }
                }
            },
            confirmButton = { TextButton({ chooseAdd = false }) { Text("取消") } },
            containerColor = ThemePalette.dialogSurface,
        )
    }
}

/** 导入流程的各步界面：标注、预览、覆盖/合并、选人、批量选同事、结果报告。 */
@Composable
internal fun MainActivity.importLayer() {
    annotateSheets?.let { sheets ->
        ImportAnnotatePage(sheets, { annotateSheets = null }) { layout, idx ->
            annotateSheets = null
            // The sheets are dropped before parsing, and a failure shows its message, or a
            // fallback, in a toast.
            runCatching { AppStore.fromLayout(sheets, layout, idx) }
                .onSuccess { proceedImport(it) }
                .onFailure { toast = "导入失败：${it.message ?: "表格结构不对"}" }
        }
    }
    // Dismissing also leaves bulk mode and forgets the colleague name, so a later import starts
    // plain.
    reviewRoster?.let { r ->
        ImportPreviewSheet(r, { reviewRoster = null; mateBulkMode = false; pendingMateName = null }) { reviewRoster = null; proceedImport(r) }
    }
    // Shown only while showConflict is true; a choice stores importChoice and continues with the
    // held roster, while a dismissal drops it without importing.
    conflictHold?.takeIf { showConflict }?.let { r ->
        fun choose(c: String) { importChoice = c; showConflict = false; conflictHold = null; continueImport(r) }
        ImportConflictDialog(r.year, r.month, { choose("overwrite") }, { choose("merge") }) { showConflict = false; conflictHold = null }
    }
    pending?.let { r ->
        val mate = pendingMateName
        // Dismissing clears the pending roster, the colleague name and the import choice; for the
        // user, an empty kept list is stored as null.
        PersonPickerSheet(r, if (mate != null) "表里哪一位是「$mate」？" else "哪一位是你？", mate == null,
            { pending = null; pendingMateName = null; importChoice = null }) { p, kept ->
            pending = null
            // 同事：按选中的名字再走一次添加同事；本人：带上要一起保存的同事完成导入
            if (mate != null) { pendingMateName = p.name; proceedImport(r) }
            else { pendingSaveMates = kept.ifEmpty { null }; finishImport(r, p) }
        }
    }
    // Same-name colleagues are replaced but keep their id, and new names are appended: with [A, B]
    // and picks [B, C] the result is [A, new B, C], and the toast counts both as added.
    bulkRoster?.let { r ->
        PersonBulkPicker(r, state.mates.map { it.name }.toSet(), { bulkRoster = null; mateBulkMode = false }) { picked ->
            val add = picked.map { AppStore.buildMate(r, it, state.autoDetectCycle) }
            // 已有的同名同事换成新表的排班、沿用原 id
            persist(state.copy(mates = state.mates.map { o -> add.find { it.name == o.name }?.copy(id = o.id) ?: o } +
                add.filter { n -> state.mates.none { it.name == n.name } }))
            bulkRoster = null; mateBulkMode = false
            toast = "已添加 ${add.size} 位同事"
        }
    }
    importReport?.let { ImportReportDialog(it) { importReport = null } }
}
