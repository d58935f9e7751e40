/*
 * Keeps one process-wide, mutable view and rectangle that any caller can set or read.
 */
package com.hz.roster.android

import android.graphics.Rect
import android.view.View

/** 分享截图时使用的视图及其边界 */
internal object ShareCapture {
    /**
     * Starts null, so readers must handle null.
     */
    var view: View? = null
    var bounds: Rect? = null
}
