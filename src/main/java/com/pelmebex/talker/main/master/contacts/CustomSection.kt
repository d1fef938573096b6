/*
 * Contact list section that is marked initialized at construction, returns its own list from
 * applyFilter instead of the contacts passed in, and only stores the filter query.
 */
package com.pelmebex.talker.main.master.contacts

class CustomSection(icon: Int, name: Int, adapter: ContactListAdapter) :
    SectionAbs("_customSection", icon, name, adapter as Section.Adapter) {
    init {
        initialized = true
    }

    override val name = "CustomSection"
    private val list = mutableListOf<ContactViewModel>()

    override fun applyFilter(contacts: List<ContactViewModel>): List<ContactViewModel> {
        return list
    }

    override fun fetchMore(inPosition: Int) {
        // nothing to do here
    }

    override fun setFilter(query: String?) {
        filterQuery = query
    }
}
