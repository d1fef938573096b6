/*
 * Keeps one detached header view pinned above a RecyclerView that uses a LinearLayoutManager,
 * showing the data of the nearest header item at or above the first visible row. On each draw
 * pass, and whenever isVisible changes, updateLayout finds that header position, binds it into
 * headerViewHolder, measures and lays the view out, and hides the in-list copy while it sits at
 * the top so it is not shown twice. When the next header scrolls into the pinned area, the pinned
 * view is shifted up by the overlap. Callers must assign recyclerView and headerViewHolder:
 * without the holder nothing happens, and without recyclerView hidden rows are never restored.
 */
package ellevio.ui.elements

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max

import ellevio.utils.dpToPx
import ellevio.utils.getHasVerticalScroll
import ellevio.utils.isBeyondUpperBoundary

class FloatingHeaderDecorator(private val headerViewType: Int, private var headerTopMargin: Int) : RecyclerView.ItemDecoration() {

    var recyclerView : RecyclerView? = null
    var headerViewHolder: RecyclerView.ViewHolder? = null
    private var visibilityThreshold: Int = dpToPx(8)
    /**
     * Position whose in-list header was set INVISIBLE on the previous pass, or -1; each pass reads
     * it, clears it, and sets it again only if that header is still the first visible row.
     */
    private var suppressedHeaderPosition: Int = -1

    /**
     * Setting this reruns the layout at once when recyclerView is assigned, rather than waiting
     * for the next draw.
     */
    var isVisible = false
        set(willVisible) {
            field = willVisible
            recyclerView?.let { updateLayout(it) }
        }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Runs on every draw pass, so the pinned header follows each scroll frame.
        updateLayout(parent)
    }

    private fun updateLayout(parent: RecyclerView) {

        val adapter = parent.adapter ?: return
        val layoutManager = parent.layoutManager as? LinearLayoutManager ?: return
        val headerView = headerViewHolder ?: return

        // Clamped to 0 so the boundary check uses position 0 when nothing was suppressed.
        val topHeaderPosition = max(0, suppressedHeaderPosition)
        val updateSuppressedHeaderPosition = parent.isBeyondUpperBoundary(topHeaderPosition, visibilityThreshold)
        suppressedHeaderPosition = -1

        // && binds tighter than ||, so the header hides either when it is switched off and the
        // check above is true, or whenever the list cannot scroll vertically; hidden rows are then
        // restored across the visible range.
        if (!isVisible && updateSuppressedHeaderPosition || !parent.getHasVerticalScroll()) {
            headerView.itemView.visibility = View.GONE
            resetHeadersVisibility()
            return
        } else {
            headerView.itemView.visibility = View.VISIBLE
        }

        // find header position starting from the first visible one going up to the beginning
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        var headerPosition = firstVisibleItemPosition
        // Walks back from the first visible row; if no header type exists at or above it, the pass
        // ends with the pinned view visible but not rebound.
        while (headerPosition >= 0 && adapter.getItemViewType(headerPosition) != headerViewType) headerPosition--

        if (headerPosition < 0) return

        // if current topmost view is a header then suppress it
        if (headerPosition == firstVisibleItemPosition) {
            // The in-list header at the top would sit under the pinned copy, so it is set
            // INVISIBLE, which keeps its space in the list.
            layoutManager.findViewByPosition(headerPosition)?.visibility = View.INVISIBLE
            suppressedHeaderPosition = headerPosition
        }

        // Rows below the top may hold a header suppressed on an earlier pass that has since
        // scrolled down; this makes it visible again.
        resetHeadersVisibility(firstVisibleItemPosition + 1, lastVisibleItemPosition)

        // One holder is reused for whichever header applies; it is then measured unconstrained and
        // placed at its own margins across the parent width, and its layoutParams must be
        // MarginLayoutParams or the cast throws.
        adapter.bindViewHolder(headerView, headerPosition)
        val headerItemView = headerView.itemView
        headerItemView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val headerHeight = headerItemView.measuredHeight
        val headerItemViewParams = headerItemView.layoutParams as ViewGroup.MarginLayoutParams
        headerItemView.layout(
            headerItemViewParams.leftMargin,
            headerItemViewParams.topMargin,
            parent.width - headerItemViewParams.rightMargin,
            headerItemViewParams.topMargin + headerHeight
        )


        val itemCount = adapter.itemCount
        var nextHeader: View? = null
        // Only visible rows after the first are searched for the next header, and the loop stops
        // at the last visible position.
        if (firstVisibleItemPosition + 1 <= lastVisibleItemPosition) {
            for (i in firstVisibleItemPosition + 1 until itemCount) {
                if (adapter.getItemViewType(i) == headerViewType) {
                    nextHeader = layoutManager.findViewByPosition(i)
                    break
                }
                if (i == lastVisibleItemPosition) break
            }
        }

        // Push-up effect: with height 40 and headerTopMargin 8 the final height is 56; a next
        // header whose top is 30 overlaps by 26, giving translationY 8 - 26 = -18, otherwise
        // translationY is just the margin.
        val headerItemFinalHeight = headerHeight + headerTopMargin*2
        headerItemView.translationY =  (if (nextHeader != null && nextHeader.top < headerItemFinalHeight) {
            val shadowSize = headerItemFinalHeight - nextHeader.top
            (headerTopMargin - shadowSize).toFloat()
        } else {
            headerTopMargin.toFloat()
        })

    }

    private fun resetHeadersVisibility() {
        // Uses the recyclerView property rather than a draw-pass parent, and skips when the layout
        // manager reports no visible rows (-1).
        val adapter = recyclerView?.adapter ?: return
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager ?: return
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        if (firstVisibleItemPosition == -1 || lastVisibleItemPosition == -1) {
            return
        }

        resetHeadersVisibility(firstVisibleItemPosition, lastVisibleItemPosition)
    }

    /**
     * For each on-screen header row in from..to inclusive, clears INVISIBLE and zeroes
     * translationY; positions past itemCount are also checked, and nothing happens when from > to.
     */
    private fun resetHeadersVisibility(from: Int, to: Int) {
        val adapter = recyclerView?.adapter ?: return
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager ?: return
        if (from <= to) {
            for (i in from..to) {
                if (i >= adapter.itemCount || adapter.getItemViewType(i) == headerViewType) {
                    val headerView = layoutManager.findViewByPosition(i)
                    if (headerView != null) {
                        if (headerView.visibility == View.INVISIBLE) {
                            headerView.visibility = View.VISIBLE
                        }
                        if (headerView.translationY != 0f) {
                            headerView.translationY = 0f
                        }
                    }
                }
                if (i == to) break
            }
        }
    }

}
