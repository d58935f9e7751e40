package com.hz.roster.android.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.hz.roster.android.MainActivity
import com.hz.roster.android.ThemePalette
import com.hz.roster.android.data.AppState
import java.time.LocalDate

/**
 * Single-line top bar shared by the widgets: optional ‹ / › paging arrows,
 * a title that opens the app, a pending-todo badge and a + add button.
 */
@Composable
fun WidgetTopBar(
    title: String,
    pendingCount: Int,
    prevModifier: GlanceModifier = GlanceModifier,
    nextModifier: GlanceModifier = GlanceModifier,
    /** Shows the pending badge and the + add button. */
    showAddTodo: Boolean = true,
    /** Shows the ‹ / › paging arrows. */
    showNav: Boolean = true,
    // Background of the bar; defaults to the theme brand.
    accent: Color = ThemePalette.brand,
) {
    // Children are laid out left to right as ‹, title, badge, +, ›. The title's defaultWeight
    // takes whatever width the fixed 20dp buttons and the badge leave over.
    Row(
        modifier = GlanceModifier.fillMaxWidth()
            .background(ColorProvider(accent))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showNav) {
            // The arrow has no click of its own. prevModifier is appended with then, so the caller
            // supplies the action, and the default empty GlanceModifier leaves the arrow inert.
            Text(text = "‹", modifier = GlanceModifier.size(20.dp).then(prevModifier),
                style = TextStyle(color = ColorProvider(Color.White), fontSize = 15.sp))
        }
        Text(
            text = title,
            // Title opens the app.
            modifier = GlanceModifier.defaultWeight().clickable(actionStartActivity<MainActivity>()),
            style = TextStyle(color = ColorProvider(Color.White), fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium),
        )
        // The badge needs both a positive count and showAddTodo. For example, pendingCount 3 with
        // showAddTodo false shows neither the badge nor the + button.
        if (pendingCount > 0 && showAddTodo) {
            Text(
                text = "待办 $pendingCount",
                modifier = GlanceModifier
                    .clickable(actionRunCallback<OpenTodoListAction>()).padding(end = 6.dp),
                style = TextStyle(color = ColorProvider(Color.White), fontSize = 9.5.sp),
            )
        }
        if (showAddTodo) {
            Text(
                text = "＋",
                modifier = GlanceModifier.size(20.dp).clickable(actionRunCallback<AddTodoAction>()),
                style = TextStyle(color = ColorProvider(Color.White), fontSize = 14.sp,
                    fontWeight = FontWeight.Medium),
            )
        }
        if (showNav) {
            // Mirrors the ‹ arrow, taking its click from nextModifier.
            Text(text = "›", modifier = GlanceModifier.size(20.dp).then(nextModifier),
                style = TextStyle(color = ColorProvider(Color.White), fontSize = 15.sp))
        }
    }
}

/** Number of today's todos that are not yet done. */
fun pendingTodoCount(state: AppState): Int {
    // The date is read once, so the lookup and the done check use the same day even across
    // midnight.
    val today = LocalDate.now()
    return state.todosOn(today).count { (todo, _) -> !todo.isDoneOn(today) }
}
