/*
 * Draws the roster statistics screen: a month, quarter, year or custom-range switcher over a pager
 * of periods, and per period the cards for pay, a six-month trend, comparisons, total hours, a
 * shift-distribution donut and the detected shift cycle. StatPage takes a base month from the
 * roster's year and month and keeps the range mode and custom dates as state. It hands each pager
 * page its offset from the centre page, and StatsBody turns that offset into a period. StatsBody
 * then picks a compute function by mode. Each compute function walks dates through
 * AppState.shiftOf and typeOf and returns a MonthStats with buckets sorted by count and
 * work-streak figures. Changing the mode scrolls the pager back to the centre page, so offsets
 * always count from base in the current unit.
 */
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
import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import com.hz.roster.android.data.WorkPay
import java.util.Locale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.foundation.layout.fillMaxHeight
import java.time.temporal.ChronoUnit
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.shadow

/**
 * With 1201 pages and the centre at 600, the user can page 600 units either way from base; in
 * month mode that is fifty years each way.
 */
private const val PAGE_COUNT = 1201
/**
 * A page's offset is page - PAGE_ORIGIN, so page 600 is offset 0 and page 599 is offset -1.
 */
private const val PAGE_ORIGIN = 600   // 中心页，对应 base 所在的月/季/年

/**
 * Indexed by monthValue - 1 for the month-mode title, so January is index 0.
 */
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
    // With no data, only the empty prompt and the import button are shown, and the function
    // returns before any range or pager state is set up.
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

    // A roster year or month outside these ranges falls back to today's, e.g. a roster month of 0
    // becomes the current month; base is always day 1 of that month.
    val rosterY = state.rosterYear.takeIf { it in 1970..3000 } ?: LocalDate.now().year
    val rosterM = state.rosterMonth.takeIf { it in 1..12 } ?: LocalDate.now().monthValue
    val base = LocalDate.of(rosterY, rosterM, 1)

    // remember has no key here, so the mode survives a new AppState, unlike the custom dates
    // below.
    var range by remember { mutableIntStateOf(0) } // 0月 1季 2年 3自定义
    // Keyed on state, so a new AppState resets the start to base and the end to today. The
    // MutableState objects are kept so that pickRange can write into them directly.
    val customStartState = remember(state) { mutableStateOf(base) }
    val customStart by customStartState
    val customEndState = remember(state) { mutableStateOf(LocalDate.now()) }
    val customEnd by customEndState
    val ctx = LocalContext.current
    // The pager opens on the centre page, which is offset 0, the base period.
    val pagerState = rememberPagerState(initialPage = PAGE_ORIGIN) { PAGE_COUNT }
    val scope = rememberCoroutineScope()
    // Offset of the settled page, used only for the title; each pager page works out its own
    // offset.
    val offset = pagerState.currentPage - PAGE_ORIGIN
    // 切换范围时回到中心页，并做一次淡入
    val rangeFade = remember { Animatable(1f) }
    // Runs on the first composition and on every mode change. It jumps to the centre page without
    // animation, then drops alpha to 0.55 and eases it back to 1 over 180 ms. Without the jump,
    // switching from month to year while three pages ahead would show a year three years ahead.
    LaunchedEffect(range) {
        pagerState.scrollToPage(PAGE_ORIGIN)
        rangeFade.snapTo(0.55f)
        rangeFade.animateTo(1f, tween(180, easing = FastOutSlowInEasing))
    }
    // 当前页对应的日期，用于标题显示
    val viewDate = when (range) {
        // Quarter offsets step three months, e.g. base March with offset -2 gives September of the
        // previous year. Mode 3 lands in the year branch here, but its title uses the custom dates
        // instead.
        0 -> base.plusMonths(offset.toLong())
        1 -> base.plusMonths((offset * 3).toLong())
        else -> base.plusYears(offset.toLong())
    }
    // Pads to two digits, e.g. 3 becomes "03"; only the custom-range label uses it.
    val pad: (Int) -> String = { n -> if (n < 10) "0$n" else "$n" }
    // The custom label shows both dates as month.day with no year, e.g. "03.01 – 04.15".
    val rangeLabel = when (range) {
        0 -> MonthNames[viewDate.monthValue - 1]
        // Quarter from month as (m - 1) / 3 + 1, e.g. August: 7 / 3 = 2, plus 1 gives Q3.
        1 -> "Q${(viewDate.monthValue - 1) / 3 + 1}"
        2 -> "${viewDate.year}年"
        else -> "${pad(customStart.monthValue)}.${pad(customStart.dayOfMonth)} – ${pad(customEnd.monthValue)}.${pad(customEnd.dayOfMonth)}"
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.padding(horizontal = 18.dp)) {
            Spacer(Modifier.height(8.dp))
            // The segmented control offers only modes 0 to 2; mode 3 is reached only through the
            // range button.
            RangeSegmented(range) { range = it }
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // In custom mode tapping the title reopens the date pickers; in other modes the
                // modifier passes through unchanged.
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
                    // The year goes beside month, quarter and year titles; the custom label
                    // already carries its dates.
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
                                // From another mode this first sets range to 3, which also fires
                                // the reset effect, then opens the pickers; in custom mode it only
                                // reopens them.
                                if (range == 3) pickRange(ctx, customStartState, customEndState) else { range = 3; pickRange(ctx, customStartState, customEndState) }
                            }
                            .padding(horizontal = 11.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("区间", color = if (range == 3) Color.White else appInk2, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                    }
                    if (range != 3) {
                        // Each button animates one page back or forward. The call runs in the
                        // remembered scope because animateScrollToPage suspends. Both are hidden
                        // in custom mode.
                        NavBtn({ scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } }) { ChevronLeftIcon(15.dp, appInk2) }
                        NavBtn({ scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } }) { ChevronRightIcon(15.dp, appInk2) }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        // Each page computes its own period from page - PAGE_ORIGIN, so neighbouring pages show
        // neighbouring periods while swiping. The weight fills the height left below the header,
        // and the layer alpha follows rangeFade.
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

/**
 * One slice of the distribution: shift code, display name (the type's name, else the code), day
 * count and colour.
 */
private data class Bucket(val code: String, val name: String, val count: Int, val color: Color)

/** 当月统计。 */
private data class MonthStats(
    val totalHours: Double, val workDays: Int, val nightShifts: Int, val totalDays: Int,
    val buckets: List<Bucket>,
    /** 最长连班天数 */
    val maxStreak: Int = 0,
    /** 连班段数 */
    val streakCount: Int = 0,
)

private var MutableIntState.rangeValue: Int
    get() = intValue
    set(v) { intValue = v }
/**
 * Reads and writes the wrapped date; pickRange goes through this and customEndValue for every
 * access.
 */
private var MutableState<LocalDate>.customStartValue: LocalDate
    get() = value
    set(v) { value = v }
private var MutableState<LocalDate>.customEndValue: LocalDate
    get() = value
    set(v) { value = v }

// Asks for the start date first, then the end date; the end never ends up before the start.
private fun pickRange(ctx: Context, customStart: MutableState<LocalDate>, customEnd: MutableState<LocalDate>) {
    // DatePickerDialog months are zero-based, hence m + 1 here and monthValue - 1 when presetting.
    // The end dialog is created inside the start callback, so it opens only after a start is
    // chosen and is preset to the end as it stands after clamping.
    DatePickerDialog(ctx, { _, y, m, d ->
        val s0 = LocalDate.of(y, m + 1, d)
        customStart.customStartValue = s0
        // Pulling the end up to the new start before the second dialog opens keeps the pair
        // ordered even if that dialog is dismissed, e.g. start 10 May with end 2 May makes the end
        // 10 May.
        if (customEnd.customEndValue.isBefore(s0)) customEnd.customEndValue = s0
        DatePickerDialog(ctx, { _, y2, m2, d2 ->
            val e0 = LocalDate.of(y2, m2 + 1, d2)
            // An end chosen before the start is replaced by the start, so the range is at least
            // one day long.
            customEnd.customEndValue =
                if (e0.isBefore(customStart.customStartValue)) customStart.customStartValue else e0
        }, customEnd.customEndValue.year, customEnd.customEndValue.monthValue - 1,
            customEnd.customEndValue.dayOfMonth).apply { show() }
    }, customStart.customStartValue.year, customStart.customStartValue.monthValue - 1,
        customStart.customStartValue.dayOfMonth).apply {
        // The first dialog opens preset to the current start date.
        show()
    }
}

/**
 * Draws one pager page. The period comes from the page's own offset, not the settled page, so
 * pages mid-swipe show their own data. In custom mode the offset is ignored and every page shows
 * the same range.
 */
@Composable
private fun StatsBody(state: AppState, base: LocalDate, range: Int, offset: Int, customStart: LocalDate, customEnd: LocalDate, onOpenPayConfig: () -> Unit = {}) {
    // 月/季/年按 offset 推移；自定义区间取区间终点。
    val viewDate = when (range) {
        1 -> base.plusMonths((offset * 3).toLong())
        2 -> base.plusYears(offset.toLong())
        0 -> base.plusMonths(offset.toLong())
        else -> customEnd
    }
    // An empty string means no code is selected. The value is not keyed, so it lasts as long as
    // the page stays composed.
    var selCode by remember { mutableStateOf("") }   // 选中高亮的班次 code
    // Cached on state, period, mode and both custom dates, so plain recomposition and scrolling
    // back to a composed page do not walk every day again.
    val stats = remember(state, viewDate, range, customStart, customEnd) {
        // The quarter's first month is (m - 1) / 3 * 3 + 1, e.g. November: 10 / 3 = 3, times 3 is
        // 9, plus 1 gives October, so October to December.
        when (range) {
            // 季度从所在季度的首月开始算
            1 -> computeQuarterStats(state, viewDate.year, (viewDate.monthValue - 1) / 3 * 3 + 1)
            2 -> computeYearStats(state, viewDate.year)
            0 -> computeStats(state, viewDate.year, viewDate.monthValue)
            else -> computeRangeStats(state, customStart, customEnd)
        }
    }
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
    ) {
        Spacer(Modifier.height(8.dp))

        // 发薪卡只在月模式显示
        if (range == 0) {
            // PayCard gets this page's year and month and draws nothing when WorkPay reports no
            // days.
            PayCard(state, viewDate.year, viewDate.monthValue, onOpenPayConfig)
            Spacer(Modifier.height(12.dp))
        }
        // 自定义区间不显示趋势卡
        if (range != 3) {
            TrendCard(state, viewDate)
            Spacer(Modifier.height(12.dp))
        }
        // InsightCards draws both layouts itself. Custom mode compares against the span of equal
        // length just before it; the other modes compare the anchor month with the month before
        // and add year-to-date totals.
        InsightCards(state, viewDate, range, customStart, customEnd)
        Spacer(Modifier.height(12.dp))

        // 总工时卡
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(AppCard)
                .padding(20.dp)
        ) {
            Text("总工时", fontSize = 12.sp, color = AppInk3)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    formatHours(stats.totalHours),
                    fontSize = 40.sp, fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-1.8).sp, color = AppInk
                )
                Spacer(Modifier.width(5.dp))
                Text("小时", fontSize = 14.sp, color = AppInk2, modifier = Modifier.padding(bottom = 7.dp))
            }
            Spacer(Modifier.height(4.dp))
            // The average divides by workDays, which counts only days whose type has a duration,
            // e.g. 160 h over 20 days gives 8; the guard avoids dividing by zero.
            Text(
                if (stats.workDays > 0) "共 ${stats.workDays} 天出勤 · 日均 ${formatHours(stats.totalHours / stats.workDays)} 小时" else "本月没有计入工时的班次",
                fontSize = 12.sp, color = AppInk2
            )
        }

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MiniStat("出勤", stats.workDays.toString(), "天", Modifier.weight(1f))
            MiniStat("夜班", stats.nightShifts.toString(), "次", Modifier.weight(1f))
            // totalDays counts only days that have a code, so rest here means coded days whose
            // type has no duration; days without any code are not counted. The clamp keeps the
            // result from going below zero.
            MiniStat("休息", maxOf(stats.totalDays - stats.workDays, 0).toString(), "天", Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both streak figures come from computeStreak over the whole period, not summed per
            // month.
            MiniStat("最长连班", stats.maxStreak.toString(), "天", Modifier.weight(1f))
            MiniStat("连班段", stats.streakCount.toString(), "次", Modifier.weight(1f))
        }

        Spacer(Modifier.height(18.dp))
        Text("班次分布", fontSize = 12.sp, color = AppInk3, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(AppCard)
                .padding(20.dp)
        ) {
            // Empty when no day in the period has a counted code.
            if (stats.buckets.isEmpty()) {
                Text("本月没有排班记录", fontSize = 13.sp, color = AppInk3)
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(contentAlignment = Alignment.Center) {
                        // The Box centres the day count over the donut's hole.
                        Donut(stats, selCode)
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("${stats.totalDays}", fontSize = 21.sp, fontWeight = FontWeight.SemiBold, color = AppInk)
                            Text("天", fontSize = 10.sp, color = AppInk3)
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // Tapping a row selects its code, which Donut uses to dim the other arcs;
                        // tapping the selected row again clears it.
                        stats.buckets.forEach { b ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(
                                        if (selCode == b.code) AppChip else Color.Transparent
                                    )
                                    .clickable { selCode = if (selCode == b.code) "" else b.code }
                                    .padding(horizontal = 6.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(b.color))
                                Spacer(Modifier.width(8.dp))
                                Text(b.name, fontSize = 12.sp, color = AppInk2, modifier = Modifier.weight(1f))
                                Text("${b.count} 天", fontSize = 12.sp, color = AppInk, fontWeight = FontWeight.Medium)
                                // Share is count over totalDays, cut to a whole number by toInt,
                                // e.g. 7 of 30 days is 23.3, shown as 23%. totalDays is floored at
                                // 1, so the division can never be by zero.
                                Text(
                                    " · ${(100f * b.count / stats.totalDays.coerceAtLeast(1)).toInt()}%",
                                    fontSize = 11.sp, color = AppInk3, modifier = Modifier.width(46.dp),
                                    textAlign = TextAlign.End
                                )
                            }
                        }
                    }
                }
            }
        }

        // 排班规律反馈
        state.cycle?.let { cycle ->
            Spacer(Modifier.height(14.dp))
            // Shown only when the state carries a cycle; describe and percent come from that
            // object.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(AppCard)
                    .padding(16.dp)
            ) {
                Text("排班规律", fontSize = 12.sp, color = AppInk3)
                Spacer(Modifier.height(6.dp))
                Text(cycle.describe(), fontSize = 14.sp, color = AppInk, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                // 年月超出合理范围时回退到当前年月
                val rosterY = if (state.rosterYear in 1970..3000) state.rosterYear else LocalDate.now().year
                val rosterM = if (state.rosterMonth in 1..12) state.rosterMonth else LocalDate.now().monthValue
                // Shows the roster's own year and month, whatever period this page shows.
                Text(
                    "依据 ${rosterY} 年 ${rosterM} 月的数据识别，吻合 ${cycle.percent()}%",
                    fontSize = 11.5.sp,
                    color = AppInk3
                )
            }
        }

        Spacer(Modifier.height(96.dp))   // 底部留白
    }
}

// The small stat tile
// and the donut chart that draws one arc per bucket.

@Composable
private fun MiniStat(label: String, value: String, unit: String, modifier: Modifier) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(appCard)
            .padding(horizontal = 14.dp, vertical = 15.dp)
    ) {
        // Value and unit share a bottom-aligned row; the unit's bottom padding lifts it toward the
        // larger value's baseline.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            Text(text = value, color = appInk, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.8).sp)
            Spacer(Modifier.width(3.dp))
            Text(text = unit, color = appInk3, fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp))
        }
        Spacer(Modifier.height(3.dp))
        Text(text = label, color = appInk3, fontSize = 11.sp)
    }
}

/** Donut: one rounded arc per bucket, sized by its share of the month's total. */
@Composable
private fun Donut(stats: MonthStats, selCode: String = "") {
    // Sum of bucket counts, floored at 1; each sweep is a share of 360°, e.g. counts 15, 10 and 5
    // give 180°, 120° and 60°.
    val total = stats.buckets.sumOf { it.count }.coerceAtLeast(1)
    Canvas(Modifier.size(126.dp)) {
        val stroke = 19.dp.toPx()
        // Inset by half the stroke plus 2 dp so the 19 dp stroke stays inside the 126 dp canvas.
        val inset = stroke / 2f + 2.dp.toPx()
        // Compose measures angles clockwise from three o'clock, so -90° starts the first arc at
        // twelve o'clock.
        var start = -90f
        for (b in stats.buckets) {
            val sweep = b.count.toFloat() / total * 360f
            // With a code selected, every other segment is dimmed.
            val seen = selCode.isEmpty() || selCode == b.code
            // Each arc starts 1.6° late and is 3.2° shorter, which leaves a gap between neighbours
            // for the round caps. The sweep is floored at 1° so tiny buckets still show, e.g. a 2°
            // share draws as 1°.
            drawArc(
                color = b.color.copy(alpha = if (seen) 1f else 0.22f),
                startAngle = start + 1.6f,
                sweepAngle = (sweep - 3.2f).coerceAtLeast(1f),
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - inset * 2, size.height - inset * 2),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // Advances by the full share, not the drawn sweep, so the gaps stay the same on both
            // sides of each arc.
            start += sweep
        }
    }
}

// Statistics helpers of the stat screen. They format hours and compute month,
// date-range, quarter and year totals, bucket lists and work streaks from the
// shift data in the app state.

private fun formatHours(h: Double): String =
    if (h % 1.0 == 0.0) h.toInt().toString() else "%.1f".format(Locale.US, h)

/**
 * Walks each day of the month. A day with no code, or one marked dayOff in detailOf, is skipped
 * completely and adds to no count. Hours are summed as minutes and divided back by 60 at the end.
 */
private fun computeStats(state: AppState, year: Int, month: Int): MonthStats {
    // lengthOfMonth accounts for leap years, e.g. February 2024 gives 29.
    val days = LocalDate.of(year, month, 1).lengthOfMonth()
    var minutesTotal = 0.0
    var hoursDays = 0
    var nightShifts = 0
    val byCode = mutableMapOf<String, Int>()

    for (d in 1..days) {
        val date = LocalDate.of(year, month, d)
        val code = state.shiftOf(date) ?: continue
        if (state.detailOf(date)?.dayOff == true) continue
        // Every counted code goes into the distribution, even when its type has no duration.
        byCode[code] = (byCode[code] ?: 0) + 1
        val t = state.typeOf(code)
        // Only a type with durationMinutes adds hours and a work day. The hours come from
        // WorkPay.shiftHours with the configured break and the day's half flag.
        if (t?.durationMinutes != null) {
            // Honour half-day sessions.
            val half = state.days.firstOrNull { it.year == year && it.month == month && it.day == d }?.half ?: false
            minutesTotal += (WorkPay.shiftHours(t, state.payConfig.breakMinutes, half) * 60)
            hoursDays++
        }
        // A night shift is any code containing 夜, whatever its duration.
        if (code.contains("夜")) nightShifts++
    }

    // Buckets are sorted by count, highest first. An unknown type falls back to the code as name
    // and to a fixed hex colour.
    val buckets = byCode.entries
        .sortedByDescending { it.value }
        .map { (code, count) ->
            val t = state.typeOf(code)
            Bucket(code, t?.name ?: code, count, parseHexColor(t?.color ?: "#C9C9C0"))
        }
    val monthStart = LocalDate.of(year, month, 1)
    val monthEnd = LocalDate.of(year, month, days)
    val (maxStreak, streakCount) = computeStreak(state, monthStart, monthEnd)
    // totalDays is the sum of bucket counts, so it counts only coded days that were not skipped.
    return MonthStats(minutesTotal / 60.0, hoursDays, nightShifts, byCode.values.sum(), buckets, maxStreak, streakCount)
}

/** Same as computeStats but for an arbitrary date range. */
private fun computeRangeStats(state: AppState, start: LocalDate, end: LocalDate): MonthStats {
    var minutesTotal = 0.0
    var hoursDays = 0
    var nightShifts = 0
    val byCode = mutableMapOf<String, Int>()
    var d = start
    // Both ends are included; a start after the end gives an empty MonthStats. Unlike
    // computeStats, null or empty codes are skipped, and detailOf's dayOff flag is not checked, so
    // such days are counted here.
    while (!d.isAfter(end)) {
        val code = state.shiftOf(d)
        if (!code.isNullOrEmpty()) {
            byCode[code] = (byCode[code] ?: 0) + 1
            val t = state.typeOf(code)
            if (t?.durationMinutes != null) {
                // Half-day lookup matches state.days entries on the date's year, month and day
                // fields.
                val half = state.days.firstOrNull { it.year == d.year && it.month == d.monthValue && it.day == d.dayOfMonth }?.half ?: false
                minutesTotal += (WorkPay.shiftHours(t, state.payConfig.breakMinutes, half) * 60)
                hoursDays++
            }
            if (code.contains("夜")) nightShifts++
        }
        d = d.plusDays(1)
    }
    val buckets = byCode.entries
        .sortedByDescending { it.value }
        .map { (code, count) ->
            val t = state.typeOf(code)
            Bucket(code, t?.name ?: code, count, parseHexColor(t?.color ?: "#C9C9C0"))
        }
    val (maxStreak, streakCount) = computeStreak(state, start, end)
    return MonthStats(minutesTotal / 60.0, hoursDays, nightShifts, byCode.values.sum(), buckets, maxStreak, streakCount)
}

/** Returns (longest consecutive work-day streak, number of streaks ≥ 2). */
private fun computeStreak(state: AppState, from: LocalDate, until: LocalDate): Pair<Int, Int> {
    // cur is the run of work days in progress, max the longest run seen, and count the finished
    // runs of two days or more.
    var cur = 0; var max = 0; var count = 0
    var d = from
    while (!d.isAfter(until)) {
        // A work day is one whose code maps to a type with a duration; a missing code or unknown
        // type breaks the streak.
        val isWork = state.shiftOf(d)?.let { state.typeOf(it)?.durationMinutes != null } == true
        if (isWork) {
            cur++
            if (cur > max) max = cur
        } else {
            // A run is counted when a non-work day ends it and it is at least two days long, e.g.
            // W W R W R gives max 2 and count 1.
            if (cur >= 2) count++
            cur = 0
        }
        d = d.plusDays(1)
    }
    // Counts a run that lasts to the final day, e.g. W W R W W W gives max 3 and count 2.
    if (cur >= 2) count++
    return max to count
}

/** Sum of computeStats across 3 months starting from startMonth of year. */
private fun computeQuarterStats(state: AppState, year: Int, startMonth: Int): MonthStats {
    // Starts from zeros; maxStreak and streakCount keep their defaults until the final copy
    // replaces them.
    var acc = MonthStats(0.0, 0, 0, 0, emptyList())
    val allBuckets = mutableMapOf<String, Int>()
    // coerceAtMost(12) caps the end month; StatsBody passes start months 1, 4, 7 or 10, whose ends
    // are 3, 6, 9 and 12.
    for (m in startMonth..(startMonth + 2).coerceAtMost(12)) {
        val s = computeStats(state, year, m)
        acc = acc.copy(
            totalHours = acc.totalHours + s.totalHours,
            workDays = acc.workDays + s.workDays,
            nightShifts = acc.nightShifts + s.nightShifts,
            totalDays = acc.totalDays + s.totalDays,
        )
        // Bucket counts are merged by code across the months, then re-sorted below.
        for (b in s.buckets) allBuckets[b.code] = (allBuckets[b.code] ?: 0) + b.count
    }
    val buckets = allBuckets.entries.sortedByDescending { it.value }.map { (code, count) ->
        val t = state.typeOf(code)
        Bucket(code, t?.name ?: code, count, parseHexColor(t?.color ?: "#C9C9C0"))
    }
    val qStart = LocalDate.of(year, startMonth, 1)
    // Last day of the end month is day 1 plus lengthOfMonth - 1, e.g. 1 September plus 29 gives 30
    // September.
    val qEnd = LocalDate.of(year, (startMonth + 2).coerceAtMost(12), 1).let {
        it.plusDays((it.lengthOfMonth() - 1).toLong())
    }
    // Streaks run over the whole quarter, so a run crossing a month boundary counts once instead
    // of being split.
    val (qs, qn) = computeStreak(state, qStart, qEnd)
    return acc.copy(buckets = buckets, maxStreak = qs, streakCount = qn)
}

/** Compute full-year aggregate across 12 months. */
private fun computeYearStats(state: AppState, year: Int): MonthStats {
    // Sums the twelve monthly results the same way as the quarter, then works out streaks across 1
    // January to 31 December.
    var acc = MonthStats(0.0, 0, 0, 0, emptyList())
    val allBuckets = mutableMapOf<String, Int>()
    for (m in 1..12) {
        val s = computeStats(state, year, m)
        acc = acc.copy(
            totalHours = acc.totalHours + s.totalHours,
            workDays = acc.workDays + s.workDays,
            nightShifts = acc.nightShifts + s.nightShifts,
            totalDays = acc.totalDays + s.totalDays,
        )
        for (b in s.buckets) allBuckets[b.code] = (allBuckets[b.code] ?: 0) + b.count
    }
    val buckets = allBuckets.entries.sortedByDescending { it.value }.map { (code, count) ->
        val t = state.typeOf(code)
        Bucket(code, t?.name ?: code, count, parseHexColor(t?.color ?: "#C9C9C0"))
    }
    val ystart = LocalDate.of(year, 1, 1)
    val yend = LocalDate.of(year, 12, 31)
    val (ys, yn) = computeStreak(state, ystart, yend)
    return acc.copy(buckets = buckets, maxStreak = ys, streakCount = yn)
}

/**
 * Builds six points, oldest first, ending at the anchor's month. Each point is a full computeStats
 * for that month, cached on state and anchor.
 */
@Composable
private fun TrendCard(state: AppState, anchor: LocalDate) {
    // 近 6 个月(含选中月)工时趋势,迷你柱状
    val points = remember(state, anchor) {
        (5 downTo 0).map { back ->
            val d = anchor.withDayOfMonth(1).minusMonths(back.toLong())
            val st = computeStats(state, d.year, d.monthValue)
            Triple(d, st.totalHours, st.nightShifts)
        }
    }
    // Bars scale to the highest month. The floor of 1 h keeps an all-zero series from dividing by
    // zero.
    val maxHours = (points.maxOfOrNull { it.second } ?: 0.0).coerceAtLeast(1.0)
    // The average includes empty months, e.g. 0, 0, 120, 150, 160 and 170 give 100.
    val avg = points.map { it.second }.average()

    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).padding(16.dp)) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("近 6 个月工时", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = appInk)
            Spacer(Modifier.weight(1f))
            Text("月均 ${avg.toInt()} h", fontSize = 11.5.sp, color = appInk3)
        }
        Spacer(Modifier.height(14.dp))
        Canvas(modifier = Modifier.fillMaxWidth().height(96.dp)) {
            val n = points.size
            // The gap is width / (n * 6), and the bars share what is left after n + 1 gaps; at 360
            // px with six bars the gap is 10 and each bar is (360 - 70) / 6, about 48.3 px.
            val gap = size.width / (n * 6f)
            val barW = (size.width - gap * (n + 1)) / n
            points.forEachIndexed { i, p ->
                val v = p.second
                // A month with no hours draws no bar but keeps its slot, so the bars stay under
                // their labels.
                if (v <= 0) return@forEachIndexed
                // Heights scale into the canvas height minus 18 px, and bottoms sit 14 px above
                // the canvas bottom; the highest month gets top = 4.
                val h = (v / maxHours * (size.height - 18f)).toFloat()
                val left = gap + i * (barW + gap)
                val top = size.height - h - 14f
                // The last bar, the anchor month, is full colour; the earlier ones are faded to
                // 28% alpha.
                drawRoundRect(
                    color = if (i == n - 1) appBrand else appBrand.copy(alpha = 0.28f),
                    topLeft = Offset(left, top),
                    size = Size(barW, h.coerceAtLeast(2f)),
                    cornerRadius = CornerRadius(4f, 4f)
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights give each label a sixth of the width, centred under its bar slot.
            points.forEachIndexed { i, p ->
                Text(
                    "${p.first.monthValue}月", modifier = Modifier.weight(1f),
                    color = if (i == points.size - 1) appBrand else appInk3, fontSize = 10.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "最深色为当月 · 柱高按这 6 个月里的最高工时等比缩放",
            color = appInk3, fontSize = 10.5.sp
        )
    }
}

/* ===== 洞察卡片（自定义：跟前值区间对比 / 年至今累计） ===== */

private fun restDaysOf(state: AppState, month: LocalDate): Int {
    // Rest is month length minus workDays, so days with no code count as rest here, unlike the
    // rest tile in StatsBody.
    val first = month.withDayOfMonth(1)
    return first.lengthOfMonth() - computeStats(state, first.year, first.monthValue).workDays
}

/**
 * Both zero or below gives "—", a previous value of zero gives "新增", and otherwise a signed change
 * cut toward zero, e.g. 90 vs 80 gives +12% and 70 vs 80 gives -12%.
 */
private fun pctText(cur: Double, prev: Double): String = when {
    prev <= 0 && cur <= 0 -> "—"
    prev <= 0 -> "新增"
    else -> "${((cur - prev) / prev * 100).let { (if (it >= 0) "+" else "") + it.toInt() }}%"
}

@Composable
private fun InsightCards(state: AppState, anchor: LocalDate, range: Int, customStart: LocalDate, customEnd: LocalDate) {
    if (range == 3) {
        // Inclusive length, e.g. 1 to 15 May: 14 days between, plus 1 gives 15. The previous span
        // ends the day before the start and is just as long, here 16 to 30 April.
        val days = ChronoUnit.DAYS.between(customStart, customEnd).toInt() + 1
        val prevEnd = customStart.minusDays(1)
        val prevStart = prevEnd.minusDays((days - 1).toLong())
        val cur = remember(state, customStart, customEnd) { computeRangeStats(state, customStart, customEnd) }
        val prev = remember(state, prevStart, prevEnd) { computeRangeStats(state, prevStart, prevEnd) }
        // Rest counts every day in the range whose type lacks a duration, including days with no
        // code.
        val curRest = restDaysInRange(state, customStart, customEnd)
        val prevRest = restDaysInRange(state, prevStart, prevEnd)
        val weekendWork = weekendWorkInRange(state, customStart, customEnd)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
                Text("比上一段", color = appInk3, fontSize = 12.sp)
                Spacer(Modifier.height(2.dp))
                Text("前 $days 天 vs 之前 $days 天", color = appInk3, fontSize = 10.sp)
                Spacer(Modifier.height(9.dp))
                CompareRow("工时", "${cur.totalHours.toInt()}h", pctText(cur.totalHours, prev.totalHours))
                Spacer(Modifier.height(7.dp))
                CompareRow("夜班", "${cur.nightShifts}次", pctText(cur.nightShifts.toDouble(), prev.nightShifts.toDouble()))
                Spacer(Modifier.height(7.dp))
                CompareRow("休息", "${curRest}天", pctText(curRest.toDouble(), prevRest.toDouble()))
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
                Text("这段时间", color = appInk3, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // Average per calendar day divides by the span length, which is at least 1 because
                // pickRange keeps the end on or after the start.
                CompareRow("天数", "$days 天", "日均 ${if (days > 0) String.format("%.1f", cur.totalHours / days) else "0"}h")
                Spacer(Modifier.height(7.dp))
                CompareRow("出勤日均", "${if (cur.workDays > 0) String.format("%.1f", cur.totalHours / cur.workDays) else "0"} 小时", "")
                Spacer(Modifier.height(7.dp))
                CompareRow("周末上班", "$weekendWork 天", "")
            }
        }
        Spacer(Modifier.height(10.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
            Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))) {
                // Compose needs positive weights, so each side is floored at 0.1; a zero side
                // shrinks to a sliver instead of failing.
                Box(Modifier.weight(cur.workDays.toFloat().coerceAtLeast(0.1f)).fillMaxHeight().background(appBrand))
                Box(Modifier.weight(curRest.toFloat().coerceAtLeast(0.1f)).fillMaxHeight().background(appInk3.copy(alpha = .22f)))
            }
            Spacer(Modifier.height(7.dp))
            Row(Modifier.fillMaxWidth()) {
                Text("出勤 ${cur.workDays} 天", color = appInk2, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text("休息 ${curRest} 天", color = appInk3, fontSize = 11.sp)
            }
        }
        return
    }
    // In month, quarter and year modes the cards compare the anchor's month with the month before
    // it, whatever the mode.
    val cur = remember(state, anchor) { computeStats(state, anchor.year, anchor.monthValue) }
    val prevDate = remember(anchor) { anchor.withDayOfMonth(1).minusMonths(1) }
    val prev = remember(state, prevDate) { computeStats(state, prevDate.year, prevDate.monthValue) }
    // 年至今累计
    val yearSum = remember(state, anchor) {
        var h = 0.0; var n = 0; var r = 0
        for (m in 1..anchor.monthValue) {
            val st = computeStats(state, anchor.year, m)
            if (st.workDays > 0) { h += st.totalHours; n += st.nightShifts; r += restDaysOf(state, LocalDate.of(anchor.year, m, 1)) }
        }
        Triple(h, n, r)
    }
    // 周末上班天数
    val weekendWork = remember(state, anchor) {
        var c = 0
        val len = LocalDate.of(anchor.year, anchor.monthValue, 1).lengthOfMonth()
        for (d in 1..len) {
            val date = LocalDate.of(anchor.year, anchor.monthValue, d)
            val dow = date.dayOfWeek.value
            if (dow == 6 || dow == 7) {
                val code = state.shiftOf(date)
                if (code != null && !code.contains("休")) c++
            }
        }
        c
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
            Text("比上月", color = appInk3, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            CompareRow("工时", "${cur.totalHours.toInt()}h", pctText(cur.totalHours, prev.totalHours))
            Spacer(Modifier.height(7.dp))
            CompareRow("夜班", "${cur.nightShifts}次", pctText(cur.nightShifts.toDouble(), prev.nightShifts.toDouble()))
            Spacer(Modifier.height(7.dp))
            // Rest days are worked out on each recomposition rather than cached.
            val curRest = restDaysOf(state, anchor)
            val prevRest = restDaysOf(state, prevDate)
            CompareRow("休息", "${curRest}天", pctText(curRest.toDouble(), prevRest.toDouble()))
            Spacer(Modifier.height(7.dp))
            CompareRow("日均", "${if (cur.workDays > 0) String.format("%.1f", cur.totalHours / cur.workDays) else "0"}h", "")
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(appCard).padding(14.dp)) {
            Text("${anchor.year} 年至今",  color = appInk3, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            CompareRow("工时", "${yearSum.first.toInt()}h", "")
            Spacer(Modifier.height(7.dp))
            CompareRow("夜班", "${yearSum.second}次", "")
            Spacer(Modifier.height(7.dp))
            CompareRow("休息", "${yearSum.third}天", "")
            Spacer(Modifier.height(7.dp))
            CompareRow("周末上班", "$weekendWork 天", "")
        }
    }
}

/**
 * Counts days in the inclusive range whose code is missing or whose type has no duration.
 */
private fun restDaysInRange(st: AppState, start: LocalDate, end: LocalDate): Int {
    var n = 0; var d = start
    while (!d.isAfter(end)) { if (st.shiftOf(d)?.let { st.typeOf(it) }?.durationMinutes == null) n++; d = d.plusDays(1) }
    return n
}

/**
 * Same weekend rule as in month mode: Saturday or Sunday with a code not containing 休.
 */
private fun weekendWorkInRange(st: AppState, start: LocalDate, end: LocalDate): Int {
    var n = 0; var d = start
    while (!d.isAfter(end)) {
        val dow = d.dayOfWeek.value
        if (dow == 6 || dow == 7) {
            val name = st.shiftOf(d)
            if (name != null && !name.contains("休")) n++
        }
        d = d.plusDays(1)
    }
    return n
}

@Composable
private fun CompareRow(label: String, value: String, delta: String) {
    // A delta starting with "+" is drawn in appDanger and one starting with "-" in a fixed colour;
    // "新增", "—" and other text stay neutral.
    val good = delta.startsWith("+"); val bad = delta.startsWith("-")
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 11.5.sp, color = appInk2); Spacer(Modifier.weight(1f))
        Text(value, fontSize = 11.5.sp, color = appInk, fontWeight = FontWeight.Medium)
        if (delta.isNotEmpty()) { Spacer(Modifier.width(6.dp))
            Text(delta, fontSize = 10.5.sp, color = when { good -> appDanger; bad -> Color(0xFF2C7A5F); else -> appInk3 }) }
    }
}

// A single pay line: colour dot, name, hours and an optional amount.
@Composable
private fun PayLine(name: String, hours: Double, pay: Double?, color: Color) {
    // The amount is left out when pay is null. "¥%,.0f" groups thousands and rounds to whole
    // units, e.g. 12345.6 gives ¥12,346.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(5.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        Text(name, color = appInk2, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text("${formatHours(hours)}h", color = appInk3, fontSize = 12.sp)
        if (pay != null) {
            Spacer(Modifier.width(12.dp))
            Text("¥%,.0f".format(pay), color = appInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

// Maps a leave type code to its display label.
private fun leaveName(t: String) = when (t) {
    "annual" -> "年假"; "sick" -> "病假"; "personal" -> "事假"; "comp" -> "调休"; else -> "请假"
}

/**
 * Three equal segments; a sliding indicator marks the selected one.
 */
@Composable
private fun RangeSegmented(range: Int, onChange: (Int) -> Unit) {
    val labels = listOf("月", "季", "年")
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(32.dp)
            .clip(RoundedCornerShape(9.dp)).background(ThemePalette.chip).padding(2.dp)
    ) {
        // Each segment is a third of the width, and the indicator moves by itemW times the mode,
        // clamped to 0..2.
        val itemW = maxWidth / labels.size
        // The indicator snaps into place on first composition and animates afterwards.
        val segFirst = remember { mutableStateOf(true) }
        val offsetX by animateDpAsState(
            targetValue = itemW * range.coerceIn(0, labels.size - 1),
            animationSpec = if (segFirst.value) snap() else tween(220),
            label = "seg",
        )
        LaunchedEffect(Unit) { segFirst.value = false }
        // The indicator is hidden in custom mode, since no segment stands for it.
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

// ── 工资 ─────────────────────────────────────────────────────────

@Composable
private fun PayCard(state: AppState, year: Int, month: Int, onOpenConfig: () -> Unit = {}) {
    // Month breakdown from WorkPay.monthly, cached on state, year and month.
    val cfg = state.payConfig
    // 按月汇总工时与收入
    val sum = remember(state, year, month) { WorkPay.monthly(state, year, month) }
    // 没有任何有班日 → 不展示工资卡
    if (sum.days.isEmpty()) return
    // Positive means hours beyond the standard once holiday hours are taken out, e.g. 180 total,
    // 16 holiday and 168 standard give -4, shown as 4 h still to go.
    val over = sum.totalHours - sum.holidayHours - sum.standardHours

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(appCard).padding(16.dp),
    ) {
        // 标题行：右侧按是否设过时薪标注口径（预估 / 只统计工时）+ 设置入口
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("工时与收入", color = appInk, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text(if (cfg.hasRate) "预估" else "只统计工时", color = appInk3, fontSize = 10.5.sp)
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier.clip(RoundedCornerShape(6.dp)).background(appChip)
                    .clickable { onOpenConfig() }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) { Text("设置", color = appInk2, fontSize = 10.5.sp) }
        }
        Spacer(Modifier.height(12.dp))
        // 两个平级 KPI：总工时 · 预估收入
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(formatHours(sum.totalHours), color = appInk, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(3.dp))
                    Text("h", color = appInk3, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
                }
                Text("总工时", color = appInk3, fontSize = 11.sp)
            }
            Column(Modifier.weight(1f)) {
                if (cfg.hasRate) {
                    // 高亮数字为基础工资（正常 + 加班 + 法定）；有补贴时另列含补贴合计与餐补 / 夜班拆分。
                    val basePay = sum.regularPay + sum.overtimePay + sum.holidayPay
                    // Extras are night or meal pay; when either is above zero, the subtotal and
                    // its split are listed under the base figure.
                    val hasExtras = sum.nightPay > 0 || sum.mealPay > 0
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("¥", color = appInk2, fontSize = 14.sp, modifier = Modifier.padding(bottom = 3.dp))
                        Text(
                            "%,.0f".format(basePay),
                            color = appBrand, fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Text(if (hasExtras) "工资（工时 + 加班）" else "预估收入", color = appInk3, fontSize = 11.sp)
                    if (hasExtras) {
                        Spacer(Modifier.height(5.dp))
                        Text("含补贴 ¥%,.0f".format(sum.totalPay), color = appInk, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text("餐补 ¥%,.0f · 夜班 ¥%,.0f".format(sum.mealPay, sum.nightPay), color = appInk3, fontSize = 10.sp)
                    }
                } else {
                    // 未设时薪：只统计工时，不算收入。
                    Text("未设置时薪", color = appInk3, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("设置后可预估收入", color = appInk3, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // 总工时 vs 标准工时线（正常工时 = 总工时 − 法定，对 standardHours）
        val ratio = if (sum.standardHours > 0) ((sum.totalHours - sum.holidayHours) / sum.standardHours).toFloat().coerceIn(0f, 1f) else 0f
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(appInk3.copy(alpha = 0.15f))) {
            Box(
                Modifier.fillMaxWidth(ratio).height(6.dp).clip(RoundedCornerShape(3.dp))
                    .background(if (over > 0) appBrand else appInk3.copy(alpha = 0.45f)),
            )
        }
        Spacer(Modifier.height(6.dp))
        // The over-standard line names the overtime multiplier; the other branch shows the
        // shortfall as a positive number.
        val overLine = if (over > 0) "标准 ${formatHours(sum.standardHours)}h · 已超 ${formatHours(over)}h（按 ${cfg.otMultiplier} 倍计）"
                    else "标准 ${formatHours(sum.standardHours)}h · 还差 ${formatHours(-over)}h"
        Text(overLine, color = if (over > 0) appBrand else appInk3, fontSize = 10.5.sp)

        // 该月分解 —— 仅在有加班 / 法定 / 夜班 / 假期时出现；否则只剩上面的 KPI + 进度条。
        val hasMoreInfo = sum.overtimeHours > 0 || sum.holidayHours > 0 || sum.nightHours > 0 ||
            sum.leaveDays > 0
        // The breakdown appears only with overtime, holiday, night or leave figures; otherwise the
        // card ends after the progress bar.
        if (hasMoreInfo) {
        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(appChip))
        Spacer(Modifier.height(12.dp))
        // 正常工时
        if (sum.regularHours > 0) PayLine("正常", sum.regularHours, if (cfg.hasRate) sum.regularPay else null, appInk2)
        if (sum.overtimeHours > 0) PayLine("加班 ×${cfg.otMultiplier}", sum.overtimeHours, if (cfg.hasRate) sum.overtimePay else null, appBrand)
        if (sum.holidayHours > 0) PayLine("法定 ×${cfg.holidayMultiplier}", sum.holidayHours, if (cfg.hasRate) sum.holidayPay else null, Color(0xFFD4A017))
        // The night line shows whenever a night rate is set, even with zero night hours.
        if (cfg.nightExtraPerHour > 0) {
            PayLine("夜班 ${formatHours(cfg.nightExtraPerHour)}元/h", sum.nightHours, if (cfg.hasRate) sum.nightPay else null, appInk2)
        }
        // 餐补 —— 按班次计
        if (cfg.mealPerShift > 0 && sum.mealShifts > 0) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(5.dp).clip(CircleShape).background(Color(0xFF3E9E7A)))
                Spacer(Modifier.width(8.dp))
                Text("餐补 ${sum.mealShifts} 班 × ¥${formatHours(cfg.mealPerShift)}", modifier = Modifier.weight(1f), color = appInk2, fontSize = 12.sp)
                Text("¥%,.0f".format(sum.mealPay), color = appInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
        // 请假：不计工时，逐条列出日期、假别和该天的钱数。
        if (sum.leaveDays > 0) {
            // Leave hours carry no amount here; each leave day follows on its own line, with its
            // amount or "不发" when its pay is zero.
            PayLine("请假 ${sum.leaveDays} 天（不计工时）", sum.leaveHours, null, appInk3)
            sum.days.filter { it.isLeave }.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(start = 13.dp, top = 3.dp, bottom = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${d.date.monthValue}/${d.date.dayOfMonth}", color = appInk3, fontSize = 11.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        leaveName(d.leaveType), modifier = Modifier.weight(1f),
                        color = if (d.leavePay > 0) appInk2 else appInk3, fontSize = 11.sp,
                    )
                    Text(
                        if (d.leavePay > 0) "¥%,.0f".format(d.leavePay) else "不发",
                        color = if (d.leavePay > 0) appInk2 else appInk3, fontSize = 11.sp,
                    )
                }
            }
            // 请假扣款合计，仅在设了时薪时显示。
            if (cfg.hasRate && sum.leaveDeduction > 0) {
                Row(Modifier.fillMaxWidth().padding(start = 13.dp, top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("请假合计扣款", modifier = Modifier.weight(1f), color = appInk3, fontSize = 11.sp)
                    Text("−¥%,.0f".format(sum.leaveDeduction), color = appDanger, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        }   // ── 分解 ──
    }
}
