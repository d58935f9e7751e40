/*
 * Builds a screen that turns one window of consecutive dates into dated shift entries and passes a
 * new AppState to onApply. The screen never changes state itself. Remembered local values hold the
 * start date, the day count, the skip flag, the chosen code and whether the date picker is
 * showing. The end date and all labels are recomputed from these on every recomposition. Two
 * actions write entries: the copy row takes codes from seven days earlier, and the bottom button
 * fills the window with the chosen code. Both merge the same way: they drop any existing day whose
 * (year, month, day) matches a new entry, then append the new entries.
 */
package com.hz.roster.android

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.ShiftDayDto
import java.time.LocalDate

/**
 * 批量设置页。
 *   - 选班型 + 起始日期 + 连续天数
 *   - "上周同期"按钮：复制起始日上一周对应那段的班次
 *   - "跳过"开关：开启后不覆盖已有班次的日子
 *
 * 写入语义：直接写具体日期，优先于周期规则显示。
 */
@Composable
fun BatchSetPage(
    state: AppState,
    initialDate: LocalDate,
    onBack: () -> Unit,
    onApply: (AppState) -> Unit,
) {
    // This is read here during composition because CompositionLocal values can only be read in
    // composable code, and the click lambda below is not composable.
    val ctx = LocalContext.current
    // These remember calls have no keys, so a later change to initialDate or state does not reset
    // them. They last only while this page stays in composition.
    var start by remember { mutableStateOf(initialDate) }
    var count by remember { mutableStateOf(7) }
    var skipExisting by remember { mutableStateOf(false) }
    // Defaults to the code of the first enabled catalog entry, or null when none is enabled. Null
    // leaves the apply button grey, and tapping it then shows a toast.
    var code by remember { mutableStateOf(state.catalog.firstOrNull { it.enabled }?.code) }
    var showDatePicker by remember { mutableStateOf(false) }

    // The dialog is composed only while the flag is true. Confirming sets start and closes the
    // dialog; dismissing closes it and leaves start unchanged.
    if (showDatePicker) {
        DatePickerDialogModern(start, "起始日期", { showDatePicker = false }, { start = it; showDatePicker = false })
    }

    // The end date is inclusive: a start of Mar 1 with count 7 gives Mar 7. The stepper keeps
    // count at 1 or more, so end is never before start.
    val end = start.plusDays((count - 1).toLong())

    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        PageTopBar("批量设置", onBack)
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
        ) {
            // 班型 chip
            Text("班型", color = appInk3, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only enabled types appear as chips. A chip counts as picked by comparing codes,
                // so every entry that shares the chosen code is highlighted.
                state.catalog.filter { it.enabled }.forEach { t ->
                    val picked = code == t.code
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (picked) appBrand else appCard)
                            .clickable { code = t.code }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An 8dp dot, drawn in the type's own colour parsed from its hex string.
                        Box(
                            Modifier
                                .size(8.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(parseHexColor(t.color)),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            t.name,
                            color = if (picked) Color.White else appInk,
                            fontSize = 13.sp,
                            fontWeight = if (picked) FontWeight.Medium else FontWeight.Normal,
                        )
                    }
                }
            }
            Spacer(Modifier.height(20.dp))

            // 起始日期
            Text("起始日期", color = appInk3, fontSize = 12.sp)
            Spacer(Modifier.height(7.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .border(1.dp, appBrand.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                    .clickable { showDatePicker = true }
                    .padding(horizontal = 13.dp, vertical = 13.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${start.year} 年 ${start.monthValue} 月 ${start.dayOfMonth} 日",
                        Modifier.weight(1f),
                        color = appInk,
                        fontSize = 14.sp,
                    )
                    Text("›", color = appInk3, fontSize = 16.sp)
                }
            }
            Spacer(Modifier.height(20.dp))

            // 连续天数
            Text("连续天数", color = appInk3, fontSize = 12.sp)
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // These two guards keep count between 1 and 31. It starts at 7.
                StepBtn("−") { if (count > 1) count -= 1 }
                Spacer(Modifier.width(14.dp))
                Text("$count 天", color = appInk, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(14.dp))
                StepBtn("+") { if (count < 31) count += 1 }
                Spacer(Modifier.weight(1f))
                // This label shows no year, so a window that crosses New Year reads, for example,
                // 12/29 - 1/4.
                Text(
                    "${start.monthValue}/${start.dayOfMonth} - ${end.monthValue}/${end.dayOfMonth}",
                    color = appInk3,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(14.dp))

            // "上周同期"
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(appBrand.copy(alpha = 0.10f))
                    .clickable {
                        // Each day i copies from start + i − 7. For example, start Mar 10 with
                        // count 3 reads Mar 3–5 and writes Mar 10–12. This action ignores the skip
                        // flag and the selected chip.
                        val picked = mutableListOf<ShiftDayDto>()
                        for (i in 0 until count) {
                            val src = start.plusDays(i - 7L)
                            // A source day with no shift is skipped, so the matching target day
                            // keeps whatever entry it already has.
                            val srcCode = state.shiftOf(src) ?: continue
                            val dst = start.plusDays(i.toLong())
                            picked.add(ShiftDayDto(dst.year, dst.monthValue, dst.dayOfMonth, srcCode))
                        }
                        // 上周同期没有可复制的班次时直接返回
                        if (picked.isEmpty()) {
                            onBack()
                        } else {
                            // 覆盖目标日期
                            val keys = picked.map { Triple(it.year, it.month, it.day) }.toSet()
                            val merged = state.days.filterNot { Triple(it.year, it.month, it.day) in keys } + picked
                            onApply(state.copy(days = merged))
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("复制上周同期", color = appBrand, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "把这 $count 天整体提前一周复制过来",
                        color = appInk3,
                        fontSize = 11.sp,
                    )
                }
                Text("›", color = appBrand, fontSize = 14.sp)
            }
            Spacer(Modifier.height(12.dp))

            // 跳过已有
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(appCard)
                    .clickable { skipExisting = !skipExisting }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("跳过已有班次的日期", color = appInk, fontSize = 13.5.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "只填空白的日子，不覆盖已排好的班",
                        color = appInk3,
                        fontSize = 11.sp,
                    )
                }
                Box(
                    Modifier
                        .size(20.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (skipExisting) appBrand else Color(0xFFEDEDE7)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (skipExisting) Text("✓", color = Color.White, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "提示：批量设置会写入具体日期，优先于循环规则显示。想恢复按规则计算，可在「周期」里重新生成。",
                color = appInk3,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(24.dp))
        }

        // 应用按钮
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .navigationBarsPadding()
                .padding(bottom = 14.dp)
                .height(50.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (code == null) Color(0xFFDCDCD4) else appBrand)
                .clickable {
                    // Without a chosen type, the user gets a toast and the lambda returns early,
                    // so onApply is not called.
                    val target = code ?: run {
                        Toast.makeText(ctx, "请先选择要批量设置的班型", Toast.LENGTH_SHORT).show()
                        return@clickable
                    }
                    val picked = mutableListOf<ShiftDayDto>()
                    for (i in 0 until count) {
                        val d = start.plusDays(i.toLong())
                        // Checked only so the skip flag can leave dates that already have a shift
                        // out of picked. Because a skipped date's key is not in keys, its existing
                        // entry survives the merge.
                        val current = state.shiftOf(d)
                        // Example: count 3 where only the middle date already has a shift, with
                        // skip on, writes two entries and leaves the middle one as it was.
                        if (skipExisting && current != null) continue
                        picked.add(ShiftDayDto(d.year, d.monthValue, d.dayOfMonth, target))
                    }
                    // This is the same key-based merge as the copy row. If every date was skipped,
                    // picked is empty, merged holds the same entries as state.days, and onApply is
                    // still called.
                    val keys = picked.map { Triple(it.year, it.month, it.day) }.toSet()
                    val merged = state.days.filterNot { Triple(it.year, it.month, it.day) in keys } + picked
                    onApply(state.copy(days = merged))
                },
            contentAlignment = Alignment.Center,
        ) {
            // The label always shows count, even when skipping means fewer dates are actually
            // written.
            Text("应用到 $count 天", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * A 38dp square button that only calls onClick when tapped; the 1–31 limits live in the caller's
 * lambdas.
 */
@Composable
private fun StepBtn(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(appCard)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = appInk, fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }
}
