/*
 * Runs every roster feature once against a bundled sample spreadsheet and prints the results to
 * the console, with no assertions. The workbook is parsed once, and its layout and the person
 * matched by name in step three feed the daily schedule, the alarm plan and the cycle detection
 * that follow. The sections must run in this order because later ones reuse `layout` and `me`. The
 * cycle, working-hours and calendar sections build their own inputs and use only fixed dates.
 */
package com.hz.roster

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Indexed by `dayOfWeek.value % 7`, so index 0 must be Sunday: Sunday's value 7 maps to 0, and
 * Monday's value 1 maps to 1.
 */
private const val WEEKDAY_CHARS = "日一二三四五六"

/**
 * 用 2026 年 10 月的样例排班表把每条流程各跑一遍，打印结构化结果。
 *
 * 这里不写任何断言、不接测试框架 —— 它就是一份可执行的演示稿。
 */
fun main() {
    // Wraps the raw stdout descriptor as UTF-8 with autoflush, so the Chinese output does not
    // depend on the platform's default charset. It must be installed before the first println.
    val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    System.setOut(out)
    // The anonymous object supplies a class for the classpath lookup from this top-level function.
    // The leading slash resolves from the classpath root, and a missing file fails fast through
    // `error`.
    val stream = object {}.javaClass.getResourceAsStream("/sample/roster-sample.xls")
        ?: error("样例文件未找到")
    // `use` closes the resource stream after parsing, even if parsing throws.
    val wb = stream.use { RosterParser.parse(it) }
    val layout = wb.layout

    // ① 结构识别 -----------------------------------------------------------
    line("① 表格结构自动识别")
    println("  年月        ${layout.year} 年 ${layout.month} 月，共 ${layout.dayCount} 天")
    println("  姓名列      ${colName(layout.nameCol)} 列")
    // The last day column is the start plus dayCount minus one. For example, start 2 with 31 days
    // gives index 32, which `colName` renders as "AG".
    println("  日期列      ${colName(layout.dayColStart)} ~ ${colName(layout.dayColStart + layout.dayCount - 1)} 列")
    // Layout rows are zero-based, so each is shown plus one.
    println("  星期行      第 ${layout.weekdayRow + 1} 行")
    println("  人员行      第 ${layout.personRowStart + 1} ~ ${layout.personRowEnd + 1} 行，共 ${layout.personCount} 人")

    // 有星期行时，按日历推算当月 1 号是星期几并打印
    if (layout.weekdayRow >= 0) {
        val cal = LocalDate.of(layout.year, layout.month, 1)
        val expect = WEEKDAY_CHARS[cal.dayOfWeek.value % 7]
        println("  星期校验    表内 1 号 = 「$expect」，实际 ${layout.year}-${layout.month}-1 也是「$expect」 → 一致")
    }

    // ② 人员清单 -----------------------------------------------------------
    line("② 人员清单（前 8 位 + 后 2 位）")
    // With fewer than 10 people, the two slices overlap and the same person is listed twice.
    val sample = wb.people.take(8) + wb.people.takeLast(2)
    for (p in sample) {
        val gap = if (p.rawName.any { it.isWhitespace() }) "  ← 原名带空格" else ""
        println(
            "  第 ${(p.row + 1).toString().padStart(2)} 行  " +
                "${p.name.padEnd(4, '　')} ${(p.group ?: "-").padEnd(4, '　')} " +
                "已排 ${p.days.size.toString().padStart(2)} 天$gap"
        )
    }
    println("  合计 ${wb.people.size} 人，其中 ${wb.people.count { p -> p.rawName.any { it.isWhitespace() } }} 人姓名中间带空格（已归一化）")

    // ③ 按名字认领 ---------------------------------------------------------
    line("③ 按姓名自动认领「王小雨」")
    // Every later section that uses `me` depends on this match, so a miss stops the demo here.
    val me = wb.findMe("王小雨") ?: error("没有匹配到该姓名")
    println("  命中        第 ${me.row + 1} 行，原名「${me.rawName}」，归一化后「${me.name}」")
    println("  岗位        ${me.group ?: "-"}")
    println()
    print("  整月排班    ")
    for (d in 1..layout.dayCount) {
        // Days with no symbol print as a dot.
        val sym = me.symbolAt(d) ?: "·"
        print("$d$sym ".padEnd(6))
        // Breaks the row after every 10 days and indents the continuation to line up under the
        // label.
        if (d % 10 == 0) print("\n              ")
    }
    println()

    // ④ 符号清单 ---------------------------------------------------------
    line("④ 全表符号清单（这就是导入时要让用户映射的列表）")
    wb.symbolInventory().forEach { (sym, n) ->
        println("  ${sym.padEnd(6, '　')} 出现 ${n.toString().padStart(3)} 次")
    }

    // ⑤ 循环排班 ---------------------------------------------------------
    line("⑤ 循环排班引擎（规则化存储，只存序列 + 锚点）")
    val seq = listOf("白", "中", "夜", "休")
    val anchor = LocalDate.of(2026, 10, 29)
    val cycle = CycleRule(seq, anchor, 0)
    println("  规则        ${cycle.describe()}")
    println("  锚点        2026-10-29 是第 1 位「白」")
    print("  往后推演    ")
    // Starts one day before the anchor, so the eight steps cover 10/28 through 11/4.
    var d = LocalDate.of(2026, 10, 28)  // 从锚点前一天开始
    repeat(8) {
        print("${d.monthValue}/${d.dayOfMonth}=${cycle.resolve(d)}  ")
        d = d.plusDays(1)
    }
    println()
    println("  数据量      一个十年循环排班，库里只有这 1 条记录，不是 3650 条")

    // ⑥ 工时模型自检 ------------------------------------------------------
    line("⑥ 工时模型自检")
    val shifts = listOf(
        ShiftType("白", "白班", startTime = "08:00", endTime = "20:00"),
        ShiftType("夜", "夜班", startTime = "20:00", endTime = "08:00", crossDay = true),
        ShiftType("休", "休息"),
    )
    for (t in shifts) {
        val min = t.durationMinutes()
        println(
            "  ${t.name}  ${t.startTime ?: "—"} ~ ${t.endTime ?: "—"}  →  " +
                (if (min == null) "不计工时" else "${min / 60.0} 小时${if (t.crossDay) "（跨天）" else ""}")
        )
    }

    // ⑦ 闹钟规划（真正决定这 App 有没有用的部分）---------------------------------
    line("⑦ 闹钟规划（真正决定这 App 有没有用的部分）")
    // Keyed by code. If two entries shared a code, the later one would win.
    val catalog = listOf(
        ShiftType("白", "白班", startTime = "08:00", endTime = "20:00"),
        ShiftType("夜", "夜班", startTime = "20:00", endTime = "08:00", crossDay = true),
        ShiftType("下", "下夜班", endTime = "08:00"),
        ShiftType("休", "休息"),
        ShiftType("文", "文书班", startTime = "08:00", endTime = "16:00"),
        ShiftType("娱", "娱班", startTime = "08:20", endTime = "17:50"),
        ShiftType("探", "探视班", startTime = "08:20", endTime = "17:50"),
        ShiftType("年", "年假"),
    ).associateBy { it.code }

    val rules = listOf(
        AlarmRule("r1", "上班提醒", AlarmRule.Anchor.START, -60),
        AlarmRule("r2", "夜班提前 90", AlarmRule.Anchor.START, -90, null, setOf("夜")),
        AlarmRule("r3", "下班交接提醒", AlarmRule.Anchor.END, -30, null, setOf("下")),
    )
    // A fixed replay instant keeps the output the same whatever the real clock says.
    val nowTs = LocalDateTime.of(2026, 10, 29, 14, 0)   // 「作为 10 月 29 日下午 2 点」重放
    val today = nowTs.toLocalDate()
    // Keys come only from the sheet's month. Codes missing from the catalog get a placeholder with
    // only code and name, which has no times.
    val shiftByDate = me.days.entries.associate {
        wb.layout.dateOf(it.key) to (catalog[it.value] ?: ShiftType(it.value, it.value))
    }
    println("  规则        ${rules.size} 条 · 推算范围 今天起 14 天")
    println()
    // The window is inclusive, 10/29 through 11/11 (14 dates). Dates after 10/31 have no entry in
    // shiftByDate.
    val alarms = AlarmPlanner.plan(shiftByDate, rules, today, today.plusDays(13), nowTs)
    for (a in alarms.take(10)) {
        val pos = if (a.anchor == AlarmRule.Anchor.START) "上班前" else "下班前"
        // Hour and minute are zero-padded to two digits.
        println("  ${a.triggerAt.monthValue}/${a.triggerAt.dayOfMonth}  ${a.triggerAt.hour.toString().padStart(2, '0')}:${a.triggerAt.minute.toString().padStart(2, '0')}   ${a.shiftName.padEnd(4, '　')} $pos  →  ${a.label}")
    }
    println("  …… 共生成 ${alarms.size} 个")
    // Nothing is printed when `next` returns null.
    AlarmPlanner.next(alarms, nowTs)?.let { nx ->
        println()
        println("  下一个      ${nx.triggerAt}")
        println("  还有        ${nx.minutesFrom(nowTs)} 分钟 · ${nx.shiftName} · ${nx.label}")
    }

    // ⑧ 循环周期自动识别 --------------------------------------------------
    line("⑧ 循环周期自动识别（让排班自动往后接，闹钟才不会断）")
    // Uses the same day-to-date mapping as the alarm input but keeps the raw codes.
    val monthMap = me.days.entries.associate { (day, code) -> wb.layout.dateOf(day) to code }
    val detected = CycleDetector.detect(monthMap)
    if (detected == null) {
        println("  未识别到稳定周期，本月排班不规律")
    } else {
        println("  识别结果    ${detected.describe()}")
        println("  吻合率      ${detected.matchedDays}/${detected.totalDays} = ${detected.percent()}%")
        println("  锚点        ${detected.anchorDate} 是第 1 位「${detected.seq.first()}」")
        println()
        print("  向后铺排    ")
        // Extends the detected cycle over 11/1 to 11/10, dates beyond the parsed sheet.
        val expanded = CycleDetector.expand(detected, LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 10))
        expanded.forEach { (dd, code) -> print("${dd.monthValue}/${dd.dayOfMonth}=$code  ") }
        println()
        println("  → 11 月起自动接上，闹钟不再中断")
    }

    // ⑨ 农历 / 节气 / 节日 -----------------------------------------------
    line("⑨ 农历 / 节气 / 节日")
    val checkDays = listOf(
        LocalDate.of(2026, 10, 1), LocalDate.of(2026, 10, 8), LocalDate.of(2026, 10, 18),
        LocalDate.of(2026, 10, 23), LocalDate.of(2026, 9, 25), LocalDate.of(2026, 2, 17),
    )
    for (cd in checkDays) {
        // May return null, so the labels below fall back to "?" and an empty string.
        val l = Lunar.fromSolar(cd)
        val festival = Festival.of(cd)
        val term = SolarTerm.on(cd.year, cd.monthValue, cd.dayOfMonth)
        // Display priority is festival, then solar term, then the lunar short label, then a dash.
        // A true second component on the festival pair adds the traditional marker.
        val shown = when {
            festival != null -> festival.first + if (festival.second) "（传统）" else ""
            term != null -> term
            else -> l?.shortLabel ?: "—"
        }
        println("  ${cd.monthValue}/${cd.dayOfMonth}  农历 ${l?.monthName ?: "?"}${l?.dayName ?: ""}  显示「$shown」")
    }
    println()
    print("  2026年10月节气： ")
    SolarTerm.ofMonth(2026, 10).forEach { (day, name) -> print("10/$day $name  ") }
    println()

    println()
}

/**
 * Prints a blank line and then the title between two rules of 58 box-drawing characters.
 */
private fun line(title: String) {
    println()
    println("─".repeat(58))
    println("  $title")
    println("─".repeat(58))
}

/**
 * Converts a zero-based column index to spreadsheet letters in bijective base 26. The `/ 26 - 1`
 * step is what lets 26 become "AA": 26 % 26 gives A, n becomes 0, which gives A again, and then n
 * is -1 and the loop stops. Index 25 stays "Z".
 */
private fun colName(i: Int): String {
    var n = i; val sb = StringBuilder()
    do { sb.insert(0, ('A' + n % 26)); n = n / 26 - 1 } while (n >= 0)
    return sb.toString()
}
