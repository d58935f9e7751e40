package com.hz.roster.android.data

import com.hz.roster.Lunar
import com.hz.roster.android.PersonalPreset
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * 整个 App 的状态：排班、班型、规则、闹钟、同事、每日详情，以及各项显示 / 主题 / 彩蛋设置。
 * 由 [AppStore] 存成一个 JSON；下面带 get() 的成员都是现算的，不进 JSON。
 */
@Serializable
data class AppState(
    val userId: String = "",
    val myName: String = "",
    val nickname: String = PersonalPreset.DEFAULT_NICKNAME,
    val rosterYear: Int = 0,              // 最近导入的排班表年月，0 = 还没导入
    val rosterMonth: Int = 0,
    val days: List<ShiftDayDto> = emptyList(),
    val catalog: List<ShiftTypeDto> = emptyList(),
    val catalogCleared: Boolean = false,  // 用户清空过班型库：不再回落到默认库
    val cycle: CycleDto? = null,
    val autoDetectCycle: Boolean = true,
    val rules: List<RuleDto> = emptyList(),
    val yueRulesSeeded: Boolean = false,
    val alarms: List<AlarmDto> = emptyList(),
    val mates: List<MateDto> = emptyList(),     // 关注的同事（≤10）
    val allMates: List<MateDto> = emptyList(),  // 表上的全部同事
    val importedAt: Long = 0L,
    val importProfiles: List<ImportProfileDto> = emptyList(),
    val blankRule: String = "keep",       // 空白格："keep" 留空 / "inherit" 继承上一班 / "code:X"
    val importInProgress: Boolean = false,
    val details: List<DayDetail> = emptyList(),
    val swaps: List<SwapRecord> = emptyList(),
    val dayTags: List<DayTag> = DayTag.DEFAULT,
    val countdowns: List<CountdownDto> = emptyList(),
    val payConfig: PayConfig = PayConfig(),
    // 显示
    val weekStartMonday: Boolean = true,
    val showLunar: Boolean = true,
    val showHoliday: Boolean = true,
    val showSecondShift: Boolean = false,
    val noteOnCalendar: Boolean? = null,
    val expandFullMonth: Boolean = false,
    val showAdjacentMonth: Boolean = true,
    // 主题："cream" / "custom"（自选背景图 [themeImage]）/ 其他预设
    val themeId: String = "cream",
    val themeImage: String = "",
    val themeMode: String = "system",     // "dark" / "light" / 其他 = 跟随系统
    val themeScope: String = "calendar",
    val glassOn: Boolean = false,
    val glassAlpha: Int = 60,             // 20..100 %
    val glassBlur: Boolean = true,
    val glassScrim: Int = 15,             // %
    // 提醒
    val pushShiftAlert: Boolean = false,
    val calendarMirror: Boolean = false,  // 日历兜底提醒
    val dndEnabled: Boolean = false,
    val dndKeepAlarm: Boolean = true,
    // 彩蛋
    val eggFirstOpen: String = "",
    val eggMilestones: List<Int> = emptyList(),
    val eggMoonDate: String = "",
    val yearReviewShown: String = "",
    val weddingLunarYear: Int = PersonalPreset.WEDDING_LUNAR_YEAR,
    val weddingLunarMonth: Int = PersonalPreset.WEDDING_LUNAR_MONTH,
    val weddingLunarDay: Int = PersonalPreset.WEDDING_LUNAR_DAY,
    val birthdayLunarMonth: Int = PersonalPreset.BIRTHDAY_LUNAR_MONTH,
    val birthdayLunarDay: Int = PersonalPreset.BIRTHDAY_LUNAR_DAY,
    val avatarPath: String = "",
    val onboarded: Boolean = false,
    val isDemo: Boolean = false,
    val demoAt: Long = 0L,
) {
    /** 有排班（明细或周期）。 */
    val hasData: Boolean get() = days.isNotEmpty() || cycle != null

    /** 当天的班次：详情里的改班优先，再看排班明细，最后按周期推。 */
    fun shiftOf(date: LocalDate): String? =
        detailOf(date)?.mainOverride
            ?: days.firstOrNull { it.year == date.year && it.month == date.monthValue && it.day == date.dayOfMonth }?.code
            ?: cycle?.resolve(date)

    /** 按 code 查班型；班型库为空且没被清空过时查默认库。 */
    fun typeOf(code: String?): ShiftTypeDto? =
        (if (catalog.isEmpty() && !catalogCleared) DEFAULT_CATALOG else catalog).firstOrNull { it.code == code }

    // Linear scan matching year, month and day. If details repeat a date, the first one wins.
    // Returns null when none match, which lets shiftOf fall through to its next source.
    fun detailOf(date: LocalDate): DayDetail? =
        details.firstOrNull { it.year == date.year && it.month == date.monthValue && it.day == date.dayOfMonth }

    /** 某天的待办：当天自己的，加上更早日期按 每天 / 每周同一天 / 每月同一日 重复过来的；second 是待办所在日期。 */
    fun todosOn(date: LocalDate): List<Pair<TodoDto, LocalDate>> =
        details.flatMap { d -> d.todos.map { it to d.date } }.filter { (t, src) ->
            src == date || (src.isBefore(date) && when (t.repeat) {
                "daily" -> true
                "weekly" -> src.dayOfWeek == date.dayOfWeek
                "monthly" -> src.dayOfMonth == date.dayOfMonth
                else -> false
            })
        }

    // Compares the record's date string with LocalDate.toString(), which gives yyyy-MM-dd, so a
    // record is only found if it stores its date in that form. The first match wins.
    fun swapOf(date: LocalDate): SwapRecord? = swaps.firstOrNull { it.date == date.toString() }

    /** 月亮彩蛋的日常文案：按当天是休息还是上班挑一组。 */
    fun moonMessages(today: LocalDate): List<String> =
        if (shiftOf(today)?.contains("休") != false) listOf("今天好好歇着，什么都不用想", "休息日，慢一点也没关系")
        else listOf("今天也辛苦了，下班早点休息", "上班顺顺利利，记得按时吃饭")

    /** 农历 → 公历：从公历当年元旦起逐日用 [Lunar.fromSolar] 对，对不上（含超出农历表范围）返回 null。 */
    fun lunarToSolar(y: Int, m: Int, d: Int): LocalDate? =
        generateSequence(LocalDate.of(y, 1, 1)) { it.plusDays(1) }.take(400)
            .firstOrNull { Lunar.fromSolar(it)?.let { l -> l.year == y && l.month == m && l.day == d && !l.isLeap } == true }

    companion object {
        /**
         * Every field at its default, e.g. nickname and wedding dates from the preset and the
         * default day tags.
         */
        val EMPTY = AppState()

        /** 默认班型库：白 / 夜 / 下 / 休。 */
        val DEFAULT_CATALOG = listOf(
            ShiftTypeDto("白", "白班", "#E08A2E", startTime = "08:00", endTime = "20:00"),
            ShiftTypeDto("夜", "夜班", "#2A5AA8", startTime = "20:00", endTime = "08:00", crossDay = true),
            ShiftTypeDto("下", "下夜班", "#7C3AED", endTime = "08:00"),
            ShiftTypeDto("休", "休息", "#3E9E7A"),
        )

        /** 早期版本预置过的提醒规则；load 时与之完全相同的会被清掉。 */
        val DEFAULT_RULES = listOf(
            RuleDto("r1", "上班提醒", remindMinutes = 60),
            RuleDto("r2", "夜班提前 90 分钟", shiftCodes = listOf("夜"), remindMinutes = 90),
            RuleDto("r3", "下班交接提醒", event = "before_end", shiftCodes = listOf("下")),
        )

        /** 每组为同一人的若干称呼。 */
        val NAME_ALIASES: List<Set<String>> = PersonalPreset.NAME_ALIASES
    }
}

/** 每个 event 只保留匹配分数最高的规则；分数相同时保留先出现的。 */
fun effectiveRules(rules: List<RuleDto>, code: String, date: LocalDate): Map<String, RuleDto> {
    // An event keeps the position where its first matching rule was inserted, even after a later
    // rule replaces it.
    val out = LinkedHashMap<String, RuleDto>()
    for (r in rules) {
        // Each rule is scored against this shift and date with its own event. A score of zero or
        // less means no match, and the rule is skipped.
        val score = r.matchesOn(code, date, r.event, null)
        if (score > 0) {
            val prev = out[r.event]
            // The kept rule is scored again on every comparison instead of its score being stored.
            val prevScore = if (prev == null) -1 else prev.matchesOn(code, date, prev.event, null)
            // Replacing needs a strictly higher score: scores 2 then 2 keep the first rule, while
            // 2 then 3 switch to the later one.
            if (prev != null && score <= prevScore) continue
            out[r.event] = r
        }
    }
    // An empty list, or one where no rule matches, gives an empty map.
    return out
}
