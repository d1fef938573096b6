/*
 * Shows support tickets as a RecyclerView list, newest first, and forwards row taps to a listener.
 * updateList converts raw tickets into view models, sorts them, rebinds every row and then reports
 * the new count. Changing selectedTicketId also rebinds all rows, so the highlight background
 * follows whichever row's ticket id matches.
 */
package com.pelmebex.talker.tickets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewTicketListItemBinding
import ellevio.api.tickets.TicketShort
import ellevio.singletons.Clock
import ellevio.ui.Searchable
import ellevio.utils.colorById
import ellevio.utils.notifyDataSetChanged

class SupportTicketListAdapter(
    val context: Context,
    private val listener: Listener
) : RecyclerView.Adapter<SupportTicketListAdapter.TicketViewHolder>(), Searchable {

    private var recyclerView: RecyclerView? = null

    var searchQuery: String? = null
        private set

    /**
     * Each row's highlight compares its id with this value, so a change rebinds all rows; setting
     * the same id again does nothing.
     */
    var selectedTicketId: String? = null
        set(value) {
            if (field == value) return

            field = value
            notifyDataSetChanged()
        }

    /**
     * View models in sort order; updateList replaces the whole list and never edits it in place.
     */
    private var list: List<SupportTicketViewModel> = emptyList()

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
        val views = ViewTicketListItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return TicketViewHolder(views)
    }

    override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
        holder.bind(list[position], selectedTicketId)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    fun updateList(ticketList: List<TicketShort>) {
        // Item count before the update, used for the change notification
        val count = list.size
        // A ticket updated at 9 lands before one updated at 5; ties fall back to descending ticket
        // id.
        list = ticketList.map { it.toViewModel() }.sortedWith(sortTicketByTime)
        notifyDataSetChanged(count)
        // Reported after every update, even when the count is unchanged.
        listener.onListItemsCountChanged(list.size)
    }

    inner class TicketViewHolder(val views: ViewTicketListItemBinding) : RecyclerView.ViewHolder(views.root) {

        /**
         * Null until the first bind, so taps on an unbound row are ignored.
         */
        private var item: SupportTicketViewModel? = null

        init {
            views.root.setOnClickListener {
                item?.let {
                    listener.onListItemClick(it)
                }
            }
            // A long click counts as handled only when the listener returns true; an unbound row
            // reports false.
            views.root.setOnLongClickListener {
                item?.let {
                    listener.onListItemLongClick(it)
                } == true
            }
        }

        fun bind(item: SupportTicketViewModel, selectedTicketId: String?) {
            this.item = item
            views.title.text = item.title
            views.subtitle.text = item.subtitle
            views.time.text = Clock.formatChatLastMessageTime(item.timestamp)
            // A null status title hides the tag pill instead of showing an empty one.
            views.tag.visibility = item.tag?.let { View.VISIBLE } ?: View.GONE
            views.tag.text = item.tag
            views.tag.backgroundTintList = ColorStateList.valueOf(item.tagColor)

            // The unread badge carries no number; it shows for any ticket not yet viewed.
            views.unreadCount.text = ""
            views.unreadCount.visibility = if (!item.viewed) View.VISIBLE else View.GONE

            val isSelected = item.ticketId == selectedTicketId
            views.selector.setBackgroundColor(
                if (isSelected) itemView.colorById(R.color.master_selected_background)
                else Color.TRANSPARENT
            )
        }
    }

    interface Listener {
        fun onListItemClick(item: SupportTicketViewModel)
        fun onListItemLongClick(item: SupportTicketViewModel): Boolean
        fun onListItemsCountChanged(itemsCount: Int)
    }
}
