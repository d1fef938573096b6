/*
 * Keeps a floating section label over a RecyclerView whose rows each hold a TextView with id
 * section_name, grouping rows by the lowercase first character of that text. After inflation the
 * overlay finds its own label. attach registers a scroll listener and a one-shot layout listener
 * on the list, and both lead to update. update walks the list's current children so that inside
 * the list only the first row of each group shows its label. The overlay shows the top row's label
 * until the row that ends the top group scrolls above stickyPadding; then that row shows its own
 * label and the overlay hides.
 */
package ellevio.ui.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

class StickyIndexOverlay : FrameLayout {
    /**
     * Layout inflated into the overlay; the first styleable attribute can replace it.
     */
    private var stickyIndexLayoutId = R.layout.sticky_index_overlay
    /**
     * Pixel offset from the list's top; once the row closing the top group has its top above this
     * value, that row takes over the label.
     */
    private var stickyPadding = 0
    /**
     * Created in onFinishInflate; it removes itself from the list after its first call.
     */
    private var layoutListener: OnLayoutChangeListener? = null
    private var indexList: RecyclerView? = null
    private var stickyIndex: TextView? = null
    private var scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            update()
        }
    }

    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        configure(context, attrs!!, defStyleAttr)
    }

    constructor(
        context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        configure(context, attrs, defStyleAttr)
    }

    private fun configure(context: Context, attrs: AttributeSet, defStyle: Int) {
        // Attributes are read by position in the styleable array: index 0 is the layout resource
        // and index 1 the padding. The array is recycled even if a read throws.
        context.obtainStyledAttributes(attrs, R.styleable.StickyIndexOverlay, defStyle, 0).let {
            try {
                stickyIndexLayoutId = it.getResourceId(0, R.layout.sticky_index_overlay)
                stickyPadding = it.getDimensionPixelOffset(1, 0)
            } finally {
                it.recycle()
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The layout is attached as a child of this overlay, so the findViewById below searches
        // it.
        LayoutInflater.from(context).inflate(stickyIndexLayoutId, this, true)
        layoutListener =
            OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
                view.removeOnLayoutChangeListener(layoutListener)
                update()
            }
        // Marks this overlay and every nested ViewGroup as not clickable, so these groups don't
        // claim touches themselves.
        setClickableRecursive(this, false)
        stickyIndex = findViewById(R.id.section_name)
    }

    fun attach(recyclerView: RecyclerView) {
        // Drops the listeners from any previously attached list, so only one list drives the
        // overlay.
        detach()
        indexList = recyclerView
        indexList!!.addOnLayoutChangeListener(layoutListener)
        indexList!!.addOnScrollListener(scrollListener)
        // Syncs labels at once for rows that are already laid out.
        update()
    }

    fun detach() {
        indexList?.let {
            it.removeOnLayoutChangeListener(layoutListener)
            it.removeOnScrollListener(scrollListener)
            indexList = null
        }
    }

    fun refresh() {
        // Runs update later on the list's message queue rather than inline; it does nothing when
        // no list is attached.
        indexList?.post { update() }
    }

    private fun setClickableRecursive(view: View, clickable: Boolean) {
        with(view as ViewGroup) {
            isClickable = false
            (0 until childCount).forEach {
                with(getChildAt(it)) {
                    if (this is ViewGroup) {
                        setClickableRecursive(this, clickable)
                    }
                }
            }
        }
    }

    private fun sameIndexWith(first: TextView, other: TextView): Boolean {
        // Grouping ignores case, so "anna" and "Alex" share a group; a label with empty text
        // throws here.
        return first.text[0].lowercaseChar() == other.text[0].lowercaseChar()
    }

    private fun notSameIndexWith(first: TextView, other: TextView): Boolean {
        return first.text[0].lowercaseChar() != other.text[0].lowercaseChar()
    }

    /**
     * The index is a position among the list's attached child views, not an adapter position. Only
     * the row's direct children are searched. A missing row, a row that isn't a ViewGroup, a
     * missing label or a label that isn't a TextView each throw IllegalStateException.
     */
    private fun indexViewForChildAt(index: Int): TextView {
        return indexList!!.getChildAt(index).let { child ->
            (child as? ViewGroup)?.let { variant ->
                (0 until variant.childCount).let {
                    it.asSequence()
                        .map { position -> variant.getChildAt(position) }
                        .firstOrNull { sectionView -> sectionView.id == R.id.section_name }
                        ?.let { sectionView ->
                            (sectionView as? TextView).let { tview ->
                                if (tview == null) {
                                    throw IllegalStateException("Wrong type (${sectionView::class.java.name}) of section at $index")
                                }
                                tview
                            }
                        } ?: throw IllegalStateException("No section found at $index")
                }
            } ?: throw IllegalStateException("No child found at $index")
        }
    }

    // Returns the row among the first two that closes its section, if any
    private fun lastIndexViewInSection(index: Int): TextView? {
        val indexList = indexList ?: return null
        val count = indexList.childCount
        // From index 0, labels Anna, Alex, Bob return the Alex row, Anna, Bob returns the Anna
        // row, and Anna, Alex, Amy gives null.
        if (index + 1 >= count) {
            return null
        }
        return indexViewForChildAt(index).let { cur ->
            indexViewForChildAt(index + 1).let { nxt ->
                if (notSameIndexWith(cur, nxt)) {
                    return cur
                }
                if (index + 2 >= count) {
                    return null
                }
                if (notSameIndexWith(nxt, indexViewForChildAt(index + 2))) {
                    return nxt
                }
                null
            }
        }
    }

    private fun update() {
        val indexList = indexList ?: return
        val count = indexList.childCount
        stickyIndex?.let { stickyIndex ->
            if (count < 2) {
                if (count > 0) {
                    indexViewForChildAt(0).visibility = View.VISIBLE
                }
                stickyIndex.visibility = View.GONE
            } else {
                (1 until count).forEach {
                    indexViewForChildAt(it - 1).let { prev ->
                        indexViewForChildAt(it).let { curr ->
                            (if (sameIndexWith(prev, curr)) View.INVISIBLE else View.VISIBLE).let { visibility ->
                                if (curr.visibility != visibility) {
                                    curr.visibility = visibility
                                }
                            }
                        }
                    }
                }
                var sticked = false
                // Example: with stickyPadding 40 and rows Anna, Alex, Bob, the overlay shows Anna
                // while the Alex row's top is 50. When that top reaches 30, the Alex row's label
                // shows and the overlay hides.
                lastIndexViewInSection(0)?.let {
                    // Once the section's last row moves above the padding, it shows its own label
                    ((it.parent as View).top < stickyPadding).let { intersect ->
                        sticked = intersect
                        (if (intersect) View.VISIBLE else View.INVISIBLE).let { visibility ->
                            if (it.visibility != visibility) {
                                it.visibility = visibility
                            }
                        }
                    }
                }
                if (!sticked) {
                    // Otherwise the overlay takes row 0's text and row 0's own label is hidden, so
                    // the same label isn't drawn twice.
                    indexViewForChildAt(0).let { index ->
                        index.text.let {
                            if (stickyIndex.text != it) {
                                stickyIndex.text = it
                                // A layout pass is posted only when the text actually changes.
                                stickyIndex.post { stickyIndex.requestLayout() }
                            }
                        }
                        if (index.visibility != INVISIBLE) {
                            index.visibility = INVISIBLE
                        }
                    }
                }
                (if (sticked) View.INVISIBLE else View.VISIBLE).let { visibility ->
                    if (stickyIndex.visibility != visibility) {
                        stickyIndex.visibility = visibility
                    }
                }
            }
        }
    }
}
