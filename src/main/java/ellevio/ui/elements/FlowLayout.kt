/*
 * Arranges children left to right and wraps them onto a new row when the next child would pass the
 * content width, like words in a paragraph. onMeasure and onLayout run the same row-breaking walk
 * over non-GONE children, one to size the container and the other to place them, so their two wrap
 * tests must agree. The spacing after each child and below each row comes from
 * FlowLayout.LayoutParams, or from defaultLayoutParams when a child carries other params.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import kotlin.math.max
import kotlin.math.min

class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Fallback spacing of 4dp after each child and 1dp below each row, for children whose
     * layoutParams are not FlowLayout.LayoutParams.
     */
    private val defaultLayoutParams = LayoutParams(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics).toInt(),
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics).toInt()
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var width = widthSize - paddingLeft - paddingRight
        var height = heightSize - paddingTop - paddingBottom

        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSpecSize = height

        // Children get the parent's height mode with the padded height as size; under UNSPECIFIED
        // they get size 0.
        val measureSpecHeight = when (heightSpecMode) {
            MeasureSpec.EXACTLY -> MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY)
            MeasureSpec.AT_MOST -> MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST)
            MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

            // Can't be reached
            else -> MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        }

        val numChildren: Int = childCount

        var maxRight = 0
        var right = paddingLeft
        var bottom = paddingTop

        var rowMaxHeight = 0

        for (i in 0..numChildren - 1) {
            val child: View = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }

            // Each child may take at most the full content width, so one wide child fills its own
            // row.
            child.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                measureSpecHeight
            )
            val childWidth = child.measuredWidth

            // Example: content width 100, no padding, three 40px children with 4px spacing: right
            // goes 0 to 44 to 88, then 88 + 40 = 128 > 100, so the third child starts a new row
            // and bottom grows by the first row's tallest height plus spacing.
            if (right + childWidth > width + paddingLeft) {
                // Flowing layout
                maxRight = max(maxRight, right)
                right = paddingLeft
                bottom += rowMaxHeight
                rowMaxHeight = 0
            }

            val layoutParams = child.layoutParams
            val params = if (layoutParams is LayoutParams) layoutParams else defaultLayoutParams

            // right and rowMaxHeight include trailing spacing, so maxRight and the final height
            // also count the spacing after the last child and the last row.
            right += childWidth + params.horizontalSpacing
            rowMaxHeight = max(rowMaxHeight, child.measuredHeight + params.verticalSpacing)
        }

        // Folds in the last row, which the loop never closes.
        maxRight = max(maxRight, right)

        // EXACTLY keeps the full given width.
        when (MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.EXACTLY -> width = widthSize
            MeasureSpec.AT_MOST -> width = min(widthSize, maxRight + paddingRight)
            MeasureSpec.UNSPECIFIED -> width = maxRight + paddingRight
        }

        var bounded = false
        when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> {
                height = heightSize
                bounded = true
            }

            MeasureSpec.AT_MOST -> {
                height = min(heightSize, bottom + rowMaxHeight + paddingBottom)
                bounded = true
            }
        }

        // With UNSPECIFIED height the container takes its whole content height.
        if (!bounded) {
            height = bottom + rowMaxHeight + paddingBottom
        }

        width = max(width, suggestedMinimumWidth)
        height = max(height, suggestedMinimumHeight)

        setMeasuredDimension(width, height)
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Measured from this view's own left edge; since posX starts at paddingLeft, this matches
        // the measure-pass test right + childWidth > width + paddingLeft whenever the final width
        // equals the width that was offered.
        val availableWidth = right - left - paddingRight
        val numChildren = childCount

        var posX = paddingLeft
        var posY = paddingTop
        var rowMaxHeight = 0

        // Layout children
        for (i in 0..numChildren - 1) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue

            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight

            // Automatically new line
            if (posX + childWidth > availableWidth) {
                posX = paddingLeft
                posY += rowMaxHeight
                rowMaxHeight = 0
            }

            // Children keep their measured size and are top-aligned within their row.
            child.layout(posX, posY, posX + childWidth, posY + childHeight)

            val layoutParams = child.layoutParams
            val params = if (layoutParams is LayoutParams) layoutParams else defaultLayoutParams

            // Move children to right
            posX += childWidth + params.horizontalSpacing
            rowMaxHeight = max(rowMaxHeight, child.measuredHeight + params.verticalSpacing)
        }
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        // Children added without params get 1px spacing on each axis, not the 4dp/1dp fallback.
        return LayoutParams(1, 1)
    }

    override fun checkLayoutParams(lp: ViewGroup.LayoutParams): Boolean {
        return lp is LayoutParams
    }

    /**
     * Holds only spacing; the base width and height are fixed at 0, and neither pass reads them
     * because every child is measured against the content width.
     */
    class LayoutParams(val horizontalSpacing: Int, val verticalSpacing: Int) : ViewGroup.LayoutParams(0, 0)
}
