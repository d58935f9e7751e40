package com.hz.roster.android

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.hz.roster.ParsedPerson
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.ImportProfileDto
import com.hz.roster.android.data.ShiftDayDto
import com.hz.roster.android.data.ShiftTypeDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    // 表里出现的每个符号：优先用预设班型，否则按符号本身新建一个
    fun buildCatalog(roster: AppStore.ParsedRoster): List<ShiftTypeDto> =
        roster.parser.symbolInventory().keys.map { code ->
            AppState.DEFAULT_CATALOG.firstOrNull { it.code == code } ?: ShiftTypeDto(code, code)
        }

    fun finishImport(roster: AppStore.ParsedRoster, person: ParsedPerson, blankRule: String = state.blankRule) {
        pendingRoster = roster
        setLoading(true)
        this.lifecycleScope.launch {
            // Merging uses the state as it was at launch, not any later change.
            val snapshot = state
            val result = withContext(Dispatchers.IO) {
                // A parse failure becomes a toast instead of escaping the coroutine.
                runCatching { AppStore.buildState(roster, person, snapshot, blankRule) }
            }
            result.onFailure { t ->
                setLoading(false)
                setToast("导入失败：${t.message ?: "表格结构不对，请重新导入"}")
                return@launch
            }
            val built = result.getOrThrow()
            val y = roster.year
            val m = roster.month
            val otherMonths = snapshot.days.filterNot { it.year == y && it.month == m }
            val oldSameMonth = snapshot.days.filter { it.year == y && it.month == m }
            val newDaysList = built.days
            val merged: List<ShiftDayDto> = if (importChoice == "merge") {
                val inc = newDaysList.associateBy { it.day }
                // Merge: an incoming day replaces the stored day with the same number, stored days
                // with no incoming match are kept, new days are added, and other months always
                // survive.
                oldSameMonth.map { inc[it.day] ?: it } + newDaysList.filterNot { nd -> oldSameMonth.any { it.day == nd.day } } + otherMonths
            } else newDaysList + otherMonths
            // The sort key gives chronological order, e.g. 2024-03-05 gives 2024*10000 + 3*100 + 5
            // = 20240305. distinctBy keeps the first entry, so mates from pendingSaveMates win
            // over built.mates with the same name. A profile with this fingerprint replaces any
            // older one.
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
            val alarmCount = withContext(Dispatchers.IO) { AlarmScheduler.scheduleAll(this@MainActivity, finalState) }
            this@MainActivity.setState(finalState)
            AppStore.save(this@MainActivity, finalState)
            val mode = if (importChoice == "merge") "合并" else "覆盖"
            pending = null
            pendingPerson = null
            pendingSaveMates = null
            importChoice = null
            setLoading(false)
            // 导入结果报告；生成出错时静默忽略
            runCatching {
                val distinct = person.distinctSymbols()
                val unknown = distinct.keys.filter { it !in AppState.DEFAULT_CATALOG.map { c -> c.code }.toSet() }
                // Cells with no shift count as blank, e.g. 31 - 28 parsed days = 3.
                val blankCount = roster.parser.layout.monthLength - person.days.size
                val report = buildList {
                    add("✅ 成功导入 ${person.days.size} 天排班")
                    add("🔤 识别到 ${distinct.size} 种班次：${distinct.keys.take(8).joinToString("、")}")
                    if (unknown.isNotEmpty()) add("⚠️ 未预设时段的符号：${unknown.joinToString("、")}（已原样入库，可在班型设置里补时间）")
                    if (blankCount > 0) add("⬜ 空白格 ${blankCount} 天（按「${when { blankRule == "keep" -> "留空"; blankRule == "inherit" -> "继承上一班"; else -> blankRule.removePrefix("code:") }}」处理）")
                }
                importReport = report
            }
            this@MainActivity.setToast("已导入（$mode） · ${person.name} · ${finalState.days.size} 天 · $alarmCount 个闹钟")
        }
    }

}
