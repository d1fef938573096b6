/*
 * Horizontal row of tabs, each inflated from one item layout and tracked by an id in a holder list
 * that every lookup searches linearly. Selection flows through selectedItemId: a click on a tab
 * icon writes it, the listener chooses the id that really wins, and the setter moves the selected
 * styling from the old holder to the new one. Tint and background colours come from styled
 * attributes and are read by holders only when their selected state flips. Tabs can be added,
 * hidden, removed and badged by id, and unknown ids are ignored.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.pelmebex.talker.R

class BottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val items = ArrayList<ItemViewHolder>()
    var listener: Listener? = null
    private fun findView(id: Int) = items.find { it.id == id }
    // The listener decides which item actually gets selected; null keeps the current one
    var selectedItemId: Int = -1
        set(value) {
            val listener = listener
            // Without a listener the elvis falls back to the current value, so no click changes
            // the selection. Example: current 2, request 5, listener returns 3, so tab 2 is
            // unstyled and tab 3 styled.
            val newValue = listener?.onItemSelecting(value, findView(value)?.title)
                ?: field
            // Returning early keeps an unchanged id from re-running the styling below.
            if (newValue == field)
                return
            // The old holder must be unstyled while field still holds its id.
            findView(field)?.isSelectedItem = false
            field = newValue
            findView(newValue)?.isSelectedItem = true
        }

    var normalTint: Int = Color.BLACK
    var selectedBackground: Int = Color.YELLOW
    var selectedTint: Int = Color.BLUE

    init {
        // Each default repeats the matching field initializer, so a missing attribute leaves that
        // colour unchanged.
        val a = context.obtainStyledAttributes(attrs, R.styleable.BottomNavigationView)
        try {
            normalTint = a.getColor(3, Color.BLACK)
            selectedBackground = a.getColor(4, Color.YELLOW)
            selectedTint = a.getColor(5, Color.BLUE)
        } finally {
            a.recycle()
        }
        invalidate()
        setWillNotDraw(false)
    }

    interface Listener {
        fun onItemSelecting(pageId: Int, title: String?): Int?
    }

    interface Item {
        val id: Int
        val title: String
        var badgeText: String?
        var isSelectedItem: Boolean
    }

    inner class ItemViewHolder(
        val view: View,
        override val id: Int,
        override val title: String,
        icon: Int
    ) : Item {
        private var _isSelectedStyle = false

        override var badgeText: String? = null
            set(value) {
                if (field == value)
                    return
                field = value
                badgeView.text = value
                // A null, empty or whitespace-only badge hides the badge view.
                badgeView.visibility = if (value == null || value.isBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        override var isSelectedItem: Boolean
            get() = _isSelectedStyle
            set(value) {
                if (_isSelectedStyle == value)
                    return
                _isSelectedStyle = value
                if (value) {
                    // Colours are read from the outer view at the moment of the change, so later
                    // colour changes do not restyle tabs already drawn.
                    view.setBackgroundColor(selectedBackground)
                    imageView.setColorFilter(selectedTint)
                } else {
                    view.background = null
                    imageView.setColorFilter(normalTint)
                }
            }

        val imageView: ImageView = view.findViewById(R.id.icon)
        val badgeView: TextView = view.findViewById(R.id.badge)
        init {
            imageView.setImageResource(icon)
            // the tab's word under its icon
            view.findViewById<TextView>(R.id.title)?.text = title
            badgeView.visibility = View.GONE
            // Only the icon is clickable, and it goes through the setter so the listener can
            // redirect or refuse the choice.
            imageView.setOnClickListener {
                selectedItemId = id
            }
        }
    }

    fun addTab(id: Int,
               @StringRes title: Int,
               @DrawableRes icon: Int) {
        // A repeated id is ignored, so each id maps to one holder.
        if (hasTab(id))
            return
        val view = LayoutInflater.from(context).inflate(R.layout.view_bottom_navigation_item, this as ViewGroup, false)
        val text = resources.getString(title)
        val item = ItemViewHolder(view, id, text, icon)
        // This lets selectedItemId be set before its tab exists and still be styled once the tab
        // is added.
        if (id == selectedItemId)
            item.isSelectedItem = true
        addView(item.view)
        items.add(item)
    }

    /**
     * Hidden tabs stay in the list and can still be selected or badged.
     */
    fun showTab(id: Int, visible: Boolean) {
        val item = findView(id) ?: return
        item.view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun removeTab(id: Int) {
        val item = findView(id) ?: return
        items.remove(item)
        removeView(item.view)
    }

    /**
     * selectedItemId is not reset here, so a later tab added with the same id comes back selected.
     */
    fun removeAllTabs() {
        items.clear()
        removeAllViews()
    }

    fun hasTab(id: Int) = findView(id) != null

    /**
     * An unknown id gives false.
     */
    fun isTabVisible(id: Int)
        = findView(id)?.view?.visibility == View.VISIBLE

    fun updateBadge(id: Int, badge: String?) {
        findView(id)?.badgeText = badge
    }
}
