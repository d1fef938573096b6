/*
 * Tracks where a RecyclerView is scrolled so a scrollbar can draw its handle and index indicator,
 * and turns a touch on the bar back into a list position. getCurScrollState fills one shared
 * ScrollPositionState with the first visible row's index, top offset and height, and both
 * scrollHandleAndIndicator and the default branch of scrollToPositionAtProgress call it before
 * reading that state. Without a custom scroller, every row is assumed to be as tall as the first
 * visible child. When customScroller is set, its per-item depths and total depth are used instead
 * of that row-height estimate.
 */
package com.gardeza.materialscrollbar;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class ScrollingUtilities {
    /**
     * Pixel depth of the first visible row, recomputed on every scrollHandleAndIndicator call.
     */
    private int constant;
    private MaterialScrollBar materialScrollBar;
    /**
     * When non-null, its item depths replace the uniform row-height model both when drawing and
     * when jumping to a touch position.
     */
    ICustomScroller customScroller;

    /**
     * One instance is reused: getCurScrollState resets and refills it, so its fields are only
     * current right after that call.
     */
    private ScrollPositionState scrollPosState = new ScrollPositionState();

    /**
     * Wraps the state of the scroller, which is calculated only when required.
     */
    private class ScrollPositionState {
        private int rowIndex; // index of first visible row
        private int rowTopOffset; // offset of first visible row
        /**
         * Height of the first visible child; it is -1 when the adapter or layout manager is
         * missing and 0 when no child is attached.
         */
        private int rowHeight;
    }

    ScrollingUtilities(MaterialScrollBar materialScrollBar) {
        this.materialScrollBar = materialScrollBar;
    }

    void scrollHandleAndIndicator() {
        getCurScrollState();
        if (customScroller != null) {

            // Adapter position of the topmost attached child, which the custom scroller converts
            // to a pixel depth.
            int position = materialScrollBar.recyclerView.getChildAdapterPosition(materialScrollBar.recyclerView.getChildAt(0));
            constant = customScroller.getDepthForItem(position);

        } else {

            // For example, rowHeight 120 and rowIndex 5 give a depth of 600.
            constant = scrollPosState.rowHeight * scrollPosState.rowIndex;

        }
        // The handle's Y comes from the RecyclerView's own offset and range, not from constant.
        int handleOffset = (int) getScrollPosition();


        ViewCompat.setY(materialScrollBar.handleThumb, handleOffset);
        materialScrollBar.handleThumb.invalidate();

        if (materialScrollBar.indicator != null) {
            //Modify the indicator text
            int indicatorPosition = scrollPosState.rowIndex;
            // getCurScrollState divided the position by the span count, so multiplying gives the
            // row's first item: item 7 with 3 spans is row 2 and shows 6.
            if (materialScrollBar.recyclerView.getLayoutManager() instanceof GridLayoutManager)
                indicatorPosition *= ((GridLayoutManager) materialScrollBar.recyclerView.getLayoutManager()).getSpanCount();
            materialScrollBar.indicator.setText(indicatorPosition);

            //Move the indicator
            materialScrollBar.indicator.setScroll(handleOffset + materialScrollBar.getTop());
        }
    }

    /**
     * Maps the scrolled fraction onto the track: offset 500, range 3000 and extent 1000 give 500 /
     * 2000 = 0.25, and with a bar 800 tall and a thumb 80 tall the result is 0.25 * 720 = 180.
     */
    private float getScrollPosition() {
        float offset = 0f;

        RecyclerView mRecyclerView = materialScrollBar.recyclerView;
        // Current scroll position
        float scroll = mRecyclerView.computeVerticalScrollOffset();
        // Total scroll distance
        float extent = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();

        // Prevent divide by 0 crashes
        if (extent > 0) {
            // Calculate scroll proportion
            offset = scroll / extent;
        }

        return offset * getAvailableScrollBarHeight();
    }

    private int getRowCount() {
        RecyclerView mRecyclerView = materialScrollBar.recyclerView;
        final RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
        if (manager == null) return 0;
        int rowCount = manager.getItemCount();
        if (manager instanceof GridLayoutManager) {
            // Partial rows count, so 10 items in 3 spans give 4 rows.
            rowCount = (int) Math.ceil((double) rowCount / ((GridLayoutManager) manager).getSpanCount());
        }
        return rowCount;
    }

    int getAvailableScrollBarHeight() {
        // Distance the thumb's top can travel before its bottom reaches the bar's end.
        return materialScrollBar.getHeight() - materialScrollBar.handleThumb.getHeight();
    }

    int getScrollBarVerticalMargins() {
        // This cast throws if the bar's layout params are not margin params; null params give 0.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) materialScrollBar.getLayoutParams();
        if (lp == null) return 0;
        return lp.topMargin + lp.bottomMargin;
    }

    /**
     * In the default branch the fraction becomes a pixel depth, split into a row and a negative
     * remainder: height 5000 at 0.3 gives 1500, which with 120-pixel rows is row 12 at offset -60,
     * and with 3 spans that is position 36.
     */
    void scrollToPositionAtProgress(float touchFraction) {
        // GridLayoutManager extends LinearLayoutManager, so both pass this cast.
        LinearLayoutManager layoutManager = (LinearLayoutManager) materialScrollBar.recyclerView.getLayoutManager();

        if (customScroller == null) {

            int correctSpanCount = 1;
            if (layoutManager instanceof GridLayoutManager)
                correctSpanCount = ((GridLayoutManager) layoutManager).getSpanCount();

            // Stops any fling first so the state read next does not change before the jump.
            materialScrollBar.recyclerView.stopScroll();
            getCurScrollState();
            int itemPos = (int) (getAvailableScrollHeight() * touchFraction);
            int rowPos = itemPos / scrollPosState.rowHeight;
            int offset = -(itemPos % scrollPosState.rowHeight);
            layoutManager.scrollToPositionWithOffset(correctSpanCount * rowPos, offset);

        } else {

            // The layout manager is cached on the first custom-scroller call and reused on later
            // ones.
            if(this.layoutManager == null) this.layoutManager = layoutManager;

            int position = customScroller.getItemIndexForScroll(touchFraction);

            // The offset is the item's depth minus the target depth: depth 2000 and 0.5 of 3000
            // give 500.
            int offset = (int) (customScroller.getDepthForItem(position) - (touchFraction * getAvailableScrollHeight()));

            this.layoutManager.scrollToPositionWithOffset(position, offset);

        }
    }

    private LinearLayoutManager layoutManager;

    /**
     * Content height minus the viewport; 1 is returned without a RecyclerView, and the default
     * branch uses the row height from the last getCurScrollState.
     */
    int getAvailableScrollHeight() {
        RecyclerView mRecyclerView = materialScrollBar.recyclerView;
        if (mRecyclerView == null) return 1;
        int visibleHeight = mRecyclerView.getHeight();
        if (customScroller != null)
            return customScroller.getTotalDepth() - visibleHeight;
        else
            return getRowCount() * scrollPosState.rowHeight - visibleHeight;
    }

    void getCurScrollState() {
        // Every field starts at -1, so the early returns below, including the one for an empty
        // adapter, leave the state marked as unknown.
        scrollPosState.rowIndex = -1;
        scrollPosState.rowTopOffset = -1;
        scrollPosState.rowHeight = -1;
        RecyclerView recyclerView = materialScrollBar.recyclerView;
        if (recyclerView.getAdapter() == null) {
            Log.e("MaterialScrollBarLib", "The adapter for your recyclerView has not been set; skipping layout.");
            return;
        }
        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm == null) {
            Log.e("MaterialScrollBarLib", "The layout manager for your recyclerView has not been set; skipping layout.");
            return;
        }
        if (recyclerView.getAdapter().getItemCount() == 0) {
            return;
        }

        final View topChild = recyclerView.getChildAt(0);
        scrollPosState.rowIndex = recyclerView.getChildAdapterPosition(topChild);
        if (lm instanceof GridLayoutManager) {
            // calculate the row index by accounting for the number of span columns
            scrollPosState.rowIndex = scrollPosState.rowIndex / ((GridLayoutManager) lm).getSpanCount();
        }

        if (topChild == null) {
            // there are no rows to be displayed
            scrollPosState.rowTopOffset = 0;
            scrollPosState.rowHeight = 0;
        } else {
            // The decorated top includes the space any item decorations add above the child.
            scrollPosState.rowTopOffset = lm.getDecoratedTop(topChild);
            scrollPosState.rowHeight = topChild.getHeight();
        }
    }
}
