package com.hz.roster.android

import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import com.hz.roster.android.data.TodoDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class TodoTest {
    private fun date(d: Int) = LocalDate.of(2026, 3, d)

    @Test
    fun repeatingTodoIsDoneOnlyOnTheDayTickedWhileAOneOffFlipsItsFlag() {
        val st = AppState(details = listOf(DayDetail(2026, 3, 2, todos = listOf(TodoDto("w", "周报", repeat = "weekly"), TodoDto("o", "交表")))))
        val ticked = st.toggleTodo("w", date(9)).toggleTodo("o", date(2))
        val weekly = ticked.todoById("w")!!.first
        assertEquals(listOf(true, false, false), listOf(date(9), date(2), date(16)).map { weekly.isDoneOn(it) })
        assertTrue(ticked.todoById("o")!!.first.done)
        assertFalse(ticked.toggleTodo("w", date(9)).todoById("w")!!.first.isDoneOn(date(9)))
    }

    @Test
    fun movingATodoToAnotherDayAndDeletingItDropsEmptyDays() {
        val st = AppState(details = listOf(DayDetail(2026, 3, 2, todos = listOf(TodoDto("a", "交表")))))
        val moved = st.putTodo("a", date(5), TodoDto("a", "交表格"))
        assertEquals(listOf(date(5)), moved.details.map { it.date })
        assertEquals("交表格" to date(5), moved.todoById("a")!!.let { it.first.text to it.second })
        assertTrue(moved.putTodo("a", date(5), null).details.isEmpty())
    }
}
