package com.hz.roster.android

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.CycleDto
import com.hz.roster.android.share.RosterSharer
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private var showProPrompt: ((String) -> Unit)? = null
    /**
     * Launchers are registered in field initializers so registration happens before the activity
     * reaches STARTED, which the Activity Result API requires.
     */
    private val picker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) import_(uri) }
    private val notifPerm: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    private val calendarPerm: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /** 生成分享图并走系统分享：有可用的分享视图时截取它，否则自绘。 */
    fun doShareImage(year: Int, month: Int) {
        if (!state.hasData) { toast = "还没有排班数据"; return }
        val view = ShareCapture.view
        val bounds = ShareCapture.bounds
        toast = "正在生成分享图…"
        lifecycleScope.launch {
            // Capture the state once so the off-thread render draws one consistent snapshot even
            // if state changes meanwhile.
            val snap = state
            runCatching {
                // 视图捕获在主线程；自绘兜底放 IO
                val bmp = if (view != null && bounds != null && view.width > 0) {
                    withContext(Dispatchers.Main) { captureBitmap(view, bounds, this@MainActivity) }
                } else {
                    withContext(Dispatchers.IO) { renderBitmap(snap, year, month) }
                }
                // Any failure in capture, render or sharing lands in onFailure as a toast, and the
                // coroutine does not crash.
                RosterSharer.share(this@MainActivity, bmp, year, month)
            }.onFailure { toast = "分享失败：${it.message ?: "未知原因"}" }
        }
    }

    /** 给位图加圆角 */
    fun roundCorners(src: Bitmap, radiusPx: Float): Bitmap {
        // ARGB_8888 keeps the clipped-off corners transparent.
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        val path = android.graphics.Path().apply {
            addRoundRect(
                android.graphics.RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()),
                radiusPx, radiusPx, android.graphics.Path.Direction.CW
            )
        }
        canvas.clipPath(path)
        canvas.drawBitmap(src, 0f, 0f, android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
        return out
    }

    fun openPicker() {
        // 不能再导入时弹 PRO 提示
        if (!ProGate.canImport(this)) { showProPrompt?.invoke("导入排班表"); return }
        // Excel 的 MIME 在各机型上不统一，多传几种（含 octet-stream）
        picker.launch(arrayOf(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xlsx
            "application/vnd.ms-excel",
            "application/excel",
            "application/x-excel",
            "application/x-msexcel",
            "application/octet-stream"
        ))
    }

    override fun onResume() {
        super.onResume()
        refreshAnimScale()
        refreshWidgetsOnLaunch()
    }

    /** Android 13 及以上未授权时申请通知权限 */
    fun requestNotificationPermission() {
        // POST_NOTIFICATIONS only exists from API 33; on older versions it needs no request.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** 申请日历读写权限 */
    fun requestCalendarPermission() {
        calendarPerm.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
    }

    private fun import_(uri: Uri) {
        loading = true
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { parseRoster(this@MainActivity, uri) }
            }
            loading = false
            result.onSuccess {
                ProGate.recordImport(this@MainActivity)   // 记一次导入
                // 正在添加单个同事时直接进入导入流程，否则弹确认抽屉
                if (!mateBulkMode && pendingMateName != null) proceedImport(it) else reviewRoster = it
            }.onFailure { err ->
                if (err is AppStore.NeedAnnotate) annotateSheets = err.sheets
                else toast = "导入失败：${err.message ?: "无法解析该文件"}"
            }
        }
    }

    /** 解析完成后的分流：批量同事 / 添加单个同事 / 本人排班（含同月覆盖确认）。 */
    fun proceedImport(roster: AppStore.ParsedRoster) {
        // Bulk mode takes precedence even when pendingMateName is set.
        if (mateBulkMode) { bulkRoster = roster; return }
        // 添加同事：按名字在表里找人
        val mate = pendingMateName
        if (mate != null) {
            val m = AppStore.matchPerson(roster, mate)
            if (m != null) {
                val newMate = AppStore.buildMate(roster, m, state.autoDetectCycle)
                persist(state.copy(mates = state.mates + newMate))
                pendingMateName = null
                toast = "已添加同事「${m.name}」"
            } else {
                // pendingMateName stays set, so the manual pick still continues the mate flow.
                pending = roster
                toast = "表里没找到「$mate」，请在列表手动选择"
            }
            return
        }
        // 该月已有本人排班 → 确认覆盖（防误操作）；覆盖后再跑指纹配置 / 自动定位
        if (state.days.any { it.year == roster.year && it.month == roster.month }) {
            conflictHold = roster; showConflict = true
            return
        }
        continueImport(roster)
    }

    /** 覆盖确认通过（或本就没有冲突）后：指纹配置 → 单人自动认领 → 姓名匹配 → 弹姓名选择 */
    fun continueImport(roster: AppStore.ParsedRoster) {
        val fp = importFingerprint(roster)
        val prof = state.importProfiles.find { it.fingerprint == fp }
        if (prof != null) {
            // The remembered name must match exactly; the fuzzier matchPerson is not used here.
            val me = roster.people.find { it.name == prof.myName }
            if (me != null) {
                // 记住的人还在 → 直接套用，不弹姓名选择；常用同事非空则带入，否则置空
                val sel = prof.savedMates.toSet()
                // An empty saved list becomes null, so no mates are carried over.
                pendingSaveMates = sel.ifEmpty { null }
                finishImport(roster, me, prof.blankRule)
                toast = "已按上次配置导入（${prof.myName}" +
                    (if (prof.savedMates.isNotEmpty()) " · ${prof.savedMates.size} 位同事" else "") + "）"
                return
            }
        }
        // 表里只有一人且本人姓名对不上 → 直接认领此人
        if (roster.people.size == 1 && AppStore.matchPerson(roster, state.myName) == null) {
            finishImport(roster, roster.people.first())
            toast = "单人排班表已自动认领：${roster.people.first().name}"; return
        }
        // 按本人姓名匹配：命中就直接导入，否则弹姓名选择
        val name = state.myName
        val me = AppStore.matchPerson(roster, name)
        if (me != null) finishImport(roster, me) else pending = roster
    }

    /** 请求系统把小组件固定到桌面；不支持时提示手动添加。返回要 toast 的文案。 */
    fun pinWidget(cls: Class<*>): String {
        // getSystemService can return null when the widget service is unavailable.
        val mgr = getSystemService(AppWidgetManager::class.java)
            ?: return "请长按桌面空白处 → 小组件 手动添加"
        if (!mgr.isRequestPinAppWidgetSupported) {
            return "当前桌面不支持一键添加，请长按桌面空白处手动添加"
        }
        // An exception from the pin request is treated the same as a refusal.
        val request = runCatching {
            mgr.requestPinAppWidget(ComponentName(this, cls), null, null)
        }.getOrDefault(false)
        // true 表示已发起请求；出错按 false 处理
        return if (request) "已发送请求。没看到弹窗的话，长按桌面空白处 → 小组件，手动添加" else
            "请长按桌面空白处 → 小组件，手动添加"
    }


    /**
     * Sheets with the same layout share a profile even if their contents differ. For example
     * nameCol 0, dayColStart 2, rows 3–20 with 18 people gives "0-2-3-20-18".
     */
    private fun importFingerprint(roster: AppStore.ParsedRoster): String {
        val l = roster.parser.layout
        return "${l.nameCol}-${l.dayColStart}-${l.personRowStart}-${l.personRowEnd}-${l.personCount}"
    }

    /** 生成示例排班：从当月 1 日起按 白/夜/下/休 循环；班次目录为空时用默认目录。 */
    fun startDemo() {
        val today = LocalDate.now()
        val cycle = listOf("白", "夜", "下", "休")
        val start = today.withDayOfMonth(1)
        val s = state.copy(
            myName = state.myName.ifBlank { "我" },
            rosterYear = today.year, rosterMonth = today.monthValue,
            catalog = state.catalog.ifEmpty { AppState.DEFAULT_CATALOG },
            cycle = CycleDto(cycle, start.year, start.monthValue, start.dayOfMonth, cycle.size, 1.0),
            rules = state.rules,
            onboarded = true,
            demoAt = System.currentTimeMillis(),
            isDemo = true,
        )
        persist(s)
        toast = "已生成示例排班，点任意日期可修改"
    }
}
