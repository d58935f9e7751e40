/*
 * Builds bottom-sheet wheel pickers for a time of day and a calendar date. Each picker keeps its
 * selected indices in remembered state and renders one WheelColumn per field inside
 * WheelBottomSheet. It builds the result only when the header's confirm text is tapped. While a
 * wheel scrolls, WheelColumn reports the row nearest the centre through onSelect. The caller
 * stores that row, and it flows back as selectedIndex to restyle the active row and to recenter
 * the list when it changed elsewhere.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A single track of the wheel picker — a vertically snapping LazyColumn with a
 * highlighted selection band in the middle. Snapping is handled by LazyColumn's
 * snap fling behaviour, so items rest exactly on the band.
 */
@Composable
private fun WheelColumn(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    visibleRows: Int = 5,
) {
    val rowH = 44.dp
    // Scroll offsets from LazyListState are in pixels, so the row height is converted once to
    // compare an offset against half a row.
    val rowHPx = with(LocalDensity.current) { rowH.toPx() }
    // Because the content padding is visibleRows / 2 rows, item i at the top of the list lands on
    // the band; a negative index is clamped to 0.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex.coerceAtLeast(0))
    val fling = rememberSnapFlingBehavior(state)

    // Report the item climbing toward the centre while scrolling.
    LaunchedEffect(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset) {
        // Worked example with rowHPx = 120: first visible index 3 and offset 50 gives 50 < 60, so
        // row 3 is centred; offset 70 gives row 4.
        val centered = state.firstVisibleItemIndex +
            if (state.firstVisibleItemScrollOffset > rowHPx / 2) 1 else 0
        // This guard keeps an overscrolled position from reporting an index outside items, and an
        // empty list never reports anything.
        if (centered in items.indices) onSelect(centered)
    }
    // Recenter when the selection is changed externally (e.g. year/month change, or tap).
    LaunchedEffect(selectedIndex) {
        // The centred row is recomputed the same way so a selection that came from scrolling does
        // not jump the list mid-fling; only a differing index scrolls.
        val centered = state.firstVisibleItemIndex +
            if (state.firstVisibleItemScrollOffset > rowHPx / 2) 1 else 0
        if (centered != selectedIndex && selectedIndex in items.indices) {
            // scrollToItem moves instantly without animation, which is how a tap or a clamped day
            // index lands on the band.
            state.scrollToItem(selectedIndex)
        }
    }

    // With the default of 5 rows, two rows show above the band and two below it.
    Box(modifier = modifier.height(rowH * visibleRows), contentAlignment = Alignment.Center) {
        // Selection band
        Column(modifier = Modifier.fillMaxWidth()) {
            // The two hairlines are one row height apart and are centred by the Box, so they frame
            // exactly the middle row.
            Box(Modifier.fillMaxWidth().height(0.7.dp).background(appInk3.copy(alpha = 0.18f)))
            Spacer(Modifier.height(rowH))
            Box(Modifier.fillMaxWidth().height(0.7.dp).background(appInk3.copy(alpha = 0.18f)))
        }
        // The list is declared after the band, so its text draws over the lines; the
        // integer-divided padding lets the first and last items reach the centre.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = state,
            contentPadding = PaddingValues(vertical = rowH * (visibleRows / 2)),
            flingBehavior = fling,
        ) {
            itemsIndexed(items) { index, item ->
                val active = index == selectedIndex
                // A tap only reports the index; the scroll to centre happens once the parent feeds
                // it back as selectedIndex.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowH)
                        .clickable { onSelect(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Active styling follows selectedIndex rather than the scroll position, so it
                    // changes only after the parent's state update.
                    Text(
                        item,
                        fontSize = if (active) 17.sp else 15.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                        color = if (active) appInk else appInk3,
                    )
                }
            }
        }
    }
}

/** Bottom-sheet shell for wheel pickers, with a Cancel / title / OK header. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WheelBottomSheet(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully, so the whole wheel height is visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe-down, a scrim tap and the cancel text all go to onDismiss; nothing here hides the
    // sheet after onConfirm, so it stays until the caller stops composing it.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = appDialogBg) {
        // navigationBarsPadding keeps the bottom spacer clear of the system navigation bar.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
            // Header: Cancel · title · OK
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "取消",
                    modifier = Modifier.clickable { onDismiss() }.padding(horizontal = 4.dp, vertical = 8.dp),
                    color = appInk3,
                    fontSize = 14.sp,
                )
                // weight(1f) gives the title all width left between the two actions.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = appInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "确定",
                    modifier = Modifier.clickable { onConfirm() }.padding(horizontal = 4.dp, vertical = 8.dp),
                    color = appBrand,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(4.dp))
            content()
            Spacer(Modifier.height(14.dp))
        }
    }
}

/** Modern spinning time picker. Emits zero-padded "HH:MM". */
@Composable
fun TimePickerDialogModern(
    initial: String = "07:30",
    title: String = "选择时间",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Each field falls back on its own: "9" yields hour 9 and minute 30, and "abc:75" yields hour
    // 7 and minute 59 after clamping.
    val parts = initial.split(":")
    // remember has no key, so a new initial value is ignored while this picker stays composed.
    var hour by remember { mutableStateOf((parts.getOrNull(0)?.toIntOrNull() ?: 7).coerceIn(0, 23)) }
    var minute by remember { mutableStateOf((parts.getOrNull(1)?.toIntOrNull() ?: 30).coerceIn(0, 59)) }
    // The value is formatted only on confirm; for example, hour 7 and minute 5 give "07:05".
    WheelBottomSheet(title, onDismiss, { onConfirm("%02d:%02d".format(hour, minute)) }) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both lists start at 0, so a wheel index is the hour or minute value itself.
            WheelColumn((0..23).map { "%02d".format(it) }, hour, { hour = it }, modifier = Modifier.width(90.dp))
            Text(":", color = appInk2, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            WheelColumn((0..59).map { "%02d".format(it) }, minute, { minute = it }, modifier = Modifier.width(90.dp))
        }
    }
}

/** Modern spinning date picker. Emits a LocalDate. */
@Composable
fun DatePickerDialogModern(
    initial: java.time.LocalDate = java.time.LocalDate.now(),
    title: String = "选择日期",
    onDismiss: () -> Unit,
    onConfirm: (java.time.LocalDate) -> Unit,
) {
    // The year range is rebuilt from today's date on each composition.
    val thisYear = java.time.LocalDate.now().year
    // Ten years before the current year up to ten after; for 2024 that is 2014..2034.
    val years = (thisYear - 10..thisYear + 10).toList()
    // The index is the offset from the first listed year, so an initial year outside the 21-year
    // range clamps to the first or last entry.
    var yearIdx by remember { mutableStateOf((initial.year - (thisYear - 10)).coerceIn(0, years.lastIndex)) }
    var monthIdx by remember { mutableStateOf((initial.monthValue - 1).coerceIn(0, 11)) }
    // Only the lower bound is enforced here; a day too large for the month is handled by the
    // effect and the coerce calls below.
    var dayIdx by remember { mutableStateOf((initial.dayOfMonth - 1).coerceAtLeast(0)) }

    val ym = java.time.YearMonth.of(years[yearIdx], monthIdx + 1)
    // Worked example: with day 31 selected, switching to February of a non-leap year gives 28
    // days, and the effect lowers dayIdx from 30 to 27.
    val daysInMonth = ym.lengthOfMonth()
    // Keep dayIdx valid when the month changes.
    LaunchedEffect(yearIdx, monthIdx) { if (dayIdx > daysInMonth - 1) dayIdx = daysInMonth - 1 }

    WheelBottomSheet(title, onDismiss, {
        // coerceAtMost covers a confirm tap made before the effect has run, so a stale dayIdx
        // cannot yield a day past the month's end.
        onConfirm(java.time.LocalDate.of(years[yearIdx], monthIdx + 1, (dayIdx + 1).coerceAtMost(daysInMonth)))
    }) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label list matches years index for index, so the reported index is stored
            // directly as yearIdx.
            WheelColumn(years.map { "$it 年" }, yearIdx, { yearIdx = it }, modifier = Modifier.width(112.dp))
            WheelColumn((1..12).map { "$it 月" }, monthIdx, { monthIdx = it }, modifier = Modifier.width(78.dp))
            // The day list shrinks with the month, and the clamped index keeps selectedIndex valid
            // for the shorter list until the effect lowers dayIdx.
            WheelColumn((1..daysInMonth).map { "$it 日" }, dayIdx.coerceIn(0, daysInMonth - 1), { dayIdx = it },
                modifier = Modifier.width(78.dp))
        }
    }
}
