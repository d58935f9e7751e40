package com.hz.roster.android.widget

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.hz.roster.android.MainActivity

/**
 * 小部件「新增待办」按钮的 Glance 点击回调：以打开待办的 action 启动 MainActivity。
 */
class AddTodoAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val i = Intent(context, MainActivity::class.java).apply {
            action = "com.hz.roster.OPEN_TODO"
            // NEW_TASK is required to start an activity from a non-activity context, and
            // SINGLE_TOP reuses an instance already on top rather than stacking another.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        context.startActivity(i)
    }
}

/** 顶条「待办 N」：同样以打开待办的 action 启动 MainActivity。 */
class OpenTodoListAction : ActionCallback by AddTodoAction()
