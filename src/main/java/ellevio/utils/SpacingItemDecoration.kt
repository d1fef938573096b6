/*
 * Spaces list items by the items_spacing dimension, with a gap above each item and one below the
 * last.
 */
package ellevio.utils

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R

/**
 * A gap of R.dimen.items_spacing above each item and below the last one.
 */
class SpacingItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val spacing = context.resources.getDimensionPixelSize(R.dimen.items_spacing)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.top = spacing
        // NO_POSITION is -1, which equals itemCount - 1 for an empty state, so the first test
        // keeps such a view from getting the bottom gap.
        if (position != RecyclerView.NO_POSITION && position == state.itemCount - 1) outRect.bottom = spacing
    }
}
