/*
 * Home-tab month calendar. CalendarPage pages through months with a HorizontalPager of
 * CalendarGrid, which builds rows of DayCell under the WeekNames header; an expanded legend and
 * the day panel sit below. Cell looks come from AppState lookups (shiftOf, detailOf, typeOf)
 * turned into ShiftStyle by shiftStyleOf. Edits from DayPanel are written back through persist on
 * a copied state. Selection, panel state and page index live in MainActivity's persisted fields
 * and are mirrored there by effects, and WeekNames and CalendarGrid must use the same
 * weekStartMonday rule so headers line up with columns.
 */
package com.hz.roster.android

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayTag
import com.hz.roster.android.data.TodoDto
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/** 班次在日格里的样子：名字、淡底色、字色（见 [shiftInk]）、色条；没有班次为 null。 */
internal fun shiftStyleOf(state: AppState, code: String?): ShiftStyle? {
    // A null code gives no style, so the cell shows no shift block.
    if (code == null) return null
    val t = state.typeOf(code)
    // Falls back to a fixed grey when the code has no type or its color does not parse.
    val c = t?.let { parseHexColor(it.color) } ?: Color(0xFFC9C9C0)
    // The name falls back to the raw code, and the background is the color at 16% alpha.
    return ShiftStyle(t?.name ?: code, c.copy(alpha = 0.16f), shiftInk(c), c)
}

/** 图例：当月出现的班次和天数；点一个高亮它，再点取消（见 ExpandedLegend）。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Legend(state: AppState, viewDate: LocalDate, highlight: String?, onToggle: (String) -> Unit) {
    val ym = YearMonth.from(viewDate)
    // Counts days per shift code over the viewed month; days without a shift are skipped by
    // mapNotNull.
    val counts = (1..ym.lengthOfMonth()).mapNotNull { state.shiftOf(ym.atDay(it)) }.groupingBy { it }.eachCount()
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        counts.forEach { (code, n) ->
            val st = shiftStyleOf(state, code)!!
            // Only the highlighted chip takes its shift's tint; the others use the neutral chip
            // color.
            val on = highlight == code
            Row(
                Modifier.clip(RoundedCornerShape(7.dp)).background(if (on) st.bg else appChip)
                    .clickable { onToggle(code) }.padding(horizontal = 9.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(st.bar))
                Spacer(Modifier.width(5.dp))
                Text("${st.name} $n", fontSize = 11.5.sp, color = if (on) st.fg else appInk2)
            }
        }
    }
}

/** 一个日格：日期、节日/农历小字、主班次色块、第二班次、日志、标签角标。 */
@Composable
internal fun DayCell(
    day: Int, main: ShiftStyle?, second: ShiftStyle?, note: String?,
    today: Boolean, selected: Boolean, dim: Boolean, faded: Boolean,
    tag: DayTag?, label: DayLabelEx?,
    onClick: () -> Unit, onLongClick: () -> Unit, modifier: Modifier = Modifier,
) {
    // Clip comes before background and border so the selection tint follows the rounded corners.
    // Dim takes precedence over faded, so a faded adjacent-month day is drawn at 0.35.
    Column(
        modifier.height(64.dp).padding(1.5.dp).clip(RoundedCornerShape(8.dp))
            .background(if (selected) appBrand.copy(alpha = 0.10f) else Color.Transparent)
            .then(if (selected) Modifier.border(1.dp, appBrand, RoundedCornerShape(8.dp)) else Modifier)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .alpha(if (dim) 0.35f else if (faded) 0.3f else 1f)
            .padding(vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$day", fontSize = 13.sp, fontWeight = if (today) FontWeight.Bold else FontWeight.Normal,
                color = if (today) appBrand else appInk)
            // The corner badge shows the tag's short text on its own parsed color.
            tag?.let {
                Text(it.short, fontSize = 7.5.sp, color = Color.White, modifier = Modifier.padding(start = 2.dp)
                    .clip(RoundedCornerShape(3.dp)).background(parseHexColor(it.color)).padding(horizontal = 2.dp))
            }
        }
        // Holiday or lunar text from dayLabelExOf, limited to one line.
        label?.let { Text(it.text, fontSize = 8.5.sp, color = it.color, maxLines = 1) }
        main?.let {
            Text(it.name, fontSize = 10.sp, fontWeight = FontWeight.Medium, color = it.fg, maxLines = 1,
                modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(it.bg).padding(horizontal = 4.dp, vertical = 1.dp))
        }
        // The second shift is drawn as plain colored text, without a block.
        second?.let { Text(it.name, fontSize = 8.5.sp, color = it.fg, maxLines = 1) }
        // Long notes are cut to one line with an ellipsis.
        note?.let { Text(it, fontSize = 8.sp, color = appInk3, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/**
 * 月历格子（不含星期行）：[month] 所在月，按 weekStartMonday 排列，邻月日期按 showAdjacentMonth 淡显或留空。
 * [cursorDate]（没有时 [initialMarqueeDay]）画选中框；[highlight] 让别的班次变淡；[weekOf] 只画它所在的那一周。
 */
@Composable
internal fun CalendarGrid(
    state: AppState, month: LocalDate, todayDay: Int, initialMarqueeDay: Int?,
    onDayTap: (LocalDate) -> Unit, onDayLong: (LocalDate) -> Unit, cursorDate: LocalDate?,
    highlight: String? = null, weekOf: LocalDate? = null,
) {
    val first = month.withDayOfMonth(1)
    // Leading blank cells. Monday start maps Monday→0 and Sunday→6; Sunday start uses value % 7,
    // so Sunday→0. A month starting on Wednesday gets 2 or 3 leading cells respectively.
    val lead = if (state.weekStartMonday) first.dayOfWeek.value - 1 else first.dayOfWeek.value % 7
    // start is the first date shown in the grid, possibly in the previous month.
    val start = first.minusDays(lead.toLong())
    // cursorDate wins; otherwise initialMarqueeDay is read as a day of this month.
    val marked = cursorDate ?: initialMarqueeDay?.let { first.withDayOfMonth(it) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
        // Rounds up to whole weeks: 6 leading cells plus 31 days gives (6 + 31 + 6) / 7 = 6 rows.
        for (r in 0 until (lead + first.lengthOfMonth() + 6) / 7) {
            val rowStart = start.plusDays(r * 7L)
            // With weekOf set, only the row where rowStart ≤ weekOf < rowStart + 7 is drawn.
            if (weekOf == null || !weekOf.isBefore(rowStart) && weekOf.isBefore(rowStart.plusDays(7))) Row(Modifier.fillMaxWidth()) {
                for (c in 0 until 7) {
                    val d = rowStart.plusDays(c.toLong())
                    val inMonth = d.month == first.month
                    // A weighted Spacer of the same height keeps the seven columns aligned when
                    // adjacent days are hidden.
                    if (!inMonth && !state.showAdjacentMonth) Spacer(Modifier.weight(1f).height(64.dp))
                    else {
                        val code = state.shiftOf(d)
                        val detail = state.detailOf(d)
                        // Today is bolded only inside the month. When highlighting, days without a
                        // shift also fade because null ≠ highlight. Only the first extra code and
                        // the first tag are used, and an unknown tag id gives no badge.
                        DayCell(
                            d.dayOfMonth, shiftStyleOf(state, code),
                            if (state.showSecondShift) shiftStyleOf(state, detail?.extraCodes?.firstOrNull()) else null,
                            // 日志上日历：与日详情里「已显示到日历」的判断一致
                            detail?.note?.takeIf { it.isNotBlank() && (state.showSecondShift || state.noteOnCalendar == true) },
                            inMonth && d.dayOfMonth == todayDay, d == marked, !inMonth,
                            highlight != null && code != highlight,
                            detail?.tags?.firstOrNull()?.let { id -> state.dayTags.find { it.id == id } },
                            dayLabelExOf(d, state.showLunar, state.showHoliday),
                            { onDayTap(d) }, { onDayLong(d) }, Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/** 星期行，与 [CalendarGrid] 同样按 weekStartMonday 排列。 */
@Composable
internal fun WeekNames(state: AppState) {
    val labels = if (state.weekStartMonday) listOf("一", "二", "三", "四", "五", "六", "日")
        else listOf("日", "一", "二", "三", "四", "五", "六")
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp)) {
        // Weekend coloring matches on the label text, so it works for either week start.
        labels.forEach { w ->
            Text(w, color = if (w == "六" || w == "日") ThemePalette.weekendRed.copy(alpha = 0.75f) else appInk3,
                fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * 首页日历：月份翻页（第 1200 页是本月）、图例、点日期或上滑打开日详情（下滑收起）、长按月亮出彩蛋。
 * 选中日、是否展开日详情、页码存在 MainActivity 的 persisted* 里，切 Tab 回来不丢。
 */
@Composable
internal fun MainActivity.CalendarPage(
    focusDate: LocalDate?, onFocusDone: () -> Unit,
    moonScene: MutableState<MoonEgg.Scene?>,
    onOpenLog: (LocalDate) -> Unit, onOpenBatch: (LocalDate) -> Unit, onOpenMates: () -> Unit,
    onOpenTodo: (TodoDto) -> Unit, onDayLong: (LocalDate) -> Unit,
) {
    val today = LocalDate.now()
    // 2401 pages with the current month at page 1200 allow 1200 months either way. A negative
    // persistedPage means no saved page yet.
    val pagerState = rememberPagerState(if (persistedPage >= 0) persistedPage else 1200) { 2401 }
    val scope = rememberCoroutineScope()
    val collapsed = remember { mutableStateOf(persistedCollapsed) }
    val highlight = remember { mutableStateOf<String?>(null) }
    // Page 1201 is next month and page 1199 is last month.
    val viewMonth = YearMonth.from(today).plusMonths(pagerState.currentPage - 1200L)
    // Month offset relative to today's month; for example, viewing from March, a May date gives 2.
    fun offsetOf(d: LocalDate) = ChronoUnit.MONTHS.between(YearMonth.from(today), YearMonth.from(d)).toInt()

    // Runs once per persisted lifetime, so returning to the tab keeps the earlier selection.
    LaunchedEffect(Unit) {
        if (!persistedSelectedInit) { persistedSelected = today; persistedSelectedInit = true }
    }
    // Mirrors the page into MainActivity so it survives a tab switch.
    LaunchedEffect(pagerState.currentPage) { persistedPage = pagerState.currentPage }
    LaunchedEffect(collapsed.value) { persistedCollapsed = collapsed.value }
    // 从小组件/通知带来的日期：选中并展开，翻到那个月后清掉，免得回到首页再跳一次
    LaunchedEffect(focusDate) {
        focusDate?.let { d ->
            persistedSelected = d
            // collapsed = true is the state that shrinks the grid and shows the day panel.
            collapsed.value = true
            // Suspends until the scroll ends, so onFocusDone runs after the pager has reached the
            // month. A new focusDate restarts this effect.
            scrollToFocusMonth(pagerState, offsetOf(d))
            onFocusDone()
        }
    }

    // 月亮：点一下跳动；按住 600ms 记下见过月亮的日子并放出场景（场景按按下前的状态挑）
    val moonPress = remember { mutableFloatStateOf(0f) }
    // Set by the long-press path and checked by onTap, so a completed hold does not also pulse the
    // moon.
    val moonLongFired = remember { mutableStateOf(false) }
    val moonPulse = remember { Animatable(1f) }
    // pointerInput(Unit) is never restarted, so the gesture handler reads state through this
    // updated reference instead of the first composition's value.
    val current by rememberUpdatedState(state)

    // Read once per composition, so the grid, the week filter and the day panel all use the same
    // date.
    val sel = persistedSelected
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${viewMonth.year}年${viewMonth.monthValue}月", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = appInk)
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier.size(32.dp).graphicsLayer { scaleX = moonPulse.value; scaleY = moonPulse.value }
                    .drawBehind {
                        // The progress ring starts at the top (−90°) and sweeps 360 × press;
                        // nothing is drawn at 0.
                        if (moonPress.floatValue > 0f) drawArc(Color(0xFFE8C883), -90f, 360f * moonPress.floatValue, false, style = Stroke(2.dp.toPx()))
                    }
                    .pointerInput(Unit) {
                        // s is captured at press time, so the scene is chosen before persist
                        // writes eggMoonDate.
                        detectTapGestures(
                            onPress = {
                                val s = current
                                holdMoonPress(scope, moonLongFired,
                                    { persist(s.copy(eggMoonDate = LocalDate.now().toString())) },
                                    { moonScene.value = MoonEgg.sceneOf(s, LocalDate.now()) }, moonPress)
                            },
                            onTap = { if (!moonLongFired.value) scope.launch { pulseMoon(moonPulse) } },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) { Text("🌙", fontSize = 16.sp) }
            Spacer(Modifier.weight(1f))
            // Shown only while another month is on screen. It also resets the selection to today.
            if (viewMonth != YearMonth.from(today)) {
                Text("回到本月", fontSize = 12.sp, color = appBrand, modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable { persistedSelected = today; scope.launch { scrollToThisMonth(pagerState, 0) } }
                    .padding(horizontal = 8.dp, vertical = 6.dp))
                Spacer(Modifier.width(6.dp))
            }
            NavBtn({ scope.launch { scrollToPreviousPage(pagerState) } }) { ChevronLeftIcon() }
            Spacer(Modifier.width(6.dp))
            NavBtn({ scope.launch { scrollToNextPage(pagerState) } }) { ChevronRightIcon() }
        }
        WeekNames(state)
        HorizontalPager(
            pagerState,
            Modifier.fillMaxWidth().pointerInput(collapsed.value) {
                awaitEachGesture {
                    awaitSwipe(collapsed.value, { if (persistedSelected != null) collapsed.value = true }, { collapsed.value = false })
                }
            },
            verticalAlignment = Alignment.Top,
        ) { page ->
            val m = today.withDayOfMonth(1).plusMonths(page - 1200L)
            // Other months pass −1 as todayDay so no cell is bolded. weekOf is set only when the
            // panel is open, full month is not forced, and the selection lies in this page's
            // month; other pages still draw all their rows.
            CalendarGrid(
                state, m, if (YearMonth.from(m) == YearMonth.from(today)) today.dayOfMonth else -1, null,
                onDayTap = { d ->
                    persistedSelected = d
                    collapsed.value = true
                    // 点了邻月的日期就翻到那个月
                    if (d.month != m.month) scope.launch { scrollToTappedMonth(pagerState, offsetOf(d)) }
                },
                onDayLong = onDayLong, cursorDate = sel, highlight = highlight.value,
                weekOf = sel?.takeIf { collapsed.value && !state.expandFullMonth && YearMonth.from(it) == YearMonth.from(m) },
            )
        }
        // ExpandedLegend returns a composable lambda, which the trailing () invokes here.
        ExpandedLegend(state, viewMonth.atDay(1), collapsed, highlight)()
        // Empty-state card when there is no roster; its two actions are MainActivity methods.
        if (!state.hasData) {
            Column(
                Modifier.fillMaxWidth().padding(14.dp).clip(RoundedCornerShape(10.dp)).background(appCard).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("还没有排班", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = appInk)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("导入排班表", color = Color.White, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(appBrand).clickable { openPicker() }.padding(horizontal = 14.dp, vertical = 9.dp))
                    Text("先看看示例", color = appBrand, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(appChip).clickable { startDemo() }.padding(horizontal = 14.dp, vertical = 9.dp))
                }
            }
        }
        // The panel needs both the open state and a selected date.
        if (collapsed.value && sel != null) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp)) {
                // nightStreak counts consecutive days ending at sel whose shift name contains 夜,
                // up to 31. For example, night shifts on sel and the two days before, then a day
                // off, give 3. onSaveSwap replaces sel's swap, and a null result removes it.
                DayPanel(
                    state, sel,
                    onClose = { collapsed.value = false },
                    onGoToday = { persistedSelected = today; scope.launch { scrollBackToToday(pagerState, 0) } },
                    onOpenMates = onOpenMates,
                    onOpenTodo = onOpenTodo,
                    onOpenBatch = onOpenBatch,
                    nightStreak = (0L..30L).takeWhile { state.shiftOf(sel.minusDays(it))?.contains("夜") == true }.size,
                    onSetSecondVisible = { persist(state.copy(showSecondShift = it)) },
                    onSaveSwap = { r -> persist(state.copy(swaps = state.swaps.filterNot { it.date == sel.toString() } + listOfNotNull(r))) },
                    inheritedTodos = state.todosOn(sel).filter { it.second != sel }.map { (t, src) -> Triple(t, src, t.isDoneOn(sel)) },
                    onToggleInherited = { t, src, done ->
                        // 重复待办按日期记完成：在来源那天的待办里加/去掉这一天
                        persist(state.copy(details = state.details.map { d ->
                            if (d.date != src) d else d.copy(todos = d.todos.map {
                                if (it.id != t.id) it
                                else it.copy(doneDates = if (done) it.doneDates + sel.toString() else it.doneDates - sel.toString())
                            })
                        }))
                    },
                    onAddTag = { name -> persist(state.copy(dayTags = state.dayTags + DayTag.create(name, state.dayTags.size))) },
                    onOpenLog = { onOpenLog(sel) },
                    onSetNoteOnCalendar = { persist(state.copy(noteOnCalendar = it)) },
                ) { d ->
                    persist(state.putDetail(d))
                }
            }
        }
    }
}
