package com.hz.roster.android

/** 粒子的初始参数；background 区分背景层与前景层 */
class Particle(
    val background: Boolean,
    val x0: Float,
    val y0: Float,
    val r: Float,
    val vy: Float,
    val phase: Float,
    val swing: Float,
    val rot0: Float,
    val spin: Float,
    val alpha: Float,
    val colorIdx: Int,
    val shapeIdx: Int,
)
