package com.hz.roster.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.hz.roster.android.data.AppState
import java.time.LocalDate

/** 离开页面时，若笔记或附图与已存内容不同则保存。 */
@Composable
internal fun WorkLogSaveEffect(
    state: AppState,
    date: LocalDate,
    note: String,
    images: List<String>,
    onSave: (String, List<String>) -> Unit
) {
    // onDispose reads these, so it sees the latest note and images instead of those captured when
    // the effect started.
    val latestNote by rememberUpdatedState(note)
    val latestImages by rememberUpdatedState(images)
    // Keyed on date: switching dates disposes first, so the old date's edits are checked and saved
    // before the new effect starts.
    DisposableEffect(date) {
        onDispose {
            val n = latestNote
            val imgs = latestImages
            val prevNote = state.detailOf(date)?.note ?: ""
            val prevImgs = state.detailOf(date)?.logImages ?: emptyList()
            // List inequality compares elements in order, so reordering images also triggers a
            // save.
            if (n != prevNote || imgs != prevImgs) {
                onSave(n, imgs)
            }
        }
    }
}
