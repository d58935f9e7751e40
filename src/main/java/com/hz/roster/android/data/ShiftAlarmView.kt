/*
 * Translates between the rule list held in AppState and a simple per-shift alarm view. rows reads
 * every rule that names a shift into one ShiftAlarmRow per catalog entry. apply does the reverse:
 * it removes the shift from every rule, then rebuilds that shift's own start, end and special-day
 * rules from the row's fields. The preview functions turn minute offsets into clock times relative
 * to a shift's start or end. Rule identity is the id string, and apply depends on ids staying
 * unique in the result.
 */
package com.hz.roster.android.data

import com.hz.roster.ShiftType
import java.time.LocalDate

/**
 * 「单班次闹钟」聚合层：把底层通用的 before_start / before_end 规则，
 * 聚合成「每条班次 N 个时刻 + 特殊日几时 + 方式 + 铃声」给 UI 用；
 * 写回时从这些简单字段翻译回规则，是个纯翻译层。
 */
object ShiftAlarmView {

    /** 每个班次最多几个闹钟时刻 */
    const val MAX_POINTS = 3

    /** 闹钟规则 id 前缀 */
    private const val PREFIX = "shift_"

    /** 允许的最大提前分钟 */
    const val MAX_REMIND_MINUTES = 720

    /** 上班前可选的预设提前分钟 */
    val PRESETS_BEFORE = listOf(15, 30, 45, 60, 90, 120)

    /** 下班前可选的预设提前分钟 */
    val PRESETS_END = listOf(15, 30, 60)

    /** 多时刻规范化：过滤越界/负数、去重、升序、封顶 [MAX_POINTS] 个 */
    fun sanitize(minutes: List<Int>): List<Int> =
        minutes.filter { it in 0..MAX_REMIND_MINUTES }
            .distinct()
            .sorted()
            .take(MAX_POINTS)

    /**
     * Builds one row per catalog entry. Only rules that list the code explicitly count, so rules
     * with an empty shiftCodes list do not appear in any row.
     */
    fun rows(state: AppState): List<ShiftAlarmRow> {
        val today = LocalDate.now()
        // The set of values returned by shiftOf for today and the next 13 days, with null days
        // skipped; it is later matched against each type's code.
        val recent = generateSequence(0) { it + 1 }.take(14)
            .mapNotNull { state.shiftOf(today.plusDays(it.toLong())) }
            .toSet()

        return state.catalog.map { type ->
            val mine = state.rules.filter { type.code in it.shiftCodes }
            // The first matching rule wins if several exist; an empty dateKind and "any" are both
            // treated as the base row.
            val base = mine.firstOrNull { it.event == "before_start" && isBase(it.dateKind) }
            val endBase = mine.firstOrNull { isEndEvent(it.event) && isBase(it.dateKind) }
            // Every non-end rule with a specific dateKind becomes an exception, even if its event
            // is not before_start. Exceptions are sorted by dateKind as a string.
            val exceptions = mine
                .filter { !isEndEvent(it.event) && !isBase(it.dateKind) }
                .map { r -> ShiftAlarmException(r.dateKind, r.remindMinutesAll) }
                .sortedBy { it.dateKind }
            // Only enabled rules count toward the calendar flag.
            val useCal = mine.any { it.useCalendar && it.enabled }
            val appRing = (base?.actionRemind == true) || (endBase?.actionRemind == true)
            // A row whose shift has only do-not-disturb rules is shown as disabled.
            ShiftAlarmRow(
                code = type.code,
                name = type.name,
                color = type.color,
                enabled = appRing || useCal || exceptions.isNotEmpty(),
                remindMinutes = base?.remindMinutesAll ?: emptyList(),
                endMinutes = endBase?.remindMinutesAll ?: emptyList(),
                exceptions = exceptions,
                channel = when {
                    // CALENDAR is chosen only when a calendar rule exists and neither base rule
                    // has actionRemind set.
                    !useCal -> AlarmChannel.APP
                    appRing -> AlarmChannel.APP   // 同时有 App 提醒时归 app
                    else -> AlarmChannel.CALENDAR // 只进日历、无闹铃
                },
                ringtone = base?.ringtone ?: endBase?.ringtone ?: "sound",
                hasTime = type.effectivePeriods.isNotEmpty() || type.endTime != null,
                inRecent = type.code in recent,
            )
        }
    }

    /**
     * 写回：关掉 → 把这条班次从所有规则的 shiftCodes 里剔掉，只保留它的 actionDnd 规则；
     * 开启 → 生成/覆盖 基础班次开始前规则 +（若有下班时刻或旧规则）基础班次下班前规则 +
     * 特殊日规则；actionRemind 表示「App 弹提醒」。
     */
    fun apply(
        state: AppState,
        code: String,
        enabled: Boolean,
        remindMinutes: List<Int>,
        endMinutes: List<Int> = emptyList(),
        exceptions: List<ShiftAlarmException> = emptyList(),
        channel: String = AlarmChannel.APP,
        ringtone: String = "sound",
    ): AppState {
        // An unknown code leaves the state unchanged.
        val t = state.catalog.find { it.code == code } ?: return state
        val all = state.catalog.map { it.code }
        // 先把它从所有规则的 shiftCodes 里摘掉（空即全量语义），再按意图重建自己的闹钟规则
        val stripped = state.rules.mapNotNull { r ->
            when {
                // An empty list means all shifts, so it is expanded to the other codes. For
                // example, catalog [A,B,C] with code B becomes [A,C]. If this code is the only
                // catalog entry, the rule is dropped.
                r.shiftCodes.isEmpty() -> {
                    val left = all.filter { it != code }
                    if (left.isEmpty()) null else r.copy(shiftCodes = left)
                }
                code in r.shiftCodes -> {
                    val left = r.shiftCodes.filter { it != code }
                    if (left.isEmpty()) null else r.copy(shiftCodes = left)
                }
                else -> r
            }
        }
        // Read from the original rules, not from stripped, so the old settings of this shift can
        // be reused as templates.
        val mine = state.rules.filter { code in it.shiftCodes }
        // 关闭时只保留它的 actionDnd 规则
        // A kept rule that also names other shifts takes the place of their stripped copy
        // (associateBy keeps each id's first position and its last rule), so no id is stored twice.
        if (!enabled) {
            return state.copy(rules = (stripped + mine.filter { it.actionDnd }).associateBy { it.id }.values.toList())
        }
        // A rule that also names other shifts keeps its id in their stripped copy, so a rule rebuilt
        // from it below takes an id of its own; distinctBy at the end would drop it otherwise.
        fun own(r: RuleDto) = if (r.shiftCodes.any { it != code }) r.copy(id = "${r.id}_$code") else r

        // For example, [60,15,15,900] becomes [15,60], because 900 is over 720. The base rule then
        // gets remindMinutes 15 and extraRemindMinutes [60].
        val mins = sanitize(remindMinutes)
        // 下班前同样多时刻；0 被 sanitize 留住表示「打卡当刻」。
        val end = sanitize(endMinutes)
        val calendarOnly = channel == AlarmChannel.CALENDAR

        // 同事件只留一条 any 主体：最早作主 remindMinutes，其余放 extraRemindMinutes。
        val base = own(mine.find { it.event == "before_start" && isBase(it.dateKind) } ?: RuleDto(
            id = "${PREFIX}$code",
            name = t.name + "提醒",
            shiftCodes = listOf(code),
        )).copy(
            shiftCodes = listOf(code),
            dateKind = "any",
            extraRemindMinutes = mins.drop(1),
            useCalendar = calendarOnly,
            enabled = true,
            ringtone = ringtone,
            actionRemind = !calendarOnly && mins.isNotEmpty(),
            event = "before_start",
            remindMinutes = mins.firstOrNull() ?: 30,
        )

        // 下班前（=下班打卡提醒）：仅当配置了下班前时刻或已有同类旧规则时才写。
        val existingEnd = mine.find { isEndEvent(it.event) && isBase(it.dateKind) }
        // If an old end rule exists but all end minutes were cleared, it is still written, with
        // actionRemind false and the placeholder value 30.
        val endBase: RuleDto? = if (end.isEmpty() && existingEnd == null) {
            null
        } else {
            own(existingEnd ?: RuleDto(
                id = "${PREFIX}${code}_end",
                name = t.name + "下班前",
                shiftCodes = listOf(code),
                event = "before_end",
            )).copy(
                shiftCodes = listOf(code),
                dateKind = "any",
                extraRemindMinutes = end.drop(1),
                useCalendar = calendarOnly,
                enabled = true,
                ringtone = ringtone,
                // 下班前时刻全删了 → 不再 App 提醒
                actionRemind = !calendarOnly && end.isNotEmpty(),
                event = "before_end",
                remindMinutes = end.firstOrNull() ?: 30,
            )
        }

        // Exceptions with no minutes are dropped, so clearing a special day deletes its rule. That
        // filter is what makes first() below safe. Exception minutes are not passed through
        // sanitize.
        val ex = exceptions
            .filter { it.remindMinutes.isNotEmpty() }
            .map { e ->
                // 特殊日：沿用同 dateKind 的旧行，否则新建
                val existing = mine.firstOrNull { it.event == "before_start" && it.dateKind == e.dateKind }
                own(existing ?: RuleDto(
                    id = "${PREFIX}${code}_${e.dateKind}",
                    name = t.name + "提醒·" + e.label,
                    shiftCodes = listOf(code),
                    dateKind = e.dateKind,
                )).copy(
                    shiftCodes = listOf(code),
                    dateKind = e.dateKind,
                    extraRemindMinutes = e.remindMinutes.drop(1),
                    useCalendar = calendarOnly,
                    enabled = true,
                    ringtone = ringtone,
                    actionRemind = !calendarOnly,
                    event = "before_start",
                    remindMinutes = e.remindMinutes.first(),
                )
            }
        // 保留基础行以外的 actionDnd 规则
        val keepDnd = mine.filter { it.actionDnd && it.id != base.id }
        // distinctBy keeps the first rule for each id. A rebuilt endBase therefore replaces an old
        // do-not-disturb end rule with the same id in keepDnd. Stripped rules come first, which is
        // why own() renames any rebuilt rule that shares an id with one of them.
        val result = (stripped + base + listOfNotNull(endBase) + ex + keepDnd)
            .distinctBy { it.id }
        return state.copy(rules = result)
    }

    /**
     * 配了开始时刻后，列表上一眼看出每个时刻折算成的真实时间
     * （"8:00 上班 → 7:15·7:30·7:45 收到提醒"）。越过 00:00 归到 23:xx。
     */
    fun previewTimes(startTime: String?, remindMinutes: List<Int>): List<String> {
        // A missing or unparsable start time gives no preview.
        val startMin = ShiftType.parseMinutes(startTime) ?: return emptyList()
        // Sorting offsets from largest to smallest gives times from earliest to latest. For
        // example, 00:30 with [60] gives 23:30.
        return remindMinutes.sortedDescending().map { hhmm(startMin - it) }
    }

    /**
     * 下班前预览：0 即下班时刻本身。
     * 例：多时刻 [0,60,120] + 10:00 → [08:00, 09:00, 10:00]。
     */
    fun previewEndTimes(endTime: String?, endMinutes: List<Int>): List<String> {
        val endMin = ShiftType.parseMinutes(endTime) ?: return emptyList()
        return endMinutes.sortedDescending().map { hhmm(endMin - it) }
    }

    private fun hhmm(raw: Int): String {
        // The double modulo maps negative values into 0 to 1439. For example, -30 gives (-30 +
        // 1440) % 1440 = 1410, which formats as 23:30.
        val m = ((raw % 1440) + 1440) % 1440
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /**
     * after_end is read as an end event, but apply only ever writes before_end.
     */
    private fun isEndEvent(e: String) = e == "before_end" || e == "after_end"

    /* 空字符串或 any 都算全量基础行。 */
    private fun isBase(d: String) = d.isEmpty() || d == "any"

}
