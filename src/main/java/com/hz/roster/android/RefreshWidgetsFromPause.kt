package com.hz.roster.android

/**
 * This is the same refresh as the stop and persist paths.
 */
suspend fun MainActivity.refreshWidgetsFromPause() = refreshWidgetsBlocking(applicationContext)
