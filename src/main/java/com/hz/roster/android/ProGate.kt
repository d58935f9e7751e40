/*
 * Gates features for non-Pro users and shows the dialog that advertises Pro. Theme and widget
 * checks are fixed lookups, while rule and import checks pass at once when LicenseStore.isPro is
 * true. The import counter only limits imports if callers check canImport before an import and
 * call recordImport after it.
 */
package com.hz.roster.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.LicenseStore

/**
 * 免费版的功能闸门：Pro 用户全部放行。
 */
object ProGate {

    /** 免费版自定义规则条数上限 */
    const val FREE_RULE_LIMIT = 3

    /** 免费可用的内置主题 */
    private val FREE_THEMES = setOf("cream", "night")

    /** 主题是否免费可用 */
    fun themeFree(id: String): Boolean = FREE_THEMES.contains(id)

    /** 小组件是否免费（仅 0 号免费） */
    fun widgetFree(which: Int): Boolean = which == 0

    /** 能否再加一条自定义规则 */
    fun canAddRule(ctx: Context, currentCount: Int): Boolean =
        LicenseStore.isPro(ctx) || currentCount < FREE_RULE_LIMIT

    // ── 导入次数闸：免费版可导入 1 次，Pro 不限 ──
    private const val PREF = "roster-gate"
    /**
     * Read through the application context, so every Context passed in shares one counter; a
     * missing key reads as 0.
     */
    private const val KEY_IMPORTS = "importCount"

    /** 已完成的导入次数 */
    fun importCount(ctx: Context): Int =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getInt(KEY_IMPORTS, 0)

    /** 能否再导入一次 */
    fun canImport(ctx: Context): Boolean = LicenseStore.isPro(ctx) || importCount(ctx) < 1

    /** 记一次导入 */
    fun recordImport(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Reads, adds one and writes back with apply(), which updates the in-memory preferences at
        // once. For example 0 becomes 1, so a free user's canImport turns false and
        // freeImportsLeft gives maxOf(0, 0) = 0.
        p.edit().putInt(KEY_IMPORTS, p.getInt(KEY_IMPORTS, 0) + 1).apply()
    }

    /** 剩余可免费导入次数（不小于 0） */
    fun freeImportsLeft(ctx: Context): Int = maxOf(0, 1 - importCount(ctx))
}

/** PRO 锁定提示框 */
@Composable
fun ProLockDialog(title: String, onDismiss: () -> Unit, onUnlock: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("「$title」是 PRO 功能", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "升级 PRO 可解锁以下功能：",
                    fontSize = 13.sp, color = Slate500
                )
                // The same feature list is shown whatever title is passed in, so every locked
                // feature advertises the full Pro set.
                val features = listOf(
                    "排班 + 导出 Excel",
                    "历史归档",
                    "查看节假日",
                    "数据本地备份（含 SMS 收入）",
                    "Windows 桌面版 + SMS 对账助手",
                    "服务器排班与云端加密快照"
                )
                features.forEach { f ->
                    Text("· $f", fontSize = 13.sp, color = appText)
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "功能全部开放，不限次数",
                    fontSize = 12.sp, color = Slate400
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onUnlock) {
                // Confirm only calls onUnlock and does not close the dialog itself; cancel and
                // tapping outside both go to onDismiss.
                Text("如何解锁", fontSize = 14.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", fontSize = 14.sp, color = Slate500)
            }
        },
        containerColor = appDialogBg
    )
}
