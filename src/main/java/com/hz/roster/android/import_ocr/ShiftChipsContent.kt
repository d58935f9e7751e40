/*
 * Draws one tappable chip per shift in the catalog, then a dashed "＋" chip. Tapping a shift chip
 * writes its code into the shared brush state; recomposition then reads that value to pick the
 * selected chip's style. The "＋" chip only sets the add-shift flag to true. Being an extension on
 * FlowRowScope, it must run inside a FlowRow.
 */
package com.hz.roster.android.import_ocr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import com.hz.roster.android.appBrand
import com.hz.roster.android.appInk3
import com.hz.roster.android.data.AppState

// 寬度顯示熟悉的班別文字,非純色塊; 選中= 填實底 + 白字; 未選 = 淡底 + 彩字。
class ShiftChipsContent(
    private val state: AppState,
    private val brushState: MutableState<String>,
    private val showAddShiftState: MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        val catalog = state.catalog
        val brush = brushState.value
        for (t in catalog) {
            // Exact, case-sensitive match: if two catalog entries share a code, both chips show as
            // selected.
            val on = brush.equals(t.code)
            // parseColor throws on text it can't read, such as a misspelt name, so runCatching
            // falls back to the brand colour; "#FF0000" gives red.
            val base = runCatching { Color(android.graphics.Color.parseColor(t.color)) }.getOrDefault(appBrand)
            // FlowRow 換行: 一行放不下就往下一行(不橫捲); widthIn 只決定單個色塊最窄/最寬。
            Box(
                modifier = Modifier.widthIn(min = 46.dp, max = 78.dp).height(38.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (on) base else base.copy(alpha = 0.18f))
                    .then(if (on) Modifier.border(2.dp, base, RoundedCornerShape(8.dp)) else Modifier)
                    .clickable { brushState.value = t.code },
                contentAlignment = Alignment.Center,
            ) {
                // One line keeps the 38dp height fixed, so a code wider than the 78dp maximum is
                // cut off rather than wrapped.
                Text(
                    t.code, color = if (on) Color.White else base, fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
        // 「＋」新增自訂班別:彈出新增表單。
        Box(
            modifier = Modifier.width(46.dp).height(38.dp).clip(RoundedCornerShape(8.dp))
                .drawBehind {
                    // The 7/6 dash lengths are raw pixels, not dp, so dashes look shorter on
                    // denser screens while the 1dp width scales.
                    val stroke = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 6f)))
                    // Alpha 0x55 gives grey at about one-third opacity.
                    drawRoundRect(color = Color(0x55808080), cornerRadius = CornerRadius(8.dp.toPx()), style = stroke)
                }
                .clickable { showAddShiftState.value = true },
            contentAlignment = Alignment.Center,
        ) { Text("＋", color = appInk3, fontSize = 17.sp) }
    }

}
