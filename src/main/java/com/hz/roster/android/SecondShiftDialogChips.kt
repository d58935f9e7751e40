/*
 * Draws one tappable chip for each catalog entry, in catalog order, and highlights the entry whose
 * code equals current. Taps report through onPick, and nothing is stored here, so the caller must
 * supply the new current value before the highlight moves.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState

internal class SecondShiftDialogChips(
    private val state: AppState,
    private val current: String?,
    private val onPick: (String?) -> Unit
) {
    @androidx.compose.runtime.Composable
    fun invoke(flowRow: FlowRowScope) {
        state.catalog.forEach { t ->
            val base = parseHexColor(t.color)
            // A chip counts as selected only by its code, so a null current leaves every chip
            // unselected.
            val on = t.code == current

            Box(
                modifier = androidx.compose.ui.Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .background(if (on) base.copy(alpha = 0.20f) else appChip)
                    // Tapping the selected chip clears the pick.
                    .clickable { onPick(if (on) null else t.code) }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // A selected chip shows base.darken() text in medium weight on a 20% tint of its
                // own color; other chips use appInk2 on appChip.
                Text(
                    t.name,
                    fontSize = 12.5.sp,
                    color = if (on) base.darken() else appInk2,
                    fontWeight = if (on) FontWeight.Medium else FontWeight.Normal
                )
            }
        }
    }
}
