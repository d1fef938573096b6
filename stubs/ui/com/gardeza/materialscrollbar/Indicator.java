// Stand-in for the MaterialScrollBar library (com.gardeza.materialscrollbar, not served by Maven
// Central): the bubble beside the handle that shows the section of the top element.
package com.gardeza.materialscrollbar;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Indicator extends FrameLayout {
    private final INameableAdapter adapter;
    private final TextView textView;

    public Indicator(Context context, INameableAdapter adapter) {
        super(context);
        this.adapter = adapter;
        textView = new TextView(context);
        addView(textView);
    }

    void setText(int position) {
        Character c = position >= 0 ? adapter.getCharacterForElement(position) : null;
        textView.setText(c != null ? String.valueOf(c) : "");
    }

    void setScroll(float y) {
        setY(y);
    }
}
