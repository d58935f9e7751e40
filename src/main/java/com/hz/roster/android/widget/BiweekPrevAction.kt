/*
 * Implements Glance's ActionCallback for the biweek widget's previous-page button: moves this
 * instance's biweek_offset by one week (-1) and redraws it.
 */
package com.hz.roster.android.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/**
 * 双周小部件「上一页」的 Glance 按钮回调：本实例 biweek_offset − 1 后重绘。
 */
class BiweekPrevAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        bumpBiweekOffset(context, glanceId, -1)
        RosterWidget().update(context, glanceId)
    }
}
