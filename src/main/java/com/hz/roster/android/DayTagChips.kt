/*
 * Draws one chip per entry of state.dayTags, in that list's order, followed by a dashed add chip.
 * The chips share the tags state. Tapping an unselected chip replaces the list with that tag's id
 * alone, and tapping a selected chip empties it. So after any tap at most one id is held. The add
 * chip only sets showAddTag to true.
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

/** Day-tag picker chips: a single-select chip per day tag plus a dashed add chip. */
class DayTagChips(
    private val state: AppState,
    private val tags: MutableState<List<String>>,
    private val showAddTag: MutableState<Boolean>,
) {
    /**
     * This is an extension on FlowRowScope, so it must be called from inside a FlowRow content
     * block.
     */
    @Composable
    fun FlowRowScope.Content() {
        // Selection uses contains. If tags holds several ids, every matching chip shows as
        // selected until the next tap collapses the list.
        state.dayTags.forEach { tag ->
            val on = tags.value.contains(tag.id)
            val c = parseHexColor(tag.color)
            // clip comes before background so the tint follows the rounded corners. clickable
            // comes before padding so the padded area also takes taps.
            Box(Modifier.clip(RoundedCornerShape(7.dp))
                .background(if (on) c.copy(alpha = 0.12f) else Color.Transparent)
                .border(1.dp, if (on) c else appInk3.copy(alpha = 0.35f), RoundedCornerShape(7.dp))
                .clickable { tags.value = if (on) emptyList() else listOf(tag.id) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart) {
                Text(tag.name, color = if (on) c else appInk3, fontSize = 12.sp,
                    fontWeight = if (on) FontWeight.Medium else FontWeight.Normal)
            }
        }
        // Dashed ＋ add chip: requests the add-tag dialog.
        Box(Modifier.height(30.dp).width(42.dp).clip(RoundedCornerShape(7.dp))
            .drawBehind {
                // The dash intervals are raw pixel lengths, not dp, so the dashes look shorter on
                // denser screens.
                drawRoundRect(Color(0x55808080), cornerRadius = CornerRadius(7.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 6f))))
            }.clickable { showAddTag.value = true }, contentAlignment = Alignment.Center) {
            Text("＋", color = appInk3, fontSize = 15.sp)
        }
    }
}
