/*
 * Batches changes to this RelativeLayout: nested beginUpdate/endUpdate pairs raise and lower a
 * counter, and requestLayout is ignored while the counter is above 0 or a layout is in progress.
 * Only the final endUpdate with invalidate true issues one layout request and a redraw.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import kotlin.math.max

class FreezableRelativeLayout: RelativeLayout {

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStylAttr: Int): super(context, attrs, defStylAttr)

    private var updateCounter = 0

    fun beginUpdate() {
        updateCounter++
    }

    fun endUpdate(invalidate: Boolean) {
        updateCounter = max(0, updateCounter - 1)
        if (invalidate && updateCounter == 0) {
            requestLayout()
            invalidate()
        }
    }

    override fun requestLayout() {
        if (updateCounter == 0 && !isInLayout()) {
            super.requestLayout()
        }
    }

}
