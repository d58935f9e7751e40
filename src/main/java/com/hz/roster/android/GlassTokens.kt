package com.hz.roster.android

/** 毛玻璃调参 */
internal object GlassTokens {
    const val CARD_SOFTEN = 20     // 卡片毛玻璃软化程度
    const val CARD_ALPHA = 0.60f   // 卡片不透明度(浅色)
    /**
     * Lower than CARD_ALPHA, so dark-theme cards let more backdrop through.
     */
    const val CARD_ALPHA_DARK = 0.52f // 卡片不透明度(深色)
    const val NAV_ALPHA = 0.62f    // 导航栏不透明度
    const val SCRIM = 0.15f        // 暗化遮罩
}
