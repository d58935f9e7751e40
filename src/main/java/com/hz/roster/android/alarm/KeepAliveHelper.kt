/*
 * Guides users on several Chinese Android brands past autostart and background limits. brandGuide
 * matches the lowercased Build.MANUFACTURER against brand keywords and returns a display name plus
 * a settings path that includes the app name. needsAutoStartGuide is true exactly when one of
 * these matches. openAutoStart collects vendor settings activities for the device, tries each in
 * order and falls back to the system app details page.
 */
package com.hz.roster.android.alarm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.hz.roster.android.AppMeta

/**
 * 各品牌国产系统的"自启动/后台"限制。
 * 没有统一 API，只能靠已知 intent 组件名 + 找不到时退回应用详情页。
 */
object KeepAliveHelper {

    /**
     * brand is the display name; hint is the settings path text for that brand.
     */
    data class BrandGuide(val brand: String, val hint: String)

    /** 当前机型是否需要提示自启动 */
    fun needsAutoStartGuide(): Boolean {
        return brandGuide() != null
    }

    fun brandGuide(): BrandGuide? {
        val m = Build.MANUFACTURER.lowercase()
        // Substring matching means "Xiaomi" or "REDMI" both hit the first branch, and branches are
        // checked top to bottom. OPPO, realme and OnePlus have no guide here, so
        // needsAutoStartGuide is false for them even though openAutoStart has targets.
        return when {
            m.contains("xiaomi") || m.contains("redmi") ->
                BrandGuide("小米 / 红米", "设置 → 应用设置 → 应用管理 → ${AppMeta.name()} → 自启动")
            m.contains("huawei") || m.contains("honor") ->
                BrandGuide("华为 / 荣耀", "设置 → 应用 → 应用启动管理 → ${AppMeta.name()} → 允许自启动")
            m.contains("vivo") || m.contains("iqoo") ->
                BrandGuide("vivo / iQOO", "设置 → 应用 → 权限管理 → ${AppMeta.name()} → 自启动")
            m.contains("meizu") ->
                BrandGuide("魅族", "手机管家 → 应用管理 → ${AppMeta.name()} → 自启动")
            else -> null
        }
    }

    /** 尝试打开厂商的自启动管理页；成功返回 true */
    fun openAutoStart(context: Context): Boolean {
        val m = Build.MANUFACTURER.lowercase()
        // A manufacturer string with keywords from several blocks gets candidates from each, in
        // block order.
        val candidates = mutableListOf<Intent>()
        if (m.contains("xiaomi") || m.contains("redmi")) {
            // The package URI in data points the Xiaomi screen at this app; the Meizu intent
            // passes the package name as an extra instead.
            candidates += Intent("miui.intent.action.APP_PERM_EDITOR").setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            ).apply { data = Uri.parse("package:${context.packageName}") }
        }
        if (m.contains("huawei") || m.contains("honor")) {
            candidates += Intent().setClassName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
        }
        if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus")) {
            candidates += Intent().setClassName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            )
            candidates += Intent().setClassName(
                "com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity"
            )
        }
        if (m.contains("vivo") || m.contains("iqoo")) {
            candidates += Intent().setClassName(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            )
            candidates += Intent().setClassName(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
            )
        }
        if (m.contains("meizu")) {
            candidates += Intent().setClassName(
                "com.meizu.safe",
                "com.meizu.safe.security.SHOW_APPSEC"
            ).putExtra("packageName", context.packageName)
        }
        // The first intent that starts without throwing wins; if none does, the details page is
        // tried.
        for (intent in candidates) {
            if (openQuietly(context, intent)) return true
        }
        // 退路：系统应用详情页
        return openQuietly(
            context,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${context.packageName}"))
        )
    }

    private fun openQuietly(context: Context, intent: Intent): Boolean = runCatching {
        // A missing component throws ActivityNotFoundException, which becomes false. NEW_TASK lets
        // a non-Activity context start the activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }.getOrDefault(false)
}
