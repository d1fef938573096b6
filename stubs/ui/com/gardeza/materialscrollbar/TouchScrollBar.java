// Stand-in for the MaterialScrollBar library (com.gardeza.materialscrollbar, not served by Maven
// Central): the bar whose handle can be dragged to scroll the list.
package com.gardeza.materialscrollbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchScrollBar extends MaterialScrollBar<TouchScrollBar> {
    public TouchScrollBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int available = scrollUtils.getAvailableScrollBarHeight();
            if (available <= 0) return true;
            float fraction = (event.getY() - handleThumb.getHeight() / 2f) / available;
            scrollUtils.scrollToPositionAtProgress(Math.max(0f, Math.min(1f, fraction)));
            scrollUtils.scrollHandleAndIndicator();
            return true;
        }
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }
}
