/*
 * Renders one page of the year review overlay by choosing a composable from the page's subtype,
 * and gives the closing page a share action. That action runs in the supplied scope and sets the
 * shared capturing flag, which blocks repeat taps and is also passed to the outro page. It then
 * captures pages through the pager, returns to the last page, stitches the shots into one bitmap
 * tagged with the year and shares it.
 */
package com.hz.roster.android

import android.content.Context
import android.view.View
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 年报逐页内容：按页类型渲染；结尾页的分享会逐页截图、拼成长图后分享。 */
private class OverlayPageContent(
    private val pages: List<Page>,
    private val index: Int,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val rootView: View,
    private val pagerState: PagerState,
    private val stats: YearReview.Stats,
    private val context: Context,
    private val capturing: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The index must lie within pages, or this lookup throws.
        when (val page = pages[index]) {
            is Page.Cover -> CoverPage(page)
            is Page.Work -> WorkPage(page)
            is Page.Mix -> MixPage(page)
            is Page.Streak -> StreakPage(page)
            is Page.Pay -> PayPage(page)
            is Page.Outro -> OutroPage(
                page,
                onClose,
                capturing.value,
                remember<() -> Unit>(scope, pages, rootView, pagerState, stats, context) {
                    {
                        // 截图进行中时忽略重复点击
                        if (!capturing.value) {
                            scope.launch {
                                capturing.value = true
                                // Failures in capturing, stitching or sharing are caught here, so
                                // the flag reset below still runs.
                                runCatching {
                                    // Requests one fewer shot than there are pages. For example,
                                    // six pages give 5 shots, and a single page still gives 1.
                                    val shots = YearReportSharer.captureAll(
                                        rootView,
                                        pagerState,
                                        (pages.size - 1).coerceAtLeast(1),
                                    )
                                    pagerState.scrollToPage(pages.size - 1)
                                    val bitmap = YearReportSharer.stitch(shots, stats.year)
                                    YearReportSharer.share(context, bitmap, stats.year)
                                    // Each recycle is caught on its own, so one failing shot does
                                    // not stop the rest from being recycled.
                                    shots.forEach { runCatching { it.recycle() } }
                                    bitmap.recycle()
                                }
                                // Without this reset, the guard would ignore every later share
                                // tap.
                                capturing.value = false
                            }
                        }
                    }
                },
            )
        }
    }

}
