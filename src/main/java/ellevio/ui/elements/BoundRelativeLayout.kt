/*
 * A RelativeLayout whose width and height measure specs are each passed through its LayoutBound
 * before the normal RelativeLayout measurement runs.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class BoundRelativeLayout : RelativeLayout {
    val layoutBound: LayoutBound

    constructor(context: Context) : super(context) {
        layoutBound = LayoutBound()
    }

    /**
     * Only this constructor hands the XML attributes to LayoutBound; the code-only constructor
     * builds one with no arguments.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutBound = LayoutBound(context, attrs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(layoutBound.boundWidth(widthMeasureSpec), layoutBound.boundHeight(heightMeasureSpec))
    }
}
