/*
 * Holds one particle's fixed settings; it has no behavior, and every property is set once through
 * the constructor.
 */
package com.hz.roster.android

internal class EggParticle(
    val type: String,
    val x0: Float,
    val speed: Float,
    val size: Float,
    val phase: Float,
    val swing: Float,
    val rot0: Float,
    val spin: Float,
    val delay: Float,
    val colorMix: Float,
    val bokeh: Boolean,
    val background: Boolean
)
