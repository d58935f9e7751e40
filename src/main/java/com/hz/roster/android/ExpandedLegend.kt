/*
 * Renders the Legend composable through a callable object holding the app state, viewed date,
 * collapse flag and highlighted-shift state. Its selection callback writes only into the shared
 * highlight state, which the caller also holds.
 */
package com.hz.roster.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.hz.roster.android.data.AppState
import java.time.LocalDate

class ExpandedLegend(
    private val state: AppState,
    private val viewDate: LocalDate,
    private val collapsed: MutableState<Boolean>,
    private val highlightShift: MutableState<String?>,
) {

    // The legend is only shown while the calendar is expanded.
    @Composable
    operator fun invoke() {
        if (!collapsed.value) {
            Legend(
                state,
                viewDate,
                highlightShift.value,
                remember {
                    { shift: String ->
                        // Selecting the highlighted shift again clears the highlight.
                        highlightShift.value = if (highlightShift.value == shift) null else shift
                    }
                },
            )
        }
    }
}
