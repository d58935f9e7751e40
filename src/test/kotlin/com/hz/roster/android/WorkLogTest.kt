/*
 * Drives WorkLogPage under Robolectric with native graphics, so that bitmaps are really encoded
 * and decoded. The page gets a state whose day 3 holds an old note, the date from Compose state, a
 * save callback that appends the note and image names to saved, and a close callback that clears
 * open. Clearing open removes the page from composition. The tests expect a save on back press, on
 * sending a share, and on switching the date.
 */
package com.hz.roster.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.DayDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorkLogTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Compose state, so assigning a new day recomposes the open page; the last test moves it to
     * day 4 and expects the edits of day 3 to be saved.
     */
    private var date by mutableStateOf(LocalDate.of(2026, 3, 3))
    private val saved = mutableListOf<Pair<String, List<String>>>()
    private var open by mutableStateOf(true)
    private val screen = composeScreen {
        if (open) WorkLogPage(AppState(details = listOf(DayDetail(2026, 3, 3, note = "旧"))), date, { n, i -> saved += n to i }, { open = false })
    }

    @After fun close() = screen.close()

    @Test
    fun noteAndPickedImageAreSavedOnLeaving() {
        val png = File(app.cacheDir, "pic.png")
        // A 2000 by 1000 PNG, so the expected 1600-pixel long edge is its width.
        png.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        screen.type("交接：3 号机故障")
        screen.click("+")
        val req = shadowOf(screen.activity).nextStartedActivityForResult
        // Answers the activity started by the + button as if a picker returned this file with
        // RESULT_OK.
        shadowOf(screen.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        screen.idle()
        assertTrue(screen.texts().contains("1/9"))
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
        val (note, images) = saved.single()
        assertEquals("交接：3 号机故障", note)
        // 拷进 filesDir/logs，长边压到 1600
        val copy = File(File(app.filesDir, "logs"), images.single())
        assertEquals(1600, android.graphics.BitmapFactory.decodeFile(copy.path).width)
        // Loading the stored copy with 260 as the size argument is expected to give a width of
        // 400.
        assertEquals(400, LogImageStore.load(app, images.single(), 260)!!.width)
    }

    @Test
    fun sharingNeedsContentThenPreviewsAndSendsTheDayAsAnImage() {
        // Content of only spaces counts as empty: sharing shows a toast instead of the preview
        // dialog.
        screen.type("  ")
        screen.click("分享")
        assertEquals("先写点内容再分享", ShadowToast.getTextOfLatestToast())
        screen.type("今天顺利")
        screen.click("分享")
        assertTrue(screen.texts(dialog = true).contains("分享效果"))
        screen.click("发送", dialog = true)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(File(app.cacheDir, "export/日志_20260303.png").length() > 0)
        // Sending also saves the note without images and closes the page, so open ends false.
        assertEquals("今天顺利" to emptyList<String>(), saved.last())
        assertTrue(!open)
    }

    @Test
    fun switchingToAnotherDaySavesTheEditsOfTheDayLeft() {
        screen.type("交接")
        date = LocalDate.of(2026, 3, 4)
        screen.idle()
        assertEquals("交接" to emptyList<String>(), saved.single())
    }
}
