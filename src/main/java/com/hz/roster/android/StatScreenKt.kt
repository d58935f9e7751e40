package com.hz.roster.android

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter

@Composable
private fun RangeSegmented(range: Int, onChange: (Int) -> Unit) {
    val labels = listOf("月", "季", "年")
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(32.dp)
            .clip(RoundedCornerShape(9.dp)).background(ThemePalette.chip).padding(2.dp)
    ) {
        // Each segment gets a third of the width left after the 2dp padding; with 300dp left, each
        // is 100dp and range 2 puts the indicator at 200dp.
        val itemW = maxWidth / labels.size
        // The indicator snaps into place on first composition and animates afterwards.
        val segFirst = remember { mutableStateOf(true) }
        val offsetX by animateDpAsState(
            targetValue = itemW * range.coerceIn(0, labels.size - 1),
            animationSpec = if (segFirst.value) snap() else tween(220),
            label = "seg",
        )
        // This runs once after the first composition, so only later range changes use the 220ms
        // tween.
        LaunchedEffect(Unit) { segFirst.value = false }
        // A range of 3 or more hides the indicator, while the offset above is clamped so the
        // target never leaves the bar.
        if (range < labels.size) {
            Box(
                Modifier.offset(x = offsetX).width(itemW).fillMaxHeight()
                    .shadow(2.dp, RoundedCornerShape(7.dp), clip = false)
                    .clip(RoundedCornerShape(7.dp)).background(appCard),
            )
        }
        Row(Modifier.fillMaxSize()) {
            labels.forEachIndexed { i, label ->
                Box(Modifier.weight(1f).fillMaxHeight().clickable { onChange(i) }, contentAlignment = Alignment.Center) {
                    Text(
                        label,
                        fontSize = 12.5.sp,
                        fontWeight = if (range == i) FontWeight.Medium else FontWeight.Normal,
                        color = if (range == i) appInk else appInk3,
                    )
                }
            }
        }
    }
}

@Composable
private fun PlanTile(plan: BackupPlan, users: List<User>, exporting: Boolean, onExport: () -> Unit) {
    // Null when the plan has no owner or no user matches that employee id, in which case "—" is
    // shown.
    val by = plan.ownerEmpId?.let { id -> users.find { it.employeeId == id }?.name }
    // Only the exact status "VOID" counts as void; every other status is shown as 执行中.
    val void = plan.status == "VOID"
    val base = if (void) T.appCard2 else T.statCard
    // Alpha comes after background and border, so it dims the tile's content but not its frame.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
            .background(base).border(1.dp, T.appLine, RoundedCornerShape(13.dp)).padding(13.dp)
            .alpha(if (void) 0.6f else 1f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (void) T.appInk4 else T.brand)
                    .padding(horizontal = 9.dp, vertical = 3.dp),
            ) {
                // Pads to three digits: plan 7 shows as "#007", while 1234 stays "#1234".
                Text("#${plan.planNumber.toString().padStart(3, '0')}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.weight(1f))
            Text(if (void) "作废" else "执行中", fontSize = 11.sp,
                color = if (void) T.appInk4 else BrandFit)
        }
        Spacer(Modifier.height(6.dp))
        Text("${plan.startDate.toLong().toShortTime()} – ${plan.endDate.toLong().toShortTime()}", fontSize = 11.sp, color = T.appInk3, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(4.dp))
        Text(
            "发布 " + plan.createdAt.toLong().format(DateTimeFormatter.ofPattern("MM/dd HH:mm")) + " · by " + (by ?: "—") + " · v1",
            fontSize = 10.sp, color = T.appInk4,
        )
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier
                .fillMaxWidth().clip(RoundedCornerShape(6.dp))
                .clickable(enabled = !exporting) { onExport() }
                .padding(vertical = 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (exporting) "导出中…" else "导出 JSON  ↓", fontSize = 12.sp, color = AmberTxt, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}
