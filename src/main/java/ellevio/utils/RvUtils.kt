/*
 * Extensions for saving and restoring a RecyclerView scroll position, testing the scroll offset
 * against the bottom, removing decorations by predicate and notifying an adapter after its item
 * count changed. saveScrollPosition and scrollToPosition pair up through
 * RecyclerViewScrollPosition and work only with a LinearLayoutManager.
 */
package ellevio.utils

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.min

fun RecyclerView.saveScrollPosition(): RecyclerViewScrollPosition? {
    adapter ?: return null

    val layoutManager = (layoutManager as? LinearLayoutManager ?: return null)

    val position = layoutManager.findFirstVisibleItemPosition()
    if (position == RecyclerView.NO_POSITION)
        return null

    val firstPosView: View = layoutManager.findViewByPosition(position) ?: return null
    val topOffset = firstPosView.top

    return RecyclerViewScrollPosition(position, topOffset)
}

fun RecyclerView.scrollToPosition(position: RecyclerViewScrollPosition) {
    val layoutManager = layoutManager as? LinearLayoutManager ?: return
    layoutManager.scrollToPositionWithOffset(
        position.position, position.topOffset)
}

val RecyclerView.scrolledToBottom: Boolean
    get() {
        val offset = computeVerticalScrollOffset()
        val extent = computeVerticalScrollExtent()
        val range = computeVerticalScrollRange()
        // Example: range 1000, extent 400 and offset 600 give 0, so the list counts as at the
        // bottom. The second case covers a negative offset when all the content fits.
        return range - (offset + extent) <= 0 || (offset < 0 && extent == range)
    }

fun RecyclerView.scrolledToBottom(threshold: Int): Boolean {
    val y = computeVerticalScrollOffset()
    // Example: range 1000, extent 400 and threshold 50 give 550, so an offset of 549 or more
    // counts as at the bottom.
    val scrollToBottom = computeVerticalScrollRange() - computeVerticalScrollExtent() - threshold
    return scrollToBottom <= 0 || y >= (scrollToBottom - 1)
}

fun RecyclerView.isBeyondUpperBoundary(position: Int, threshold: Int): Boolean {
    val layoutManager = layoutManager as? LinearLayoutManager ?: return true

    val view: View = layoutManager.findViewByPosition(position) ?: return true
    // True when the item starts above the top and its bottom edge lies under the threshold. For
    // example, top -80 and height 100 give 20, which is under a threshold of 30.
    return view.top < 0 && (view.top + view.height < threshold)
}

val RecyclerView.hasVerticalScroll: Boolean
    get() = computeVerticalScrollRange() - computeVerticalScrollExtent() > 0

fun RecyclerView.removeItemDecoration(predicate: (RecyclerView.ItemDecoration) -> Boolean) {
    var di = 0
    while (di < itemDecorationCount) {
        val decor = getItemDecorationAt(di)
        if (predicate(decor)) {
            removeItemDecoration(decor)
        } else {
            // The index only advances when nothing was removed, because a removal shifts the later
            // decorations down.
            ++di
        }
    }
}

fun RecyclerView.Adapter<*>.notifyDataSetChanged(previousItemCount: Int) {
    val newItemCount = itemCount
    val shiftAmount = newItemCount - previousItemCount

    // Example: 5 items becoming 8 marks items 0 to 4 changed and inserts 3 at index 5. 8 items
    // becoming 5 marks 5 changed and removes 3 at index 5.
    if (previousItemCount > 0 && newItemCount > 0) {
        notifyItemRangeChanged(0, min(previousItemCount, newItemCount))
    }
    if (shiftAmount > 0) {
        notifyItemRangeInserted(previousItemCount, shiftAmount)
    } else {
        notifyItemRangeRemoved(newItemCount, -shiftAmount)
    }
    if (newItemCount == 0) {
        notifyDataSetChanged()
    }
}
