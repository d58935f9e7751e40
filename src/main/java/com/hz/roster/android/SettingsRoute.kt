/*
 * Maps settings sub-page names to their composables inside MainActivity, using the activity's
 * state, persist, toast and launchers. SettingsPage reports keys through open. open either runs an
 * action directly or moves to another sub-page through setSubPage. The when block then draws the
 * page for the current subPage, and pages that produce a new AppState hand it to persist.
 */
package com.hz.roster.android

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.widget.CountdownWidgetReceiver
import com.hz.roster.android.widget.MonthWidgetReceiver
import com.hz.roster.android.widget.TodayWidgetReceiver
import com.hz.roster.android.widget.WeekWidgetReceiver
import com.hz.roster.android.widget.WorkLogWidgetReceiver

/** mainContent 交给 [settingsRoute] 的子页：设置总览与分类、外观、数据、关于 */
internal val SETTINGS_PAGES = SET_CATS.map { it.key }.toSet() + setOf(
    "settings", "theme", "display", "widget", "backup", "transfer", "backups", "history", "license", "holiday",
)

/** 桌面小组件：名字 → 接收器；顺序即 ProGate.widgetFree 的编号（0 号免费） */
private val WIDGETS = listOf(
    "今日班次" to TodayWidgetReceiver::class.java,
    "本周排班" to WeekWidgetReceiver::class.java,
    "月历" to MonthWidgetReceiver::class.java,
    "工作日志" to WorkLogWidgetReceiver::class.java,
    "倒数日" to CountdownWidgetReceiver::class.java,
)

/**
 * 渲染 [SETTINGS_PAGES] 里的页面。导入、恢复的结果都走 persist（保存、重排闹钟、刷新小组件）。
 * 分类页里的 avatar / export_json / restore_json / clear 是动作，不是页面。
 */
@Composable
internal fun MainActivity.settingsRoute(
    subPage: String, setSubPage: (String) -> Unit,
    setPayConfigFrom: (String) -> Unit, setShiftTypesFrom: (String) -> Unit, setCycleFrom: (String) -> Unit,
    setProPrompt: (String) -> Unit,
) {
    // Back goes through the activity's dispatcher, so the on-screen back arrow does the same as
    // the system back gesture.
    val back = { onBackPressedDispatcher.onBackPressed() }
    // Receives every key a category row can send. Action keys run here and never become a subPage;
    // any other key becomes the next subPage.
    val open: (String) -> Unit = { key ->
        when (key) {
            "avatar" -> pickAvatarLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            "export_json" -> exportBackup()
            "restore_json" -> restoreBackup()
            // 清空后重新读一遍，内存里的状态跟着回到初始
            "clear" -> toast = clearAllData().fold({ state = AppStore.load(this); "已清空全部数据" }, { "清空失败：${it.message}" })
            // 工资设置、班型、排班周期返回时回到打开它的分类页
            "pay_config" -> { setPayConfigFrom(subPage); setSubPage(key) }
            "shift" -> { setShiftTypesFrom(subPage); setSubPage(key) }
            "cycle" -> { setCycleFrom(subPage); setSubPage(key) }
            else -> setSubPage(key)
        }
    }
    // Category keys, "settings" and any unmatched name fall through to SettingsPage. For a widget,
    // the tapped index selects the matching receiver class, and pinWidget's result becomes the
    // toast.
    when (subPage) {
        "theme" -> ThemePage(state, { persist(it) }, { themeImagePicker.launch("image/*") }, setProPrompt, back)
        "display" -> DisplayPage(state, { persist(it) }, back)
        "widget" -> WidgetPage(WIDGETS.map { it.first }, { toast = pinWidget(WIDGETS[it].second) }, setProPrompt, back)
        "backup" -> BackupPage(state, back, { persist(it) }) { setSubPage("transfer") }
        "transfer" -> TransferPage(state, back) { persist(it) }
        "backups" -> BackupsPage({ persist(it); toast = "已恢复快照" }, back)
        "history" -> HistoryPage(state, back)
        "license" -> LicensePage(back)
        "holiday" -> HolidayPage(back)
        else -> SettingsPage(subPage, open, back)
    }
}
