/*
 * FrameLayout that always makes its height equal to its width, whatever height constraint the
 * parent gives.
 */
package ellevio.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SquareFrameLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Passing the width spec as both specs makes FrameLayout size the height from the width
     * constraint; an exact 300px width gives a 300px height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // vertical = horizontal, it's a square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
