/*
 * Shows one chip per entry in state.dayTags, then a dashed add button, all laid out as siblings
 * inside the caller's FlowRow because invoke is an extension on FlowRowScope. The current tag is
 * the first tag of the day, if there is one. Tapping a chip only reports the new value through
 * onSetTag, so the caller owns the actual change. The add button only sets showAddTag to true, and
 * whoever holds that state opens the dialog.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail

/** 快捷标签块：每个标签显示色 + 名，点选设为当前标签、再点取消；末尾虚线「＋」打开新增标签。 */
@Suppress("FunctionName")
private class QuickShiftTags(
    private val existing: DayDetail?,
    private val state: AppState,
    private val onSetTag: (String?) -> Unit,
    private val showAddTag: MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // This is null when there is no day detail or it has no tags, and then no chip is
        // highlighted. Only the first tag is compared, so at most one chip lights up even if the
        // day carries several tags.
        val curTag = existing?.tags?.firstOrNull()
        state.dayTags.forEach { tag ->
            val on = curTag == tag.id; val c = parseHexColor(tag.color)
            // The key includes on, so the lambda is rebuilt when the selection flips. A stale
            // lambda would send the wrong value. For example, if tag "a" is current a tap sends
            // null, and otherwise it sends "a".
            val onTagClick = remember(onSetTag, on, tag) { { onSetTag(if (on) null else tag.id) } }
            Box(Modifier.clip(RoundedCornerShape(7.dp))
                .background(if (on) c.copy(alpha = 0.12f) else Color.Transparent)
                .border(1.dp, if (on) c else appInk3.copy(alpha = 0.35f), RoundedCornerShape(7.dp))
                .clickable(onClick = onTagClick).padding(horizontal = 11.dp, vertical = 5.dp)) {
                Text(tag.name, fontSize = 12.sp, color = if (on) c else appInk3,
                    fontWeight = if (on) FontWeight.Medium else FontWeight.Normal)
            }
        }
        // 虚线「＋」：打开新增标签弹窗。
        Box(Modifier.height(28.dp).width(40.dp).clip(RoundedCornerShape(7.dp))
            .drawBehind {
                // The dash lengths are raw pixels (7 on, 6 off), not dp, so the pattern does not
                // scale with screen density the way the corner radius and stroke width do.
                drawRoundRect(color = Color(0x55808080), cornerRadius = CornerRadius(7.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 6f))))
            }
            .clickable { showAddTag.value = true },
            contentAlignment = Alignment.Center) { Text("＋", fontSize = 14.sp, color = appInk3) }
    }
}
