/*
 * Linear layout that sends both measure specs through a LayoutBound before ordinary linear
 * measuring, so children are laid out against the changed specs. The bound comes from XML
 * attributes when inflated, otherwise from the default LayoutBound.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class BoundLinearLayout: LinearLayout {
    val layoutBound: LayoutBound

    constructor(context: Context): super(context) {
        layoutBound = LayoutBound()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        layoutBound = LayoutBound(context, attrs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            layoutBound.boundWidth(widthMeasureSpec),
            layoutBound.boundHeight(heightMeasureSpec)
        )
    }
}
