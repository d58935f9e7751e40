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
import android.widget.Toast
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
                                    if (!YearReportSharer.share(context, bitmap, stats.year)) Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show()
                                    // Each recycle is caught on its own, so one failing shot does
                                    // not stop the rest from being recycled.
                                    shots.forEach { runCatching { it.recycle() } }
                                    bitmap.recycle()
                                }.onFailure { Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show() }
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

/** Stats → 年报各页；连上、工时两页只在有数据时出现。 */
internal fun pagesOf(s: YearReview.Stats): List<Page> = listOfNotNull(
    Page.Cover(s.year, s.companionDays),
    Page.Work(s.workDays, s.monthlyWorking, s.monthlyRecorded, s.busiestMonth, s.avgPerWeek, s.scheduledDays, s.derivedDays),
    Page.Mix(s.slices, s.nightCount, s.nightEvery, s.monthlyNight, s.monthlyWorking, s.workDays),
    if (s.topSegments.isNotEmpty()) Page.Streak(s.longestStreak, s.streakNightCount, s.topSegments) else null,
    if (s.totalHours > 0) Page.Pay(s.hasPayRate, s.totalPay, s.totalHours, s.nightHours, s.overtimeHours, s.nightPay) else null,
    Page.Outro(s.scheduledDays, s.logCount),
)

/** 年度回顾浮层：横向翻页，背景一段轻音乐（截图时静音），结尾页可分享长图。 */
@Composable
fun YearReviewOverlay(stats: YearReview.Stats, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val pages = remember(stats) { pagesOf(stats) }
    val pagerState = rememberPagerState { pages.size }
    val capturing = remember { mutableStateOf(false) }
    val audio = remember { AmbientAudio(ctx) }
    val level = remember { mutableFloatStateOf(0.5f) }
    DisposableEffect(audio) { audio.prepare(); AudioReleaser(audio) }
    // 越往后越响一点：首页 0.5，尾页 1
    LaunchedEffect(pagerState.currentPage) {
        level.floatValue = 0.5f + 0.5f * pagerState.currentPage / (pages.size - 1).coerceAtLeast(1)
        setAudioLevel(audio, level.floatValue)
    }
    LaunchedEffect(capturing.value) { if (capturing.value) fadeOutAudio(audio) else fadeInAudio(audio, level) }
    val close: () -> Unit = { scope.launch { fadeOutAudio(audio); onClose() } }
    BackHandler { close() }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFF3F1FF), Color(0xFFFFFFFF))))) {
        HorizontalPager(pagerState, Modifier.fillMaxSize()) { i ->
            OverlayPageContent(pages, i, close, scope, view, pagerState, stats, ctx, capturing)()
        }
        // 顶栏（52dp，截图时裁掉）：页码 + 关闭
        Row(Modifier.fillMaxWidth().statusBarsPadding().height(52.dp).padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${pagerState.currentPage + 1} / ${pages.size}", color = InkFaint, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text("✕", color = InkDim, fontSize = 18.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { close() }.padding(8.dp))
        }
    }
}

/** 年报单页骨架：小标题、大数字 + 单位、一句说明，下面一张白卡放本页的图。上下留出截图要裁的栏。 */
@Composable
internal fun ReviewPage(kicker: String, big: String, unit: String, line: String, card: (@Composable () -> Unit)? = null) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(top = 52.dp, bottom = 46.dp).padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(kicker, color = InkDim, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(big, color = Ink, fontSize = 56.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-2).sp)
            Spacer(Modifier.width(6.dp))
            Text(unit, color = InkDim, fontSize = 16.sp, modifier = Modifier.padding(bottom = 12.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(line, color = InkDim, fontSize = 13.sp, lineHeight = 20.sp)
        if (card != null) {
            Spacer(Modifier.height(22.dp))
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)) { card() }
        }
    }
}

@Composable
fun CoverPage(p: Page.Cover) {
    ReviewPage("${p.year} 年度回顾", "${p.days}", "天", "这是我们一起记排班的第 ${p.days} 天。\n往左滑，看看这一年")
}

@Composable
fun OutroPage(p: Page.Outro, onClose: () -> Unit, capturing: Boolean, onShare: () -> Unit) {
    ReviewPage("这一年，有排班的日子", "${p.days}", "天", if (p.logs > 0) "还写下了 ${p.logs} 篇工作日志。明年也一起记下来" else "明年也一起记下来") {
        Row(Modifier.padding(13.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(10.dp)).background(Brand).clickable(enabled = !capturing) { onShare() },
                contentAlignment = Alignment.Center,
            ) { Text(if (capturing) "生成中…" else "分享年报", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
            Box(
                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.05f)).clickable { onClose() },
                contentAlignment = Alignment.Center,
            ) { Text("收下了", color = Ink, fontSize = 14.sp) }
        }
    }
}

/**
 * The level is read once per call, so later changes to the state do not alter a fade already
 * running.
 */
private suspend fun fadeInAudio(audio: AmbientAudio, level: MutableFloatState) {
    audio.fadeIn(level.floatValue)
}

private suspend fun fadeOutAudio(audio: AmbientAudio) = audio.fadeOut()

/**
 * Compose calls dispose when the effect leaves composition or its keys change, and the audio is
 * released at that point.
 */
private class AudioReleaser(private val audio: AmbientAudio) : DisposableEffectResult {
    override fun dispose() = audio.release()
}

private suspend fun setAudioLevel(audio: AmbientAudio, level: Float) = audio.setLevel(level)
