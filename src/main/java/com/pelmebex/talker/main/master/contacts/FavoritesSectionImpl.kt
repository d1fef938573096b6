/*
 * Merges the favorites of every adapter section implementing FavoritesSection.Source into one
 * sorted list. Attach, enable, disable and source changes all go through onSectionChanged, which
 * schedules updateItemsTask on uiHandler. The unfiltered result is kept in allItems, so filter
 * changes reuse it.
 */
package com.pelmebex.talker.main.master.contacts

import ellevio.settings
import ellevio.utils.postDebounced
import ellevio.utils.uiHandler

class FavoritesSectionImpl(icon: Int, name: Int, adapter: ContactListAdapter)
    : SectionAbs("_favoritesSection", icon, name, adapter), FavoritesSection
{
    private var allItems: List<ContactViewModel> = listOf();

    private val updateItemsTask = Runnable {
        val items = mutableListOf<ContactViewModel>();
        var init = true;

        for (section in adapter.sections) {
            val myLittleHelper = section as? FavoritesSection.Source;
            if (myLittleHelper != null) {
                items.addAll(myLittleHelper.favorites);
                // Sources are told whether this section is visible.
                myLittleHelper.favoritesEnabled = !hidden;
                if( !section.hidden )
                    // Only visible sources count toward initialized; a hidden source that is not
                    // yet initialized does not hold it back.
                    init = init && section.initialized;
            }
        }

        val sortByFirstName = settings.sortByFirstName;
        items.sortWith(Comparator { lhs, rhs -> lhs.name.compareTo(rhs.name, sortByFirstName) });

        allItems = items;
        setItemsWithFilter(items);
        initialized = init;
    }

    override fun attach() {
        super.attach();
        onSectionChanged(this);
    }

    override fun detach() {
        super.detach();
        // Drops a pending rebuild so it cannot run after detach.
        uiHandler.removeCallbacks(updateItemsTask);
    }

    override fun onSectionEnabled()
    {
        onSectionChanged(this)
    }

    override fun onSectionDisabled()
    {
        onSectionChanged(this);
    }

    override fun setFilter(query: String?)
    {
        filterQuery = query;
        // Filters the merged list from the last rebuild instead of rebuilding it.
        setItemsWithFilter(allItems);
    }

    override fun onSectionChanged(section: Section)
    {
        uiHandler.postDebounced(updateItemsTask, 50);
    }

    override fun fetchMore(inPosition: Int)
    {
    }
}
