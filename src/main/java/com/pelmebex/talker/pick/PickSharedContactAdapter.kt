/*
 * Adapts BaseContactListsAdapter to list only shared personal contacts for picking. Its
 * modelBuilder turns each PersonalContact into a single SHARED ViewModel that carries its phone
 * count, which the picking fragment reads. filterItemsAsync then narrows only the shared list by
 * the search filter. Rows with a nonzero actionIcon use the action layout; all other rows use
 * PickViewHolder. PickViewHolder shows a section letter only on the row that sectionsMap records
 * as that section's first position.
 */
package com.pelmebex.talker.pick

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.BaseContactListsAdapter
import com.pelmebex.talker.main.master.contacts.CompareFilterResult
import com.pelmebex.talker.main.master.contacts.compareSearchFilter
import com.pelmebex.talker.main.master.contacts.toFilterString
import ellevio.messenger.Avatars
import ellevio.messenger.PersonalContact
import ellevio.messenger.PersonalContactsStorage
import ellevio.utils.sectionName
import ellevio.utils.toFormattedSpan

/**
 * Forwards the shared storage and avatars and fixes every other base-class argument to null or
 * true.
 */
class PickSharedContactAdapter(
    context: Context,
    listener: Listener,
    sharedContactsStorage: PersonalContactsStorage?,
    avatars: Avatars,
) : BaseContactListsAdapter(context, listener, null, sharedContactsStorage, null, null, avatars, true) {
    override val modelBuilder: ModelBuilder = object : ModelBuilder {
        override fun fromPersonalContactAsync(contact: PersonalContact): List<ViewModel> {
            // A null phone list counts as 0 phones, so such a contact never reaches the picker's
            // limit of ten.
            val vm = ViewModel(
                ViewModelContactType.SHARED,
                contact.account,
                contact.name,
                contact.avatarUri,
                contact.toFilterString(),
                "",
                0,
                0,
                contact.phones?.size ?: 0,
            )
            return listOf(vm)
        }

        // Only the shared list feeds the result; the roster and device lists are ignored.
        override fun filterItemsAsync(
            filter: String,
            shared: List<ViewModel>,
            roster: List<ViewModel>,
            device: List<ViewModel>,
        ): MutableList<ViewModel> {
            val result = ArrayList<ViewModel>()
            // An empty filter keeps every shared item in its original order.
            if (filter.isEmpty()) {
                result.addAll(shared)
            } else {
                // Keeps any item whose comparison is not NOT_FOUND, preserving the order of
                // shared.
                result += shared
                    .filter { compareSearchFilter(it.filter, filter, true) != CompareFilterResult.NOT_FOUND }
            }
            return result
        }
    }

    /**
     * View type 1 is an action row and 2 is a contact row, as returned by getItemViewType; any
     * other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when (viewType) {
            1 -> {
                ActionViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.view_roster_action_item, parent, false)
                )
            }
            2 -> {
                PickViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.view_pick_contact_item, parent, false)
                )
            }
            else -> throw IllegalStateException("Invalid view type: $viewType")
        }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        val item = filteredItems[position]
        // The cast assumes every entry in filteredItems is a ViewModel.
        return if ((item as ViewModel).actionIcon != 0) 1 else 2
    }

    /**
     * Adds a section header that appears only at the first position of its section.
     */
    inner class PickViewHolder(view: View) : ViewHolder(view) {
        private val sectionName: TextView? = itemView.findViewById(R.id.section_name)

        override fun bind(position: Int) {
            super.bind(position)

            item?.let {
                name.text = it.name.toFormattedSpan()

                sectionName?.apply {
                    val name = it.name.sectionName().toString()
                    val index = sectionsMap[name]

                    // For example, if sectionsMap["A"] is 0, row 0 shows "A" while row 1 hides it.
                    // INVISIBLE keeps the header's space so all rows stay the same height.
                    if (index == null || index != position) {
                        visibility = View.INVISIBLE
                    } else {
                        text = name
                        visibility = View.VISIBLE
                    }
                }
            } ?: run {
                // An unbound item also hides the header, so a recycled view cannot show a stale
                // letter.
                sectionName?.apply { visibility = View.INVISIBLE }
            }
        }
    }
}
