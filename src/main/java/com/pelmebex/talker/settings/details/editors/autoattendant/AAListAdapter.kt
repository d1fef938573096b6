/*
 * Feeds a `RecyclerView` with AA rule pick entries, which are section headers and pickable values.
 * `getItemViewType` returns a layout resource id chosen by item class. `onCreateViewHolder`
 * inflates that id and picks the matching holder. Each holder keeps its last bound item and
 * forwards taps to the `Listener`, whose methods do nothing unless overridden. `pickedItem`
 * decides which value row shows its icon. `ItemDecoration` draws a divider line under every
 * non-section row.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.utils.notifyDataSetChanged

class AAListAdapter(val listener: Listener, items: List<AARulePickItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<AARulePickItem> = items

    fun set(items: List<AARulePickItem>) {
        val previousLength = this.items.size
        this.items = items
        // The old size is passed along with the notification so the helper knows how many rows
        // were there before the swap.
        notifyDataSetChanged(previousLength)
    }

    var pickedItem: String = ""
        set(value) {
            field = value
            // Every row is rebound because the rows showing the old and new picks are not tracked.
            notifyItemRangeChanged(0, itemCount)
        }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Using the layout id as the view type keeps the two types distinct and lets
        // `onCreateViewHolder` inflate it directly. Any item that is not a section uses the value
        // layout.
        return when (items[position]) {
            is AARulePickSection -> {
                R.layout.view_aa_pick_section
            }
            else -> {
                R.layout.view_aa_pick_item
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            R.layout.view_aa_pick_section -> {
                SectionView(inflater.inflate(viewType, parent, false), this)
            }
            else -> {
                ItemView(inflater.inflate(viewType, parent, false), this)
            }
        }
    }

    interface Listener {

        fun onSectionActionClick(item: AARulePickSection) {
            // Nothing
        }

        fun onItemClick(item: AARulePickValue) {
        }

        fun onItemLongClick(item: AARulePickValue) {
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SectionView -> {
                // The safe casts mean that a row whose item class does not match gets null. Its
                // `bind` then returns early and keeps showing the previous content.
                return holder.bind(position, items[position] as? AARulePickSection)
            }
            is ItemView -> {
                return holder.bind(items[position] as? AARulePickValue)
            }
        }
    }

    class ItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

        private val pen: Paint
        private var paddingLeft: Float = context.resources.getDimension(R.dimen.text_margin)

        init {
            pen = Paint().apply {
                color = ContextCompat.getColor(context, R.color.colorGroupDivider)
                strokeWidth = context.resources.getDimension(R.dimen.rv_item_divider_height)
            }
        }

        /**
         * `onDraw` paints beneath the child views and visits only the rows currently attached, not
         * the whole list.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (index in 0 until parent.childCount) {
                val view = parent.getChildAt(index)
                val holder = parent.getChildViewHolder(view)

                // Add divider for items only
                if (holder != null && holder !is SectionView) {
                    val params = view.layoutParams as RecyclerView.LayoutParams
                    // The line sits at the row's bottom edge plus its bottom margin, so margins do
                    // not hide it.
                    val y = view.bottom + params.bottomMargin.toFloat()
                    // The start is indented by the parent's left padding plus the text margin. The
                    // end is the full parent width, ignoring right padding.
                    val startX = parent.paddingLeft + paddingLeft
                    val endX = parent.width.toFloat()

                    c.drawLine(startX, y, endX, y, pen)
                }
            }
        }
    }

    private class SectionView(itemView: View, private val adapter: AAListAdapter) : RecyclerView.ViewHolder(itemView) {

        private val name: TextView = itemView.findViewById(R.id.name)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val sectionBreak: View = itemView.findViewById(R.id.section_break)

        /**
         * This stays null until the first bind, so taps before then are ignored.
         */
        private var item: AARulePickSection? = null

        init {
            icon.setOnClickListener {
                item?.let { adapter.listener.onSectionActionClick(it) }
            }
        }

        fun bind(position: Int, item: AARulePickSection?) {
            if (item == null) return
            this.item = item

            // The first row gets no break, so the list does not open with a gap above the first
            // section.
            sectionBreak.visibility = if (position != 0) View.VISIBLE else View.GONE
            name.text = item.value
            // The icon is the section action button, shown only when the section allows adding;
            // its tap goes to `onSectionActionClick`.
            icon.visibility = if (item.canAdd) View.VISIBLE else View.GONE
        }
    }

    private class ItemView(itemView: View, private val adapter: AAListAdapter) : RecyclerView.ViewHolder(itemView) {

        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val name: TextView = itemView.findViewById(R.id.name)
        private var item: AARulePickValue? = null

        init {
            itemView.setOnClickListener {
                item?.let { adapter.listener.onItemClick(it) }
            }
            itemView.setOnLongClickListener {
                item?.let { adapter.listener.onItemLongClick(it) }
                // Returning true consumes the long press, so an ordinary click is not also
                // delivered after it.
                true
            }
        }

        fun bind(item: AARulePickValue?) {
            if (item == null) return
            this.item = item

            name.text = item.value
            // The icon marks the picked value: it shows only when this item's id equals
            // `pickedItem`.
            icon.visibility = if (adapter.pickedItem == item.id) View.VISIBLE else View.GONE
        }
    }
}
