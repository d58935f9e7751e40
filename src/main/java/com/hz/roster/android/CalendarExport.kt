/*
 * Writes shift days into the device calendar through the CalendarContract provider, with two entry
 * points: export for whole months, which reports an Outcome, and syncMirror for a rolling window
 * of days, which adds reminders worked out from the state's rules. Both pick a writable calendar,
 * turn each working day into Items with buildItems, delete earlier marked events and then insert
 * the new ones. The marker plus date in each description is the only link between runs; deletion
 * finds earlier events by matching on it. Deletion must run before insertion, or the fresh events
 * would match the pattern and be removed too.
 */
package com.hz.roster.android

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.hz.roster.ShiftType
import com.hz.roster.android.data.AppState
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * 导出排班到设备日历。
 *
 * 往系统日历写 Event；用 description 里带固定魔术串 `MOONROSTER_EXPORT` 作为
 * 本 App 写入的标记——每次重导先按这个串把旧条目扫掉再写新的，就是"先删后写"。
 *
 * 无班次的日子直接跳过；上班日按班次生效时段各写一条，午间断档写两条、
 * 夜班（跨午夜）写一条。
 * 权限由调用方（UI 层）先用运行时权限请求拿到，本类只检查、不弹窗。
 */
object CalendarExport {

    // 本 App 写入的事件在 description 里带这串，用来识别"自己写的"。
    private const val MARKER = "MOONROSTER_EXPORT"

    // 导出范围
    const val SCOPE_THIS_MONTH = 0
    const val SCOPE_NEXT_MONTH = 1
    const val SCOPE_BOTH = 2

    /**
     * Both permissions are required because every path reads events to find old marked ones before
     * writing new ones.
     */
    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * 日历镜像："先清后写"维护可写日历里未来 [days] 天的排班事件，
     * 每条事件按提醒规则带上系统提醒。
     *
     * 与 [export] 的区别：窗口固定为"今天往后 days 天"，设置里用
     * state.calendarMirror 开关；权限、未开关、无可写日历都静默返回 0。
     * 返回成功写入的事件数。
     */
    fun syncMirror(ctx: Context, state: AppState, days: Int = 30): Int {
        if (!state.calendarMirror || !hasPermission(ctx)) return 0
        val resolver = ctx.contentResolver
        // Null covers both having no writable calendar and a failed query.
        val calId = firstWritableCalendar(resolver) ?: return 0
        val today = LocalDate.now()
        val items = mutableListOf<Item>()
        // The window starts with today. With days at zero or below no items are built, but
        // removeMarked below still clears every marked event.
        for (i in 0 until days) {
            val date = today.plusDays(i.toLong())
            val code = state.shiftOf(date) ?: continue
            val type = state.typeOf(code) ?: continue
            val periods = type.effectivePeriods.map { it.start to it.end }
            buildItems(date, type.name, periods).forEach { item ->
                // 按命中的提醒规则（App 提醒或只进系统日历的）换算提醒分钟数（统一再加 10 分钟），
                // 超出 0..10080 的丢弃；没有规则命中时默认 70 分钟
                val minutes = mutableListOf<Int>()
                // A rule takes part only if it reminds in the app or goes to the calendar, and
                // only if matchesOn returns non-zero for this shift code and date.
                for (rule in state.rules) {
                    if (!rule.actionRemind && !rule.useCalendar) continue
                    if (rule.matchesOn(code, date, rule.event, null) == 0) continue
                    // Worked example: for an item from 08:00 to 12:00, dur is 240. A before_end
                    // rule with 30 gives 30 − 240 + 10 = −200 and an after_end rule with 15 gives
                    // −(15 + 240) + 10 = −245: a reminder after the start cannot be set, so both
                    // are dropped below. Any other event gives remindMinutes + 10.
                    val dur = ((item.endMillis - item.startMillis) / 60000L).toInt()
                    // dur is measured per item, so each half of a split shift gets its own
                    // end-based offset.
                    val m = when (rule.event) {
                        "before_end" -> rule.remindMinutes - dur
                        "after_end" -> -(rule.remindMinutes + dur)
                        else -> rule.remindMinutes
                    } + 10
                    // Values outside this range are dropped rather than clamped, so an end rule
                    // due more than 10 minutes after the start leaves no reminder from that rule.
                    if (m in 0..10080) minutes += m
                }
                if (minutes.isEmpty()) minutes += 70
                // distinct collapses rules that give the same offset, so they produce one reminder
                // row instead of duplicates.
                items += item.copy(reminders = minutes.distinct())
            }
        }
        // The removal matches the marker alone, so it also clears events written by export for any
        // month, past days included.
        removeMarked(resolver)
        // count calls insertEvent for every item and counts only the events that were inserted.
        return items.count { insertEvent(resolver, calId, it) }
    }

    /**
     * 可写日历选择：可写（CONTRIBUTOR 及以上）的日历里，可见的优先，
     * 其次可写等级越高越好；没有则返回 null。
     */
    private fun firstWritableCalendar(resolver: ContentResolver): Long? = runCatching {
        // The query has no selection and reads every calendar. Any exception, such as a missing
        // permission, is turned into null by runCatching.
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.VISIBLE),
            null, null, null
        )?.use { c ->
            var best = -1L
            var bestScore = -1
            while (c.moveToNext()) {
                val level = c.getInt(1)
                if (level < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                // With CONTRIBUTOR at 500 and OWNER at 700, a visible CONTRIBUTOR calendar scores
                // 1500 and beats a hidden OWNER one at 700. Because the comparison is strict, the
                // first row wins a tie.
                val score = level + (if (c.getInt(2) == 1) 1000 else 0)
                if (score > bestScore) { bestScore = score; best = c.getLong(0) }
            }
            // If no row passed the access check, best stays -1 and the result is null.
            best.takeIf { it > 0 }
        }
    }.getOrNull()

    /** 扫掉 description 带本 App 魔术串的旧事件（先删后写的"删"），返回删了多少。 */
    private fun removeMarked(resolver: ContentResolver): Int {
        var removed = 0
        runCatching {
            val ids = mutableListOf<Long>()
            // LIKE with the marker on both sides matches it anywhere in the description, in every
            // calendar and on every date.
            resolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(CalendarContract.Events._ID),
                "${CalendarContract.Events.DESCRIPTION} LIKE ?",
                arrayOf("%$MARKER%"), null
            )?.use { c -> while (c.moveToNext()) ids += c.getLong(0) }
            ids.forEach { id ->
                removed += resolver.delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null
                )
            }
        }
        // An exception partway through is swallowed, so the count covers only the deletions made
        // before it.
        return removed
    }

    /**
     * 写一条事件并附系统提醒（Reminders）；返回是否插入成功。
     * 事件 hasAlarm 跟随 [Item.reminders] 非空。
     */
    private fun insertEvent(resolver: ContentResolver, calId: Long, item: Item): Boolean {
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calId)
            put(CalendarContract.Events.TITLE, item.title)
            put(CalendarContract.Events.DESCRIPTION, item.description)
            put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().id)
            put(CalendarContract.Events.DTSTART, item.startMillis)
            put(CalendarContract.Events.DTEND, item.endMillis)
            put(CalendarContract.Events.ALL_DAY, if (item.allDay) 1 else 0)
            // Every item here comes from syncMirror and has at least one reminder, so HAS_ALARM is
            // 1 on this path.
            put(CalendarContract.Events.HAS_ALARM, if (item.reminders.isEmpty()) 0 else 1)
        }
        val uri = runCatching {
            resolver.insert(CalendarContract.Events.CONTENT_URI, values)
        }.getOrNull() ?: return false
        // The new event id is read from the returned URI so that the reminder rows can refer to
        // it.
        val eventId = ContentUris.parseId(uri)
        // 事件插入即算成功；提醒写入失败时只丢该条提醒，不影响事件计数
        item.reminders.forEach { m ->
            runCatching {
                resolver.insert(
                    CalendarContract.Reminders.CONTENT_URI,
                    ContentValues().apply {
                        put(CalendarContract.Reminders.EVENT_ID, eventId)
                        // Reminder MINUTES is an offset before the event start, which is why
                        // negative values were dropped earlier.
                        put(CalendarContract.Reminders.MINUTES, m)
                        put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                    }
                )
            }
        }
        return true
    }

    /**
     * 执行一次导出。返回 (inserted, removed, error)。
     *  - error 非空：表示导出没法做（无权限 / 无可写日历），UI 应提示而不是静默。
     *  - 上班日按班次生效时段各写一条事件；无班次或班次未定义的日子直接跳过。
     *  - 导出月份里已在日历的本工具事件（description 带魔术串）先删后写，避免重复导出堆积。
     */
    fun export(ctx: Context, state: AppState, scope: Int): Outcome {
        // Unlike syncMirror, this path reports the failure as text for the UI.
        if (!hasPermission(ctx)) {
            return Outcome(0, 0, "没有日历读写权限")
        }
        val resolver = ctx.contentResolver

        // 1) 挑一个可写的日历，可见的优先、可写等级高的优先，拿到 CALENDAR_ID。
        val calId = runCatching {
            // The choice of calendar matches firstWritableCalendar, but here no calendar gives -1
            // and is caught by the check below.
            resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                    CalendarContract.Calendars.VISIBLE),
                null, null, null
            )?.use { c ->
                var best = -1L; var bestScore = -1
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val level = c.getInt(1)
                    val visible = c.getInt(2)
                    if (level < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                    // 可见的优先；可写等级越高越好（OWNER > EDITOR > CONTRIBUTOR）
                    val score = level + (if (visible == 1) 1000 else 0)
                    if (score > bestScore) { bestScore = score; best = id }
                }
                best
            }
        }.getOrNull() ?: -1L
        if (calId <= 0) {
            return Outcome(0, 0, "手机里没有可写入的日历，请先在日历 App 里添加一个本地日历")
        }

        // 2) 决定导出的月份范围。
        val today = LocalDate.now()
        val curYm = YearMonth.of(today.year, today.monthValue)
        // Any scope value other than the two named constants falls back to the current month.
        val months = when (scope) {
            SCOPE_NEXT_MONTH -> listOf(curYm.plusMonths(1))
            SCOPE_BOTH -> listOf(curYm, curYm.plusMonths(1))
            else -> listOf(curYm)
        }

        // 3) 收集要写入的事件（上班日、按班次时间），全天事件留着兜底定义里没时间的情况。
        val items = mutableListOf<Item>()
        for (ym in months) {
            // Every day of each month is covered, including days already past.
            for (d in 1..ym.lengthOfMonth()) {
                val date = ym.atDay(d)
                val code = state.shiftOf(date) ?: continue
                val type = state.typeOf(code) ?: continue
                // Items are left without reminders, and HAS_ALARM is set to 0 below.
                items += buildItems(date, type.name, type.effectivePeriods.map { it.start to it.end })
            }
        }

        // 4) 先删后写：删掉导出月份里本工具旧的条目（描述带魔术串和该月日期）。
        var removed = 0
        runCatching {
            // 先收集要删的 id 再删，避免在 Cursor 迭代中改表。
            val ids = mutableListOf<Long>()
            resolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(CalendarContract.Events._ID),
                months.joinToString(" OR ") { "${CalendarContract.Events.DESCRIPTION} LIKE ?" },
                months.map { "%$MARKER $it-%" }.toTypedArray(), null
            )?.use { c -> while (c.moveToNext()) ids += c.getLong(0) }
            ids.forEach { id ->
                removed += resolver.delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null
                )
            }
        }

        // 5) 写入。DTSTART/DTEND 显式给，CALENDAR_ID + EVENT_TIMEZONE 必带。
        var inserted = 0
        // A failed insert is swallowed and left out of the count.
        for (item in items) {
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calId)
                put(CalendarContract.Events.TITLE, item.title)
                put(CalendarContract.Events.DESCRIPTION, item.description)
                put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().id)
                put(CalendarContract.Events.DTSTART, item.startMillis)
                put(CalendarContract.Events.DTEND, item.endMillis)
                put(CalendarContract.Events.ALL_DAY, if (item.allDay) 1 else 0)
                put(CalendarContract.Events.HAS_ALARM, 0)
            }
            val uri = runCatching {
                resolver.insert(CalendarContract.Events.CONTENT_URI, values)
            }.getOrNull()
            if (uri != null) inserted++
        }
        // error is null whenever a calendar was found, even if nothing was inserted or removed.
        return Outcome(inserted, removed, null)
    }

    /**
     * 把"某天 + 班次名 + 生效时段"展成日历事件列表。
     * 无时段（或时段都解析不了）时写一条全天事件兜底。
     */
    private fun buildItems(
        date: LocalDate, name: String, periods: List<Pair<String, String>>
    ): List<Item> {
        val zone = ZoneId.systemDefault()
        // The date in the description is what lets export delete by month.
        val desc = "$MARKER ${date.format(DATE_FMT)}"
        if (periods.isEmpty()) {
            // 班次未定义时间：写全天事件，至少标明"上××班"，不丢信息。
            val start = date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
            val end = date.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
            return listOf(Item(name, desc, start, end, allDay = true))
        }
        val out = mutableListOf<Item>()
        for ((s, e) in periods) {
            // A period whose start or end fails to parse is skipped without notice.
            val startMin = ShiftType.parseMinutes(s) ?: continue
            val endMin = ShiftType.parseMinutes(e) ?: continue
            // end <= start 视为跨天（夜班）
            val endDate = if (endMin <= startMin) date.plusDays(1) else date
            val startMillis = LocalDateTime.of(date, LocalTime.of(startMin / 60, startMin % 60))
                .atZone(zone).toInstant().toEpochMilli()
            val endMillis = LocalDateTime.of(endDate, LocalTime.of(endMin / 60, endMin % 60))
                .atZone(zone).toInstant().toEpochMilli()
            out += Item(name, desc, startMillis, endMillis, allDay = false)
        }
        // When periods were given but none parsed, the day still gets an all-day event.
        return out.ifEmpty {
            listOf(Item(
                name, desc,
                date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
                date.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
                allDay = true
            ))
        }
    }

    /**
     * reminders stays empty for export items; only syncMirror fills it through copy.
     */
    private data class Item(
        val title: String, val description: String,
        val startMillis: Long, val endMillis: Long, val allDay: Boolean,
        val reminders: List<Int> = emptyList()
    )

    /**
     * error is non-null only on the two early returns of export, and both counts are 0 then.
     */
    data class Outcome(val inserted: Int, val removed: Int, val error: String? = null)

    /**
     * The pattern must stay year-month-day, because export's deletion pattern expects the
     * YearMonth text followed by a dash.
     */
    private val DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd")
}
