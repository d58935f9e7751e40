package com.hz.roster.android.import_ocr

/** 矩形：[l,t] = 左上角坐标，[w,h] = 宽高。 */
internal data class FitRect(val l: Float, val t: Float, val w: Float, val h: Float)
