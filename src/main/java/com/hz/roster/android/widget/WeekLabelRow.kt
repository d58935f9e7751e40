package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.layout.RowScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.MainActivity

// ── 星期标签 ──
private class WeekLabelRow(
    private val names: List<String>,
) {
    @Composable
    fun RowScope.Content() {
        // The range is fixed at 0..6, so names needs at least seven entries. Fewer throws, and any
        // extras are ignored.
        for (i in 0..6) {
            // Equal weights give each label a seventh of the width. A tap opens MainActivity with
            // no parameters.
            Text(
                names[i],
                GlanceModifier.clickable(
                    actionStartActivity<MainActivity>(actionParametersOf())
                ).defaultWeight(),
                style = TextStyle(
                    color = ColorProvider(Ink3), fontSize = 9.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                ),
            )
        }
    }
}
