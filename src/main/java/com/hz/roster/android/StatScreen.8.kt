package com.hz.roster.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import java.time.LocalDate

private fun restDaysInRange(st: AppState, start: LocalDate, end: LocalDate): Int {
    var n = 0; var d = start
    // Both end dates count. A day counts as rest when it has no shift, its type is unknown, or the
    // type has no duration.
    while (!d.isAfter(end)) { if (st.shiftOf(d)?.let { st.typeOf(it) }?.durationMinutes == null) n++; d = d.plusDays(1) }
    return n
}

private fun weekendWorkInRange(st: AppState, start: LocalDate, end: LocalDate): Int {
    var n = 0; var d = start
    while (!d.isAfter(end)) {
        val dow = d.dayOfWeek.value
        // ISO day-of-week values, so 6 and 7 are Saturday and Sunday.
        if (dow == 6 || dow == 7) {
            val name = st.shiftOf(d)
            // Weekend work is judged by the shift name alone, not its duration; any name
            // containing 休 is not counted.
            if (name != null && !name.contains("休")) n++
        }
        d = d.plusDays(1)
    }
    return n
}

@Composable
private fun CompareRow(label: String, value: String, delta: String) {
    val good = delta.startsWith("+"); val bad = delta.startsWith("-")
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 11.5.sp, color = appInk2); Spacer(Modifier.weight(1f))
        Text(value, fontSize = 11.5.sp, color = appInk, fontWeight = FontWeight.Medium)
        if (delta.isNotEmpty()) { Spacer(Modifier.width(6.dp))
            // A "+" delta is drawn in appDanger and a "-" delta in green.
            Text(delta, fontSize = 10.5.sp, color = when { good -> appDanger; bad -> Color(0xFF2C7A5F); else -> appInk3 }) }
    }
}
