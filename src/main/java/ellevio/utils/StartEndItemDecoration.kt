package ellevio.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Extra space before the first item and after the last one of a horizontal list, in pixels.
 */
class StartEndItemDecoration(private val start: Int, private val end: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) outRect.left = start
        if (position != RecyclerView.NO_POSITION && position == state.itemCount - 1) outRect.right = end
    }
}
