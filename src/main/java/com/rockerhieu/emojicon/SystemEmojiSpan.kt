/*
 * Multiplies the text size by proportion for both drawing and measuring, so layout width matches
 * what is drawn; 0.5 halves it.
 */
package com.rockerhieu.emojicon

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class SystemEmojiSpan(var proportion: Float) : MetricAffectingSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.textSize *= proportion
    }

    override fun updateMeasureState(ds: TextPaint) {
        ds.textSize *= proportion
    }
}
