/*
 * Caches the app name and support email from string resources so callers need no Context; init
 * must run before either getter is useful.
 */
package com.hz.roster.android

import android.content.Context

object AppMeta {
    @Volatile
    private var cachedName: String = ""
    @Volatile
    private var cachedEmail: String = ""

    fun init(context: Context) {
        val app = context.applicationContext
        cachedName = app.getString(R.string.app_name)
        cachedEmail = app.getString(R.string.support_email)
    }

    fun name(): String = cachedName
    fun supportEmail(): String = cachedEmail
}
