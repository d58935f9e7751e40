package com.hz.roster.android

import com.hz.roster.ParsedPerson
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.AppStore

/**
 * Exceptions from buildState become a failed Result; blankRule overrides whatever buildState
 * produced.
 */
private suspend fun buildFinishedState(
    roster: AppStore.ParsedRoster,
    person: ParsedPerson,
    base: AppState,
    blankRule: String,
): Result<AppState> =
    runCatching {
        val imported = AppStore.buildState(roster, person, base)
        // Only the blank-day rule and the import flag change; everything else comes from the built state.
        imported.copy(
            blankRule = blankRule,
            importInProgress = false,
        )
    }
