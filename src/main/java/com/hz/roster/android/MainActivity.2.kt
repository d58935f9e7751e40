package com.hz.roster.android

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.hz.roster.CellSheet
import com.hz.roster.android.data.AppStore
import java.time.LocalDate

class MainActivity : ComponentActivity() {
    private var mateBulkMode by mutableStateOf(false)
    private var bulkRoster by mutableStateOf<AppStore.ParsedRoster?>(null)
    private var annotateSheets by mutableStateOf<List<CellSheet>?>(null)

    // Reads the launch options carried by the new intent; dates that fail to parse become null.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this one, not the launch
        // intent.
        setIntent(intent)
        if (intent.action == "com.hz.roster.OPEN_TODO") {
            // Only ever set to true here; an intent with another action leaves an earlier request
            // pending.
            openTodoOnLaunch = true
        }
        // LocalDate.parse expects ISO yyyy-MM-dd text.
        openDateOnLaunch = intent.getStringExtra("open_date")
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // Assigned even when the extra is absent, clearing any value left by a previous intent.
        openTodoIdOnLaunch = intent.getStringExtra("toggle_todo_id")
        editTodoIdOnLaunch = intent.getStringExtra("edit_todo_id")
        openLogOnLaunch = intent.getStringExtra("open_log_date")
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        openCountdownOnLaunch = intent.getStringExtra("open_countdown_id")
    }

}
