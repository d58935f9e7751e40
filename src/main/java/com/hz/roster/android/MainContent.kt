/*
 * Routes the main screen: it picks the one page to show from the navigation values passed in, and
 * otherwise shows the four tabs with the bottom tab bar. Overlays, a toast and a loading veil are
 * stacked on top. Every change is written back through the paired setter or persisted through
 * persist(state…). The file also holds the to-do tab, the share-month page that records its card's
 * screen bounds for ShareCapture, and the me tab with its decoded avatar and page links.
 */
package com.hz.roster.android

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AlarmDto
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.CountdownDto
import com.hz.roster.android.data.DayDetail
import com.hz.roster.android.data.TodoDto
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * 主界面路由：有二级页（subPage）或日志/导图页时显示该页，否则是四个 Tab（日历 / 待办 / 统计 / 我的）；
 * 上面再叠彩蛋、toast 和加载圈。每个值都带着写回 setContent 里那个 remember 的 setter。
 * 页面的返回键走 onBackPressedDispatcher，由 MainActivity 的 BackHandler 按 pageParent 回父页。
 */
@Composable
internal fun MainActivity.mainContent(
    subPage: String, setSubPage: (String) -> Unit,
    tab: Int, setTab: (Int) -> Unit,
    enteredProfile: Boolean, setEnteredProfile: (Boolean) -> Unit,
    editingAlarm: AlarmDto?, setEditingAlarm: (AlarmDto?) -> Unit,
    shiftAlarmFrom: String, setShiftAlarmFrom: (String) -> Unit,
    shiftTypesFrom: String, setShiftTypesFrom: (String) -> Unit,
    cycleFrom: String, setCycleFrom: (String) -> Unit,
    payConfigFrom: String, setPayConfigFrom: (String) -> Unit,
    proPrompt: String, setProPrompt: (String) -> Unit,
    editingTodoId: String?, setEditingTodoId: (String?) -> Unit,
    shareYear: Int, setShareYear: (Int) -> Unit,
    shareMonthTarget: Int, setShareMonthTarget: (Int) -> Unit,
    manualForMate: String?, setManualForMate: (String?) -> Unit,
    manualStartDate: LocalDate, setManualStartDate: (LocalDate) -> Unit,
    imageForMate: String?, setImageForMate: (String?) -> Unit,
    showLogList: Boolean, setShowLogList: (Boolean) -> Unit,
    logDate: LocalDate?, setLogDate: (LocalDate?) -> Unit,
    eggFest: MutableState<FestivalEgg.Fest?>,
    yearReview: MutableState<YearReview.Stats?>,
    focusDate: LocalDate?, setFocusDate: (LocalDate?) -> Unit,
    mateAction: String, setMateAction: (String) -> Unit,
    mateNameInput: String, setMateNameInput: (String) -> Unit,
    askMateName: Boolean, setAskMateName: (Boolean) -> Unit,
    moonScene: MutableState<MoonEgg.Scene?>,
    lastTabTap: Long, setLastTabTap: (Long) -> Unit,
) {
    // Going back through the dispatcher means on-screen back buttons take the same path as the
    // system back key.
    val back = { onBackPressedDispatcher.onBackPressed() }
    Box(Modifier.fillMaxSize()) {
        // The first matching branch wins. An open log date outranks the log list, and both outrank
        // any subPage, so setting logDate while subPage is "settings" still shows the log page.
        when {
            // Saving starts from the existing detail for that date, or a new empty DayDetail, and
            // replaces only the note and the images. Closing clears logDate alone.
            logDate != null -> WorkLogPage(state, logDate, { note, images ->
                persist(state.putDetail((state.detailOf(logDate) ?: DayDetail(logDate.year, logDate.monthValue, logDate.dayOfMonth)).copy(note = note, logImages = images)))
            }, { setLogDate(null) })
            // Picking a date sets logDate, which outranks this branch. Closing the log therefore
            // lands back on the list, because showLogList is still true.
            showLogList -> WorkLogListPage(state, { setLogDate(it) }, { setShowLogList(false) })
            subPage == "daytags" -> DayTagPage(state, { persist(state.copy(dayTags = it)) }, back)
            subPage == "pay_config" -> PayConfigPage(state, back) { persist(state.copy(payConfig = it)) }
            subPage == "matecompare" -> MateComparePage(state, back)
            subPage == "diagnostics" -> DiagnosticPage(back)
            // The batch result is persisted before going back, so the previous page sees the saved
            // state.
            subPage == "batch_set" -> BatchSetPage(state, manualStartDate, back) { persist(it); back() }
            // A non-null imageForMate sends the screen to editPages whatever subPage holds.
            imageForMate != null || subPage in EDIT_PAGES -> editPages(subPage, setSubPage, manualForMate, setManualForMate,
                manualStartDate, imageForMate, setImageForMate, setShiftTypesFrom, setMateAction, setAskMateName)
            // When heading to the shift alarm page, the current subPage is stored as its return
            // target before switching.
            subPage == "settings_alarm" -> AlarmSettingsPage(state, { p ->
                // 按班次提醒返回时回到这里
                if (p == "shiftalarm") setShiftAlarmFrom(subPage)
                setSubPage(p)
            }, { persist(it) }, { requestNotificationPermission() }, { requestCalendarPermission() }, { exportToCalendar(it) }, back)
            subPage == "rules" -> RuleScreen(state, editingAlarm, setEditingAlarm, { persist(it) }, setProPrompt, back)
            subPage == "shiftalarm" -> ShiftAlarmPage(state, { persist(it) }, back)
            subPage == "dnd" -> DndPage(state, { persist(it) }, back)
            // Tested after the explicit page names above, so any name also matched by an earlier
            // branch never reaches settingsRoute.
            subPage in SETTINGS_PAGES -> settingsRoute(subPage, setSubPage, setPayConfigFrom, setShiftTypesFrom, setCycleFrom, setProPrompt)
            subPage == "todo_add" -> {
                // found pairs the to-do with its stored date, or is null when no to-do has
                // editingTodoId; null means a new to-do.
                val found = state.todoById(editingTodoId)
                // 草稿只活在这一页：离开就丢
                DisposableEffect(Unit) { onDispose { editingTodo = null } }
                // The form uses, in order, the unsaved draft, the stored to-do, or a fresh one
                // with a random id and empty text. The date is the stored one or today. Saving
                // writes under that date and returns to the tabs; deleting writes null for found's
                // id and date.
                TodoEditPage(editingTodo ?: found?.first ?: TodoDto(UUID.randomUUID().toString(), ""), found?.second ?: LocalDate.now(), found == null,
                    { editingTodo = it }, { d, t -> persist(state.putTodo(t.id, d, t)); setSubPage("") },
                    { persist(state.putTodo(found!!.first.id, found.second, null)); setSubPage("") }, back)
            }
            // If the id no longer matches a to-do, this branch renders nothing.
            subPage == "todo_detail" -> state.todoById(editingTodoId)?.let { (t, d) ->
                // 重复待办勾的是今天
                val on = if (t.isRepeating()) LocalDate.now() else d
                TodoDetailPage(t, d, on, { persist(state.toggleTodo(t.id, on)) }, { setSubPage("todo_add") }, back)
            }
            // Nothing renders while editingCountdown is null. Saving removes any countdown with
            // the same id and appends the saved one, so an edited countdown moves to the end of
            // the list.
            subPage == "countdown_add" || subPage == "countdown_edit" -> editingCountdown?.let { cd ->
                CountdownEditPage(cd, subPage == "countdown_add", { editingCountdown = it }, { saved ->
                    persist(state.copy(countdowns = state.countdowns.filterNot { it.id == saved.id } + saved))
                    // After adding, the screen returns to the tabs; after editing, it goes back to
                    // the detail page.
                    setSubPage(if (subPage == "countdown_add") "" else "countdown_detail")
                }, back)
            }
            subPage == "countdown_detail" -> editingCountdown?.let { cd ->
                CountdownDetailPage(state, cd, { setSubPage("countdown_edit") }, { shareText(state, cd) }, {
                    // Deletion filters out the countdown by id, persists, then goes back.
                    persist(state.copy(countdowns = state.countdowns.filterNot { it.id == cd.id })); back()
                }, back)
            }
            // A month change updates both share values together, and sharing uses whichever year
            // and month are current.
            subPage == "share" -> ShareMonthPage(state, shareYear, shareMonthTarget, { y, m -> setShareYear(y); setShareMonthTarget(m) }, { doShareImage(shareYear, shareMonthTarget) }, back)
            // 没有打开二级页：底部 Tab
            else -> Column(Modifier.fillMaxSize()) {
                // Only the page area takes the status-bar inset; the tab bar below takes the
                // navigation-bar inset.
                Box(Modifier.weight(1f).statusBarsPadding()) {
                    when (tab) {
                        0 -> CalendarPage(
                            focusDate, { setFocusDate(null) }, moonScene,
                            onOpenLog = { setLogDate(it) },
                            onOpenBatch = { setManualStartDate(it); setSubPage("batch_set") },
                            onOpenMates = { setSubPage("matecompare") },
                            onOpenTodo = { setEditingTodoId(it.id); setSubPage("todo_detail") },
                            onDayLong = { setManualStartDate(it); setSubPage("batch_set") },
                        )
                        1 -> TodoTab(
                            onAdd = { setEditingTodoId(null); setSubPage("todo_add") },
                            onOpen = { setEditingTodoId(it.id); setSubPage("todo_detail") },
                            onAddCountdown = { editingCountdown = CountdownDto(UUID.randomUUID().toString(), "", LocalDate.now().toString()); setSubPage("countdown_add") },
                            onOpenCountdown = { editingCountdown = it; setSubPage("countdown_detail") },
                        )
                        // Records the current subPage as the pay config's return target before
                        // opening it.
                        2 -> StatPage(state, { openPicker() }) { setPayConfigFrom(subPage); setSubPage("pay_config") }
                        else -> MeTab(
                            // 从 Tab 打开的页返回 Tab；手动排班是我自己的
                            { when (it) { "cycle" -> setCycleFrom(""); "shift" -> setShiftTypesFrom(""); "pay_config" -> setPayConfigFrom(""); "manual" -> setManualForMate(null) }; setSubPage(it) },
                            onOpenBatch = { setManualStartDate(LocalDate.now()); setSubPage("batch_set") },
                            onOpenLogs = { setShowLogList(true) },
                            onOpenShare = { setShareYear(state.rosterYear.takeIf { it > 0 } ?: LocalDate.now().year); setShareMonthTarget(state.rosterMonth.takeIf { it > 0 } ?: LocalDate.now().monthValue); setSubPage("share") },
                        )
                    }
                }
                Row(Modifier.fillMaxWidth().background(appCard).navigationBarsPadding()) {
                    listOf("日历", "待办", "统计", "我的").forEachIndexed { i, name ->
                        Text(name, color = if (tab == i) appBrand else appInk3, fontSize = 12.sp,
                            fontWeight = if (tab == i) FontWeight.SemiBold else FontWeight.Normal, textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f).clickable {
                                // lastTabTap is updated on every tab tap. A second "日历" tap within
                                // 500ms while already on that tab focuses today: taps at t and
                                // t+300 do, but taps 600ms apart do not.
                                val now = System.currentTimeMillis()
                                // 在首页再点一次「日历」（500ms 内）回到今天
                                if (i == 0 && tab == 0 && now - lastTabTap < 500) setFocusDate(LocalDate.now())
                                setLastTabTap(now)
                                // Entering the "我的" tab sets enteredProfile to true; nothing here
                                // sets it back.
                                if (i == 3) setEnteredProfile(true)
                                setTab(i)
                            }.padding(vertical = 12.dp))
                    }
                }
            }
        }

        // The layers after the page are drawn above it in this order, so the loading veil ends up
        // on top of everything.
        importLayer()
        eggFest.value?.let { FestivalEggOverlay(it) { eggFest.value = null } }
        // Closing the year review persists that review's year as a string in yearReviewShown.
        yearReview.value?.let { s -> YearReviewOverlay(s) { yearReview.value = null; persist(state.copy(yearReviewShown = s.year.toString())) } }
        moonScene.value?.let { MoonEggOverlay(it) { moonScene.value = null } }

        toast?.let { msg ->
            LaunchedEffect(msg) { delay(2000); toast = null }
            Text(msg, color = Color.White, fontSize = 13.sp, modifier = Modifier.align(Alignment.BottomCenter)
                .padding(bottom = 90.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xE6222222))
                .padding(horizontal = 14.dp, vertical = 9.dp))
        }
        // Dims the whole screen and centres a spinner; its pointerInput block takes pointer events
        // inside awaitPointerEventScope while loading is true.
        if (loading) {
            Box(
                Modifier.fillMaxSize().background(Color(0x33000000)).pointerInput(Unit) { awaitPointerEventScope { consumePointerEvents() } },
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = appBrand) }
        }
    }
}

@Composable
private fun TabTitle(title: String) {
    Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = appInk, modifier = Modifier.padding(16.dp))
}

/** 待办 Tab：各天详情里的待办，按日期排（重复待办看今天勾没勾）；下面是倒数日。 */
@Composable
private fun MainActivity.TodoTab(onAdd: () -> Unit, onOpen: (TodoDto) -> Unit, onAddCountdown: () -> Unit, onOpenCountdown: (CountdownDto) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TabTitle("待办")
            Spacer(Modifier.weight(1f))
            TodoChip("+ 新待办", false, onAdd)
            Spacer(Modifier.width(16.dp))
        }
        // Flattens every day's to-dos into (date, to-do) pairs sorted by date; the stable sort
        // keeps each day's own order.
        val items = state.details.flatMap { d -> d.todos.map { d.date to it } }.sortedBy { it.first }
        if (items.isEmpty()) Text("还没有待办", color = appInk3, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        items.forEach { (date, t) ->
            val on = if (t.isRepeating()) LocalDate.now() else date
            Row(Modifier.fillMaxWidth().clickable { onOpen(t) }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (t.isDoneOn(on)) "✓" else "○", color = appBrand, fontSize = 15.sp,
                    modifier = Modifier.width(28.dp).clickable { persist(state.toggleTodo(t.id, on)) })
                Text("${date.monthValue}/${date.dayOfMonth}", color = appInk3, fontSize = 12.sp, modifier = Modifier.width(48.dp))
                Text(t.text, color = if (t.isDoneOn(on)) appInk3 else appInk, fontSize = 14.sp,
                    textDecoration = if (t.isDoneOn(on)) TextDecoration.LineThrough else null)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TabTitle("倒数日")
            Spacer(Modifier.weight(1f))
            TodoChip("+ 倒数日", false, onAddCountdown)
            Spacer(Modifier.width(16.dp))
        }
        state.countdowns.forEach { cd ->
            Row(Modifier.fillMaxWidth().clickable { onOpenCountdown(cd) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(cd.title, color = appInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Days are counted from today each time the tab composes.
                Text(countdownText(cd.daysFrom(LocalDate.now())), color = appBrand, fontSize = 13.sp)
            }
        }
    }
}

/** 分享某月排班图（subPage "share"）：选月份，看这个月的卡片，生成后走系统分享。 */
@Composable
private fun ShareMonthPage(state: AppState, year: Int, month: Int, onMonth: (Int, Int) -> Unit, onShare: () -> Unit, onBack: () -> Unit) {
    // Built from the year and month the caller passes; the month must be 1 to 12.
    val ym = YearMonth.of(year, month)
    val view = LocalView.current
    // 分享时截取页上这张卡片；离开本页就清掉，doShareImage 回到自绘
    DisposableEffect(Unit) { onDispose { ShareCapture.view = null; ShareCapture.bounds = null } }
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding().navigationBarsPadding()) {
        PageTopBar("分享排班图", onBack)
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // YearMonth handles the year change: stepping back from January 2024 gives December
            // 2023.
            NavBtn({ ym.minusMonths(1).let { onMonth(it.year, it.monthValue) } }) { ChevronLeftIcon() }
            Text("$year 年 $month 月", color = appInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 18.dp))
            NavBtn({ ym.plusMonths(1).let { onMonth(it.year, it.monthValue) } }) { ChevronRightIcon() }
        }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // After each layout, stores this view and the card's bounds in root coordinates,
            // truncated to whole pixels, for the share capture.
            Column(Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(16.dp)).background(appCard).onGloballyPositioned { c ->
                val b = c.boundsInRoot()
                ShareCapture.view = view
                ShareCapture.bounds = android.graphics.Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())
            }.padding(vertical = 10.dp)) {
                Text("${state.myName.ifBlank { "我的排班" }} · $year 年 $month 月", color = appInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
                WeekNames(state)
                // The grid starts at the month's first day, and its tap callbacks do nothing, so
                // the card is display only.
                CalendarGrid(state, ym.atDay(1), -1, null, {}, {}, null)
            }
        }
        TodoButton("生成并分享", Modifier.padding(18.dp).fillMaxWidth(), appBrand, Color.White, onShare)
    }
}

/** 我的 Tab：头像、名字和已有页面的入口。 */
@Composable
private fun MainActivity.MeTab(open: (String) -> Unit, onOpenBatch: () -> Unit, onOpenLogs: () -> Unit, onOpenShare: () -> Unit) {
    @Composable
    fun link(title: String, onClick: () -> Unit) {
        Text(title, color = appInk, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(appCard).clickable { onClick() }.padding(horizontal = 14.dp, vertical = 13.dp))
        Spacer(Modifier.height(6.dp))
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        // 外观 › 头像存下的图（按长边约 256px 降采样解码；每次换头像覆盖同一个文件，按修改时间重读）
        val avatar = remember(state.avatarPath, File(state.avatarPath).lastModified()) {
            runCatching {
                // The first pass reads only the dimensions. The sample size is then the long side
                // divided by 256, at least 1: a 1024px image decodes at 256, and a 700px one at
                // 350.
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(state.avatarPath, it) }
                BitmapFactory.decodeFile(state.avatarPath, BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(o.outWidth, o.outHeight) / 256) })?.asImageBitmap()
            }.getOrNull()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            avatar?.let { Image(it, "头像", Modifier.padding(start = 16.dp).size(44.dp).clip(CircleShape), contentScale = ContentScale.Crop) }
            TabTitle(state.myName.ifBlank { "我的" })
        }
        SecTitle("排班")
        // The import link calls openPicker directly instead of setting a subPage.
        link("导入排班表") { openPicker() }
        link("同事") { open("mate") }
        link("同事对照") { open("matecompare") }
        link("批量排班") { onOpenBatch() }
        link("手动排班") { open("manual") }
        link("排班规律") { open("cycle") }
        link("班型管理") { open("shift") }
        link("工作日志", onOpenLogs)
        link("分享排班图", onOpenShare)
        SecTitle("设置")
        link("全部设置") { open("settings") }
        link("闹钟与提醒") { open("settings_alarm") }
        link("日期标签") { open("daytags") }
        link("工资与工时") { open("pay_config") }
        SecTitle("关于")
        link("诊断") { open("diagnostics") }
    }
}
