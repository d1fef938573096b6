/*
 * Caps the size in a measure spec at a configured bound while keeping the spec's mode, for width
 * and height separately. A bound of 0 turns the cap off, and a nonzero threshold applies it only
 * when the offered size is larger than the threshold. Values come from the BoundViewGroup
 * styleable attributes in XML or from explicit arguments; otherwise they are all zero, which
 * leaves every spec unchanged.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.pelmebex.talker.R

class LayoutBound {

    var boundWidth = 0
    var boundWidthThreshold = 0
    var boundHeight = 0
    var boundHeightThreshold = 0

    constructor() {
        boundWidth = 0
        boundWidthThreshold = 0
        boundHeight = 0
        boundHeightThreshold = 0
    }

    constructor(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            // Each dimension is read as a pixel size, with 0 for a missing attribute, and the
            // TypedArray is recycled once read.
            val arr = context.obtainStyledAttributes(attrs, R.styleable.BoundViewGroup)
            boundWidth = arr.getDimensionPixelSize(R.styleable.BoundViewGroup_boundWidth, 0)
            boundWidthThreshold = arr.getDimensionPixelSize(R.styleable.BoundViewGroup_boundWidthThreshold, 0)
            boundHeight = arr.getDimensionPixelSize(R.styleable.BoundViewGroup_boundHeight, 0)
            boundHeightThreshold = arr.getDimensionPixelSize(R.styleable.BoundViewGroup_boundHeightThreshold, 0)
            arr.recycle()
        } else {
            boundWidth = 0
            boundWidthThreshold = 0
            boundHeight = 0
            boundHeightThreshold = 0
        }
    }

    constructor(boundWidth: Int, boundWidthThreshold: Int, boundHeight: Int, boundHeightThreshold: Int) {
        this.boundWidth = boundWidth
        this.boundWidthThreshold = boundWidthThreshold
        this.boundHeight = boundHeight
        this.boundHeightThreshold = boundHeightThreshold
    }

    fun boundWidth(widthMeasureSpec: Int): Int {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        // Example: boundWidth 600, threshold 0, spec AT_MOST 1080 gives AT_MOST 600; with
        // threshold 1200 the same spec comes back unchanged because 1080 does not exceed it.
        if (boundWidthThreshold == 0 || w > boundWidthThreshold) {
            if (boundWidth > 0 && w > boundWidth) {
                return View.MeasureSpec.makeMeasureSpec(
                    boundWidth,
                    View.MeasureSpec.getMode(widthMeasureSpec)
                )
            }
        }
        return widthMeasureSpec
    }

    /**
     * Same rule as boundWidth, using boundHeight and boundHeightThreshold.
     */
    fun boundHeight(heightMeasureSpec: Int): Int {
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        if (boundHeightThreshold == 0 || h > boundHeightThreshold) {
            if (boundHeight > 0 && h > boundHeight) {
                return View.MeasureSpec.makeMeasureSpec(
                    boundHeight,
                    View.MeasureSpec.getMode(heightMeasureSpec)
                )
            }
        }
        return heightMeasureSpec
    }

}
