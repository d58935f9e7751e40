/*
 * Draws a wrapping row of tappable chips for a given date, one for each entry in the state's shift
 * catalog. A chip is highlighted when its code matches what the state reports for that date. Taps
 * are passed back through the callback.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import java.time.LocalDate

/** Colour-coded quick-pick chips, one per catalog shift. 已選用的 chip 染底 + 深色字;
 * 揀返計算出嚟嘅班次時會傳 null 俾 [onPick]。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QuickShiftChips(
    state: AppState,
    d: LocalDate,
    onPick: (code: String?) -> Unit,
    computed: String?,
) {
    FlowRow {
        for (t in state.catalog) {
            // The parsed colour serves two roles on a selected chip: a 20% alpha tint for the
            // background and a darkened shade for the text.
            val base = parseHexColor(t.color)
            // The highlight depends only on state.shiftOf(d), not on the computed parameter.
            val selected = t.code == state.shiftOf(d)
            // Clip comes before background and clickable, so both the tint and the click ripple
            // follow the rounded shape. Padding comes last, so it falls inside the tappable area.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) base.copy(alpha = 0.20f) else appChip)
                    .clickable { onPick(if (t.code == computed) null else t.code) }
                    .padding(horizontal = 13.dp, vertical = 9.dp),
            ) {
                // Unselected chips use appChip and appInk2 and ignore the catalog colour.
                Text(
                    t.name,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    color = if (selected) darken(base) else appInk2,
                )
            }
        }
    }
}
