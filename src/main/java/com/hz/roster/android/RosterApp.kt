package com.hz.roster.android

import android.app.Application
import com.hz.roster.android.data.Diagnostics

class RosterApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppMeta.init(this)
        // Installed before the remaining boot calls, so a crash in them reaches the handler.
        Diagnostics.installCrashHandler(this)
        Diagnostics.log(this, "boot", "启动 v1.0.0-beta(15) ${packageName}")
        Diagnostics.checkMissed(this)
        Diagnostics.logPerms(this)
    }
}
