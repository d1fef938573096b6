// Stand-in for the MaterialScrollBar library (com.gardeza.materialscrollbar, not served by Maven
// Central): lets an adapter with rows of unequal height map scroll depth to items and back.
package com.gardeza.materialscrollbar;

public interface ICustomScroller {
    int getDepthForItem(int index);

    int getItemIndexForScroll(float scrollBarPos);

    int getTotalDepth();
}
