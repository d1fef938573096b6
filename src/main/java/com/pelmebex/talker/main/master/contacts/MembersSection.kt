/*
 * Holds a hand-filled member list that is always initialized and never collapsed. Items come only
 * from clear and add, and applyFilter returns them unfiltered, so a stored query does not change
 * what is shown.
 */
package com.pelmebex.talker.main.master.contacts

class MembersSection(icon: Int, name: Int, adapter: ContactListAdapter)
    : SectionAbs("_membersSection", icon, name, adapter)
{
    override var hidden: Boolean = false
        set(value)
        {
            updateItems {
                val oldCount = itemsCount;
                field = value;
                // The block returns the count read before hidden changes.
                oldCount;
            };

            if (value)
                onSectionDisabled();
            else
                onSectionEnabled();
        }

    fun clear()
    {
        items.clear();
        updateItemsTotalCount(0);
    }

    fun add(contact: ContactViewModel)
    {
        // Inserts at index 0, so the most recently added member comes first.
        items.add(0, contact);
        updateItemsTotalCount(items.count());
    }

    override val name: String = "MembersSection";

    init {
        initialized = true;
        collapsed = false;
    }

    fun isEmpty(): Boolean {
        return items.isEmpty();
    }

    override fun setFilter(query: String?)
    {
        // Only stores the query; applyFilter ignores it.
        filterQuery = query;
    }

    override fun collapse(collapsed: Boolean)
    {
        // members are never collapsed
        this.collapsed = false;
        updateItems {
            itemsCount;
        };
    }

    override fun applyFilter(contacts: List<ContactViewModel>): List<ContactViewModel> {
        // Returns the stored items whatever list is passed in.
        return items;
    }

    override fun fetchMore(inPosition: Int)
    {
    }
}
