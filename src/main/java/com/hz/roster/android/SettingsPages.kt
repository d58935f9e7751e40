/*
 * Builds the settings screens: a two-level menu driven by SET_CATS and SET_LINKS, plus the
 * appearance, calendar display, widget, snapshot, import history and holiday pages. SettingsPage
 * shows the category list when page matches no category key, and that category's links otherwise,
 * reporting each chosen key through onOpen. Every page draws inside SetScaffold and builds its
 * rows from SetRow and SetSwitch. Setting edits build a modified copy of AppState and pass it to
 * onSave, leaving storage to the caller.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.WorkCalendar
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.LicenseStore
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

// 设置：总览「settings」列出分类，分类页「settings_xxx」列出具体页面或动作。
internal val SET_CATS = listOf(
    SetCat("settings_theme", "🎨", "外观", "皮肤、深浅色、毛玻璃、头像"),
    SetCat("settings_roster", "📅", "排班", "班型、周期、提醒规则"),
    SetCat("settings_stat", "📊", "统计", "工资与工时"),
    SetCat("settings_display", "👀", "显示", "日历显示、标签、桌面小组件"),
    SetCat("settings_alarm", "⏰", "提醒", "上班闹钟、免打扰"),
    SetCat("settings_data", "💾", "数据", "备份、换机、恢复、清空"),
    SetCat("settings_about", "ℹ️", "关于", "授权、诊断、节假日"),
)

// 分类页的条目（settings_alarm 是闹钟那边的 AlarmSettingsPage）：标题、说明、点开的 key（页面名，或 avatar / export_json / restore_json / clear 这几个动作）
private val SET_LINKS = mapOf(
    "settings_theme" to listOf(
        Triple("皮肤与外观", "主题、深浅色、毛玻璃、自选背景图", "theme"),
        Triple("头像", "从相册选一张", "avatar")),
    "settings_roster" to listOf(
        Triple("班型", "简称、颜色、上下班时间", "shift"),
        Triple("排班周期", "按周期自动排", "cycle"),
        Triple("提醒规则", "哪些班次什么时候提醒", "rules")),
    "settings_stat" to listOf(Triple("工资与工时", "时薪、加班、夜班补贴", "pay_config")),
    "settings_display" to listOf(
        Triple("日历显示", "农历、节假日、第二班次等", "display"),
        Triple("标签管理", "每日标签", "daytags"),
        Triple("桌面小组件", "添加到桌面", "widget")),
    "settings_data" to listOf(
        Triple("数据与换机", "迁移包导出导入、换机直传", "backup"),
        Triple("导出备份文件", "保存一份 .json 到手机", "export_json"),
        Triple("从备份文件恢复", "选 .json，覆盖本机数据", "restore_json"),
        Triple("自动快照", "最近 5 份自动备份", "backups"),
        Triple("历史班表", "导入过的排班表", "history"),
        Triple("清空全部数据", "删除排班、设置和备份", "clear")),
    "settings_about" to listOf(
        Triple("PRO 授权", "激活或查看授权", "license"),
        Triple("诊断日志", "权限自检、提醒记录", "diagnostics"),
        Triple("节假日", "法定假日与调休 ${WorkCalendar.VERSION}", "holiday")),
)

/** 子页外框：顶栏 + 可滚动内容 */
@Composable
private fun SetScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The veil background and status bar padding match the other full-screen pages, so the top bar
    // starts below the system status bar.
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        PageTopBar(title, onBack)
        // Only the content column scrolls, so the top bar stays put.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
            content()
            // Trailing space keeps the last row clear of the screen's bottom edge when scrolled to
            // the end.
            Spacer(Modifier.height(30.dp))
        }
    }
}

/** 一行可点的卡片 */
@Composable
private fun SetRow(title: String, sub: String, icon: String = "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(8.dp)).background(appCard)
            .clickable { onClick() }.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Category rows pass an icon and link rows do not. The icon and its gap are drawn only for
        // a non-empty string.
        if (icon.isNotEmpty()) { Text(icon, fontSize = 18.sp); Spacer(Modifier.width(12.dp)) }
        Column(Modifier.weight(1f)) {
            Text(title, color = appInk, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
            // An empty subtitle draws nothing, so the title sits alone in the row.
            if (sub.isNotEmpty()) Text(sub, color = appInk3, fontSize = 11.5.sp)
        }
        Text("›", color = appInk3, fontSize = 17.sp)
    }
}

/** 开关行：整行可点 */
@Composable
private fun SetSwitch(title: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(8.dp)).background(appCard)
            .toggleable(on) { onChange(it) }.padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = appInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // With a null onCheckedChange the Switch only displays the state, and taps are handled by
        // the row's toggleable.
        Switch(on, null)
    }
}

/** 设置总览与分类页。[onOpen] 收到页面名或动作名；清空数据先确认。 */
@Composable
fun SettingsPage(page: String, onOpen: (String) -> Unit, onBack: () -> Unit) {
    // Clearing needs this confirmation. A "clear" link only raises the dialog, and onOpen("clear")
    // is sent only from its confirm button.
    var confirmClear by remember { mutableStateOf(false) }
    if (confirmClear) {
        AlertDialog(onDismissRequest = { confirmClear = false },
            confirmButton = { TextButton(onClick = { confirmClear = false; onOpen("clear") }) { Text("清空", color = appDanger) } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
            title = { Text("清空全部数据？") },
            text = { Text("排班、班型、同事、设置和自动快照都会删除，闹钟全部取消，无法撤销。", fontSize = 13.sp) })
    }
    // A page that is not a category key, such as "settings", gives null. This shows the category
    // list under the title "设置". For example, "settings_stat" shows the title 统计 and one row whose
    // tap sends "pay_config".
    val cat = SET_CATS.find { it.key == page }
    SetScaffold(cat?.title ?: "设置", onBack) {
        if (cat == null) SET_CATS.forEach { c -> SetRow(c.title, c.sub, c.icon) { onOpen(c.key) } }
        else SET_LINKS[page].orEmpty().forEach { (title, sub, key) ->
            SetRow(title, sub) { if (key == "clear") confirmClear = true else onOpen(key) }
        }
    }
}

/**
 * Theme ids paired with display names, in card order. "custom" is not listed here and has its own
 * row below.
 */
private val THEME_NAMES = listOf(
    "cream" to "奶油", "night" to "夜空", "confess" to "告白", "matcha" to "抹茶", "lilac" to "丁香",
    "wander" to "漫游", "peach" to "蜜桃", "sand" to "沙丘", "mist" to "薄雾",
)

/**
 * 皮肤与外观。付费主题（含自选背景图）未解锁时交给 [onLocked] 弹 PRO 提示；
 * [onPickImage] 打开选图，图存好后由调用方切到 custom。
 */
@Composable
fun ThemePage(state: AppState, onSave: (AppState) -> Unit, onPickImage: () -> Unit, onLocked: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // A theme is usable when ProGate marks it free or the device holds a PRO license.
    fun free(id: String) = ProGate.themeFree(id) || LicenseStore.isPro(ctx)
    SetScaffold("皮肤与外观", onBack) {
        SecTitle("主题")
        THEME_NAMES.forEach { (id, name) ->
            val style = themeStyleOf(state.copy(themeId = id))
            Column(
                Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(8.dp)).background(appCard)
                    .clickable { if (free(id)) onSave(state.copy(themeId = id)) else onLocked("主题「$name」") }
            ) {
                CardIllustrationBand(id, style.topColor)
                // The PRO suffix depends only on ProGate.themeFree, so a licensed user still sees
                // it on paid themes even though tapping them saves.
                Text((if (state.themeId == id) "✓ " else "") + name + (if (ProGate.themeFree(id)) "" else " · PRO"),
                    color = appInk, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
            }
        }
        SetRow((if (state.themeId == "custom") "✓ " else "") + "自选背景图", "用相册里的一张图做背景") {
            if (free("custom")) onPickImage() else onLocked("自选背景图")
        }
        SecTitle("深浅色")
        Row(Modifier.fillMaxWidth()) {
            listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色").forEach { (mode, label) ->
                val on = state.themeMode == mode || (mode == "system" && state.themeMode !in setOf("light", "dark"))
                Text(label, color = if (on) appBrand else appInk2, fontSize = 13.sp,
                    modifier = Modifier.weight(1f).padding(end = 6.dp).clip(RoundedCornerShape(8.dp))
                        .background(if (on) appChip else appCard).clickable { onSave(state.copy(themeMode = mode)) }
                        .padding(vertical = 10.dp, horizontal = 12.dp))
            }
        }
        SecTitle("毛玻璃")
        SetSwitch("卡片毛玻璃", state.glassOn) { onSave(state.copy(glassOn = it)) }
        if (state.glassOn) {
            Text("卡片不透明度 ${state.glassAlpha}%", color = appInk2, fontSize = 12.sp)
            // The slider saves on every change during a drag. toInt truncates, so 55.9 is stored
            // as 55, always within 20 to 100.
            Slider(state.glassAlpha.toFloat(), { onSave(state.copy(glassAlpha = it.toInt())) }, valueRange = 20f..100f)
            SetSwitch("背景图模糊", state.glassBlur) { onSave(state.copy(glassBlur = it)) }
            Text("背景压暗 ${state.glassScrim}%", color = appInk2, fontSize = 12.sp)
            // The scrim slider is limited to 0 to 60 percent and is truncated the same way.
            Slider(state.glassScrim.toFloat(), { onSave(state.copy(glassScrim = it.toInt())) }, valueRange = 0f..60f)
        }
        SecTitle("主题色范围")
        // Only "calendar" counts as on. Switching off stores "off", and any other stored value is
        // shown as off.
        SetSwitch("日历页卡片染上主题色", state.themeScope == "calendar") { onSave(state.copy(themeScope = if (it) "calendar" else "off")) }
    }
}

/** 日历显示的七个开关 */
@Composable
fun DisplayPage(state: AppState, onSave: (AppState) -> Unit, onBack: () -> Unit) {
    // Each switch writes a single field on a copy of the state.
    SetScaffold("日历显示", onBack) {
        Spacer(Modifier.height(6.dp))
        SetSwitch("显示第二班次", state.showSecondShift) { onSave(state.copy(showSecondShift = it)) }
        SetSwitch("显示农历", state.showLunar) { onSave(state.copy(showLunar = it)) }
        SetSwitch("默认展开整月", state.expandFullMonth) { onSave(state.copy(expandFullMonth = it)) }
        SetSwitch("每周从周一开始", state.weekStartMonday) { onSave(state.copy(weekStartMonday = it)) }
        SetSwitch("显示法定节假日", state.showHoliday) { onSave(state.copy(showHoliday = it)) }
        SetSwitch("显示前后月的日期", state.showAdjacentMonth) { onSave(state.copy(showAdjacentMonth = it)) }
        // Comparing with true shows a null value as off. The first toggle then stores an explicit
        // true.
        SetSwitch("备注显示到日历格子", state.noteOnCalendar == true) { onSave(state.copy(noteOnCalendar = it)) }
    }
}

/** 桌面小组件：逐个请求固定到桌面；只有第一个免费 */
@Composable
fun WidgetPage(names: List<String>, onPin: (Int) -> Unit, onLocked: (String) -> Unit, onBack: () -> Unit) {
    // Widgets are identified by list position, which is the index ProGate.widgetFree checks.
    val ctx = LocalContext.current
    SetScaffold("桌面小组件", onBack) {
        Text("点一下请求添加到桌面；不支持一键添加的桌面请长按空白处 → 小组件。", color = appInk3, fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 12.dp))
        names.forEachIndexed { i, name ->
            SetRow(name, if (ProGate.widgetFree(i)) "免费" else "PRO") {
                // Pinning goes ahead when the index is free or a license is present. Otherwise
                // onLocked receives the widget's name.
                if (ProGate.widgetFree(i) || LicenseStore.isPro(ctx)) onPin(i) else onLocked("小组件「$name」")
            }
        }
    }
}

/** 自动快照：AppStore 保存时轮转的最近 5 份，点一份确认后恢复 */
@Composable
fun BackupsPage(onRestore: (AppState) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The snapshot list is read once, when the page first composes, and is not re-read while it
    // stays open.
    val list = remember { AppStore.listBackups(ctx) }
    var pick by remember { mutableStateOf<AppStore.BackupEntry?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // One formatter is kept for both the rows and the dialog, using the device locale.
    val fmt = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    pick?.let { b ->
        AlertDialog(onDismissRequest = { pick = null },
            confirmButton = { TextButton(onClick = {
                pick = null
                AppStore.restoreBackup(ctx, b.index)?.let { onRestore(it) } ?: run { msg = "这份快照读不出来" }
            }) { Text("恢复") } },
            dismissButton = { TextButton(onClick = { pick = null }) { Text("取消") } },
            title = { Text("恢复这份快照？") },
            text = { Text("${fmt.format(Date(b.timeMs))} · ${b.days} 天排班\n当前数据会先另存一份。", fontSize = 13.sp) })
    }
    SetScaffold("自动快照", onBack) {
        Text("每次保存时自动留底，最多 5 份，间隔至少 12 小时。", color = appInk3, fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))
        if (list.isEmpty()) Text("还没有快照", color = appInk3, fontSize = 13.sp)
        // A snapshot with a blank name shows 未命名. Tapping any row opens the confirmation dialog.
        list.forEach { b -> SetRow(fmt.format(Date(b.timeMs)), "${b.myName.ifBlank { "未命名" }} · ${b.days} 天排班") { pick = b } }
        msg?.let { Text(it, color = appDanger, fontSize = 12.sp) }
    }
}

/** 历史班表：导入记录 */
@Composable
fun HistoryPage(state: AppState, onBack: () -> Unit) {
    // The page only lists records; nothing on it can be tapped.
    SetScaffold("历史班表", onBack) {
        SecTitle("导入记录")
        if (state.importProfiles.isEmpty()) Text("还没有导入记录", color = appInk3, fontSize = 13.sp)
        // savedAt falls back to a dash when blank. The mate count is appended only when the
        // profile saved at least one mate.
        state.importProfiles.forEach { p ->
            Text("${p.savedAt.ifBlank { "—" }} · ${p.myName}" + if (p.savedMates.isEmpty()) "" else " · 同事 ${p.savedMates.size} 人",
                color = appInk2, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 8.dp))
        }
    }
}

/** 法定节假日与调休上班日（WorkCalendar 覆盖的年份） */
@Composable
fun HolidayPage(onBack: () -> Unit) {
    // The day list is built once per page instance: 730 consecutive days from a fixed start,
    // grouped by calendar year in date order.
    val years = remember {
        // 逐日扫一遍：连续同名的假日并成一段，调休日单列
        val from = LocalDate.of(2026, 1, 1)
        (0L until 730L).map { from.plusDays(it) }.groupBy { it.year }
    }
    SetScaffold("节假日", onBack) {
        years.forEach { (y, dates) ->
            SecTitle("$y 年 · 假日 ${WorkCalendar.holidayCountOf(y)} 天 · 调休 ${WorkCalendar.makeupCountOf(y)} 天")
            // Days with no holiday name are dropped. Each remaining day is paired with its name.
            val holidays = dates.mapNotNull { d -> WorkCalendar.holidayName(d)?.let { it to d } }
            // Days are grouped by name, in date order. The range runs from the earliest to the
            // latest date with that name, and the count is how many such dates there are.
            holidays.groupBy { it.first }.forEach { (name, ds) ->
                Text("$name　${ds.first().second.monthValue}月${ds.first().second.dayOfMonth}日 – " +
                    "${ds.last().second.monthValue}月${ds.last().second.dayOfMonth}日 · ${ds.size} 天", color = appInk, fontSize = 13.5.sp,
                    modifier = Modifier.padding(bottom = 6.dp))
            }
            // Make-up workdays are listed separately on one comma-joined line, shown only when the
            // year has any.
            val makeup = dates.filter { WorkCalendar.kindOf(it) == WorkCalendar.DayKind.MAKEUP }
            if (makeup.isNotEmpty()) Text("调休上班：" + makeup.joinToString("、") { "${it.monthValue}月${it.dayOfMonth}日" },
                color = appInk2, fontSize = 12.5.sp, lineHeight = 19.sp)
        }
    }
}
