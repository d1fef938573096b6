/*
 * A view that takes the full offered width and is only as tall as its vertical padding, which init
 * passes to adjustSystemInsets(bottom = true).
 */
package ellevio.ui.helpers

import android.content.Context
import android.util.AttributeSet
import android.view.View

class NavigationBarBackground @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    init {
        adjustSystemInsets(bottom = true)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is ignored.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), paddingTop + paddingBottom)
    }
}
