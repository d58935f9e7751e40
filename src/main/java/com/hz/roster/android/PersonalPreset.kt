/*
 * Gathers compile-time personal settings in one singleton; NAME_ALIASES is the only non-const
 * member, since Kotlin const val allows only primitives and String.
 */
package com.hz.roster.android

/**
 * 个人化预设（默认全部留空 / 为 0）。
 */
object PersonalPreset {
  const val DEFAULT_NICKNAME: String = ""
  const val AUTO_FOLLOW_MATE: String = ""

  // 每组为同一人的若干称呼
  val NAME_ALIASES: List<Set<String>> = emptyList()

  // ── 生日（阴历）──
  const val BIRTHDAY_LUNAR_MONTH: Int = 0
  const val BIRTHDAY_LUNAR_DAY: Int = 0

  // ── 重要日期 ──
  const val MEET_DATE: String = ""
  const val ANNIVERSARY_DATE: String = ""

  // ── 阴历婚期 ──
  const val WEDDING_LUNAR_MONTH: Int = 0
  const val WEDDING_LUNAR_DAY: Int = 0
  const val WEDDING_LUNAR_YEAR: Int = 0

  const val ROMANTIC_EGGS: Boolean = false
}
