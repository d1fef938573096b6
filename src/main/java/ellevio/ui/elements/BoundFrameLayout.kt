/*
 * Frame layout whose width and height measure specs are passed through a LayoutBound before normal
 * frame measuring. The bound is read from XML attributes when inflated with them, otherwise it is
 * a default LayoutBound.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BoundFrameLayout: FrameLayout {
    val layoutBound: LayoutBound

    constructor(context: Context): super(context) {
        layoutBound = LayoutBound()
    }
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        layoutBound = LayoutBound(context, attrs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(layoutBound.boundWidth(widthMeasureSpec), layoutBound.boundHeight(heightMeasureSpec))
    }
}
