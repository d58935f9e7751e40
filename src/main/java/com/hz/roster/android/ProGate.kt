package com.hz.roster.android

import android.content.Context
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
     * Renaming this key resets every stored count to 0, because getInt falls back to the default.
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
        // apply() updates the in-memory value at once and writes to disk later, so an importCount
        // right after sees the new count.
        p.edit().putInt(KEY_IMPORTS, p.getInt(KEY_IMPORTS, 0) + 1).apply()
    }

    /** 剩余可免费导入次数（不小于 0） */
    fun freeImportsLeft(ctx: Context): Int = maxOf(0, 1 - importCount(ctx))
}
