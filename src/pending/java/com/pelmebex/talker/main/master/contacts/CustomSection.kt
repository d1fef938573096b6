package com.pelmebex.talker.main.master.contacts

class CustomSection(icon: Int, name: Int, adapter: ContactListAdapter) :
    SectionAbs("_customSection", icon, name, adapter as Section.Adapter) {
    /**
     * Marked initialized at construction, because fetchMore never loads anything.
     */
    init {
        setInitialized(true)
    }

    private val name = "CustomSection"
    private val list = mutableListOf<ContactViewModel>()

    /**
     * Ignores the incoming contacts and always returns this section's own list.
     */
    override fun applyFilter(contacts: List<ContactViewModel>): List<ContactViewModel> {
        return list
    }

    override fun fetchMore(inPosition: Int) {
        // nothing to do here
    }

    override fun setFilter(query: String?) {
        filterQuery = query
    }

    override fun getName(): String {
        return name
    }
}
