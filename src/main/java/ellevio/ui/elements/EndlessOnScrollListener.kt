/*
 * A RecyclerView scroll listener for lists that load more content in both directions. Each scroll
 * compares the distance to the top and to the bottom against a threshold of several viewport
 * heights, then posts a request for items above or below, preferring the nearer end. When
 * autoScrollToBottom is set, it also reports when the last item is fully visible, which only works
 * if getRecyclerView is overridden.
 */
package ellevio.ui.elements

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ellevio.utils.postDebounced

abstract class EndlessOnScrollListener(
    val autoScrollToBottom: Boolean = true,
    val thresholdInScreens: Int = EndlessOnScrollListener.DEFAULT_THRESHOLD
) : RecyclerView.OnScrollListener() {

    companion object {
        const val DEFAULT_THRESHOLD = 2
    }

    abstract fun onNeedMoreUp()
    abstract fun onNeedMoreDown()
    abstract fun onScrolledToBottom()
    /**
     * With the default null, taskScrolledToBottom never reports the bottom.
     */
    open fun getRecyclerView(): RecyclerView? = null

    ///////////////////////////////////////////////////////////////////////////

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        val ofsScroll = recyclerView.computeVerticalScrollOffset()
        val ofsVp = recyclerView.computeVerticalScrollExtent()
        val ofsScrollRemaining = recyclerView.computeVerticalScrollRange() - (ofsScroll + ofsVp)
        // For example, an extent of 1000 and a threshold of 2 give 2000. An offset of 500 with a
        // range of 10000 leaves 8500 below, so the top is nearer and within 2000, and items above
        // are requested.
        val ofsScrollTs = thresholdInScreens * ofsVp

        // The nearer end is checked first, so at most one load request is posted per scroll event.
        if (ofsScroll < ofsScrollRemaining) {
            if (ofsScroll < ofsScrollTs) {
                recyclerView.post(taskMoreUp)
            } else if (ofsScrollRemaining < ofsScrollTs) {
                recyclerView.post(taskMoreDown)
            }
        } else {
            if (ofsScrollRemaining < ofsScrollTs) {
                recyclerView.post(taskMoreDown)
            } else if (ofsScroll < ofsScrollTs) {
                recyclerView.post(taskMoreUp)
            }
        }

        if (autoScrollToBottom) {
            // Checks right away, and again through postDebounced with 100 after the scroll events
            // stop.
            taskScrolledToBottom.run()
            recyclerView.postDebounced(taskScrolledToBottom, 100)
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private val taskMoreUp = Runnable {
        onNeedMoreUp()
    }

    private val taskMoreDown = Runnable {
        onNeedMoreDown()
    }

    private val taskScrolledToBottom = Runnable {
        getRecyclerView()?.apply {
            (layoutManager as? LinearLayoutManager)?.apply {
                val pos = findLastCompletelyVisibleItemPosition()
                // An empty list counts as being at the bottom; otherwise the last index must be
                // fully visible, for example 19 of 20 items. Layout managers other than
                // LinearLayoutManager skip the check.
                val cnt = adapter?.itemCount ?: 0
                if (pos == cnt - 1 || cnt == 0) {
                    onScrolledToBottom()
                }
            }
        }
    }
}
