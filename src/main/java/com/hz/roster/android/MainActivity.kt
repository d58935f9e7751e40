/*
 * Hosts the app's whole Compose UI and keeps the one `AppState` that every screen reads, loading
 * it from `AppStore` in `onCreate` and holding it, with dialog, import and launch flags, as
 * Compose mutable state. Most changes go through `persist`, which stores the state, refreshes the
 * home-screen widgets on a background thread and reschedules alarms on an IO coroutine. A
 * spreadsheet import runs `openPicker` → `importRoster` (parsing on IO) → review or
 * `proceedImport` → same-month overwrite check → `continueImport` → `finishImport`, which merges
 * the days and remembers the chosen person under a layout fingerprint. Widget refreshes from
 * `persist`, `onResume`, `onPause` and `onStop` all pass through one `Mutex`, so they queue rather
 * than overlap. Intent extras set `…OnLaunch` fields, which `LaunchedEffect`s inside `setContent`
 * turn into tab or sub-page changes and then clear.
 */
package com.hz.roster.android

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.lifecycleScope
import com.hz.roster.CellSheet
import com.hz.roster.Lunar
import com.hz.roster.ParsedPerson
import com.hz.roster.android.alarm.AlarmScheduler
import com.hz.roster.android.data.AlarmDto
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.CountdownDto
import com.hz.roster.android.data.CycleDto
import com.hz.roster.android.data.Diagnostics
import com.hz.roster.android.data.ImportProfileDto
import com.hz.roster.android.data.ShiftDayDto
import com.hz.roster.android.data.ShiftTypeDto
import com.hz.roster.android.data.TodoDto
import com.hz.roster.android.share.CountdownSharer
import com.hz.roster.android.share.RosterSharer
import com.hz.roster.android.widget.BiweekRvProvider
import com.hz.roster.android.widget.CountdownWidgetReceiver
import com.hz.roster.android.widget.LogCountdownRv
import com.hz.roster.android.widget.MonthWidgetReceiver
import com.hz.roster.android.widget.RosterWidget
import com.hz.roster.android.widget.RvWidgets
import com.hz.roster.android.widget.TodayWidgetReceiver
import com.hz.roster.android.widget.TodoRvProvider
import com.hz.roster.android.widget.WeekWidgetReceiver
import com.hz.roster.android.widget.WidgetRefreshWorker
import com.hz.roster.android.widget.WorkLogWidgetReceiver
import com.hz.roster.android.widget.scheduleWidgetDayTick
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private var lastWidgetRefreshAt = 0L
    /**
     * Set during composition to a lambda that fills the composable's `proPrompt`; until
     * `setContent` has run it is null, so `openPicker`'s `?.invoke` shows nothing.
     */
    private var showProPrompt: ((String) -> Unit)? = null

    /**
     * Compose-observed, so each assignment recomposes every screen that reads it; it stays
     * `AppState.EMPTY` only until `onCreate` loads the stored state.
     */
    internal var state: AppState by mutableStateOf(AppState.EMPTY)
    /**
     * True while a backup restore, a spreadsheet parse or a state build is running; each of those
     * flows sets it back to false on success and on failure.
     */
    internal var loading: Boolean by mutableStateOf(false)
    internal var toast: String? by mutableStateOf(null)

    /**
     * A cancelled pick gives a null uri and is ignored; the file copy runs on IO and only the
     * resulting state change returns to Main.
     */
    internal val pickAvatarLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) lifecycleScope.launch(Dispatchers.IO) { pickAvatar(uri) }
    }

    /**
     * Filled by `checkEggs`; while non-null the celebration overlay is drawn above everything, and
     * the overlay's finish callback sets it back to null.
     */
    private var celebrate: String? by mutableStateOf(null)
    internal var pending: AppStore.ParsedRoster? by mutableStateOf(null)   // 待确认的导入预览
    internal var pendingPerson: com.hz.roster.ParsedPerson? by mutableStateOf(null) // 待确认人员
    internal var pendingRoster: AppStore.ParsedRoster? by mutableStateOf(null)      // 占位设置导入的预览
    internal var showConflict: Boolean by mutableStateOf(false)            // 覆盖二次确认
    internal var conflictHold: AppStore.ParsedRoster? by mutableStateOf(null)
    /**
     * `finishImport` only checks for the value "merge"; null or any other value replaces the
     * month. It is reset to null after each successful import.
     */
    internal var importChoice: String? by mutableStateOf(null)             // null 无弹窗
    internal var importReport: List<String>? by mutableStateOf(null)       // 替换后的通俗变更说明
    /**
     * Read by `finishImport` to build mate entries from the same roster; `continueImport` fills it
     * from a saved import profile, and it is cleared once the import is stored.
     */
    internal var pendingSaveMates: Set<String>? by mutableStateOf(null)    // 待填表名的「另存为」所选同事
    /**
     * When non-null and bulk mode is off, `importRoster` skips the review sheet and
     * `proceedImport` looks this name up in the roster; it is cleared only after a match.
     */
    internal var pendingMateName: String? by mutableStateOf(null)          // 输入的同事姓名
    internal var editingCountdown: CountdownDto? by mutableStateOf(null)   // 编辑倒数日的草稿
    internal var editingTodo: TodoDto? by mutableStateOf(null)             // 编辑待办的草稿
    internal var selDateForPage: LocalDate? by mutableStateOf(null)        // 传给首页的日期
    internal var openTodoOnLaunch: Boolean by mutableStateOf(false)        // 启动时打开待办页
    /**
     * The launch fields below are written by `onCreate` and `onNewIntent`, and `LaunchedEffect`s
     * keyed on them consume each one and reset it to null.
     */
    internal var openDateOnLaunch: LocalDate? by mutableStateOf(null)
    internal var openTodoIdOnLaunch: String? by mutableStateOf(null)
    internal var editTodoIdOnLaunch: String? by mutableStateOf(null)
    internal var openLogOnLaunch: LocalDate? by mutableStateOf(null)
    internal var openCountdownOnLaunch: String? by mutableStateOf(null)

    /** 分享倒数日文本，分享失败时静默忽略。 */
    internal fun shareText(state: AppState, cd: CountdownDto) {
        // The day count is taken against today's date at the moment of sharing, so the same
        // countdown shares different text on different days.
        val text = "「${cd.title}」${countdownText(cd.daysFrom(LocalDate.now()))}（目标日期 ${cd.targetDate}）"
        runCatching {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(send, "分享倒数日"))
        }
    }

    /**
     * 系统“动画时长”缩放（开发者选项）。0 = 用户关了动画。
     */
    internal var animScale: Float by mutableStateOf(1f)
        /**
         * Only `refreshAnimScale` writes it, from `onCreate` and `onResume`, so a change made in
         * developer options while the app was in the background is picked up on return.
         */
        private set

    /** 读取 animator_duration_scale，读取失败时按 1 处理。 */
    private fun refreshAnimScale() {
        // The fallback of 1 covers both a missing setting (the default argument) and a read that
        // throws (`getOrDefault`).
        animScale = runCatching {
            Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f)
    }

    // 日历页上次选中日期、是否收起、页码
    internal var persistedSelected: LocalDate? by mutableStateOf(null)
    internal var persistedSelectedInit: Boolean by mutableStateOf(false)
    internal var persistedCollapsed: Boolean by mutableStateOf(false)
    internal var persistedPage: Int by mutableStateOf(-1)

    /**
     * Set by `importRoster` whenever a parsed roster is not sent straight to `proceedImport`.
     */
    internal var reviewRoster: AppStore.ParsedRoster? by mutableStateOf(null)  // 当前查看的历史班表
    /**
     * While true, `proceedImport` only stores the parsed roster in `bulkRoster` and skips the
     * single-person flow.
     */
    internal var mateBulkMode: Boolean by mutableStateOf(false)          // 同事表名匹配：批量模式
    internal var bulkRoster: AppStore.ParsedRoster? by mutableStateOf(null)    // 同事批量匹配项
    /**
     * Filled when parsing fails with `AppStore.NeedAnnotate`, carrying the sheets that need manual
     * marking instead of showing an error toast.
     */
    internal var annotateSheets by mutableStateOf<List<CellSheet>?>(null)

    // ── 设置动作 ──
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importRoster(uri)
    }

    /**
     * `exportBackup` supplies the suggested file name; the user picks the location and `doExport`
     * writes to it.
     */
    private val exportDoc = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) doExport(uri)
    }

    private val importDoc = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) doRestore(uri)
    }

    /**
     * The grant result is not used; reminders simply post or fail according to whatever the user
     * chose.
     */
    private val notifPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    /**
     * The mirror is switched on only when every requested permission is granted; an empty result
     * map, such as from a cancelled request, counts as a denial and turns `calendarMirror` back
     * off through `persist`.
     */
    private val calendarPerm = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.isNotEmpty() && r.values.all { it }) {
            // The sync runs on a plain thread inside `runCatching`, so a calendar error neither
            // blocks the UI nor reaches the user; the toast shows at once, without waiting for the
            // thread.
            Thread { runCatching { CalendarExport.syncMirror(this, state) } }.start()
            toast = "已开启日历兜底提醒"
        } else persist(state.copy(calendarMirror = false)) .also { toast = "没有日历权限，兜底提醒没开成" }
    }
    /**
     * 选图导入：选中后保存为本地 theme-bg.jpg，并切换到自定义皮肤。
     */
    internal val themeImagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The copy runs in the result callback on the main thread; only on success do the
            // theme id and the fixed image name get stored.
            val ok = AppStore.saveThemeImage(this, uri)
            if (ok) {
                persist(state.copy(themeId = "custom", themeImage = "theme-bg.jpg"))
                toast = "皮肤已更新"
            } else {
                toast = "图片读取失败"
            }
        }
    }

    // Reads the launch options carried by the new intent; dates that fail to parse become null.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // `setIntent` makes later `intent` reads see this intent rather than the one that first
        // started the activity.
        setIntent(intent)
        // This only ever switches the flag on; the `LaunchedEffect` that opens the to-do tab is
        // what switches it off again.
        if (intent.action == "com.hz.roster.OPEN_TODO") {
            openTodoOnLaunch = true
        }
        // Unlike `onCreate`, each field is overwritten here, so an extra that is missing or holds
        // a bad date clears any value still waiting to be consumed.
        openDateOnLaunch = intent.getStringExtra("open_date")
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        openTodoIdOnLaunch = intent.getStringExtra("toggle_todo_id")
        editTodoIdOnLaunch = intent.getStringExtra("edit_todo_id")
        openLogOnLaunch = intent.getStringExtra("open_log_date")
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        openCountdownOnLaunch = intent.getStringExtra("open_countdown_id")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the system night setting is known this early; the user's own light/dark choice is
        // applied later in the `SideEffect` inside `setContent`.
        val darkBoot = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // 首帧就用与系统一致的深浅色
        ThemePalette.apply(darkBoot)
        // 窗口底色跟主题背景
        runCatching {
            // Painting the window in the palette colour before the first Compose frame avoids a
            // flash of the default window colour; any failure is ignored.
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(ThemePalette.bg.toArgb()))
        }
        runCatching {
            val ctl = WindowCompat.getInsetsController(window, window.decorView)
            ctl.isAppearanceLightStatusBars = !darkBoot  // 深色模式用浅色状态栏字
            ctl.isAppearanceLightNavigationBars = !darkBoot  // 深色背景的导航栏用浅图标
            // The status bar colour is set only here, while the icon contrast is updated again in
            // the `SideEffect` whenever dark mode changes.
            window.statusBarColor = ThemePalette.bg.toArgb()
        }

        // Loaded after the window styling but before anything that reads `state`: the egg check,
        // the permission request, alarm scheduling and the UI.
        state = AppStore.load(this)

        // 冷启动从通知点进来
        if (intent?.action == "com.hz.roster.OPEN_TODO") {
            openTodoOnLaunch = true
        }
        // In a cold start only extras that are present and parse as dates are assigned; a bad date
        // leaves the field null.
        intent?.getStringExtra("open_date")?.let { iso ->
            runCatching { java.time.LocalDate.parse(iso) }.getOrNull()?.let { openDateOnLaunch = it }
        }
        intent?.getStringExtra("toggle_todo_id")?.let { openTodoIdOnLaunch = it }
        intent?.getStringExtra("edit_todo_id")?.let { editTodoIdOnLaunch = it }
        intent?.getStringExtra("open_log_date")?.let { iso ->
            runCatching { java.time.LocalDate.parse(iso) }.getOrNull()?.let { openLogOnLaunch = it }
        }
        intent?.getStringExtra("open_countdown_id")?.let { openCountdownOnLaunch = it }

        refreshAnimScale()

        // `checkEggs` may call `persist`; wrapping it keeps a failure there from aborting
        // `onCreate`.
        runCatching { checkEggs() }

        // 建通知渠道
        com.hz.roster.android.alarm.Notifier.ensureChannel(this)
        // 开启排班推送提醒时申请通知权限
        if (state.pushShiftAlert) requestNotificationPermission()

        // 有排班数据时在 IO 线程重建全部闹钟
        if (state.hasData) {
            // The coroutine uses `state` as loaded above; since `lifecycleScope` is used, it is
            // cancelled if the activity is destroyed first.
            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                runCatching { com.hz.roster.android.alarm.AlarmScheduler.rescheduleAll(this@MainActivity, state) }
            }
        }
        // 小组件的 6 小时定时刷新（KEEP，已排上就沿用）
        WidgetRefreshWorker.ensureScheduled(this)

        // The `remember` values below live only as long as this composition; together with their
        // setters they are handed to `mainContent`, which drives navigation.
        setContent {
            // Tab 1 is the one the to-do launch action switches to.
            var tab by remember { mutableIntStateOf(0) } // 0 为首页
            val eggFest = remember { mutableStateOf<FestivalEgg.Fest?>(null) }
            val moonScene = remember { mutableStateOf<MoonEgg.Scene?>(null) }
            val yearReview = remember { mutableStateOf<YearReview.Stats?>(null) }
            var lastTabTap by remember { mutableLongStateOf(0L) }
            var editingAlarm by remember { mutableStateOf<AlarmDto?>(null) }
            var enteredProfile by remember { mutableStateOf(false) }
            // 二级页，""=不在二级页
            var subPage by remember { mutableStateOf("") }
            var logDate by remember { mutableStateOf<LocalDate?>(null) } // 工作日志日期
            var showLogList by remember { mutableStateOf(false) }
            var focusDate by remember { mutableStateOf<LocalDate?>(null) }
            var editingTodoId by remember { mutableStateOf<String?>(null) }
            var imageForMate by remember { mutableStateOf<String?>(null) }
            var manualForMate by remember { mutableStateOf<String?>(null) }
            // 姓名输入对话框共用，靠 mateAction 区分用途
            var mateAction by remember { mutableStateOf("image") }
            var askMateName by remember { mutableStateOf(false) }
            var mateNameInput by remember { mutableStateOf("") }
            var manualStartDate by remember { mutableStateOf(LocalDate.now()) }
            // 部分子页返回时回到来源页
            var shiftAlarmFrom by remember { mutableStateOf("") }
            var cycleFrom by remember { mutableStateOf("") }
            var shiftTypesFrom by remember { mutableStateOf("") }
            var payConfigFrom by remember { mutableStateOf("") }
            // 分享页的目标年月
            var shareYear by remember { mutableIntStateOf(java.time.LocalDate.now().year) }
            var shareMonthTarget by remember { mutableIntStateOf(java.time.LocalDate.now().monthValue) }
            // 系统返回：子页回来源页；非首页 Tab 回首页；首页则双击退出
            var exitConfirm by remember { mutableStateOf(false) }

            // pro 闸门弹窗
            var proPrompt by remember { mutableStateOf("") }
            val scope = rememberCoroutineScope()
            if (proPrompt.isNotEmpty()) {
                ProLockDialog(proPrompt, { proPrompt = "" }) { proPrompt = ""; subPage = "license" }
            }
            // 供其他页面弹出高级功能提示
            showProPrompt = remember { { name: String -> proPrompt = name } }

            // Resetting the flag to false triggers this effect again, but the `if` guard makes
            // that second run do nothing.
            LaunchedEffect(openTodoOnLaunch) {
                if (openTodoOnLaunch) {
                    tab = 1
                    subPage = ""
                    openTodoOnLaunch = false
                }
            }

            // The trimmed input is routed by `mateAction`; the input text is kept between openings
            // because `mateNameInput` is not cleared here.
            if (askMateName) {
                AlertDialog(
                    onDismissRequest = { askMateName = false },
                    confirmButton = {
                        TextButton(onClick = {
                            val name = mateNameInput.trim()
                            askMateName = false
                            if (mateAction == "manual") {
                                manualForMate = name
                                manualStartDate = LocalDate.now()
                                subPage = "manual"
                            } else if (mateAction == "excel") {
                                // 按姓名从排班表导入：选完文件后在表里找这个名字
                                pendingMateName = name
                                // The roster is matched against this name only after the file has
                                // been chosen and parsed: `importRoster` → `proceedImport`.
                                openPicker()
                            } else {
                                imageForMate = name
                            }
                        }) { Text("确定") }
                    },
                    dismissButton = {
                        TextButton(onClick = { askMateName = false }) { Text("取消") }
                    },
                    title = { Text("同事姓名") },
                    text = {
                        OutlinedTextField(
                            value = mateNameInput,
                            onValueChange = { mateNameInput = it },
                            singleLine = true)
                    },
                    containerColor = ThemePalette.dialogSurface)
            }

            // Setting `logDate` opens the work log for that day; the field is then cleared so the
            // page does not reopen on later recompositions.
            LaunchedEffect(openLogOnLaunch) {
                openLogOnLaunch?.let {
                    logDate = it
                    openLogOnLaunch = null
                }
            }
            // The countdown is looked up in the current state by id, and the detail page is opened
            // with that draft.
            LaunchedEffect(openCountdownOnLaunch) {
                openCountdownOnLaunch?.let { id ->
                    editingCountdown = state.countdowns.firstOrNull { it.id == id }
                    subPage = "countdown_detail"
                    openCountdownOnLaunch = null
                }
            }
            // 启动时：12/20–1/10 的年度回顾、节日彩蛋
            LaunchedEffect(Unit) {
                YearReview.dueYear(state, LocalDate.now())?.let { yearReview.value = YearReview.statsOf(state, it) }
                FestivalEgg.of(LocalDate.now())?.let { eggFest.value = it }
            }
            LaunchedEffect(openDateOnLaunch, openTodoIdOnLaunch, editTodoIdOnLaunch) {
                openDateOnLaunch?.let {
                    tab = 0
                    subPage = ""
                    focusDate = it
                    openDateOnLaunch = null
                }
                openTodoIdOnLaunch?.let {
                    editingTodoId = it
                    subPage = "todo_detail"
                    openTodoIdOnLaunch = null
                }
                editTodoIdOnLaunch?.let {
                    editingTodoId = it
                    subPage = "todo_add"
                    editTodoIdOnLaunch = null
                }
            }

            // 各子页返回时的父页，""=回到 Tab 页
            val pageParent = mapOf(
                "settings_theme" to "", "settings_roster" to "",
                "settings_stat" to "", "settings_display" to "",
                "settings_alarm" to "", "settings_data" to "",
                "settings_about" to "", "shift" to "settings_roster",
                "history" to "settings_data", "widget" to "settings_display",
                "display" to "settings_display", "daytags" to "settings_display",
                "pay_config" to "", "shiftalarm" to "settings_alarm",
                "dnd" to "settings_alarm", "backup" to "settings_data",
                "backups" to "settings_data", "license" to "settings_about",
                "diagnostics" to "settings_about", "holiday" to "settings_about",
                "theme" to "", "settings" to "", "cycle" to "",
                "mate" to "", "rules" to "", "matecompare" to "",
                "todo_add" to "", "countdown_add" to "",
                "countdown_edit" to "", "todo_detail" to "",
                "countdown_detail" to "", "batch_set" to "", "share" to "",
                "manual" to "", "transfer" to "backup")

            // Back is handled in priority order: a sub-page first, then a non-home tab, then the
            // two-press exit on the home tab.
            BackHandler {
                when {
                    subPage.isNotEmpty() -> {
                        // These four pages can be opened from more than one place, so their
                        // recorded source page takes priority over the fixed map.
                        subPage = when (subPage) { // 有来源记录的子页回来源页，其余回父页
                            "shiftalarm" -> shiftAlarmFrom
                            "cycle" -> cycleFrom
                            "shift" -> shiftTypesFrom
                            "pay_config" -> payConfigFrom
                            else -> pageParent[subPage] ?: ""
                        }
                        exitConfirm = false
                    }
                    tab != 0 -> { tab = 0; exitConfirm = false }
                    // A second press inside the confirmation window closes every activity in this
                    // task.
                    exitConfirm -> finishAffinity()
                    else -> {
                        exitConfirm = true
                        toast = "再按一次返回键退出"
                        // The two-second window runs in the composition's scope, so leaving the
                        // composition cancels it.
                        scope.launch { kotlinx.coroutines.delay(2000); exitConfirm = false }
                    }
                }
            }

            // 按主题预解码玻璃背景，仅自定义主题有图
            val appThemeImage = remember(state.themeId, state.themeImage) {
                if (state.themeId == "custom") {
                    decodeGlassBackdrop(
                        AppStore.themeImageFile(this))
                } else null
            }
            // 上一次已应用到窗口的深浅色
            var lastDarkApplied by remember { mutableStateOf<Boolean?>(null) }
            val systemDark = isSystemInDarkTheme()
            // Runs after every successful composition, which keeps the global `ThemePalette` in
            // step with the latest `state` and `subPage`.
            SideEffect {
                val style = themeStyleOf(state)
                // 有效夜间外观：明/暗强制直用，跟系统走则回落到系统日夜。
                val effDark = when (state.themeMode) {
                    "dark" -> true; "light" -> false;
                    else -> systemDark
                }
                // ThemePalette 明暗底色 + window 底色与状态栏图标（仅深浅变时重应用）。
                if (ThemePalette.darkMode != effDark) {
                    ThemePalette.apply(effDark)
                }
                if (lastDarkApplied != effDark) {
                    lastDarkApplied = effDark
                    runCatching {
                        window.setBackgroundDrawable(
                            android.graphics.drawable.ColorDrawable(ThemePalette.bg.toArgb()))
                    }
                    runCatching {
                        val ctl = WindowCompat.getInsetsController(window, window.decorView)
                        ctl.isAppearanceLightStatusBars = !effDark
                        ctl.isAppearanceLightNavigationBars = !effDark
                    }
                }
                // Accent and glass settings are cheap to set, so they are applied on every
                // composition without a change check.
                ThemePalette.applyAccent(style.accent)
                ThemePalette.applyGlass(state.glassOn, state.glassAlpha)
                // 日历范围的主题（cream 除外）在不处于子页时用强调色着色表面
                val tintSurface = state.themeScope == "calendar" &&
                    !(state.themeId == "cream") &&
                    subPage.isBlank()
                ThemePalette.surfaceTint = if (tintSurface) style.accent else null
            }
            // The flag passed is true while a sub-page is open; `glassScrim` is stored as a
            // percentage, so 40 becomes 0.4.
            ThemeAppBackground(themeStyleOf(state), appThemeImage, state.themeId,
                Modifier.fillMaxSize(), !subPage.isBlank(), state.glassBlur, state.glassScrim / 100f) {
            // 每个值后面跟它的 setter，mainContent 借此写回这些 remember 状态
            mainContent(subPage, { subPage = it }, tab, { tab = it }, enteredProfile, { enteredProfile = it },
                editingAlarm, { editingAlarm = it }, shiftAlarmFrom, { shiftAlarmFrom = it }, shiftTypesFrom, { shiftTypesFrom = it },
                cycleFrom, { cycleFrom = it }, payConfigFrom, { payConfigFrom = it }, proPrompt, { proPrompt = it },
                editingTodoId, { editingTodoId = it }, shareYear, { shareYear = it }, shareMonthTarget, { shareMonthTarget = it },
                manualForMate, { manualForMate = it }, manualStartDate, { manualStartDate = it }, imageForMate, { imageForMate = it },
                showLogList, { showLogList = it }, logDate, { logDate = it }, eggFest, yearReview, focusDate, { focusDate = it },
                mateAction, { mateAction = it }, mateNameInput, { mateNameInput = it }, askMateName, { askMateName = it },
                moonScene, lastTabTap, { lastTabTap = it })
            } // ThemeAppBackground
            // 庆祝覆盖层，结束时清空
            celebrate?.let { msg ->
                CelebrationOverlay(true, msg, { celebrate = null },
                    Color(0xFFFFE9A8))
            }
        }
    }

    // --- 导出本地备份（JSON 文件，用户自选保存位置） --------------------------
    fun exportBackup() {
        // A blank name falls back to a default, so the suggested file name is never empty.
        val who = state.myName.ifBlank { "未命名" }
        exportDoc.launch("排班备份-$who.json")
    }

    private fun doExport(uri: Uri) {
        // The file is written on IO; the toast is set back on Main once the write has reported
        // success or failure.
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { AppStore.exportTo(this@MainActivity, state, uri) }
            toast = if (ok) "已导出备份文件" else "导出失败"
        }
    }

    // --- 从本地文件恢复（读进来直接覆盖本机数据）------------------------------
    fun restoreBackup() = importDoc.launch(arrayOf("application/json", "text/plain", "*/*"))

    /**
     * On success the restored state replaces the in-memory state and is saved directly instead of
     * going through `persist`. Widgets are therefore refreshed by the later lifecycle refreshes,
     * and alarm rescheduling runs on IO with its result not used.
     */
    private fun doRestore(uri: Uri) {
        loading = true
        lifecycleScope.launch {
            val imported = withContext(Dispatchers.IO) { AppStore.importFrom(this@MainActivity, uri) }
            loading = false
            if (imported == null) { toast = "备份文件读不出来，可能不是本 App 导出的"; return@launch }
            state = imported
            AppStore.save(this@MainActivity, imported)
            withContext(Dispatchers.IO) { rescheduleRestored(imported) }
            toast = "已恢复 · ${imported.myName.ifBlank { "未命名" }} · ${imported.days.size} 天"
        }
    }

    // --- 新增或修改班次类型（简称要保持唯一）----------------------------------
    fun saveShiftType(oldCode: String, updated: ShiftTypeDto) {
        // An empty catalog that was never cleared on purpose means the built-in defaults are in
        // use, so edits start from a copy of that default list.
        val cat = if (state.catalog.isEmpty() && !state.catalogCleared) AppState.DEFAULT_CATALOG else state.catalog
        val existed = cat.any { it.code == oldCode }
        // 简称不能和别的类型重复（改的是自己原来的简称不算）
        val dup = cat.find { it.code == updated.code && it.code != oldCode }
        if (dup != null) { toast = "简称「${updated.code}」已经被「${dup.name}」占用了，换一个"; return }

        // `renamed` is true only when an existing type's code changes; adding a new type never
        // rewrites days, alarms or the cycle.
        val renamed = existed && oldCode != updated.code
        // A code not found in the catalog is appended at the end; otherwise the type keeps its
        // position in the list.
        val newCatalog = if (!existed) cat + updated
                         else {
                             // 只替换第一个匹配的类型
                             var done = false
                             // The `done` flag stops later entries with the same code from also
                             // being replaced.
                             cat.map { if (!done && it.code == oldCode) { done = true; updated } else it }
                         }

        var newState = state
        // 只有改了简称（renamed）才把已排的班次、闹钟以及排班规律里用到它的一起换。
        if (renamed) {
            // For example, renaming code "A" to "B" rewrites every day marked "A", every alarm
            // whose shift list holds "A", and each "A" in the cycle sequence, so none of them
            // point at a code that no longer exists.
            val days = state.days.map { if (it.code == oldCode) it.copy(code = updated.code) else it }
            val alarms = state.alarms.map { a ->
                a.copy(shiftCodes = a.shiftCodes.map { if (it == oldCode) updated.code else it })
            }
            val cycle = state.cycle?.let { c ->
                c.copy(seq = c.seq.map { if (it == oldCode) updated.code else it })
            }
            newState = newState.copy(days = days, catalog = newCatalog, cycle = cycle, alarms = alarms)
        } else {
            newState = newState.copy(catalog = newCatalog)
        }
        persist(newState)
        toast = (if (existed) "已保存「" else "已添加「") + updated.name + "」"
    }

    // --- 彩蛋：记下第一次打开的日子；结婚日、生日、记录里程碑弹一句祝福 ------
    private fun checkEggs() {
        // Works on a local copy `s` and persists at most once at the end, so first-open, name and
        // milestone changes are saved together.
        val today = LocalDate.now()
        val todayKey = today.toString()
        var s = state
        if (s.eggFirstOpen.isBlank()) s = s.copy(eggFirstOpen = todayKey)
        val who = s.nickname.ifBlank { "" }
        // 名字是某组别名之一时，换成昵称
        val aliasHit = AppState.NAME_ALIASES.any { group -> group.any { it.equals(s.myName.trim(), ignoreCase = true) } }
        if (aliasHit && who.isNotBlank() && s.myName.trim() != who) s = s.copy(myName = who)
        // 结婚彩蛋：结婚日子（农历）一到，弹一句。没填过结婚日子就安静。
        if (s.weddingLunarYear > 0) {
            val w = s.lunarToSolar(s.weddingLunarYear, s.weddingLunarMonth, s.weddingLunarDay)
            if (w == today) {
                val n = s.nickname.ifBlank { "" }
                celebrate = "${n}，我们结婚啦\n往后每一天都算数"
            }
        }
        // 生日彩蛋：你填的生日是农历，按农历当天算，对上才炸。
        val lunarToday = Lunar.fromSolar(today)
        if (lunarToday != null && s.birthdayLunarMonth > 0 &&
            lunarToday.month == s.birthdayLunarMonth && lunarToday.day == s.birthdayLunarDay) {
            val nm = s.nickname.ifBlank { "" }
            // Assigned after the wedding check, so on a day that matches both, the birthday
            // message is the one shown.
            celebrate = if (nm.isNotBlank()) "${nm}，生日快乐\n今天也把日子过成礼物" else "生日快乐\n今天也把日子过成礼物"
        }
        // 记录里程碑：满 100 / 365 天各记一笔，只记一次，弹一句。
        val recorded = s.days.size
        // The `celebrate == null` test allows at most one message per launch. For example, with
        // 400 recorded days and no milestones stored, 100 is recorded and shown now, and 365 waits
        // for a later launch; a birthday message also defers any milestone.
        for (m in listOf(100, 365)) {
            if (recorded >= m && !s.eggMilestones.contains(m) && celebrate == null) {
                celebrate = "陪你走过 ${m} 天了\n接下来的日子，也一起记下来"
                s = s.copy(eggMilestones = s.eggMilestones + m)
            }
        }
        // A reference comparison is enough, because every change above goes through `copy`, which
        // makes a new object.
        if (s !== state) persist(s)
    }

    /**
     * Updates the in-memory state and saves it on the calling thread before any background work
     * starts. Widget refresh and alarm rescheduling then run on their own threads.
     */
    internal fun persist(s: AppState) {
        Log.d("ROSTER", "persist: showSecond=${s.showSecondShift} lunar=${s.showLunar} expand=${s.expandFullMonth} weekStart=${s.weekStartMonday} holiday=${s.showHoliday} adjacent=${s.showAdjacentMonth}")
        Log.d("WIDGET_DBG", "persist 调用, days=${s.days.size}, details=${s.details.size}")
        state = s
        AppStore.save(this, s)
        // 保存后立即同步刷新桌面小组件（后台线程，不阻塞 UI）
        Thread {
            // `runBlocking` lets a plain thread call the suspend refresh; it shares the `Mutex`
            // with the lifecycle refreshes, and any error is dropped.
            try { runBlocking { refreshWidgetsBlocking(applicationContext) } }
            catch (_: Throwable) {}
        }.start()
        // 保存后在 IO 协程中重新安排闹钟，并确保小组件的日切与定时刷新任务已注册
        CoroutineScope(Dispatchers.IO).launch {
            val tp = System.currentTimeMillis()
            Log.d("WIDGET_DBG", "persist 协程开始")
            try { AlarmScheduler.rescheduleAll(this@MainActivity, s) }
            catch (e: Throwable) { Log.e("WIDGET_DBG", "rescheduleAll 失败: ${e.message}", e) }
            Log.d("WIDGET_DBG", "rescheduleAll 结束, 总耗时=${System.currentTimeMillis() - tp}ms")
            try { scheduleWidgetDayTick(this@MainActivity) } catch (_: Throwable) {}
            try { WidgetRefreshWorker.ensureScheduled(this@MainActivity) } catch (_: Throwable) {}
        }
    }

    // 启动时延迟 300ms 后刷新桌面小组件
    private fun refreshWidgetsOnLaunch() {
        // Not tied to the lifecycle either; the 300 ms delay lets resume work finish before the
        // widgets are rebuilt.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                delay(300)
                refreshWidgetsBlocking(applicationContext)
            } catch (_: Throwable) {}
        }
    }

    // persist 和 onPause 可能同时触发，加锁防并发竞争
    private val widgetRefreshLock = Mutex()
    private suspend fun refreshWidgetsBlocking(ctx: android.content.Context) {
        widgetRefreshLock.withLock { doRefreshWidgets(ctx) }
    }

    /**
     * Each widget family is refreshed inside its own try, so one family that throws does not stop
     * the ones after it.
     */
    private suspend fun doRefreshWidgets(ctx: android.content.Context) {
        val t0 = System.currentTimeMillis()
        try { RvWidgets.refreshAll(ctx, TodayWidgetReceiver::class.java) { RvWidgets.buildToday(ctx, it) } } catch (_: Throwable) {}
        try { RvWidgets.refreshAll(ctx, WeekWidgetReceiver::class.java) { RvWidgets.buildWeek(ctx, it) } } catch (_: Throwable) {}
        try { RvWidgets.refreshAll(ctx, MonthWidgetReceiver::class.java) { RvWidgets.buildMonth(ctx, it) } } catch (_: Throwable) {}
        try { BiweekRvProvider.refresh(ctx) } catch (_: Throwable) {}
        try { RvWidgets.refreshAll(ctx, WorkLogWidgetReceiver::class.java) { LogCountdownRv.buildWorkLog(ctx, it) } } catch (_: Throwable) {}
        try { RvWidgets.refreshAll(ctx, CountdownWidgetReceiver::class.java) { LogCountdownRv.buildCountdown(ctx, it) } } catch (_: Throwable) {}
        try { TodoRvProvider.refreshAll(ctx) } catch (_: Throwable) {}
        try { RosterWidget().updateAll(ctx) } catch (_: Throwable) {}
        Log.d("WIDGET_DBG", "refresh 完成, 耗时=${System.currentTimeMillis() - t0}ms")
    }

    // Activity 切后台时提前刷新一次小组件
    override fun onPause() {
        super.onPause()
        Log.d("WIDGET_DBG", "onPause 触发，提前刷一次")
        // 同步阻塞最多 800ms，等刷新完成
        val t = Thread {
            try { runBlocking { refreshWidgetsBlocking(applicationContext) } }
            catch (e: Throwable) { Log.e("WIDGET_DBG", "onPause 刷新异常: ${e.message}", e) }
        }
        t.start()
        try { t.join(800) } catch (_: Throwable) {}
    }

    // Activity 完全退到后台时同步强制刷一次（桌面立即显示最新数据，且等刷完）
    override fun onStop() {
        super.onStop()
        Log.d("WIDGET_DBG", "onStop 触发，开始刷新并等待")
        // Both `onPause` and `onStop` start a refresh; since they share the lock, this one may
        // spend part of its 1200 ms wait queued behind the `onPause` refresh.
        val t = Thread {
            try { runBlocking { refreshWidgetsBlocking(applicationContext) } }
            catch (e: Throwable) { Log.e("WIDGET_DBG", "onStop 刷新异常: ${e.message}", e) }
        }
        t.start()
        // 最多阻塞 1200ms 让刷新完成
        try { t.join(1200) } catch (_: Throwable) {}
        // `isAlive` is true when the 1200 ms wait ran out before the refresh finished.
        Log.d("WIDGET_DBG", "onStop 等待结束, 线程存活=${t.isAlive}")
    }


    /** 生成分享图并走系统分享：有可用的分享视图时截取它，否则自绘。 */
    fun doShareImage(year: Int, month: Int) {
        // The captured view and bounds are read once here; `snap` fixes the state, so a later edit
        // does not change a card drawn on IO.
        if (!state.hasData) { toast = "还没有排班数据"; return }
        val view = ShareCapture.view
        val bounds = ShareCapture.bounds
        toast = "正在生成分享图…"
        lifecycleScope.launch {
            val snap = state
            runCatching {
                // 视图捕获在主线程；自绘兜底放 IO
                val bmp = if (view != null && bounds != null && view.width > 0) {
                    withContext(Dispatchers.Main) { renderShareBitmap(view, bounds) }
                } else {
                    withContext(Dispatchers.IO) { renderShareCard(snap, year, month) }
                }
                // Inside `runCatching`, so a failure in rendering or sharing becomes a toast
                // rather than a crash.
                RosterSharer.share(this@MainActivity, bmp, year, month)
            }.onFailure { toast = "分享失败：${it.message ?: "未知原因"}" }
        }
    }

    /** 给位图加圆角 */
    fun roundCorners(src: Bitmap, radiusPx: Float): Bitmap {
        // Pixels outside the rounded clip are left transparent in the new ARGB bitmap; the source
        // bitmap is neither changed nor recycled.
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        val path = android.graphics.Path().apply {
            addRoundRect(
                android.graphics.RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()),
                radiusPx, radiusPx, android.graphics.Path.Direction.CW
            )
        }
        canvas.clipPath(path)
        canvas.drawBitmap(src, 0f, 0f, android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
        return out
    }

    fun openPicker() {
        // 不能再导入时弹 PRO 提示
        if (!ProGate.canImport(this)) { showProPrompt?.invoke("导入排班表"); return }
        // Excel 的 MIME 在各机型上不统一，多传几种（含 octet-stream）
        picker.launch(arrayOf(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xlsx
            "application/vnd.ms-excel",
            "application/excel",
            "application/x-excel",
            "application/x-msexcel",
            "application/octet-stream"
        ))
    }

    /**
     * Re-reads the animation scale and schedules the delayed widget refresh each time the activity
     * returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        refreshAnimScale()
        refreshWidgetsOnLaunch()
    }

    /** Android 13 及以上未授权时申请通知权限 */
    fun requestNotificationPermission() {
        // `POST_NOTIFICATIONS` is a runtime permission only from API 33, so older versions skip
        // the request entirely.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** 申请日历读写权限 */
    fun requestCalendarPermission() {
        calendarPerm.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
    }

    /** 一次性把排班导出到系统日历（CalendarExport 的本月 / 下月 / 两个月）；权限先在这里要。 */
    private var calendarExportScope = CalendarExport.SCOPE_BOTH
    private val calendarExportPerm = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.isNotEmpty() && r.values.all { it }) exportToCalendar(calendarExportScope) else toast = "没有日历权限，没能导出"
    }
    fun exportToCalendar(scope: Int) {
        calendarExportScope = scope
        // Without permission this returns after starting the request; the grant callback calls
        // back in, and the check then passes.
        if (!CalendarExport.hasPermission(this)) return calendarExportPerm.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
        lifecycleScope.launch {
            val o = withContext(Dispatchers.IO) { CalendarExport.export(this@MainActivity, state, scope) }
            // A null `error` means success, and the toast reports how many entries were inserted.
            toast = o.error ?: "已写入系统日历 ${o.inserted} 条"
        }
    }

    /**
     * Parsing runs on IO inside `runCatching`, so `loading` is cleared on Main whether the parse
     * succeeds or fails.
     */
    private fun importRoster(uri: Uri) {
        loading = true
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { AppStore.parseUri(this@MainActivity, uri) }
            }
            loading = false
            result.onSuccess {
                ProGate.recordImport(this@MainActivity)   // 记一次导入
                // 正在添加单个同事时直接进入导入流程，否则弹确认抽屉
                if (!mateBulkMode && pendingMateName != null) proceedImport(it) else reviewRoster = it
            }.onFailure { err ->
                if (err is AppStore.NeedAnnotate) annotateSheets = err.sheets
                else toast = "导入失败：${err.message ?: "无法解析该文件"}".also { Diagnostics.onImportFailed(this@MainActivity, it) }
            }
        }
    }

    /** 解析完成后的分流：批量同事 / 添加单个同事 / 本人排班（含同月覆盖确认）。 */
    fun proceedImport(roster: AppStore.ParsedRoster) {
        // Bulk mode hands the roster to the bulk matching screen and skips every check below.
        if (mateBulkMode) { bulkRoster = roster; return }
        // 添加同事：按名字在表里找人
        val mate = pendingMateName
        if (mate != null) {
            // A mate with the same name is replaced rather than added twice, so importing a
            // colleague again updates their days.
            val m = AppStore.matchPerson(roster, mate)
            if (m != null) {
                val newMate = AppStore.buildMate(roster, m, state.autoDetectCycle)
                persist(state.copy(mates = state.mates.filterNot { it.name == newMate.name } + newMate))
                pendingMateName = null
                toast = "已添加同事「${m.name}」"
            } else {
                // When no person matches, `pending` opens the manual person list;
                // `pendingMateName` stays set.
                pending = roster
                toast = "表里没找到「$mate」，请在列表手动选择"
            }
            return
        }
        // 该月已有本人排班 → 确认覆盖（防误操作）；覆盖后再跑指纹配置 / 自动定位
        if (state.days.any { it.year == roster.year && it.month == roster.month }) {
            conflictHold = roster; showConflict = true
            return
        }
        continueImport(roster)
    }

    /** 覆盖确认通过（或本就没有冲突）后：指纹配置 → 单人自动认领 → 姓名匹配 → 弹姓名选择 */
    fun continueImport(roster: AppStore.ParsedRoster) {
        // Layouts seen before are matched by fingerprint; the saved person is used only if a
        // person with that exact name is still in this roster.
        val fp = importFingerprint(roster)
        val prof = state.importProfiles.find { it.fingerprint == fp }
        if (prof != null) {
            val me = roster.people.find { it.name == prof.myName }
            if (me != null) {
                // 记住的人还在 → 直接套用，不弹姓名选择；常用同事非空则带入，否则置空
                val sel = prof.savedMates.toSet()
                pendingSaveMates = sel.ifEmpty { null }
                finishImport(roster, me, prof.blankRule)
                toast = "已按上次配置导入（${prof.myName}" +
                    (if (prof.savedMates.isNotEmpty()) " · ${prof.savedMates.size} 位同事" else "") + "）"
                return
            }
        }
        // 表里只有一人且本人姓名对不上 → 直接认领此人
        if (roster.people.size == 1 && AppStore.matchPerson(roster, state.myName) == null) {
            finishImport(roster, roster.people.first())
            toast = "单人排班表已自动认领：${roster.people.first().name}"; return
        }
        // 按本人姓名匹配：命中就直接导入，否则弹姓名选择
        val name = state.myName
        val me = AppStore.matchPerson(roster, name)
        // Setting `pending` opens the person picker, so the user chooses who they are.
        if (me != null) finishImport(roster, me) else pending = roster
    }

    /** 请求系统把小组件固定到桌面；不支持时提示手动添加。返回要 toast 的文案。 */
    fun pinWidget(cls: Class<*>): String {
        // `getSystemService` may return null; each outcome returns a hint text for the caller to
        // show and never throws.
        val mgr = getSystemService(AppWidgetManager::class.java)
            ?: return "请长按桌面空白处 → 小组件 手动添加"
        if (!mgr.isRequestPinAppWidgetSupported) {
            return "当前桌面不支持一键添加，请长按桌面空白处手动添加"
        }
        // An exception from the pin request is turned into false, which gives the manual-add hint.
        val request = runCatching {
            mgr.requestPinAppWidget(ComponentName(this, cls), null, null)
        }.getOrDefault(false)
        // true 表示已发起请求；出错按 false 处理
        return if (request) "已发送请求。没看到弹窗的话，长按桌面空白处 → 小组件，手动添加" else
            "请长按桌面空白处 → 小组件，手动添加"
    }


    /**
     * Joins five layout numbers with '-'. For example, name column 0, first day column 2, person
     * rows 3 to 20 and 18 people give "0-2-3-20-18". Files with that layout share one saved
     * profile whatever names they contain.
     */
    private fun importFingerprint(roster: AppStore.ParsedRoster): String {
        val l = roster.parser.layout
        return "${l.nameCol}-${l.dayColStart}-${l.personRowStart}-${l.personRowEnd}-${l.personCount}"
    }

    /** 生成示例排班：从当月 1 日起按 白/夜/下/休 循环；班次目录为空时用默认目录。 */
    fun startDemo() {
        // The four-code cycle starts on the 1st of the current month, with cycle length 4 taken
        // from the list size; existing rules are kept.
        val today = LocalDate.now()
        val cycle = listOf("白", "夜", "下", "休")
        val start = today.withDayOfMonth(1)
        val s = state.copy(
            myName = state.myName.ifBlank { "我" },
            rosterYear = today.year, rosterMonth = today.monthValue,
            catalog = state.catalog.ifEmpty { AppState.DEFAULT_CATALOG },
            cycle = CycleDto(cycle, start.year, start.monthValue, start.dayOfMonth, cycle.size, 1.0),
            rules = state.rules,
            onboarded = true,
            demoAt = System.currentTimeMillis(),
            isDemo = true,
        )
        persist(s)
        toast = "已生成示例排班，点任意日期可修改"
    }

    // 表里出现的每个符号：优先用预设班型，否则按符号本身新建一个
    fun buildCatalog(roster: AppStore.ParsedRoster): List<ShiftTypeDto> =
        roster.parser.symbolInventory().keys.map { code ->
            AppState.DEFAULT_CATALOG.firstOrNull { it.code == code } ?: ShiftTypeDto(code, code)
        }

    /**
     * Builds the new state on IO from a snapshot, merges the days into the existing months,
     * records an import profile and reschedules alarms before the state is assigned and saved.
     */
    fun finishImport(roster: AppStore.ParsedRoster, person: ParsedPerson, blankRule: String = state.blankRule) {
        pendingRoster = roster
        loading = true
        this.lifecycleScope.launch {
            val snapshot = state
            val result = withContext(Dispatchers.IO) {
                runCatching { AppStore.buildState(roster, person, snapshot, blankRule) }
            }
            result.onFailure { t ->
                loading = false
                toast = "导入失败：${t.message ?: "表格结构不对，请重新导入"}"
                return@launch
            }
            val built = result.getOrThrow()
            val y = roster.year
            val m = roster.month
            val otherMonths = snapshot.days.filterNot { it.year == y && it.month == m }
            val oldSameMonth = snapshot.days.filter { it.year == y && it.month == m }
            val newDaysList = built.days
            // With "merge", for example, stored days 1–30 and imported days 1–10 give imported
            // values for 1–10 and stored values for 11–30. Imported days missing from the stored
            // month are appended, and other months are kept in every mode.
            val merged: List<ShiftDayDto> = if (importChoice == "merge") {
                val inc = newDaysList.associateBy { it.day }
                oldSameMonth.map { inc[it.day] ?: it } + newDaysList.filterNot { nd -> oldSameMonth.any { it.day == nd.day } } + otherMonths
            } else newDaysList + otherMonths
            val finalState = built.copy(
                days = merged.sortedBy { it.year * 10000 + it.month * 100 + it.day },
                mates = ((pendingSaveMates?.let { roster.people.filter { p -> it.contains(p.name) && p.name != person.name }.map { AppStore.buildMate(roster, it, this@MainActivity.state.autoDetectCycle) } } ?: emptyList()) + built.mates).distinctBy { it.name },
                importProfiles = (snapshot.importProfiles.filterNot { it.fingerprint == importFingerprint(roster) } +
                    ImportProfileDto(
                        fingerprint = importFingerprint(roster),
                        myName = person.name,
                        blankRule = blankRule,
                        savedMates = pendingSaveMates.orEmpty().toList(),
                        savedAt = java.time.LocalDate.now().toString()
                    ))
            )
            // Alarms are rescheduled from `finalState` before it is assigned; a failure there
            // counts as 0 alarms in the toast.
            val alarmCount = withContext(Dispatchers.IO) { rescheduleFinished(finalState) }
            this@MainActivity.state = finalState
            // Saved directly instead of through `persist`, so no widget refresh is started here.
            AppStore.save(this@MainActivity, finalState)
            // The mode is read before `importChoice` is reset a few lines below.
            val mode = if (importChoice == "merge") "合并" else "覆盖"
            pending = null
            pendingPerson = null
            pendingSaveMates = null
            importChoice = null
            loading = false
            // 导入结果报告；生成出错时静默忽略
            runCatching {
                val distinct = person.distinctSymbols()
                val unknown = distinct.keys.filter { it !in AppState.DEFAULT_CATALOG.map { c -> c.code }.toSet() }
                // For example, a 31-day month with 28 parsed days reports 3 blank cells.
                val blankCount = roster.parser.layout.monthLength - person.days.size
                val report = buildList {
                    add("✅ 成功导入 ${person.days.size} 天排班")
                    add("🔤 识别到 ${distinct.size} 种班次：${distinct.keys.take(8).joinToString("、")}")
                    if (unknown.isNotEmpty()) add("⚠️ 未预设时段的符号：${unknown.joinToString("、")}（已原样入库，可在班型设置里补时间）")
                    // "keep" and "inherit" have fixed labels; any other rule is shown with its
                    // "code:" prefix removed, which is how a fill code appears.
                    if (blankCount > 0) add("⬜ 空白格 ${blankCount} 天（按「${when { blankRule == "keep" -> "留空"; blankRule == "inherit" -> "继承上一班"; else -> blankRule.removePrefix("code:") }}」处理）")
                }
                importReport = report
            }
            this@MainActivity.toast = "已导入（$mode） · ${person.name} · ${finalState.days.size} 天 · $alarmCount 个闹钟"
        }
    }

    /**
     * The whole view is drawn, then cropped to the bounds, clamped to the bitmap. `Rect(bounds)`
     * copies the bounds, so `intersect` does not change the shared ones. An empty overlap returns
     * the uncropped, unrounded bitmap; the 16 dp radius becomes 48 px at a density of 3.
     */
    private suspend fun renderShareBitmap(view: View, bounds: Rect): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val rect = Rect(bounds)
        rect.intersect(0, 0, bitmap.width, bitmap.height)
        return if (rect.width() > 0 && rect.height() > 0) {
            val cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
            roundCorners(cropped, 16f * resources.displayMetrics.density)
        } else {
            bitmap
        }
    }

    private suspend fun renderShareCard(snap: AppState, year: Int, month: Int): Bitmap =
        RosterSharer.renderCard(snap, year, month)

    /**
     * Any failure yields 0, which is the alarm count shown in the import toast.
     */
    private suspend fun rescheduleFinished(state: AppState): Int =
        runCatching { AlarmScheduler.rescheduleAll(this, state) }.getOrDefault(0)

    /**
     * Returns the result wrapped, so the caller can ignore a scheduling failure without it being
     * thrown.
     */
    private suspend fun rescheduleRestored(state: AppState): Result<Int> =
        runCatching { AlarmScheduler.rescheduleAll(this, state) }

    /**
     * The picked image is copied over the fixed `avatar.jpg` in app storage; the path is stored
     * through `persist` on Main, because `persist` writes Compose state.
     */
    suspend fun pickAvatar(uri: Uri) {
        runCatching {
            val out = File(filesDir, "avatar.jpg")
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(out).use { input.copyTo(it) }
            }
            out.absolutePath
        }.onSuccess { path ->
            withContext(Dispatchers.Main) {
                applyAvatarPath(path)
            }
        }
    }

    fun applyAvatarPath(path: String) {
        // Keeps every other field and goes through `persist`, so widgets also see the new avatar
        // path.
        persist(state.copy(avatarPath = path))
    }

    fun clearAllData(): Result<Unit> {
        // A failure to cancel alarms does not stop the store from being cleared.
        runCatching { AlarmScheduler.cancelAll(this) }
        return runCatching { AppStore.clear(this) }
    }

    fun shareCountdown(
        owner: MainActivity,
        dto: CountdownDto,
    ) {
        // The state comes from `owner`, not from this activity; a failure to share is ignored.
        runCatching { CountdownSharer.share(this, owner.state, dto) }
    }

    suspend fun shareCountdownInBackground(
        owner: MainActivity,
        dto: CountdownDto,
    ) = withContext(Dispatchers.IO) {
        shareCountdown(owner, dto)
    }

    /**
     * These wrappers take the same lock as the lifecycle and persist refreshes, so calling them
     * never overlaps another refresh.
     */
    suspend fun refreshWidgetsFromPause() = refreshWidgetsBlocking(applicationContext)

    suspend fun refreshWidgetsFromPersist() = refreshWidgetsBlocking(applicationContext)

    suspend fun refreshWidgetsFromStop() = refreshWidgetsBlocking(applicationContext)
}
