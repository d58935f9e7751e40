package com.hz.roster.android

import androidx.compose.ui.graphics.Color
import com.hz.roster.android.data.AppState
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** 月亮彩蛋：根据班表和上次打开日期挑选场景与文案。 */
object MoonEgg {
    enum class Kind { CARE, MAINTAIN }

    data class Scene(
        val id: String, val kind: Kind, val label: String, val texts: List<String>,
        val c1: Color, val c2: Color, val pieces: List<String>, val slow: Float,
    )

    /** 按命中顺序取第一个满足的场景。 */
    fun sceneOf(state: AppState, today: LocalDate): Scene {
        val who = state.nickname.trim()
        val prefix = if (who.isEmpty()) "" else "$who，"
        /**
         * A missing or unparsable date counts as zero days away, so the "back" scene cannot fire.
         */
        val lastOpen = runCatching { LocalDate.parse(state.eggMoonDate) }.getOrNull()
        val awayDays = if (lastOpen == null) 0L else ChronoUnit.DAYS.between(lastOpen, today)
        /**
         * Counts night shifts over today and the six days before it.
         */
        val nights = (0L until 7L)
            .count { state.shiftOf(today.minusDays(it))?.contains("夜") == true }
        /**
         * Month and day each fit in two digits, so this integer orders days by date.
         */
        val lastShift = state.days.maxByOrNull { it.year * 10000 + it.month * 100 + it.day }
        /**
         * With no days recorded this stays 0, so "stale" never fires.
         */
        val staleDays = lastShift?.let {
            ChronoUnit.DAYS.between(LocalDate.of(it.year, it.month, it.day), today)
        } ?: 0L
        /**
         * Counts unbroken non-rest days ending today, up to 41; a day without a shift also ends
         * the run.
         */
        val streak = (0L..40L)
            .takeWhile { d -> state.shiftOf(today.minusDays(d))?.let { !it.contains("休") } == true }
            .size
        val todayShift = state.shiftOf(today)

        /**
         * The first matching branch wins, so a long absence outranks after-night care and a stale
         * roster.
         */
        return when {
            awayDays >= 3 -> Scene(
                "back", Kind.MAINTAIN, "好几天没见",
                listOf(
                    "${prefix}月亮还亮着，不用赶，慢慢来",
                    "${prefix}几天没来，班表还在这儿等着",
                    "${prefix}不着急，慢慢来就好",
                ),
                Color(0xFFE0A94F), Color(0xFFF2D48A),
                listOf("spark", "star", "spark"), 0.55f,
            )
            todayShift?.contains("下") == true -> Scene(
                "postnight", Kind.CARE, "刚下夜班",
                listOf(
                    "${prefix}先睡一觉，别的都等醒了再说",
                    "${prefix}这个点回来，今天就算过完了",
                    "${prefix}窗帘拉上，睡到自然醒",
                    "${prefix}夜里的都过去了，先补个觉",
                ),
                Color(0xFF8FA2C4), Color(0xFFC7D2E8),
                listOf("spark", "moon", "spark"), 0.5f,
            )
            nights >= 3 -> Scene(
                "nights", Kind.CARE, "连着 $nights 个夜班",
                listOf(
                    "${prefix}今晚早点睡，别硬撑",
                    "${prefix}连着 $nights 个夜班了，白天尽量补回来",
                    "${prefix}这几天辛苦，睡够比什么都重要",
                ),
                Color(0xFF6F7FB8), Color(0xFF9FB0DC),
                listOf("star", "spark", "star"), 0.42f,
            )
            streak >= 6 -> Scene(
                "streak", Kind.CARE, "已经连上 $streak 天",
                listOf(
                    "${prefix}撑不住就歇一天，班是上不完的",
                    "${prefix}已经连着 $streak 天了，给自己留个空",
                    "${prefix}连轴转的时候，别忘了吃饭",
                    "${prefix}再撑一下，也记得留力气给自己",
                ),
                Color(0xFFC2703F), Color(0xFFE8A87C),
                listOf("spark", "chalk", "spark"), 0.47f,
            )
            staleDays > 7 -> Scene(
                "stale", Kind.MAINTAIN, "排班表该更新了",
                listOf(
                    "已经 $staleDays 天没有新排班了，记得补一下",
                    "排班表停在 $staleDays 天前了，有空更新一下",
                ),
                Color(0xFF7FAA96), Color(0xFFC7D8CE),
                listOf("chalk", "spark", "chalk"), 0.45f,
            )
            else -> Scene(
                "care", Kind.CARE, "今天也辛苦了",
                listOf("$prefix${state.moonMessages(today).random()}"),
                Color(0xFFE8C883), Color(0xFFFFF0C9),
                listOf("spark", "heartSm", "spark"), 0.4f,
            )
        }
    }
}
