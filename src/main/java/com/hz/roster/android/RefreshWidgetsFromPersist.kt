package com.hz.roster.android

/**
 * This is the same refresh as the pause and stop paths.
 */
suspend fun MainActivity.refreshWidgetsFromPersist() = refreshWidgetsBlocking(applicationContext)
