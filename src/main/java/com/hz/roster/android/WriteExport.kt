package com.hz.roster.android

import android.net.Uri

import com.hz.roster.android.data.AppStore

/**
 * Any exception while opening or writing yields false instead of propagating.
 */
private suspend fun MainActivity.writeExport(uri: Uri): Boolean =
    runCatching {
        contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(AppStore.exportJson(state).toByteArray(Charsets.UTF_8))
        }
    }.isSuccess
