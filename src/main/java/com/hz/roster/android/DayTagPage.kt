/*
 * A full-screen Compose page lists day tags and lets the user create, rename, recolor and delete
 * them, with the edit dialog and two smaller standalone pieces alongside it. DayTagPage keeps its
 * own copy of the tag list and opens EditTagDialog in create mode (editing is null) or edit mode
 * (editing is the tapped tag). The dialog builds a DayTag and hands it back. The page then
 * rewrites its copy and passes the whole new list to onSave, so the caller receives full lists
 * rather than single changes. Deleting goes through a confirmation AlertDialog before the page
 * drops the tag by id.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayTag

// 标签管理 · 全屏
@Composable
fun DayTagPage(
    state: AppState,
    onSave: (List<DayTag>) -> Unit,
    onBack: () -> Unit,
) {
    // Seeded from state.dayTags only on first composition, since remember has no key. The page
    // keeps it current itself by assigning the same list it passes to onSave.
    var tags by remember { mutableStateOf(state.dayTags) }
    var newName by remember { mutableStateOf("") }
    // Null means the editor creates a new tag, and a tag means the editor edits that tag. The save
    // and delete callbacks below read this to pick append versus replace.
    var editing by remember { mutableStateOf<DayTag?>(null) }
    // Kept apart from editing because null editing is a valid mode (create), so it cannot double
    // as "dialog hidden".
    var showEditor by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(AppBg).statusBarsPadding()) {
        SubHead("标签管理", onBack)

        // weight(1f) gives the scrolling list all height left over after the header, which keeps
        // the new-tag bar pinned at the bottom however long the list grows.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(4.dp))
            // Hint
            Text(
                "标签会出现在「今天」详情卡里，勾选后日历格子右上角显示角标。改名字不会影响已经标过的日子。",
                fontSize = 12.sp,
                color = AppInk3,
                lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            )
            Spacer(Modifier.height(6.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(ThemePalette.dialogSurface),
            ) {
                // Rows follow list order. Tapping one stores that tag in editing before showing
                // the editor, so the dialog opens prefilled with it.
                tags.forEachIndexed { idx, tag ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                editing = tag
                                showEditor = true
                            }
                            .padding(horizontal = 15.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The badge is a small square filled with the tag's hex color and shows
                        // its short text in white.
                        Box(
                            Modifier
                                .size(22.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(parseHexColor(tag.color)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(tag.short, fontSize = 10.sp, color = Color.White, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(tag.name, fontSize = 14.sp, color = AppInk, modifier = Modifier.weight(1f))
                        Text("›", fontSize = 17.sp, color = AppInk3)
                    }
                    // A divider goes only between rows, not after the last one. Its start inset of
                    // 49dp is 15dp row padding plus the 22dp badge plus the 12dp spacer, so it
                    // lines up with the name text.
                    if (idx != tags.lastIndex) {
                        Box(Modifier.fillMaxWidth().padding(start = 49.dp, end = 15.dp).height(1.dp).background(Color(0x12000000)))
                    }
                }
                // With no tags, the hint appears inside the same rounded card instead of the rows.
                if (tags.isEmpty()) {
                    Text(
                        "还没有标签，点下面新建一个",
                        fontSize = 12.5.sp, color = AppInk3,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            Spacer(Modifier.height(30.dp))
        }

        // Bottom bar: + 新建标签
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 14.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ThemePalette.dialogSurface)
                .clickable {
                    // editing must be cleared before the editor opens. Otherwise it would still
                    // hold the last tapped tag, and the dialog would open in edit mode on that
                    // tag.
                    editing = null
                    showEditor = true
                }
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            Text("+ 新建标签", fontSize = 13.5.sp, fontWeight = FontWeight.Medium, color = AppBrand)
        }
    }

    // The dialog leaves composition when showEditor turns false, so its remembered name and color
    // start fresh from initial on each opening.
    if (showEditor) {
        // In create mode the saved tag is appended to the end. In edit mode the tag with the
        // matching id is replaced in place, keeping its position. onDelete is built only when
        // editing is set, so the create dialog shows no delete link.
        EditTagDialog(
            initial = editing,
            existingIds = tags.map { it.id },
            onDismiss = { showEditor = false },
            onSave = { saved ->
                val updated = if (editing == null) tags + saved
                              else tags.map { if (it.id == editing!!.id) saved else it }
                tags = updated
                onSave(updated)
                showEditor = false
            },
            onDelete = editing?.let { cur ->
                {
                    // Removal matches by id. The local list and the caller get the same filtered
                    // list, and then the editor closes.
                    val removed = tags.filter { it.id != cur.id }
                    tags = removed
                    onSave(removed)
                    showEditor = false
                }
            },
        )
    }
}

/**
 * AddTagDialog asks only for a name and returns the trimmed text through onAdd, then closes itself
 * through onDismiss.
 */
@Composable
fun AddTagDialog(onDismiss: () -> Unit, onAdd: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(ThemePalette.dialogSurface)
                .padding(20.dp),
        ) {
            Text("新建标签", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = AppInk)
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(AppChip)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder sits in the same Box under the text field and shows only while
                // the field is empty.
                if (name.isEmpty()) {
                    Text("标签名字（最多 6 字）", fontSize = 14.sp, color = AppInk3)
                }
                // An edit that would make the text longer than 6 characters is dropped whole. For
                // example, pasting 8 characters leaves the field unchanged rather than cutting it
                // to 6.
                BasicTextField(
                    value = name,
                    onValueChange = { if (it.length <= 6) name = it },
                    textStyle = TextStyle(fontSize = 14.sp, color = AppInk),
                    singleLine = true,
                    cursorBrush = SolidColor(AppBrand),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Text(
                    "取消", fontSize = 14.sp, color = AppInk3,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
                Spacer(Modifier.width(6.dp))
                // The label turns grey when the name is blank but stays clickable. A click on
                // whitespace-only input such as "  " trims to empty and does nothing.
                Text(
                    "添加", fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    color = if (name.isBlank()) AppInk3 else AppBrand,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            val n = name.trim()
                            if (n.isNotEmpty()) {
                                onAdd(n)
                                onDismiss()
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * EditTagDialog edits name and color for a new or existing tag. It returns a complete DayTag
 * through onSave and hides its delete link when onDelete is null. Closing is left to the caller:
 * saving does not call onDismiss, and delete only calls onDelete.
 */
@Composable
fun EditTagDialog(
    initial: DayTag?,
    existingIds: List<String>,
    onDismiss: () -> Unit,
    onSave: (DayTag) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    var confirmDelete by remember { mutableStateOf(false) }
    // The fields start from initial when editing. In create mode the name is empty and the color
    // is the first entry of DayTag.DEFAULT.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var color by remember { mutableStateOf(initial?.color ?: DayTag.DEFAULT.first().color) }
    // This switches the title and the confirm button label between create and edit wording.
    val isEdit = initial != null
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(ThemePalette.dialogSurface)
                .padding(20.dp),
        ) {
            Text(if (isEdit) "编辑标签" else "新建标签",
                fontSize = 16.sp, fontWeight = FontWeight.Medium, color = AppInk)
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(AppChip)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                if (name.isEmpty()) Text("标签名字（最多 6 字）", fontSize = 14.sp, color = AppInk3)
                BasicTextField(
                    value = name,
                    onValueChange = { if (it.length <= 6) name = it },
                    textStyle = TextStyle(fontSize = 14.sp, color = AppInk),
                    singleLine = true,
                    cursorBrush = SolidColor(AppBrand),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(12.dp))
            Text("角标颜色", fontSize = 11.5.sp, color = AppInk3)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Six fixed swatches are offered. The selected one is found by exact string match,
                // so a tag whose color is not in this list shows no ringed swatch but keeps its
                // color until one is tapped.
                listOf("#D93F0B", "#7C3AED", "#2A5AA8", "#3E9E7A", "#C4709E", "#E08A2E")
                    .forEach { c ->
                        Box(
                            Modifier
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(parseHexColor(c))
                                .then(if (c == color) Modifier.border(2.dp, AppInk, CircleShape) else Modifier)
                                .clickable { color = c },
                        )
                    }
            }
            // The delete link only raises confirmDelete, and the actual removal waits for the
            // AlertDialog below.
            if (onDelete != null) {
                Spacer(Modifier.height(14.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Text(
                        "删除这个标签",
                        fontSize = 13.sp,
                        color = AppDanger,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { confirmDelete = true }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Text(
                    "取消", fontSize = 14.sp, color = AppInk3,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (isEdit) "保存" else "添加", fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (name.isBlank()) AppInk3 else AppBrand,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            // Input is trimmed and ignored when it ends up empty. Edits keep
                            // initial's id, and new tags get "t" plus the current epoch
                            // milliseconds. The short text is the first character, so the name 夜班
                            // gives 夜.
                            val n = name.trim()
                            if (n.isNotEmpty()) {
                                val id = initial?.id ?: "t${System.currentTimeMillis()}"
                                onSave(DayTag(id, n, n.take(1), color))
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
        // 删除走确认
        if (confirmDelete && onDelete != null) {
            // The confirmation is drawn inside the Dialog content. Confirm clears the flag before
            // calling onDelete, and either dismissal path only clears the flag.
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = {
                    Text("删除", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = AppDanger,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { confirmDelete = false; onDelete() }
                            .padding(horizontal = 14.dp, vertical = 8.dp))
                },
                dismissButton = {
                    Text("取消", fontSize = 14.sp, color = AppInk2,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { confirmDelete = false }
                            .padding(horizontal = 14.dp, vertical = 8.dp))
                },
                title = { Text("删除标签「${initial?.name ?: ""}」？", fontSize = 14.5.sp, fontWeight = FontWeight.Medium, color = AppInk) },
                text = { Text("删除后，已经标过这个标签的日子也会一并清除。此操作不可撤销。", fontSize = 12.5.sp, color = AppInk2) },
            )
        }
    }
}

/**
 * DeleteTagRow is a centered danger-colored link that calls onDelete straight away, with no
 * confirmation step of its own.
 */
@Composable
fun DeleteTagRow(onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            "删除这个标签",
            fontSize = 13.sp,
            color = AppDanger,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { onDelete() }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
