/*
 * Draws a horizontal line under each visible RecyclerView child, from an indent to the parent's
 * right edge; it can skip the last child and can start the first child's line at the list padding.
 */
package ellevio.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R

open class DividerItemDecoration(context: Context, private val firstIsFullWidth: Boolean = false, private val drawLastItem: Boolean = false) : RecyclerView.ItemDecoration() {

    // left space
    protected var paddingLeft = context.resources.getDimension(R.dimen.text_margin)

    private val pen = Paint().also {
        it.color = ContextCompat.getColor(context, R.color.colorGroupDivider)
        it.strokeWidth = context.resources.getDimension(R.dimen.rv_item_divider_height)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        var left: Float
        var top: Float
        var right: Float

        // With three children and drawLastItem false, the last index is 1, so lines go under
        // children 0 and 1 only; a single child gives -1 and nothing is drawn.
        val lastItemIndex = parent.childCount - if (drawLastItem) 1 else 2
        if (lastItemIndex < 0)
            return

        for (i in 0..lastItemIndex) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The line sits at the outer edge of the child's bottom margin.
            top = child.bottom + params.bottomMargin.toFloat()
            left = parent.paddingLeft + if (firstIsFullWidth && (i == 0)) 0f else paddingLeft
            right = parent.width.toFloat()
            c.drawLine(left, top, right, top, pen)
        }
    }
}
