/*
 * Sizes grid cells for a video call so that the visible rows or columns share the RecyclerView's
 * padded space. Every layout-params path, both the factory overrides and the rewrite of attached
 * children before each layout pass, goes through adjustLayoutSize. adjustLayoutSize takes an
 * aspect from getItemAspect, which is either the fixed aspect or one worked out from item count,
 * span count and the line cap. The recyclerView field must be assigned first, because the sizes
 * are read from that view, not from this manager's own measurements.
 */
package com.pelmebex.talker.main.details.videocalls

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.ceil
import kotlin.math.roundToInt

import ellevio.singletons.Log
import ellevio.ui.helpers.matchParent

class VideoGridLayoutManager(
    private val TAG: String,
    context: Context,
    spanCount: Int,
    orientation: Int,
    reverseLayout: Boolean
) :
    GridLayoutManager(context, spanCount, orientation, reverseLayout) {

    /**
     * Until this is set, getItemAspect returns 0.0, so layout params keep the sizes
     * GridLayoutManager gave them.
     */
    var recyclerView: RecyclerView? = null

    private var fixedAspect: Double? = null
    /**
     * Caps the line count used in getItemAspect, so more lines than this overflow and scroll.
     */
    private var maxLinesToFit: Double = 3.2

    /**
     * Written as a side effect of adjustLayoutSize and read by the scroll checks; before any
     * params are adjusted it is 0.0, so scrolling is allowed.
     */
    private var itemsPerLine: Double = 0.0

    private val measuredWidth: Int
        get() = recyclerView?.width ?: 0

    /**
     * In horizontal mode this reads the RecyclerView's layout-param height instead of its laid-out
     * height.
     */
    private val measuredHeight: Int
        get() = (if (orientation == HORIZONTAL)
            recyclerView?.layoutParams?.height
        else
            recyclerView?.height) ?: 0

    private var traceLayouts = false

    fun setFixedAspect(fixed: Double?, maxLines: Double) {
        fixedAspect = fixed
        maxLinesToFit = maxLines
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {

        if (traceLayouts)
            Log.d(
                TAG,
                "#layout------: $height ($measuredHeight) - $paddingBottom - $paddingTop / $fixedAspect, $maxLinesToFit"
            )

        // The count taken before the layout pass is also used for the trace after it
        val count = childCount
        for (i in 0 until count) {
            val element = getChildAt(i)
            if (element != null) {
                (element.layoutParams as? LayoutParams)?.let {
                    if (traceLayouts)
                        Log.d(
                            TAG,
                            "#layout1: ${getPosition(element)} - ${it.width} x ${it.height} - ${element.width} x ${element.height}"
                        )
                    // Children that are already attached are resized, so a change in item count or
                    // in the fixed aspect takes effect on this pass.
                    element.layoutParams = adjustLayoutSize(it)
                }
            }
        }
        super.onLayoutChildren(recycler, state)

        if (traceLayouts) {
            Log.d(
                TAG,
                "#layout---: $height ($measuredHeight) - $paddingBottom - $paddingTop / $fixedAspect, $maxLinesToFit"
            )
            for (i in 0 until count) {
                val element = getChildAt(i)
                if (element != null) {
                    (element.layoutParams as? LayoutParams)?.let {
                        Log.d(
                            TAG,
                            "#layout2: ${getPosition(element)} - ${it.width} x ${it.height} - ${element.width} x ${element.height}"
                        )
                    }
                }
            }
        }
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return adjustLayoutSize(super.generateDefaultLayoutParams())
    }

    override fun generateLayoutParams(
        c: Context,
        attrs: AttributeSet
    ): RecyclerView.LayoutParams {
        return adjustLayoutSize(super.generateLayoutParams(c, attrs))
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams {
        return adjustLayoutSize(super.generateLayoutParams(lp))
    }

    /**
     * Aspects of 0.1 or less, including the 0.0 returned with no recyclerView, leave the params
     * unchanged. In vertical mode the item height is horizontalSpace / aspect. For example, width
     * 1000 and height 600 with two lines give an aspect of 3.33, so height = 300 and itemsPerLine
     * = 2.
     */
    private fun adjustLayoutSize(layoutParams: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        val itemAspect = getItemAspect()
        if (itemAspect > 0.1) {
            when (orientation) {
                HORIZONTAL -> {
                    layoutParams.width = (verticalSpace * itemAspect).roundToInt()
                    layoutParams.height = matchParent
                    itemsPerLine = horizontalSpace / (verticalSpace * itemAspect)
                }
                VERTICAL -> {
                    layoutParams.width = matchParent
                    layoutParams.height = (horizontalSpace / itemAspect).roundToInt()
                    itemsPerLine = verticalSpace / (horizontalSpace / itemAspect)
                }
            }
        }
        return layoutParams
    }

    /**
     * Lines = ceil(itemCount / spanCount), capped at maxLinesToFit: 4 items over 2 spans gives 2,
     * while 10 items give 5, capped to 3.2. A non-null fixedAspect skips this result.
     */
    private fun getItemAspect(): Double {
        recyclerView ?: return 0.0
        val lines = ceil(itemCount.toDouble() / spanCount).let { lines ->
            if (lines < maxLinesToFit) lines else maxLinesToFit
        }
        return fixedAspect ?: when (orientation) {
            HORIZONTAL -> (horizontalSpace / lines) / verticalSpace
            VERTICAL -> horizontalSpace / (verticalSpace / lines)
            else -> 0.0
        }
    }

    /**
     * itemsPerLine holds the number of lines that fit, and that is what itemCount is compared
     * against here.
     */
    override fun canScrollVertically(): Boolean {
        return orientation == VERTICAL && itemCount >= itemsPerLine
    }

    override fun canScrollHorizontally(): Boolean {
        return orientation == HORIZONTAL && itemCount >= itemsPerLine
    }

    private val horizontalSpace: Int
        get() = measuredWidth - paddingRight - paddingLeft

    private val verticalSpace: Int
        get() = measuredHeight - paddingBottom - paddingTop
}
