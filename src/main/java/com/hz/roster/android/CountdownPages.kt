/*
 * Countdown phrasing plus the edit and detail screens. The edit page owns no draft: each change
 * goes out through onDraft and returns as the new draft, and only the save button calls onSave
 * with a trimmed title and a resolved date. The detail page recomputes the signed day count from
 * daysFrom(today) on each composition, and a local flag swaps the whole page for the share-image
 * page.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CountdownDto
import com.hz.roster.android.share.CountdownSharePage
import java.time.LocalDate

/**
 * 距目标的说法：还有 N 天 / 就是今天 / 已经过去 N 天。
 * Negative days mean the target date has passed; the sign is flipped for display, so -3
 * reads as 3 days past.
 */
internal fun countdownText(days: Long): String = when {
    // Example: 5 gives 还有 5 天 and 0 gives 就是今天.
    days == 0L -> "就是今天"
    days > 0L -> "还有 $days 天"
    else -> "已经过去 ${-days} 天"
}

/** 新建 / 编辑倒数日（countdown_add / countdown_edit）：标题、目标日期、重复。草稿由调用方保管。 */
@Composable
fun CountdownEditPage(draft: CountdownDto, isNew: Boolean, onDraft: (CountdownDto) -> Unit, onSave: (CountdownDto) -> Unit, onBack: () -> Unit) {
    var pickDate by remember { mutableStateOf(false) }
    // An empty or unparsable targetDate is shown as today. Saving then writes that fallback back,
    // because the save uses target.toString().
    val target = runCatching { LocalDate.parse(draft.targetDate) }.getOrDefault(LocalDate.now())
    // Picking writes an ISO date string into the draft and closes the dialog.
    if (pickDate) DatePickerDialogModern(target, "目标日期", { pickDate = false }) { onDraft(draft.copy(targetDate = it.toString())); pickDate = false }
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding().navigationBarsPadding()) {
        PageTopBar(if (isNew) "新倒数日" else "编辑倒数日", onBack)
        Column(Modifier.weight(1f).padding(horizontal = 18.dp)) {
            // The title is capped at 40 characters on every edit, not only on save.
            TodoField(draft.title, "比如：发工资、考试、纪念日", singleLine = true) { onDraft(draft.copy(title = it.take(40))) }
            SecTitle("目标日期")
            TodoChip("${target.year} 年 ${target.monthValue} 月 ${target.dayOfMonth} 日  ›", false) { pickDate = true }
            SecTitle("重复")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip is marked from repeatMode. A tap sets repeat and repeatYearly together,
                // and repeatYearly is true only for yearly, so both fields agree.
                listOf(null to "不重复", "monthly" to "每月", "yearly" to "每年").forEach { (r, label) ->
                    TodoChip(label, draft.repeatMode == r) { onDraft(draft.copy(repeat = r, repeatYearly = r == "yearly")) }
                }
            }
        }
        // The button still receives taps while the title is blank; the grey color and the guard
        // inside make it a no-op.
        TodoButton("保存", Modifier.padding(18.dp).fillMaxWidth(), if (draft.title.isBlank()) appInk3 else appBrand, Color.White) {
            if (draft.title.isNotBlank()) onSave(draft.copy(title = draft.title.trim(), targetDate = target.toString()))
        }
    }
}

/** 倒数日详情（countdown_detail，小部件点开的也是它）：天数、目标日期，编辑 / 分享文字 / 分享图片 / 删除。 */
@Composable
fun CountdownDetailPage(state: AppState, cd: CountdownDto, onEdit: () -> Unit, onShareText: () -> Unit, onDelete: () -> Unit, onBack: () -> Unit) {
    var sharing by remember { mutableStateOf(false) }
    // The early return replaces the whole page, and the share page's callback clears the flag to
    // come back.
    if (sharing) { CountdownSharePage(state, cd) { sharing = false }; return }
    val days = cd.daysFrom(LocalDate.now())
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding().navigationBarsPadding()) {
        PageTopBar("倒数日", onBack)
        Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 18.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center) {
            Text(cd.title, color = appInk, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(10.dp))
            // Long.MAX_VALUE from daysFrom is treated as an unusable date and shows an error text.
            Text(if (days == Long.MAX_VALUE) "日期有误" else countdownText(days), color = appBrand, fontSize = 34.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // Monthly is checked first, so if both flags are set the label reads 每月.
            val repeat = if (cd.isMonthly) " · 每月" else if (cd.isYearly) " · 每年" else ""
            Text("目标日期 ${cd.targetDate}$repeat", color = appInk3, fontSize = 12.sp)
        }
        Row(Modifier.padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TodoButton("分享文字", Modifier.weight(1f), appChip, appInk, onShareText)
            TodoButton("分享图片", Modifier.weight(1f), appChip, appInk) { sharing = true }
        }
        Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // No confirmation happens here; onDelete decides what deleting does.
            TodoButton("删除", Modifier.weight(1f), appChip, appDanger, onDelete)
            TodoButton("编辑", Modifier.weight(1.4f), appBrand, Color.White, onEdit)
        }
    }
}
