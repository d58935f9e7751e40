package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.layout.RowScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.MainActivity

// 双周表头（周一、周二…，可点）。
@Composable
internal fun RowScope.BiweekWeekNameContent(
    names: List<String>,
) {
            // Reads exactly names[0] to names[6], so names needs at least seven entries or this
            // throws; extras are ignored. defaultWeight gives each header an equal share of the
            // row.
            for (i in 0..6) {
                Text(
                    text = names[i],
                    modifier = GlanceModifier.clickable(actionStartActivity<MainActivity>()).defaultWeight(),
                    style = TextStyle(
                        color = ColorProvider(Ink3),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                )
            }
}
