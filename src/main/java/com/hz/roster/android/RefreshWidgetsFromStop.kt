package com.hz.roster.android

/**
 * This is the same refresh as the pause and persist paths.
 */
suspend fun MainActivity.refreshWidgetsFromStop() = refreshWidgetsBlocking(applicationContext)
