package com.hz.roster.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * 1201 pages with the origin in the middle leaves 600 steps each way. That is ±50 years in month
 * mode, ±150 years in quarter mode and ±600 years in year mode.
 */
private const val PAGE_COUNT = 1201
private const val PAGE_ORIGIN = 600   // 中心页，对应 base 所在的月/季/年

private val MonthNames = arrayOf(
    "一月", "二月", "三月", "四月", "五月", "六月",
    "七月", "八月", "九月", "十月", "十一月", "十二月",
)

@Composable
fun StatPage(
    state: AppState,
    onImport: () -> Unit,
    onOpenPayConfig: () -> Unit = {},
) {
    if (!state.hasData) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text("还没有数据", color = appInk, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Text("导入排班表后，这里会统计你的工时和班次分布", color = appInk2, fontSize = 13.5.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(26.dp))
            Box(
                Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(8.dp)).background(appBrand).clickable { onImport() },
                contentAlignment = Alignment.Center,
            ) { Text("导入排班表", color = Color.White, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold) }
        }
        return
    }

    // Out-of-range roster values fall back to the current year and month. This keeps LocalDate.of
    // from throwing on a month outside 1..12.
    val str = state.rosterYear.takeIf { it in 1970..3000 } ?: LocalDate.now().year
    val rsm = state.rosterMonth.takeIf { it in 1..12 } ?: LocalDate.now().monthValue
    val base = LocalDate.of(str, rsm, 1)

    var range by remember { mutableIntStateOf(0) } // 0月 1季 2年 3自定义
    // Keyed on state, so newly imported data resets the custom start to the first day of the
    // roster month.
    val customStartState = remember(state) { mutableStateOf(base) }
    val customStart by customStartState
    val customEndState = remember(state) { mutableStateOf(LocalDate.now()) }
    val customEnd by customEndState
    val ctx = LocalContext.current
    val pagerState = rememberPagerState(initialPage = PAGE_ORIGIN) { PAGE_COUNT }
    val scope = rememberCoroutineScope()
    // The page distance from the origin, counted in units of the selected range. For example, page
    // 602 is two months, quarters or years after base.
    val offset = pagerState.currentPage - PAGE_ORIGIN
    // 切换范围时回到中心页，并做一次淡入
    val rangeFade = remember { Animatable(1f) }
    // The same offset means a different span in each range. Jumping back to the origin makes
    // offset 0 point at base again, and the content starts at 0.55 alpha and fades in over 180 ms.
    LaunchedEffect(range) {
        pagerState.scrollToPage(PAGE_ORIGIN)
        rangeFade.snapTo(0.55f)
        rangeFade.animateTo(1f, tween(180, easing = FastOutSlowInEasing))
    }
    // 当前页对应的日期，用于标题显示
    val viewDate = when (range) {
        0 -> base.plusMonths(offset.toLong())
        // base is the first day of the roster month, not the first day of its quarter. With base
        // in May, offset 1 gives August and the label reads Q3.
        1 -> base.plusMonths((offset * 3).toLong())
        else -> base.plusYears(offset.toLong())
    }
    // 3 becomes "03" and 12 stays "12".
    val pad: (Int) -> String = { n -> if (n < 10) "0$n" else "$n" }
    val rangeLabel = when (range) {
        0 -> MonthNames[viewDate.monthValue - 1]
        // Months 1–3 map to Q1 and months 10–12 map to Q4. For example, May gives (5 - 1) / 3 + 1
        // = 2.
        1 -> "Q${(viewDate.monthValue - 1) / 3 + 1}"
        2 -> "${viewDate.year}年"
        else -> "${pad(customStart.monthValue)}.${pad(customStart.dayOfMonth)} – ${pad(customEnd.monthValue)}.${pad(customEnd.dayOfMonth)}"
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.padding(horizontal = 18.dp)) {
            Spacer(Modifier.height(8.dp))
            RangeSegmented(range) { range = it }
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    Modifier.let { if (range == 3) it.clickable { pickRange(ctx, customStartState, customEndState) } else it },
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        rangeLabel,
                        color = appInk,
                        fontSize = (if (range == 3) 22 else 26).sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = (-1).sp,
                    )
                    // In custom mode the label already holds both dates, so the year beside it is
                    // left out.
                    if (range != 3) {
                        Spacer(Modifier.width(7.dp))
                        Text(viewDate.year.toString(), color = appInk3, fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 4.dp))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    Box(
                        Modifier.clip(RoundedCornerShape(8.dp))
                            .background(if (range == 3) appBrand else appCard)
                            .clickable {
                                // Choosing the interval from another range switches to custom mode
                                // and opens the picker in the same tap.
                                if (range == 3) pickRange(ctx, customStartState, customEndState) else { range = 3; pickRange(ctx, customStartState, customEndState) }
                            }
                            .padding(horizontal = 11.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("区间", color = if (range == 3) Color.White else appInk2, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                    }
                    if (range != 3) {
                        NavBtn({ scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } }) { ChevronLeftIcon(15.dp, appInk2) }
                        NavBtn({ scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } }) { ChevronRightIcon(15.dp, appInk2) }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        // The alpha is read inside graphicsLayer, so each fade frame updates only the layer and
        // does not recompose the pager. clipToBounds keeps neighbouring pages from drawing outside
        // this area while a swipe is in progress.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).clipToBounds().graphicsLayer { alpha = rangeFade.value },
        ) { page ->
            StatsBody(
                state, base, range, page - PAGE_ORIGIN, customStart, customEnd,
                onOpenPayConfig,
            )
        }
    }

}
