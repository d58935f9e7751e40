/*
 * Shows a searchable, newest-first list of days that have a log note or log images, with an export
 * action in the top bar. Data flows in stages: state.details is filtered and sorted into all, then
 * all is filtered by the search keyword into list, and each entry of list becomes a LogRow. The
 * header count is taken from all, while export, the empty-state choice and the rows are taken from
 * list. Both the back gesture and the arrow button call the same onBack.
 */
package com.hz.roster.android

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import java.time.LocalDate

/**
 * 工作日志列表页。
 *
 *   · 只展示 note 非空 或 logImages 非空的天
 *   · 按日期倒序(最新在上)
 *   · 单条点击回调 onOpen
 *   · 顶栏右侧 "导出" 走 WorkLogExport
 *
 * 数据来自 state.details。
 */
@Composable
fun WorkLogListPage(
    state: AppState,
    onOpen: (LocalDate) -> Unit,
    onBack: () -> Unit,
) {
    // The system back gesture goes to the same onBack as the arrow box below, so both ways out of
    // the page behave the same.
    BackHandler { onBack() }

    // 只取 note / images 非空的,按日期倒序(最近在上)
    val all = remember(state.details) {
        // This is recomputed only when state.details changes as a remember key. A day whose note
        // is only whitespace and that has no images is dropped.
        state.details
            .filter { it.note.isNotBlank() || it.logImages.isNotEmpty() }
            .sortedByDescending { it.date }
    }
    // 搜索关键字:只对 note 做包含匹配(不分大小写)。空串 = 不过滤
    var keyword by remember { mutableStateOf("") }
    // Keying on both all and keyword re-filters the list on every keystroke. Because the keyword
    // is trimmed, a keyword of only spaces shows everything. For example, " Meeting " matches the
    // note "team meeting done".
    val list = remember(all, keyword) {
        val kw = keyword.trim()
        if (kw.isEmpty()) all else all.filter { it.note.contains(kw, ignoreCase = true) }
    }

    Column(
        Modifier.fillMaxSize().background(AppBg).statusBarsPadding(),
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏:← 标题(+ 共 N 篇)  ... 导出
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) { Text("←", color = AppInk, fontSize = 21.sp) }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("工作日志", color = AppInk, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // The count uses all, not list, so it ignores the search. With 12 logs and a
                // search that matches 3, it still reads 共 12 篇.
                Text("共 ${all.size} 篇", color = AppInk3, fontSize = 11.sp)
            }
            // 导出按钮:导出当前筛选后的日志
            val ctx = LocalContext.current
            // ctx is read in the composable body because a CompositionLocal cannot be read inside
            // the clickable lambda.
            Box(
                Modifier
                    .height(38.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = list.isNotEmpty()) {
                        // Only a non-null result from share is shown, as a short toast. Since the
                        // click is disabled when list is empty, share is never called with an
                        // empty list from here.
                        WorkLogExport.share(ctx, state, list)?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
                    }
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The dimmed colour uses the same list.isEmpty() test as the clickable's enabled
                // flag, so the look matches the state.
                Text(
                    "导出",
                    color = if (list.isEmpty()) AppInk3.copy(alpha = 0.4f) else AppInk3,
                    fontSize = 13.sp,
                )
            }
        }

        // 搜索框:空串时显示占位「搜索日志内容」
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(ThemePalette.dialogSurface)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // The placeholder sits in the same Box, behind the text field. It checks the untrimmed
            // keyword, so typing a single space hides the placeholder even though no filtering
            // happens.
            if (keyword.isEmpty()) {
                Text("搜索日志内容", color = AppInk3, fontSize = 13.sp)
            }
            BasicTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = AppInk, fontSize = 13.sp),
                singleLine = true,
                cursorBrush = SolidColor(AppBrand),
            )
        }
        Spacer(Modifier.height(10.dp))

        // When all is non-empty, an empty list can only come from the search. The message then
        // quotes the keyword as typed, spaces included.
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // 区分"完全空" vs "搜索无结果"两种空态文案
                val msg = if (all.isEmpty()) {
                    "还没有写过日志\n在日历里点某一天就能写"
                } else {
                    "没有匹配「$keyword」的日志"
                }
                Text(
                    msg,
                    color = AppInk3, fontSize = 12.5.sp, lineHeight = 20.sp,
                    modifier = Modifier.padding(top = 40.dp),
                )
            }
        } else {
            LazyColumn(
                Modifier.weight(1f).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // LazyColumn keys must be unique, so this needs details to hold at most one entry
                // per date.
                items(list, key = { "${it.year}-${it.month}-${it.day}" }) { d ->
                    LogRow(state, d) { onOpen(d.date) }
                }
                // The trailing spacer lets the last row scroll 100dp clear of the bottom edge.
                item { Spacer(Modifier.height(100.dp)) }
            }
        }
    }
}

@Composable
private fun LogRow(state: AppState, d: DayDetail, onClick: () -> Unit) {
    // typeName is null when the day has no shift code or the code has no matching type. In that
    // case the shift name is left out of the row.
    val code = state.shiftOf(d.date)
    val typeName = code?.let { state.typeOf(it)?.name }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(ThemePalette.dialogSurface)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 日期:月/日 周几
            val dow = d.date.dayOfWeek.value  // 1=Mon..7=Sun
            // dayOfWeek.value runs from 1 to 7, so dow - 1 indexes 0 to 6. For example, Wednesday
            // has value 3, which gives index 2, 周三.
            val week = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[dow - 1]
            Text(
                "${d.month}/${d.day} $week",
                color = AppInk, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
            )
            // 班次名(没排班不显示)
            if (typeName != null) {
                Spacer(Modifier.width(6.dp))
                Text(typeName, color = AppInk3, fontSize = 11.sp)
            }
            // The weighted spacer takes up the free width and pushes the image count to the right
            // end of the row.
            Spacer(Modifier.weight(1f))
            // 图片计数(有图才显示)
            if (d.logImages.isNotEmpty()) {
                Text("图 ${d.logImages.size}", color = AppInk3, fontSize = 10.5.sp)
            }
        }
        // A day kept only because it has images shows just the header row, with no note text.
        if (d.note.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            // Long notes are cut to two lines with an ellipsis, which keeps row heights bounded.
            Text(
                d.note,
                color = AppInk2, fontSize = 12.5.sp, lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
