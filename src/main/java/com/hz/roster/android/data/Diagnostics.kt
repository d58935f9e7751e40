/*
 * Records alarm-reliability events as one-line "time, type, message" entries, separated by tabs,
 * in a file under the app's files directory. It also keeps the next expected alarm time in
 * SharedPreferences so it can be compared later. onPlanned stores that expectation, and onFired
 * clears it when the fired plan time is within 60 seconds of it. checkMissed logs a miss once the
 * expectation is more than 5 minutes overdue, then clears it. readAll, stats, export and share all
 * read the same file, and export adds a device and permission header before handing the copy out
 * through a FileProvider URI.
 */
package com.hz.roster.android.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.hz.roster.android.AppMeta
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 定时可靠性的“事后取证”记录——不能预防闹钟被杀，但能在次日回答三件关键事：
 * 有没有排程？有没有触发？漏的话是权限掉了、排程丢了还是触发了没响？
 *
 * 设计要点：
 * - 只记事件与时间，不记任何班表内容或个人信息（放心让用户分享给开发者）。
 * - 全路径防御（catch Throwable）：日志是旁路，绝不能因记日志把正事炸停。
 */
object Diagnostics {

    // 类型常量（第二列），便于统一过滤/统计
    const val TYPE_PLAN = "plan"     // 排程：排了几条、下一条是几点
    const val TYPE_FIRE = "fire"     // 触发：收到回调，实际几点弹的
    const val TYPE_MISS = "miss"     // 漏提醒：下一条到时应弹却未弹
    const val TYPE_BOOT = "boot"     // 开机
    const val TYPE_IMPORT = "import" // 导入失败
    const val TYPE_PERM = "perm"     // 权限快照
    const val TYPE_CRASH = "crash"   // 未捕获崩溃

    private const val PREF = "roster-diag"
    private const val LOG_FILE = "diagnostics.tsv"
    /** 行数上限，超出时裁到最近 MAX_LINES - 30 行。 */
    private const val MAX_LINES = 600
    // 「预期下一条」记在 SP，供漏提醒判断。
    private const val KEY_PENDING_AT = "pendingAt"
    private const val KEY_PENDING_LABEL = "pendingLabel"

    /**
     * FMT has no year, so log lines only carry month and day; FULL is used for plan times and the
     * export header.
     */
    private val FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
    private val FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private fun now(): String = LocalDateTime.now().format(FMT)

    /**
     * 追加一条事件（换行与制表符替换为空格）。文件超过 200KB 时才裁剪行数。
     */
    fun log(ctx: Context, type: String, msg: String) {
        val app = ctx.applicationContext
        // Flattening newlines and tabs keeps the event on one line with exactly three columns,
        // which the tab-delimited matching in stats depends on.
        val line = "${now()}\t$type\t${msg.replace('\n', ' ').replace('\t', ' ')}\n"
        synchronized(this) {
            runCatching {
                val f = File(app.filesDir, LOG_FILE)
                f.appendText(line)
                // Trimming is checked only past 200,000 bytes; if the file is that large but has
                // 600 lines or fewer, trim does nothing and the check repeats on every later
                // append.
                if (f.length() > 200_000L) trim(f)
            }
        }
    }

    /** 追加多行块（如崩溃堆栈），原样写入。 */
    fun logBlock(ctx: Context, type: String, block: String) {
        val app = ctx.applicationContext
        val head = "${now()}\t$type\t"
        // Unlike log, this body keeps its newlines and never triggers trim, so a crash entry spans
        // several lines and only its first line carries the time and type columns.
        val body = block.take(2000)  // 限长防文件膨胀
        synchronized(this) {
            runCatching {
                File(app.filesDir, LOG_FILE).appendText("$head$body\n")
            }
        }
    }

    private fun trim(f: File) {
        runCatching {
            val lines = f.readLines()
            if (lines.size <= MAX_LINES) return
            // The trailing newline is restored so the next append starts on its own line; for
            // example, 800 lines are cut down to the last 570.
            f.writeText(lines.takeLast(MAX_LINES - 30).joinToString("\n", postfix = "\n"))
        }
    }

    /** 安装未捕获崩溃 handler，把堆栈落盘后再交回系统默认处理（不吞异常）。 */
    fun installCrashHandler(ctx: Context) {
        val app = ctx.applicationContext
        // The previous handler is captured before being replaced, so the new one can chain to it.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                logBlock(app, TYPE_CRASH, "${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString()}")
            }
            // Passing the exception on lets the normal crash handling still run; if there was no
            // earlier handler, nothing further happens here.
            default?.uncaughtException(t, e)
        }
    }

    // 压制「排程」日志的高频重复：相同条数 60s 内只记一条；
    // 条数一旦变化或间隔已久就正常记。
    @Volatile
    private var lastPlanAt = 0L
    /**
     * Starting at Int.MIN_VALUE means the first call never matches a real count, so it always
     * logs.
     */
    @Volatile
    private var lastPlanCount = Int.MIN_VALUE

    /** 排程后调用：记录排了几条、预期下一条触发点（供漏提醒比对）。 */
    fun onPlanned(ctx: Context, count: Int, nextAt: LocalDateTime?, nextLabel: String) {
        val app = ctx.applicationContext
        // With no future reminder, any earlier pending expectation in preferences is left as it
        // was.
        if (nextAt == null) {
            if (shouldLogPlan(count)) log(app, TYPE_PLAN, "排程 $count 条（无未来提醒）")
            return
        }
        // This is the same local-time-to-epoch conversion that onFired uses, so the two values can
        // be compared directly.
        val epoch = nextAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // 记预期，供漏提醒判断
        app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putLong(KEY_PENDING_AT, epoch)
            .putString(KEY_PENDING_LABEL, nextLabel)
            .apply()
        // The expectation is saved even when the log line is suppressed.
        if (shouldLogPlan(count)) {
            log(app, TYPE_PLAN, "排程 $count 条，下一条 ${nextAt.format(FULL)} $nextLabel")
        }
    }

    /** 同条数 60s 内不重复记（见上说明）；计数变化或超时则放行并刷新基准。 */
    private fun shouldLogPlan(count: Int): Boolean {
        val now = System.currentTimeMillis()
        // Example: count 5 at 0s logs, count 5 at 30s is skipped, and count 6 at 40s logs and
        // resets the baseline.
        if (count == lastPlanCount && now - lastPlanAt < 60_000) return false
        lastPlanAt = now; lastPlanCount = count
        return true
    }

    /** 收到触发回调时记录，并算出相对计划时刻的实际延迟。 */
    fun onFired(ctx: Context, planText: String, label: String) {
        val app = ctx.applicationContext
        val plan = runCatching {
            // planText has to be an ISO local date-time; if parsing fails, plan is null and the
            // delay is logged as -1.
            LocalDateTime.parse(planText).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli()
        }.getOrNull()
        // The delay is in whole seconds, rounded toward zero, and is negative when the alarm fires
        // early; plan 08:00:00 with now 08:00:07.5 gives 7.
        val delay = if (plan != null) (System.currentTimeMillis() - plan) / 1000 else -1L
        log(app, TYPE_FIRE, "label=$label plan=$planText delay=${delay}s")
        // 清待触发标记（已触发即不再算漏）
        val sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val pendingAt = sp.getLong(KEY_PENDING_AT, 0L)
        // The 60-second tolerance stops a fire for a different alarm from clearing the current
        // expectation.
        if (pendingAt != 0L && plan != null && kotlin.math.abs(pendingAt - plan) < 60_000) {
            sp.edit().remove(KEY_PENDING_AT).remove(KEY_PENDING_LABEL).apply()
        }
    }

    /**
     * 检查漏提醒：若登记的预期时刻已过 5 分钟仍未触发，记一条 miss 并清除标记。
     * 只检查、不自动补发。
     */
    fun checkMissed(ctx: Context) {
        val app = ctx.applicationContext
        val sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val pendingAt = sp.getLong(KEY_PENDING_AT, 0L)
        // Zero is the absent default, meaning nothing is pending.
        if (pendingAt == 0L) return
        val now = System.currentTimeMillis()
        // Example: with pendingAt at 08:00, a check at 08:04 returns early, while a check at 08:12
        // logs a gap of 12 minutes.
        if (now < pendingAt + 5 * 60_000) return  // 还没过 5 分钟宽限
        val label = sp.getString(KEY_PENDING_LABEL, "") ?: ""
        val gapMin = (now - pendingAt) / 60_000
        log(app, TYPE_MISS, "计划 ${millisText(pendingAt)} $label 未触发（已过 $gapMin 分钟）")
        // Clearing the marker here means each missed alarm is reported only once.
        sp.edit().remove(KEY_PENDING_AT).remove(KEY_PENDING_LABEL).apply()
    }

    private fun millisText(ms: Long): String = runCatching {
        LocalDateTime.ofInstant(
            java.time.Instant.ofEpochMilli(ms), ZoneId.systemDefault()
        ).format(FULL)
    }.getOrDefault("?")

    /** 导入失败也记进诊断。 */
    fun onImportFailed(ctx: Context, reason: String) = log(ctx, TYPE_IMPORT, reason)

    /** 当前四项关键权限的快照文案（分享诊断时一并附上）。 */
    fun snapshotPerms(ctx: Context): String {
        val app = ctx.applicationContext
        val notifyOn = runCatching { androidx.core.app.NotificationManagerCompat.from(app).areNotificationsEnabled() }.getOrDefault(false)
        val exactOk = runCatching {
            // Below API 31, exact alarms need no grant, so they are reported as allowed.
            if (android.os.Build.VERSION.SDK_INT < 31) true
            else (app.getSystemService(Context.ALARM_SERVICE) as? android.app.AlarmManager)
                ?.canScheduleExactAlarms() ?: false
        }.getOrDefault(false)
        // Any exception in these checks reads as not granted.
        val dndOk = runCatching {
            app.getSystemService(android.app.NotificationManager::class.java)?.isNotificationPolicyAccessGranted ?: false
        }.getOrDefault(false)
        val batteryIgnored = runCatching {
            val pm = app.getSystemService(android.os.PowerManager::class.java)
            pm?.isIgnoringBatteryOptimizations(app.packageName) ?: false
        }.getOrDefault(false)
        // The snapshot is a single line, so logPerms stays within the one-line entry format.
        return "通知=${if (notifyOn) "允许" else "已关闭"} 精确闹钟=${if (exactOk) "允许" else "未授权"} " +
            "勿扰访问=${if (dndOk) "已授予" else "未授予"} 电池优化白名单=${if (batteryIgnored) "是" else "否"}"
    }

    /** 把当前权限快照记一条。 */
    fun logPerms(ctx: Context) = log(ctx, TYPE_PERM, snapshotPerms(ctx))

    /** 读出全部日志行（新在下）。 */
    fun readAll(ctx: Context): List<String> =
        runCatching { File(ctx.applicationContext.filesDir, LOG_FILE).readLines() }.getOrDefault(emptyList())

    /** 概览统计：触发、漏提醒、崩溃各几次。 */
    fun stats(ctx: Context): Triple<Int, Int, Int> {
        val lines = readAll(ctx)
        // Matching the type between tabs counts only header lines, so a multi-line crash block
        // counts once.
        val fired = lines.count { "\t$TYPE_FIRE\t" in it }
        val missed = lines.count { "\t$TYPE_MISS\t" in it }
        val crashed = lines.count { "\t$TYPE_CRASH\t" in it }
        return Triple(fired, missed, crashed)
    }

    /** 清空诊断日志与待触发标记。 */
    fun clear(ctx: Context) {
        runCatching {
            val app = ctx.applicationContext
            File(app.filesDir, LOG_FILE).delete()
            // This clears the whole preferences file, including the pending expectation, so
            // checkMissed reports nothing until onPlanned runs again.
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

    /**
     * 把日志整理为一个带设备/App/授权摘要头的可分享纯文本，写入缓存。
     * 隐私：仅事件+时间，绝不含班表内容/个人信息；头部声明便于发前自检。
     */
    fun export(ctx: Context): Pair<File, Uri>? {
        val app = ctx.applicationContext
        val body = buildString {
            appendLine("${AppMeta.name()} 诊断日志")
            appendLine("导出时间: ${LocalDateTime.now().format(FULL)}")
            appendLine("应用: ${app.packageName} v${appVersion(app)}")
            appendLine("设备: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} / Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})")
            // The beta flag takes precedence over the per-device PRO check.
            appendLine("授权: ${if (LicenseStore.isBetaBuild) "内测版已解锁" else if (LicenseStore.isPro(app)) "已解锁 PRO" else "未解锁"}")
            appendLine("权限: ${snapshotPerms(app)}")
            appendLine("说明: 日志只含事件与时间，不含班表内容与个人信息。若含自定义提醒名称，请自行检查后再发送。")
            appendLine("---")
            // Log lines are copied unchanged after the separator.
            readAll(app).forEach { appendLine(it) }
        }
        return runCatching {
            val dir = File(app.cacheDir, "share").apply { mkdirs() }
            // The name is only accurate to the minute, so a second export in the same minute
            // overwrites the first.
            val out = File(dir, "diagnostics-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMdd-HHmm"))}.txt")
            out.writeText(body)
            // The authority must match the FileProvider configured for this package; otherwise
            // getUriForFile throws and export returns null.
            out to FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", out)
        }.getOrNull()
    }

    /** 触发系统分享面板发送诊断日志。 */
    fun share(ctx: Context) {
        // If export fails, nothing is shown.
        val (_, uri) = export(ctx) ?: return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "诊断日志")
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
            ctx.startActivity(
                Intent.createChooser(send, "发送诊断日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    private fun appVersion(ctx: Context): String =
        runCatching {
            // Any lookup failure falls back to "?" rather than breaking the export header.
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            "${pi.versionName} (${pi.longVersionCode})"
        }.getOrDefault("?")
}
