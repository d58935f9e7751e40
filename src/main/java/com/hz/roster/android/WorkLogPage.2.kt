package com.hz.roster.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import com.hz.roster.android.share.WorkLogSharer
import java.time.LocalDate

// Accessors for the page's remembered state values.
private var MutableState<String>.note: String get() = value; set(v) { value = v }
private var MutableState<String>.toastMsg: String get() = value; set(v) { value = v }
private var MutableState<Bitmap?>.previewBitmap: Bitmap? get() = value; set(v) { value = v }
private var MutableState<DayDetail?>.previewDay: DayDetail? get() = value; set(v) { value = v }
private var MutableState<List<String>>.images: List<String> get() = value; set(v) { value = v }
private var MutableState<String?>.preview: String? get() = value; set(v) { value = v }
private var MutableState<String?>.pendingDelete: String? get() = value; set(v) { value = v }

private fun renderShare(
    state: AppState,
    date: LocalDate,
    ctx: Context,
    note: MutableState<String>,
    images: MutableState<List<String>>,
    toastMsg: MutableState<String>,
    previewBitmap: MutableState<Bitmap?>,
    previewDay: MutableState<DayDetail?>,
) {
    // A whitespace-only note counts as empty, so sharing needs visible text or at least one image.
    if (note.note.isBlank() && images.images.isEmpty()) {
        toastMsg.toastMsg = "先写点内容再分享"; return
    }
    // A day with no stored detail still gets a card, built from a new DayDetail for that date.
    val base = state.detailOf(date) ?: DayDetail(date.year, date.monthValue, date.dayOfMonth)
    // The card shows the unsaved edits from this page, copied over the stored detail; the stored
    // detail itself is not changed here.
    val day = base.copy(note = note.note, logImages = images.images)
    previewBitmap.previewBitmap = WorkLogSharer.renderCard(ctx, state, day)
    previewDay.previewDay = day
}

private fun saveAndClose(
    onSave: (String, List<String>) -> Unit, onBack: () -> Unit,
    note: MutableState<String>, images: MutableState<List<String>>,
) {
    // Edits are handed to onSave before onBack closes the page.
    onSave(note.note, images.images)
    onBack()
}
