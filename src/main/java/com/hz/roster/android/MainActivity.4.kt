package com.hz.roster.android

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.hz.roster.Lunar
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.ShiftTypeDto
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the MainActivity class: the backup export and restore,
// the shift type saving, and the daily egg and celebration checks.
// Members used here but declared in other parts of the class:
//   var state: AppState
//   var loading: Boolean
//   var toast: String
//   private var celebrate: String?
//   fun persist(newState: AppState)
class MainActivity : ComponentActivity() {

    /**
     * These launchers are registered as properties so they exist before the activity starts. A
     * null uri means the picker was cancelled.
     */
    private val importDoc: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) doRestore(uri) }
    private val exportDoc: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri -> if (uri != null) doExport(uri) }

    // --- 导出本地备份（JSON 文件，用户自选保存位置） --------------------------
    fun exportBackup() {
        val who = state.myName.ifBlank { "未命名" }
        exportDoc.launch("排班备份-$who.json")
    }

    private fun doExport(uri: Uri) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { AppStore.exportTo(this@MainActivity, state, uri) }
            toast = if (ok) "已导出备份文件" else "导出失败"
        }
    }

    // --- 从本地文件恢复（读进来直接覆盖本机数据）------------------------------
    fun restoreBackup() = importDoc.launch(arrayOf("application/json", "text/plain", "*/*"))

    private fun doRestore(uri: Uri) {
        loading = true
        lifecycleScope.launch {
            val imported = withContext(Dispatchers.IO) { AppStore.importFrom(this@MainActivity, uri) }
            loading = false
            // A failed read leaves the current state untouched.
            if (imported == null) { toast = "备份文件读不出来，可能不是本 App 导出的"; return@launch }
            state = imported
            AppStore.save(this@MainActivity, imported)
            withContext(Dispatchers.IO) { repo.applyImport(imported) }
            toast = "已恢复 · ${imported.myName.ifBlank { "未命名" }} · ${imported.days.size} 天"
        }
    }

    // --- 新增或修改班次类型（简称要保持唯一）----------------------------------
    fun saveShiftType(oldCode: String, updated: ShiftTypeDto) {
        // An empty catalog that was never cleared means the defaults are in use. Editing starts
        // from them, and the defaults get saved as the catalog.
        val cat = if (state.catalog.isEmpty() && !state.catalogCleared) AppState.DEFAULT_CATALOG else state.catalog
        val existed = cat.any { it.code == oldCode }
        // 简称不能和别的类型重复（改的是自己原来的简称不算）
        val dup = cat.find { it.code == updated.code && it.code != oldCode }
        if (dup != null) { toast = "简称「${updated.code}」已经被「${dup.name}」占用了，换一个"; return }

        // A newly added type renames nothing, even when its code differs from oldCode.
        val renamed = existed && oldCode != updated.code
        val newCatalog = if (!existed) cat + updated
                         else {
                             // 只替换第一个匹配的类型
                             var done = false
                             cat.map { if (!done && it.code == oldCode) { done = true; updated } else it }
                         }

        var newState = state
        // 只有改了简称（renamed）才把已排的班次、闹钟以及排班规律里用到它的一起换。
        if (renamed) {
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
            // The wedding year is passed in, so the result is compared with today's full date,
            // year included.
            val w = s.lunarToSolar(s.weddingLunarYear, s.weddingLunarMonth, s.weddingLunarDay)
            if (w == today) {
                val n = s.nickname.ifBlank { "" }
                celebrate = "${n}，我们结婚啦\n往后每一天都算数"
            }
        }
        // 生日彩蛋：你填的生日是农历，按农历当天算，对上才炸。
        val lunarToday = Lunar.fromSolar(today)
        // Only month and day are compared, so this repeats every lunar year. It replaces a wedding
        // greeting set on the same day.
        if (lunarToday != null && s.birthdayLunarMonth > 0 &&
            lunarToday.month == s.birthdayLunarMonth && lunarToday.day == s.birthdayLunarDay) {
            val nm = s.nickname.ifBlank { "" }
            celebrate = if (nm.isNotBlank()) "${nm}，生日快乐\n今天也把日子过成礼物" else "生日快乐\n今天也把日子过成礼物"
        }
        // 记录里程碑：满 100 / 365 天各记一笔，只记一次，弹一句。
        val recorded = s.days.size
        for (m in listOf(100, 365)) {
            // A milestone is recorded only when no greeting is already set. On a wedding or
            // birthday day it waits for a later open. Only one is recorded per call, so with 400
            // days and neither recorded, 100 is recorded now and 365 on the next call.
            if (recorded >= m && !s.eggMilestones.contains(m) && celebrate == null) {
                celebrate = "陪你走过 ${m} 天了\n接下来的日子，也一起记下来"
                s = s.copy(eggMilestones = s.eggMilestones + m)
            }
        }
        // Persist only when a copy was made above. Every change goes through copy(), so an
        // unchanged state keeps the same reference and nothing is written.
        if (s !== state) persist(s)
    }

}
