/*
 * Draws each message reaction as a rounded chip inside text: the reaction as text and emoji runs,
 * then its count, on a background that differs for the user's own reactions. addReactions appends
 * a bracketed placeholder for each reaction, covers it with a span, and chains each span to the
 * following one through a weak reference. Construction splits the reaction into runs using paint
 * metrics cached per view text size. getSize sums those runs, and draw may swap a chip for a dots
 * chip when it and the next chip overflow the last visible line. safeClick reports the reaction,
 * the ownership flag and whether the chip was collapsed.
 */
package ellevio.ui.elements.spans

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ReplacementSpan
import android.util.SizeF

import androidx.core.content.ContextCompat

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.rockerhieu.emojicon.EmojiBuilder
import com.rockerhieu.emojicon.EmojiSpan

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

import ellevio.messenger.ReactionCount
import ellevio.singletons.Log
import ellevio.utils.dpToPx
import ellevio.utils.getNameTag

/**
 * One chip per reaction: reaction is the raw reaction string, count is already formatted, and
 * viewTextSize selects the shared PaintMetrics.
 */
class ReactionSpan(
    private val context: Context,
    viewTextSize: Float,
    private val reaction: String,
    private val count: String,
    private val isMyReaction: Boolean,
    private val onClick: (reaction: String, isMyReaction: Boolean, isEllipsize: Boolean) -> Unit
): ReplacementSpan() {

    companion object {

        private const val showBounds = false

        /**
         * These drawables are shared by every chip, so draw sets their bounds right before each
         * use instead of relying on earlier bounds.
         */
        private val backgroundMy = ContextCompat.getDrawable(App.instance, R.drawable.reaction_chip_my)
        private val backgroundNormal = ContextCompat.getDrawable(App.instance, R.drawable.reaction_chip_normal)
        private val dotsDrawable = ContextCompat.getDrawable(App.instance, R.drawable.mds_three_dots_horizont_40)
        init {
            // The dots drawable keeps its intrinsic size, so draw only moves the canvas to center
            // it.
            dotsDrawable?.setBounds(0, 0, dotsDrawable.intrinsicWidth, dotsDrawable.intrinsicHeight)
        }

        private val textColorMy = ContextCompat.getColor(App.instance, R.color.white)
        private val textColorNormal = ContextCompat.getColor(App.instance, R.color.colorText)

        private val dp2 = dpToPx(2)
        private val dp3 = dpToPx(3)
        private val dp4 = dpToPx(4)
        private val spacing = dp2
        /**
         * Padding lies inside the background and margin outside it; PaintMetrics removes their
         * vertical sum from the line height.
         */
        private val padding = Rect(dp4, dp3, dp4, dp3)
        private val margin = Rect(spacing, spacing, spacing, spacing)

        /**
         * Width of the dots area is the dots drawable with 4 dp on each side, or four times 4 dp
         * when the drawable is missing.
         */
        private val ellipsisWidth  = dp4 + (dotsDrawable?.intrinsicWidth ?: (dp4 * 4)) + dp4

        const val LINE_COUNT = 3

        /**
         * Holds PaintMetrics per view text size; it is shared by all spans and nothing here
         * removes entries, so each size is computed once.
         */
        private val cache = mutableMapOf<Float, PaintMetrics>()

        /**
         * Appends one placeholder run per reaction; the run's text only gives the span a range,
         * because the span replaces it when drawn.
         */
        fun addReactions(context: Context, text: SpannableStringBuilder, viewTextSize: Float, reactions: List<ReactionCount>, onClick: (reaction: String, isMyReaction: Boolean, isEllipsize: Boolean) -> Unit) {

            var prev: ReactionSpan? = null

            reactions.listIterator().forEach {

                val initialLength = text.length

                val new = ReactionSpan(
                    context,
                    viewTextSize,
                    it.reaction,
                    it.count.toString(),
                    it.isMy == true,
                    onClick
                )

                // The forward link lets draw read the next chip's width; it is weak so a chip does
                // not keep its successor alive.
                prev?.apply { next = WeakReference(new) }
                prev = new

                // The span starts at the old length and ends at the new one, so it covers exactly
                // this placeholder.
                text.append("[${it.reaction}: ${it.count}]")
                text.setSpan(new, initialLength, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * Lookup needs an exact Float match, so 14f and 14.0001f get separate entries.
         */
        private fun getPaintMetrics(context: Context, viewTextSize: Float): PaintMetrics {

            var result = cache[viewTextSize]

            if (result == null) {

                result = PaintMetrics(context, viewTextSize)
                cache[viewTextSize] = result
            }

            return result
        }
    }

    /**
     * Sizes are derived from the view text size so that a chip, including its margins and padding,
     * fills exactly one line of the host text.
     */
    private class PaintMetrics(context: Context, viewTextSize: Float) {

        val emojiPaint: TextPaint
        val lineHeight: Int
        val contentHeight: Int
        val emojiTextHeight: Float
        val emojiBaseLineOffsetFromCenter: Float

        val textPaint: TextPaint
        val textBaseLineOffsetFromCenter: Float

        init {
            emojiPaint = TextPaint().apply {

                typeface = Typeface.create(context.getString(R.string.fontFamily_medium), Typeface.NORMAL)
                textSize = viewTextSize
            }

            // Line height of the host text at the view's own text size.
            emojiPaint.fontMetricsInt.apply { lineHeight = descent - ascent }

            // Example: a 50 px line with insets summing to 10 px leaves 40 px for content.
            contentHeight = lineHeight - margin.top - padding.top - padding.bottom - margin.bottom

            // Shrinks the text size by the amount the insets took from the line (10 px in the
            // example), so the glyphs fit inside the chip.
            emojiPaint.textSize = viewTextSize -  (lineHeight - contentHeight)

            emojiPaint.fontMetrics.apply {

                emojiTextHeight = bottom - top

                // Baseline offset that centers the glyph box on a given y: with top -30 and bottom
                // 10 the height is 40 and the offset is 10, so the box spans y-20 to y+20.
                emojiBaseLineOffsetFromCenter = -(bottom - top) / 2 - top
            }

            textPaint = TextPaint().apply {

                typeface = Typeface.create(context.getString(R.string.fontFamily_medium), Typeface.NORMAL)
                // Count text is drawn at 80% of the reaction text size.
                textSize = emojiPaint.textSize * .8f
            }

            textPaint.fontMetrics.apply {

                textBaseLineOffsetFromCenter = -(bottom - top) / 2 - top
            }
        }
    }

    /**
     * This must be initialized before the init block below, which reads it; Kotlin runs
     * initializers in declaration order.
     */
    private val paintMetrics: PaintMetrics = getPaintMetrics(context, viewTextSize)

    class SpanData(
        val text: String,
        val emoji: Drawable?,
        val size: SizeF)

    /**
     * Holds the runs of the reaction in order, each with the width and height that draw advances
     * by.
     */
    private val items = mutableListOf<SpanData>()

    init {

        SpannableStringBuilder(reaction).apply {

            // EmojiBuilder marks emoji ranges with EmojiSpan, and the runs are built from those
            // spans.
            EmojiBuilder.addEmojis(context, this, paintMetrics.contentHeight, 2)

            val spans = getSpans(0, length, EmojiSpan::class.java)

            var current = 0

            spans.iterator().forEach { span ->

                val start = getSpanStart(span)
                val end = getSpanEnd(span)

                // Text before this emoji, if there is any, becomes a plain run measured with the
                // emoji paint.
                if (current < start) {

                    val subText = subSequence(current, start).toString()

                    items.add(
                        SpanData(
                        subText,
                        null,
                        SizeF(
                            paintMetrics.emojiPaint.measureText(subText),
                            paintMetrics.emojiTextHeight))
                    )
                }

                val subText = subSequence(start, end).toString()

                val drawable = span.drawable

                // Keeps the aspect ratio at the chip's text height: a 72x72 drawable with a 40 px
                // height gets a 40 px width.
                val scaledDrawableWidth = paintMetrics.emojiTextHeight * (drawable.intrinsicWidth) / (drawable.intrinsicHeight)
                drawable.setBounds(0, 0, scaledDrawableWidth.toInt(), paintMetrics.emojiTextHeight.toInt())

                items.add(
                    SpanData(
                    subText,
                    drawable,
                    SizeF(scaledDrawableWidth, paintMetrics.emojiTextHeight))
                )

                // The next plain run starts after this emoji.
                current = end
            }

            // Adds the text after the last emoji, or the whole string when there are no emoji
            // spans.
            if (current < length) {
                val subText = subSequence(current, length).toString()
                items.add(
                    SpanData(
                    subText,
                    null,
                    SizeF(
                        paintMetrics.emojiPaint.measureText(subText),
                        paintMetrics.emojiTextHeight))
                )
            }
        }
    }

    /**
     * getSize sets this, and both this chip's draw and the previous chip's draw read it; it stays
     * 0 until layout measures this chip.
     */
    private var backgroundWidth: Float = 0f
    /**
     * draw writes this and safeClick passes it on, so a click reflects how the chip was last
     * drawn.
     */
    private var isEllipsize = false
    private var next: WeakReference<ReactionSpan>? = null
    /**
     * Reused on each draw to receive the canvas clip bounds.
     */
    private val clipRect = Rect()

    fun safeClick() {
        // Any Throwable from the callback is logged and not rethrown.
        try {
            onClick(reaction, isMyReaction, isEllipsize)
        }
        catch (th: Throwable) {
            Log.e(this::class.getNameTag(), th)
        }
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {

        val fontMetricsInt = paint.fontMetricsInt

        // Recomputed on each measure as the runs plus left padding, spacing, count width, spacing
        // and right padding.
        backgroundWidth = 0f
        items.iterator().forEach {
            backgroundWidth += it.size.width
        }
        backgroundWidth += padding.left + spacing + paintMetrics.textPaint.measureText(count) + spacing + padding.right

        // Copies the view paint's metrics so that the chip does not change the line's height.
        fm?.apply {
            ascent = fontMetricsInt.ascent
            descent = fontMetricsInt.descent
            top = fontMetricsInt.top
            bottom = fontMetricsInt.bottom
            leading = fontMetricsInt.leading
        }

        // Margins lie outside the background, so they add to the advance but are not painted.
        return margin.left + backgroundWidth.roundToInt() + margin.right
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
        paint: Paint) {

        canvas.save()

        // Vertical middle of the line, used as the anchor for the background, emojis and text.
        val centerY = top + (bottom - top) / 2f

        canvas.getClipBounds(clipRect)

        // A line that starts at or below the clip bottom is not visible, so nothing is drawn.
        if (top >= clipRect.bottom) {
            canvas.restore()
            return
        }

        // This is 0 when there is no next chip, it was collected, or it has not been measured yet;
        // any of these keeps the chip normal.
        val nextWidth = next?.get()?.backgroundWidth ?: 0f

        // On the last visible line, collapse into a dots chip when this chip and the next one do not fit
        isEllipsize =
            nextWidth > 0f
                    && bottom >= clipRect.bottom
                    && bottom > (bottom - top) * 2.5
                    && (x + margin.left + backgroundWidth + margin.right) + (margin.left + nextWidth + margin.right) > clipRect.width()

        // The 2.5 test limits collapsing to the third or a later line: with 40 px lines starting
        // at 0, the third line's bottom of 120 exceeds 100, while the second line's 80 does not.
        if (isEllipsize) {

            // The collapsed chip is the dots area plus horizontal padding, drawn with the normal
            // background whatever the ownership.
            val resultWidth = ellipsisWidth + padding.left + padding.right

            // Both margins are equal, so the vertical part of this shift is zero and only the left
            // margin is skipped.
            canvas.translate(x + margin.left, (margin.top - margin.bottom) / 2f)

            // Moves down so that a background of line height minus margins is centered on centerY.
            canvas.translate(0f, centerY - (paintMetrics.lineHeight - margin.top - margin.bottom) / 2)

            backgroundNormal?.setBounds(0, 0, resultWidth, paintMetrics.lineHeight - margin.top - margin.bottom)

            backgroundNormal?.draw(canvas)

            // Undoes only the vertical centering, so centerY can be used directly again.
            canvas.translate(0f, -(centerY - (paintMetrics.lineHeight - margin.top - margin.bottom) / 2))

            dotsDrawable?.apply {

                // Centers the dots horizontally in the collapsed chip and vertically on the line.
                canvas.translate((resultWidth - this.intrinsicWidth) / 2f, centerY - this.intrinsicHeight / 2)
                this.draw(canvas)
            }

            // restore undoes every translation made since save.
            canvas.restore()
        }
        else {
            canvas.translate(x + margin.left, (margin.top - margin.bottom) / 2f)

            canvas.translate(0f, centerY - (paintMetrics.lineHeight - margin.top - margin.bottom) / 2)

            (if (isMyReaction) backgroundMy else backgroundNormal)?.apply {

                // Own reactions use the other background; the width is the value measured in
                // getSize.
                setBounds(0, 0, backgroundWidth.toInt(), paintMetrics.lineHeight - margin.top - margin.bottom)
                draw(canvas)
            }

            canvas.translate(0f, -(centerY - (paintMetrics.lineHeight - margin.top - margin.bottom) / 2))

            // Content starts after the left padding; the vertical term is zero because top and
            // bottom padding are equal.
            canvas.translate(padding.left.toFloat(), (padding.top - padding.bottom) / 2f)

            items.forEach {
                if (it.emoji != null) {
                    // Emoji bounds start at y 0, so shifting by centerY minus half their height
                    // centers them on the line.
                    canvas.translate(0f, centerY - it.size.height / 2)
                    it.emoji.draw(canvas)
                    canvas.translate(0f, -(centerY - it.size.height / 2))
                }
                else {
                    // The color is set every time because the paint is shared by all chips of this
                    // text size.
                    paintMetrics.emojiPaint.color = if (isMyReaction) textColorMy else textColorNormal
                    canvas.drawText(it.text, 0, it.text.length, 0f, centerY + paintMetrics.emojiBaseLineOffsetFromCenter, paintMetrics.emojiPaint)
                }

                // Advances by the run width measured in the constructor, which matches the sum
                // used in getSize.
                canvas.translate(it.size.width, 0f)
            }

            // This is the same gap that getSize puts before the count; the trailing spacing and
            // right padding stay empty.
            canvas.translate(spacing.toFloat(), 0f)

            paintMetrics.textPaint.color = if (isMyReaction) textColorMy else textColorNormal
            canvas.drawText(count, 0, count.length, 0f, centerY + paintMetrics.textBaseLineOffsetFromCenter, paintMetrics.textPaint)

            canvas.restore()
        }
    }
}
