package com.hz.roster.android

import android.net.Uri

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.pickAvatar(uri: Uri) {
    // A failed read or copy leaves state unchanged and reports nothing.
    runCatching {
        // Every pick overwrites this same file.
        val out = File(filesDir, "avatar.jpg")
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(out).use { input.copyTo(it) }
        }
        out.absolutePath
    }.onSuccess { path ->
        withContext(Dispatchers.Main) {
            applyAvatarPath(path)
        }
    }
}
