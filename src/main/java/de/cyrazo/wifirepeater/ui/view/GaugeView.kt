package de.cyrazo.wifirepeater.ui.view

import android.graphics.Paint

/**
 * Sums the per-character advance widths. An empty string gives 0.
 */
fun measureText(paint: Paint, t: String): Float {
    val widths = FloatArray(t.length)
    paint.getTextWidths(t, widths)
    var advance = 0f
    for (width in widths) {
        advance += width
    }
    return advance
}
