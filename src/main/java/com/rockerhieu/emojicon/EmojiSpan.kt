/*
 * Span that draws an emoji drawable resource inline with text, sized to emojiSize pixels high. The
 * drawable is loaded lazily, and its width follows the intrinsic aspect ratio. getSize stretches
 * the line's font metrics so the drawable fits under the chosen vertical alignment, and draw moves
 * the canvas to the matching position. setEmojiSize clears both caches, so the next measure or
 * draw reloads the drawable with new bounds.
 */
package com.rockerhieu.emojicon

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import kotlin.math.max
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace

class EmojiSpan(
    private val context: Context,
    private val resourceId: Int,
    private var emojiSize: Int,
    alignment: Int
) :
    DynamicDrawableSpan(alignment) {
    /**
     * This strong reference keeps the loaded drawable alive, so the weak reference below keeps
     * pointing at it while this is set.
     */
    private var mDrawable: Drawable? = null
    private var mDrawableRef: WeakReference<Drawable?>? = null
    override fun getDrawable(): Drawable {
        if (mDrawable == null) {
            try {
                val drawable = ContextCompat.getDrawable(context, resourceId)

                if (drawable == null) {
                    Log.wtf("check", currentStackTrace)
                }

                if (drawable != null) {
                    val size = emojiSize
                    // Example: an intrinsic size of 72x64 with size 32 gives width 72*32/64 = 36;
                    // integer division truncates.
                    val width = drawable.intrinsicWidth * size / drawable.intrinsicHeight
                    drawable.setBounds(0, 0, width, size)
                }
                mDrawable = drawable
            } catch (e: Exception) {
                // A failed load leaves the drawable unset
            }
        }
        return mDrawable!!
    }

    private val cachedDrawable: Drawable?
        get() {
            // The drawable is fetched again when there is no reference yet or its target has been
            // collected.
            if (mDrawableRef == null || mDrawableRef!!.get() == null) {
                mDrawableRef = WeakReference(drawable)
            }
            return mDrawableRef!!.get()
        }

    fun setEmojiSize(newSize: Int) {
        this.emojiSize = newSize
        mDrawableRef = null
        mDrawable = null
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // The bounds set in getDrawable give both the measured width and the height used for the
        // metrics.
        val d = cachedDrawable!!
        val rect = d.bounds
        // The metrics are null when only the width is requested; otherwise the paint's metrics are
        // copied and then widened only where the drawable needs more room.
        if (fm != null) {
            val pfm = paint.fontMetricsInt

            fm.ascent = pfm.ascent
            fm.descent = pfm.descent
            fm.top = pfm.top
            fm.bottom = pfm.bottom
            fm.leading = pfm.leading

            when (mVerticalAlignment) {
                // Here top is negative above the baseline. Example: top -20, ascent -18, height
                // 32. Since 20 < 32, below = -2, top becomes -32 and ascent becomes -30, which
                // keeps the old gap between them.
                ALIGN_BASELINE -> {
                    val above = -fm.top
                    if (above < rect.height()) {
                        val below = fm.top - fm.ascent
                        fm.top = -rect.height()
                        fm.ascent = fm.top - below
                    }
                }
                ALIGN_CENTER -> {
                    // The midpoint between top and descent; the drawable's half height (integer
                    // division) is reserved on each side of it. Example: top -20, descent 6,
                    // height 40 gives center -7, top -27 and descent 13.
                    val center = (fm.descent + fm.top) / 2

                    if (center - fm.top < rect.height() / 2) {
                        val below = fm.top - fm.ascent
                        fm.top = center - rect.height() / 2
                        fm.ascent = fm.top - below
                    }

                    if (fm.descent - center < rect.height() / 2) {
                        val below = fm.bottom - fm.descent
                        fm.descent = center + rect.height() / 2
                        fm.bottom = max(fm.bottom, fm.descent + below)
                    }
                }
                else -> {
                    // The drawable's bottom rests on the descent, so the space needed from top to
                    // descent is its full height.
                    val above = -fm.top + fm.descent
                    if (above < rect.height()) {
                        val below = fm.top - fm.ascent
                        fm.top = -rect.height() + fm.descent
                        fm.ascent = fm.top - below
                    }
                }
            }
        }

        // The advance width is the scaled drawable width set in getDrawable.
        return rect.right
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val b = cachedDrawable
        // Saving and restoring the canvas keeps this translation from shifting text drawn after
        // the span.
        canvas.save()

        val rect = b!!.bounds
        val fm = paint.fontMetrics

        when (mVerticalAlignment) {
            ALIGN_BASELINE -> {
                // The drawable's bottom edge sits on the baseline y.
                canvas.translate(x, (y - rect.height()).toFloat())
            }
            ALIGN_CENTER -> {
                // This places the drawable's middle at y + top plus half of (descent - top), the
                // same center getSize reserves space around.
                val textHeight = (fm.descent - fm.top) / 2
                val halfHeight = rect.height() / 2f
                canvas.translate(x, y + fm.top + textHeight - halfHeight)
            }
            else -> {
                // The drawable's bottom edge sits on the descent line below the baseline.
                canvas.translate(x, (y + fm.descent - rect.height()).toFloat())
            }
        }

        b.draw(canvas)
        canvas.restore()
    }
}
