package com.hz.roster.android

import android.net.Uri

import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore

/**
 * Bytes decode as UTF-8; null if opening, reading or import fails.
 */
private suspend fun MainActivity.readBackup(uri: Uri): AppState? =
    runCatching {
        contentResolver.openInputStream(uri)
            ?.use { stream -> stream.readBytes().decodeToString() }
            ?.let { text -> AppStore.importJson(text) }
    }.getOrNull()
