/*
 * Lets the system host the Glance widget by giving the receiver a RosterWidget to render.
 */
package com.hz.roster.android.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** 向系统提供本 Glance 小组件 */
class RosterWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = RosterWidget()
}
