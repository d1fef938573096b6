/*
 * Nested scroll view whose measure specs are passed through a LayoutBound before scrolling
 * measurement. The bound first comes from XML attributes and can be replaced in code with explicit
 * sizes and thresholds.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class BoundNestedScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): NestedScrollView(context, attrs) {
    private var layoutBound = LayoutBound(context, attrs)

    fun boundTo(boundWidth: Int = 0, boundWidthThreshold: Int = 0,
                boundHeight: Int = 0, boundHeightThreshold: Int = 0) {
        // requestLayout is needed because a new bound only reaches the specs on the next measure
        // pass.
        layoutBound = LayoutBound(boundWidth, boundWidthThreshold, boundHeight, boundHeightThreshold)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            layoutBound.boundWidth(widthMeasureSpec),
            layoutBound.boundHeight(heightMeasureSpec)
        )
    }
}
