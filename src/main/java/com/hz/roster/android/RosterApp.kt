/*
 * This Application class runs once per process. onCreate initialises AppMeta, installs the crash
 * handler before anything is logged, writes a boot line with version and package, and then runs
 * the missed and permission checks.
 */
package com.hz.roster.android

import android.app.Application
import androidx.work.Configuration
import com.hz.roster.android.data.Diagnostics

/** WorkManager 按需初始化（AAR 清单不合并，它自带的启动 provider 不在），配置由这里给。 */
class RosterApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppMeta.init(this)
        Diagnostics.installCrashHandler(this)
        Diagnostics.log(this, "boot", "启动 v${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE}) ${packageName}")
        Diagnostics.checkMissed(this)
        Diagnostics.logPerms(this)
    }
}
