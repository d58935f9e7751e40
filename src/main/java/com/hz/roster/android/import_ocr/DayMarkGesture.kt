/*
 * Turns pointer input over the grid into day marks: a press toggles the touched day against the
 * current brush, then dragging paints each other day passed over. Every lookup goes through
 * cellDayAt with the four grid edge states, row count, first column and month length, and marks is
 * always replaced as a whole map.
 */
package com.hz.roster.android.import_ocr

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.time.YearMonth

/**
 * 选色点亮：单击切换、按住滑过连刷（grid 区 pointerInput 键口）。
 */
internal class DayMarkGesture(
    private val glS: State<Float>, private val gtS: State<Float>, private val grS: State<Float>,
    private val gbS: State<Float>,
    private val firstCol: Int,
    private val gridRows: MutableState<Int>,
    private val ym: MutableState<YearMonth>,
    private val marks: MutableState<Map<Int, String>>,
    private val brush: MutableState<String>,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // 手势总入口：记录起笔，单击/按住滑过都从这里派发
        val down = awaitFirstDown()
        // 单击：命中上（同色再点＝取消），不命中哑
        fun gridDayAt(pos: Offset): Int? {
            val w = size.width.toFloat(); val h = size.height.toFloat()
            return cellDayAt(pos, w, h, glS.value, gtS.value, grS.value, gbS.value,
                gridRows.value, firstCol, ym.value.lengthOfMonth())
        }
        val downDay = gridDayAt(down.position)?.also { day ->
            val m = marks.value
            // With brush "A", day 5 already marked "A" is removed, while day 5 marked "B" or
            // unmarked becomes "A".
            marks.value = if (m[day] == brush.value) m - day else m + (day to brush.value)
        }
        down.consume()
        // 按住滑过：格内新格里涂同色（已同色不重复涂）；线外/越界跳过继续追
        while (true) {
            val ev = awaitPointerEvent()
            // The drag ends when an event has no changes or the first pointer is no longer
            // pressed.
            val ch = ev.changes.firstOrNull() ?: break
            if (!ch.pressed) break
            val day = gridDayAt(ch.position)
            // Skipping downDay stops a tap that cleared a cell from being repainted as the finger
            // moves inside it.
            if (day != null && day != downDay) {
                val m = marks.value
                // Writes only when the colour differs, so moving within an already painted cell
                // does not rebuild the map. The pressed cell was set or cleared by the tap above.
                if (m[day] != brush.value) marks.value = m + (day to brush.value)
            }
            ch.consume()
        }
    }
}
