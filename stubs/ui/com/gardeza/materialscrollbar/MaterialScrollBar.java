// Stand-in for the MaterialScrollBar library (com.gardeza.materialscrollbar, not served by Maven
// Central): a bar beside a RecyclerView whose handle follows the list's scroll position, through
// the app's own ScrollingUtilities.
package com.gardeza.materialscrollbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class MaterialScrollBar<T extends MaterialScrollBar<T>> extends RelativeLayout {
    View handleThumb;
    RecyclerView recyclerView;
    Indicator indicator;
    final ScrollingUtilities scrollUtils = new ScrollingUtilities(this);

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            scrollUtils.scrollHandleAndIndicator();
        }
    };

    public MaterialScrollBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        handleThumb = new View(context);
        handleThumb.setBackgroundColor(Color.GRAY);
        LayoutParams lp = new LayoutParams(Utils.getDP(6, context), Utils.getDP(48, context));
        lp.addRule(Utils.isRightToLeft(context) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        addView(handleThumb, lp);
    }

    @SuppressWarnings("unchecked")
    public T setRecyclerView(RecyclerView rv) {
        if (recyclerView != null) recyclerView.removeOnScrollListener(scrollListener);
        recyclerView = rv;
        rv.addOnScrollListener(scrollListener);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setIndicator(Indicator indicator) {
        // The indicator is only stored and never added to a layout here, while the library's own
        // setIndicator attaches it beside the bar.
        this.indicator = indicator;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T useCustomScroller(ICustomScroller customScroller) {
        scrollUtils.customScroller = customScroller;
        return (T) this;
    }
}
