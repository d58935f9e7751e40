package com.hz.roster.android

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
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
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.hz.roster.android.data.AlarmDto
import com.hz.roster.android.data.AppStore
import java.time.LocalDate
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private var showProPrompt: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Infix `and` binds tighter than `==`, so this reads (uiMode and NIGHT_MASK) == NIGHT_YES
        // and tests only the night bits.
        val darkBoot = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // 首帧就用与系统一致的深浅色
        ThemePalette.apply(darkBoot)
        // 窗口底色跟主题背景
        runCatching {
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(ThemePalette.bg.toArgb()))
        }
        runCatching {
            val ctl = WindowCompat.getInsetsController(window, window.decorView)
            ctl.isAppearanceLightStatusBars = !darkBoot  // 深色模式用浅色状态栏字
            ctl.isAppearanceLightNavigationBars = !darkBoot  // 深色背景的导航栏用浅图标
            window.statusBarColor = ThemePalette.bg.toArgb()
        }

        // State must be loaded before the intent handling, the notification-permission check and
        // the alarm rebuild below, which all read it.
        state = AppStore.load(this)

        // 冷启动从通知点进来
        if (intent?.action == "com.hz.roster.OPEN_TODO") {
            openTodoOnLaunch = true
        }
        // A date that fails ISO parsing becomes null and is ignored, so launch goes on with no
        // target.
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

        // Any failure here is swallowed, so startup continues.
        runCatching { checkEggs() }

        // 建通知渠道
        com.hz.roster.android.alarm.Notifier.ensureChannel(this)
        // 开启排班推送提醒时申请通知权限
        if (state.pushShiftAlert) requestNotificationPermission()

        // 有排班数据时在 IO 线程重建全部闹钟
        if (state.hasData) {
            // The rebuild runs off the main thread and is tied to the activity lifecycle.
            // runCatching keeps a failure from crashing startup.
            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                runCatching { com.hz.roster.android.alarm.AlarmScheduler.rescheduleAll(this@MainActivity, state) }
            }
        }

        setContent {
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
                // Either button clears proPrompt to close the dialog. The confirm action also
                // opens the "license" page.
                ProLockDialog(proPrompt, { proPrompt = "" }) { proPrompt = ""; subPage = "license" }
            }
            // 供其他页面弹出高级功能提示
            showProPrompt = remember { { name: String -> proPrompt = name } }

            // The flag is reset once handled, so the rerun that follows leaves tab 1 alone and
            // later recompositions don't jump back to it.
            LaunchedEffect(openTodoOnLaunch) {
                if (openTodoOnLaunch) {
                    tab = 1
                    subPage = ""
                    openTodoOnLaunch = false
                }
            }

            if (askMateName) {
                AlertDialog(
                    onDismissRequest = { askMateName = false },
                    confirmButton = {
                        TextButton(onClick = {
                            val name = mateNameInput.trim()
                            askMateName = false
                            if (mateAction == "manual") {
                                manualForMate = name
                                // Each manual entry starts from today, not from the date chosen
                                // last time.
                                manualStartDate = LocalDate.now()
                                subPage = "manual"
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

            LaunchedEffect(openLogOnLaunch) {
                openLogOnLaunch?.let {
                    logDate = it
                    openLogOnLaunch = null
                }
            }
            LaunchedEffect(openCountdownOnLaunch) {
                if (openCountdownOnLaunch != null) subPage = "countdown_detail"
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

            // Order matters. A sub-page closes first, then a non-home tab returns to tab 0, and
            // only on the home tab does the two-press exit apply.
            BackHandler {
                when {
                    subPage.isNotEmpty() -> {
                        // An origin recorded as "" returns to the tab page. A page missing from
                        // pageParent also falls back to "".
                        subPage = when (subPage) { // 有来源记录的子页回来源页，其余回父页
                            "shiftalarm" -> shiftAlarmFrom
                            "cycle" -> cycleFrom
                            "shift" -> shiftTypesFrom
                            else -> pageParent[subPage] ?: ""
                        }
                        exitConfirm = false
                    }
                    tab != 0 -> { tab = 0; exitConfirm = false }
                    exitConfirm -> finishAffinity()
                    else -> {
                        // A second press within 2000 ms finishes the task. After that the flag
                        // clears and the next press only shows the toast again.
                        exitConfirm = true
                        setToast("再按一次返回键退出")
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
            // Runs after every successful composition. The two checks below keep the palette swap
            // and the window and bar updates to real light/dark changes. lastDarkApplied starts as
            // null, so the first pass always applies them.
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
                ThemePalette.applyAccent(style.accent)
                ThemePalette.applyGlass(state.glassOn, state.glassAlpha)
                // 日历范围的主题（cream 除外）在不处于子页时用强调色着色表面
                val ctSt = state.themeScope == "calendar" &&
                    !(state.themeId == "cream") &&
                    subPage.isBlank()
                ThemePalette.surfaceTint = if (ctSt) style.accent else null
            }
            ThemeAppBackground(themeStyleOf(state), appThemeImage, state.themeId,
                Modifier.fillMaxSize(), !subPage.isBlank(), state.glassBlur, state.glassScrim / 100f) {
            mainContent(subPage, tab, enteredProfile, editingAlarm, shiftAlarmFrom, shiftTypesFrom, cycleFrom, payConfigFrom, proPrompt, editingTodoId, shareYear, shareMonthTarget, manualForMate, manualStartDate, imageForMate, showLogList, logDate, eggFest, yearReview, focusDate, mateAction, mateNameInput, askMateName, moonScene, lastTabTap)
            } // ThemeAppBackground
            // 庆祝覆盖层，结束时清空
            celebrate?.let { msg ->
                CelebrationOverlay(true, msg, { celebrate = null },
                    Color(0xFFFFE9A8))
            }
        }
    }

}
