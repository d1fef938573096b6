package ellevio.ui.elements

import androidx.recyclerview.widget.RecyclerView
import com.gardeza.materialscrollbar.ICustomScroller
import com.gardeza.materialscrollbar.INameableAdapter
import com.gardeza.materialscrollbar.Indicator
import com.gardeza.materialscrollbar.TouchScrollBar

/**
 * Joins a list to the scroll bar of its layout. With [usePadding] the bar keeps clear of the
 * list's top and bottom padding; an adapter that names its elements gets a letter indicator.
 */
object MaterialScrollBar {
    fun addTo(recyclerView: RecyclerView, scrollBar: TouchScrollBar, usePadding: Boolean, customScroller: ICustomScroller?) {
        scrollBar.setRecyclerView(recyclerView)
        customScroller?.let { scrollBar.useCustomScroller(it) }
        (recyclerView.adapter as? INameableAdapter)?.let { scrollBar.setIndicator(Indicator(recyclerView.context, it)) }
        if (usePadding) {
            scrollBar.setPadding(scrollBar.paddingLeft, recyclerView.paddingTop, scrollBar.paddingRight, recyclerView.paddingBottom)
        }
    }
}
