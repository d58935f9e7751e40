/*
 * Implements Glance's ActionCallback for the biweek widget's next-page button; onAction returns at
 * once, leaving the shown range unchanged.
 */
package com.hz.roster.android.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/**
 * 双周小部件「下一页」的 Glance 按钮回调：空实现，不执行任何操作。
 */
class BiweekNextAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) { }
}
