package com.hz.roster.android

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.hz.roster.ParsedPerson
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore
import com.hz.roster.android.data.CountdownDto
import com.hz.roster.android.data.TodoDto
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class MainActivity : ComponentActivity() {
    private var lastWidgetRefreshAt = 0L
    private var showProPrompt: ((String) -> Unit)? = null

    internal var state: AppState by mutableStateOf(AppState.EMPTY)
    internal var loading: Boolean by mutableStateOf(false)
    internal var toast: String? by mutableStateOf(null)

    /**
     * A null uri means the picker closed without a choice; the avatar is saved on the IO
     * dispatcher.
     */
    internal val pickAvatarLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) lifecycleScope.launch(Dispatchers.IO) { pickAvatar(uri) }
    }

    private var celebrate: String? by mutableStateOf(null)
    internal var pending: AppStore.ParsedRoster? by mutableStateOf(null)   // 待确认的导入预览
    internal var pendingPerson: com.hz.roster.ParsedPerson? by mutableStateOf(null) // 待确认人员
    internal var pendingRoster: AppStore.ParsedRoster? by mutableStateOf(null)      // 占位设置导入的预览
    internal var showConflict: Boolean by mutableStateOf(false)            // 覆盖二次确认
    internal var conflictHold: AppStore.ParsedRoster? by mutableStateOf(null)
    private var importChoice: String? by mutableStateOf(null)             // null 无弹窗
    internal var importReport: List<String>? by mutableStateOf(null)       // 替换后的通俗变更说明
    private var pendingSaveMates: Set<String>? by mutableStateOf(null)    // 待填表名的「另存为」所选同事
    internal var pendingMateName: String? by mutableStateOf(null)          // 输入的同事姓名
    internal var editingCountdown: CountdownDto? by mutableStateOf(null)   // 编辑倒数日的草稿
    internal var editingTodo: TodoDto? by mutableStateOf(null)             // 编辑待办的草稿
    internal var selDateForPage: LocalDate? by mutableStateOf(null)        // 传给首页的日期
    internal var openTodoOnLaunch: Boolean by mutableStateOf(false)        // 启动时打开待办页
    internal var openDateOnLaunch: LocalDate? by mutableStateOf(null)
    internal var openTodoIdOnLaunch: String? by mutableStateOf(null)
    internal var editTodoIdOnLaunch: String? by mutableStateOf(null)
    internal var openLogOnLaunch: LocalDate? by mutableStateOf(null)
    internal var openCountdownOnLaunch: String? by mutableStateOf(null)

    /** 分享倒数日文本，分享失败时静默忽略。 */
    private fun shareText(state: AppState, cd: CountdownDto) {
        // Negative days mean the target date has passed; the sign is flipped for display, so -3
        // reads as 3 days past.
        val days = cd.daysFrom(LocalDate.now())
        val whenText = when {
            days == 0L -> "就是今天"
            days > 0L -> "还有 $days 天"
            else -> "已经过去 ${-days} 天"
        }
        val text = "「${cd.title}」$whenText（目标日期 ${cd.targetDate}）"
        // If no app can take the share intent, the failure is swallowed and nothing is shown.
        runCatching {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(send, "分享倒数日"))
        }
    }

    /**
     * 系统“动画时长”缩放（开发者选项）。0 = 用户关了动画。
     */
    internal var animScale: Float by mutableStateOf(1f)
        private set

    /** 读取 animator_duration_scale，读取失败时按 1 处理。 */
    private fun refreshAnimScale() {
        // A missing setting and a read failure both give 1f, normal speed; 0 means the user turned
        // animations off.
        animScale = runCatching {
            Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f)
    }

    // 日历页上次选中日期、是否收起、页码
    internal var persistedSelected: LocalDate? by mutableStateOf(null)
    internal var persistedSelectedInit: Boolean by mutableStateOf(false)
    internal var persistedCollapsed: Boolean by mutableStateOf(false)
    internal var persistedPage: Int by mutableStateOf(-1)

    internal var reviewRoster: AppStore.ParsedRoster? by mutableStateOf(null)  // 当前查看的历史班表
    private var mateBulkMode: Boolean by mutableStateOf(false)          // 同事表名匹配：批量模式
    private var bulkRoster: AppStore.ParsedRoster? by mutableStateOf(null)    // 同事批量匹配项
    private var annotateSheets: List<String>? by mutableStateOf(null)

    // ── 设置动作 ──
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) import_(uri)
    }

    private val exportDoc = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) doExport(uri)
    }

    private val importDoc = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) doRestore(uri)
    }

    private val notifPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    private val calendarPerm = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.isNotEmpty() && r.values.all { it }) {
            // The mirror sync runs off the main thread and any failure in it is dropped, so the
            // toast shows whatever the sync outcome.
            Thread { runCatching { CalendarExport.syncMirror(this, state) } }.start()
            toast = "已开启日历兜底提醒"
        } else persist(state.copy(calendarMirror = false)) .also { toast = "没有日历权限，兜底提醒没开成" }
    }
    /**
     * 选图导入：选中后保存为本地 theme-bg.jpg，并切换到自定义皮肤。
     */
    internal val themeImagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            val ok = AppStore.saveThemeImage(this, uri)
            // The skin switches to custom only when saving the picked image reports success;
            // otherwise the current theme stays.
            if (ok) {
                persist(state.copy(themeId = "custom", themeImage = "theme-bg.jpg"))
                toast = "皮肤已更新"
            } else {
                toast = "图片读取失败"
            }
        }
    }

    private val widgetRefreshLock = Mutex()

}
