package com.hz.roster.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View

private suspend fun MainActivity.renderShareBitmap(view: View, bounds: Rect): Bitmap {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // Copy so intersect doesn't alter the caller's bounds.
    val rect = Rect(bounds)
    // Clipping keeps the crop inside the bitmap where bounds overlap it.
    rect.intersect(0, 0, bitmap.width, bitmap.height)
    // An empty rect returns the uncropped view.
    return if (rect.width() > 0 && rect.height() > 0) {
        val cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
        cropped.roundCorners(16f * resources.displayMetrics.density)
    } else {
        bitmap
    }
}
