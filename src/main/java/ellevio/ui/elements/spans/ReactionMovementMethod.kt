/*
 * A movement method that hit-tests touches against ReactionSpan items on the touched line by
 * adding up their measured widths. A press selects the span and stores the press time. A release
 * on a span clicks it only if it comes soon enough after that press. Touches that miss every span,
 * and all other actions, go to LinkMovementMethod.
 */
package ellevio.ui.elements.spans

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

object ReactionMovementMethod : LinkMovementMethod() {
    /**
     * Event time of the last press on a span, or null. Being an object, one value is shared by
     * every TextView using it.
     */
    private var willClick: Long? = null
    private const val clickTimeout = 400

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent) = when (event.action) {
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
            // Converts the touch to layout coordinates by removing padding and adding scroll.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY

            val layout = widget.layout

            val line = layout.getLineForVertical(y)
            val off = line.let {
                val start = layout.getLineStart(it)
                val end = layout.getLineEnd(it)
                val spans = buffer.getSpans(start, end, ReactionSpan::class.java)

                val sizes = spans.map {
                    val spanStart = buffer.getSpanStart(it)
                    val spanEnd = buffer.getSpanEnd(it)
                    // Widths come from each span's own getSize, so the hit test matches the drawn
                    // widths.
                    val textSize = it.getSize(
                        widget.paint,
                        buffer,
                        spanStart,
                        spanEnd,
                        widget.paint.fontMetricsInt
                    )
                    it to textSize
                }

                // walk the spans left to right until the touch offset falls inside one
                var rest = x
                var hit: ReactionSpan? = null
                // With widths 50 and 60 and x = 70, the first span leaves 20, the second drives it
                // to -40 and is hit. An x of 110 or more leaves rest non-negative and gives no
                // hit.
                for ((span, size) in sizes) {
                    if (rest >= 0) {
                        hit = span
                        rest -= size
                    }
                    if (rest < 0) break
                }
                if (rest >= 0) null else hit
            }

            when {
                off is ReactionSpan -> {
                    if (event.action == MotionEvent.ACTION_UP) {
                        // A click needs a preceding press on a span and a release less than 400 ms
                        // after it.
                        if (willClick != null && event.eventTime - (willClick ?: 0) < clickTimeout) off.safeClick()
                        willClick = null
                        Selection.removeSelection(buffer)
                    } else {
                        willClick = event.eventTime
                        Selection.setSelection(
                            buffer,
                            buffer.getSpanStart(off),
                            buffer.getSpanEnd(off)
                        )
                    }
                    true
                }
                else -> {
                    // A miss clears any pending press, so a later release on a span cannot
                    // complete it.
                    willClick = null
                    Selection.removeSelection(buffer)
                    super.onTouchEvent(widget, buffer, event)
                }
            }
        }
        else -> super.onTouchEvent(widget, buffer, event)
    }
}
