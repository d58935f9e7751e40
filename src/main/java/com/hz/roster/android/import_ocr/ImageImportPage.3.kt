package com.hz.roster.android.import_ocr

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.appInk3

private fun cropBitmap(src: ImageBitmap, l: Float, t: Float, r: Float, b: Float): ImageBitmap {
    val sa = src.asAndroidBitmap()
    // l, t, r, b are fractions of the source size; x and y are clamped so at least one pixel
    // remains.
    val x = (sa.width * l).toInt().coerceIn(0, sa.width - 1)
    val y = (sa.height * t).toInt().coerceIn(0, sa.height - 1)
    // Width is clamped so x + w never passes the bitmap edge, which createBitmap would reject;
    // e.g. width 1000, l 0.25, r 0.75 gives x 250, w 500.
    val w = ((r - l) * sa.width).toInt().coerceIn(1, sa.width - x)
    val h = ((b - t) * sa.height).toInt().coerceIn(1, sa.height - y)
    return Bitmap.createBitmap(sa, x, y, w, h).asImageBitmap()
}

/** ContentScale.Fit 的真实落点矩形，只在它内部裁剪，页边留白不算进选区。 */
private fun fitRect(boxW: Float, boxH: Float, bmp: ImageBitmap): FitRect {
    if (boxW <= 0f || boxH <= 0f) return FitRect(0f, 0f, 1f, 1f)
    val imgRatio = bmp.width.toFloat() / bmp.height
    val boxRatio = boxW / boxH
    // A 2:1 image in a 400×400 box gets height 200, centred at top 100.
    return if (imgRatio > boxRatio) {
        val h = boxW / imgRatio
        FitRect(0f, (boxH - h) / 2f, boxW, h)
    } else {
        val w = boxH * imgRatio
        FitRect((boxW - w) / 2f, 0f, w, boxH)
    }
}

private fun norm(pt: Offset, r: FitRect): Offset {
    if (r.w <= 0f || r.h <= 0f) return Offset.Zero
    // Touches in the letterbox margins clamp to the nearest image edge instead of leaving 0..1.
    return Offset(((pt.x - r.l) / r.w).coerceIn(0f, 1f), ((pt.y - r.t) / r.h).coerceIn(0f, 1f))
}

@Composable
private fun EdgeSlider(label: String, value: Float, min: Float, max: Float,
                       onChange: (Float) -> Unit, onFinished: () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 11.5.sp, color = appInk3, modifier = Modifier.width(22.dp))
        Slider(value = value, onValueChange = onChange, valueRange = min..max,
            onValueChangeFinished = onFinished,
            modifier = Modifier.weight(1f).height(26.dp))
        Text("${(value * 100).toInt()}%", fontSize = 10.5.sp, color = appInk3,
            modifier = Modifier.width(34.dp))
    }
}
