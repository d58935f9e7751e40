package com.hz.roster.android

// ---------------- 颗粒 ----------------
internal class MoonParticle(
    val type: String, val x0: Float, val speed: Float, val size: Float,
    val phase: Float, val swing: Float, val rot0: Float, val spin: Float,
    val delay: Float, val colorMix: Float, val background: Boolean,
)
