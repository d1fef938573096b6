/*
 * Drives a checkbox list for choosing which contact sources a ContactListAdapter shows, with a
 * synthetic "all sources" row at position 0 ahead of one row per source. The checked state lives
 * in checkedItems, which both click listeners change before calling notifyDataSetChanged, so every
 * row, the "all" row included, is redrawn from it. The ContactListAdapter sees nothing until
 * updateEnabledSources copies the checked ids into its enabledSources.
 */
package com.pelmebex.talker.main.master.contacts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

class SourceListAdapter(context: Context, private val contactListAdapter: ContactListAdapter,
                        savedCheckedItems: BooleanArray?)
    : RecyclerView.Adapter<SourceListAdapter.ViewHolder>() {

    val sources: List<ContactListAdapter.Source>
    /**
     * One flag per entry of sources, in the same order; a saved array is used as is, so it must
     * have that length.
     */
    val checkedItems: BooleanArray

    private val allSourcesItem: ContactListAdapter.Source

    init {
        val enabledSources = contactListAdapter.enabledSources
        sources = contactListAdapter.allSources
        // A null enabledSources means no filter, so every source starts checked; otherwise only
        // sources whose id is in the set start checked.
        checkedItems = savedCheckedItems ?: BooleanArray(sources.size) {
            enabledSources == null || sources[it].id in enabledSources
        }

        val string = context.getString(R.string.contact_list_addressbook_all)
        // Shown at position 0 only; it is not part of sources or checkedItems.
        allSourcesItem = ContactListAdapter.Source("_all",
                string, R.drawable.contacts_icon_all)
    }

    /**
     * Rebuilds the filter from the flags: sources A, B, C flagged true, false, true give {A.id,
     * C.id}. A set is assigned even when every flag is set.
     */
    fun updateEnabledSources() {
        val checkedSuorces: MutableSet<String> = mutableSetOf()
        checkedItems.forEachIndexed { index, b ->
            if (b) {
                checkedSuorces.add(sources[index].id)
            }
        }
        contactListAdapter.enabledSources = checkedSuorces
    }

    /**
     * The extra row is the "all" item, so positions run one ahead of indexes into sources.
     */
    override fun getItemCount() = sources.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_addressbook_filter_source, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val source: ContactListAdapter.Source
        if (position == 0) {
            source = allSourcesItem
        } else {
            source = sources[position - 1]
        }
        holder.bind(source, position)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Toggles against what the "all" box shows: if any source is unchecked it shows unchecked,
         * so a click checks every source; otherwise a click clears them all.
         */
        private val allClickListener = View.OnClickListener {
            val checked = !checkedView.isChecked
            checkedView.isChecked = checked
            //全部
            for (i in 0 until checkedItems.size) {
                checkedItems[i] = checked
            }

            // A full rebind is needed because every row's box is read from checkedItems.
            notifyDataSetChanged()
        }

        private val itemClickListener = View.OnClickListener {
            val checked = !checkedView.isChecked
            checkedView.isChecked = checked
            //item
            checkedItems[itemIndex - 1] = checked

            notifyDataSetChanged()
        }

        /**
         * Adapter position from the last bind, and -1 before the first one.
         */
        var itemIndex: Int = -1

        val nameView: TextView = view.findViewById(R.id.name)
        val checkedView: CheckBox = view.findViewById(R.id.checkedView)

        fun bind(source: ContactListAdapter.Source, itemIndex: Int) {
            this.itemIndex = itemIndex
            // The listener is picked on each bind because a holder can be recycled between the
            // "all" row and source rows.
            itemView.setOnClickListener(if (itemIndex == 0) allClickListener else itemClickListener)

            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(nameView, source.icon, 0, 0, 0)
            nameView.text = source.name

            //checkedView
            checkedView.isChecked =
                    if (itemIndex == 0) {
                        // Checked only when no flag is false, which also holds for an empty source
                        // list.
                        checkedItems.find { it == false } == null
                    } else {
                        checkedItems[itemIndex - 1]
                    }
        }
    }
}
