/*
 * Presents contacts as one scrolling list built from an ordered list of sections. The built-in
 * sections come first: optional custom-number and members filter sections, then favorites, roster
 * and personal contacts. One section per address book source type follows them. An adapter
 * position is mapped to a section and an offset by walking the sections in order and subtracting
 * each one's item count, with an optional loading row after the last section. Sections report
 * their changes back through the Section.Adapter callbacks, which turn section-relative ranges
 * into adapter positions. Attaching to a RecyclerView registers the address book listener, builds
 * the address book sections and attaches every section; detaching undoes this. When
 * options.keepState is set, the expanded and enabled section ids are persisted.
 */
package com.pelmebex.talker.main.master.contacts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.ContactViewModel.Type
import io.supercharge.shimmerlayout.ShimmerLayout
import ellevio.config.Preferences
import ellevio.config.SharedPreferenceNames
import ellevio.http.QueueEndpoint
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABSourceType
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.FullName
import ellevio.messenger.Statistics
import ellevio.messenger.TransientMetric
import ellevio.settings
import ellevio.singletons.Log
import ellevio.ui.Searchable
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.helpers.toDrawable
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.assertInDebugWithDefault
import ellevio.utils.contains
import ellevio.utils.isPhoneNumber
import ellevio.utils.isSipNumber
import ellevio.utils.removeItemDecoration
import ellevio.utils.scrollToPosition
import ellevio.utils.setEnabledChildren
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.toFormattedSpan
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

/**
 * initialSearchQuery only seeds searchQuery; no filtering is run for it at construction, so
 * sections start unfiltered until a search callback changes the query.
 */
class ContactListAdapter(
    override val options: Section.AdapterOptions,
    initialSearchQuery: String? = null
):
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Section.Adapter,
    Searchable
{

    companion object {
        private const val TAG = "ContactListAdapter#ab#"
        /**
         * Lives in the companion, so every adapter instance reads and writes the same stored sets,
         * and eraseAll clears them for all of them.
         */
        private val preferences by lazy { ContactListPreferences(App.instance) }

        fun eraseAll() {
            preferences.eraseAll()
        }

    }

    private val avatars = injekt.get<Avatars>()

    // Sources are read through this field, while listener registration and getSources go through
    // addressBook, which is obtained the same way.
    private val mangoAddressBook = injekt.get<MangoAddressBook>()
    private val stats = injekt.get<Statistics>()
    // Both filter sections exist only when showFilterSection is set; every later use goes through
    // a null check or compares against these fields.
    private val customSection = if (options.showFilterSection) CustomSection(0, 0, this) else null
    private val membersSection = if (options.showFilterSection) MembersSection(0, 0, this) else null
    private val favoritesSection = FavoritesSectionImpl(R.drawable.contacts_icon_favorites, R.string.contact_list_favorites_header, this)
    // List order is display order; address book sections are appended later by onGotSources and
    // then reordered.
    override val sections: MutableList<Section> =
        ArrayList<Section>().apply {
            if (customSection != null) {
                add(customSection)
            }
            if (membersSection != null) {
                add(membersSection)
            }
            add(favoritesSection)
            add(RosterSection(R.drawable.contacts_icon_coworkers, R.string.contact_list_staff_header, this@ContactListAdapter))
            add(PersonalContactsSection(R.drawable.contacts_icon_private, R.string.contact_list_personal, this@ContactListAdapter))
        }
    // Captured before any address book section is added: 5 with the filter sections, 3 without.
    private val addressBookSectionsStart = sections.size


    // Once set, processChangeInSection and notifyDataSetChanged(previousCount) skip range
    // notifications and fall back to a full notifyDataSetChanged.
    private var consistencyIsBroken: Boolean = false
    // Makes the first attach call reloadSections; later attaches reuse the sections already built.
    private var initialized = false
    // When true, getItemCount adds one trailing row, which processPosition reports through
    // onLoadingIndicator.
    private var showLoadingIndicator = false
    // Set when the query changes and consumed by notifySectionLoaded, which reports the search
    // duration once and then clears it.
    private var searchRequestStartTimestamp: Long? = null

    private var recyclerView: RecyclerView? = null
    var noItemsStub: View? = null
    var noItemsFilteredStub: View? = null
    var notFoundStub: View? = null
    // Null means no id is marked expanded, so every collapse check in this class collapses the
    // section. The setter persists the value only when keepState is set.
    var expandedSources: Set<String>? =
        if (options.keepState) preferences.expandedSources?.toMutableSet() else null
        set(value) {
            field = value
            if (options.keepState) {
                preferences.expandedSources = value
            }
        }
    // Null means nothing is hidden by this set. The setter reapplies hidden and collapsed states
    // to all sections before persisting.
    var enabledSources: Set<String>? =
        if (options.keepState) {
            (preferences.enabledSources ?: settings.appSettings.contacts.enabledSources)
                ?.toMutableSet()
                ?.also { set ->
                    // Filter sections are always enabled when present
                    customSection?.let { set.add(it.sectionId) }
                    membersSection?.let { set.add(it.sectionId) }
                }
        } else {
            null
        }
        set(value) {
            field = value
            applyEnabledSourcesState()
            if (options.keepState) {
                preferences.enabledSources = value
            }
        }
    var searchQuery: String? = initialSearchQuery
    // Starts at -1, so the first getItemCount always differs and refreshes the not-found stub.
    private var previousItemCount = -1

    // Restored once on the next attach to a RecyclerView and then cleared by
    // restoreScrollPosition.
    var savedScrollPosition: RecyclerViewScrollPosition? = null

    // Built from the current sections, so address book sections appear only after onGotSources has
    // added them.
    val allSources: List<Source>
        get() = sections.map { Source(it.sectionId, it.name, it.icon) }

    private val mangoAddressBookListener = object : MangoAddressBook.Listener {

        // On error only the loading row is removed; the sections are left as they are.
        override fun onError(action: QueueEndpoint, error: Throwable) {
            setShowLoadingIndicator(false)
        }

        // Rebuilds the address book sections from the sources list. Sources are grouped by
        // sourceId.type in first-seen order, so [google:a, amo:b, google:c] gives [[a, c], [b]]. A
        // group whose type already has a section keeps that section unchanged; its sourceIds are
        // not replaced. Other groups get a new section. Sections whose type no longer appears are
        // detached and removed at the end.
        override fun onGotSources(sources: List<AB.Source>) {
            setShowLoadingIndicator(false)

            // filterIsInstance returns a new list, so the iterator removals below only take
            // sections off this list of candidates for removal, not off sections.
            val obsoleteAddressBookSections =
                sections.filterIsInstance<AddressBookSection>() as MutableList<AddressBookSection>
            // New sections attach here only when a RecyclerView is present; otherwise
            // onAttachedToRecyclerView attaches every section.
            val hasRecyclerView = recyclerView != null
            val groups = mutableListOf<MutableList<AB.SourceId>>().also { groups ->
                sources.forEach { source ->
                    val type = source.sourceId.type
                    val group = groups.find { it.first().type == type }
                    if (group == null) {
                        groups.add(mutableListOf(source.sourceId))
                    }
                    else {
                        group.add(source.sourceId)
                    }
                }
            }
            // While a search is active, new sections start expanded so their matches are visible.
            val sourceFilterEmpty = searchQuery.isNullOrBlank()
            groups.forEach { sourceIds ->
                val type = sourceIds.first().type

                var hasExisting = false
                obsoleteAddressBookSections.listIterator().apply {
                    while (hasNext()) {
                        val addressBookSection = next()
                        // Every existing section of this type is kept, not only the first one.
                        if (addressBookSection.sourceIds.first().type == type) {
                            remove()
                            hasExisting = true
                        }
                    }
                }
                if (hasExisting) {
                    return@forEach
                }

                val section = AddressBookSection(this@ContactListAdapter, mangoAddressBook, sourceIds).apply {
                    // Hidden when the enabled set lacks the type; a null enabled set leaves the
                    // section visible.
                    hidden = enabledSources?.let { !it.contains(type) } ?: false
                    if (sourceFilterEmpty) {
                        collapse(expandedSources.let { it == null || !it.contains(sectionId) })
                    }
                    else {
                        collapse(false)
                    }
                }
                sections.add(section)

                if (hasRecyclerView && !section.hidden) {
                    section.attach()
                }
            }

            // Keeps well-known address book sources in a fixed order right after the built-in sections
            fun reorderSource(sourceType: ABSourceType, i: Int): Boolean {
                if (i >= sections.count()) {
                    return false
                }
                val foundIndex = sections
                    .indexOfFirst {
                        it is AddressBookSection && it.sourceIds.first().type == sourceType.value
                    }
                    .takeIf { it != -1 }
                    ?: return false
                // Sections before the start index are built-in ones, and earlier moves put other
                // types there, so foundIndex is never below i and removeAt does not shift i.
                sections.add(i, sections.removeAt(foundIndex))
                return true
            }

            // Puts the first section of each present type at the next free index after the built-in sections.
            // That start is 5 with the filter sections and 3 without. Calls run in this order, so
            // each move lands after the one before. A type with no section, or an index past the
            // end, is skipped.
            var j = addressBookSectionsStart
            // Example without filter sections: [favorites, roster, personal, GOOGLE, VPBX] gives j
            // = 3, VPBX moves from 4 to 3 and j becomes 4, BITRIX and AMO are absent, and GOOGLE
            // is already at 4.
            if (reorderSource(ABSourceType.VPBX, j)) j++
            if (reorderSource(ABSourceType.BITRIX, j)) j++
            if (reorderSource(ABSourceType.AMO, j)) j++
            reorderSource(ABSourceType.GOOGLE, j)

            // Only sections whose type was absent from the new sources are left in this list by
            // now.
            obsoleteAddressBookSections.forEach {
                it.detach()
                sections.remove(it)
            }
            // Many sections may have been added, moved or removed, so a full refresh is sent
            // instead of range notifications.
            applyEnabledSourcesState()
            notifyDataSetChanged()
        }

        override fun onContactAdded(contact: AB.Contact) {
            // Refreshes every address book section that holds any source of the contact's type,
            // not only the contact's own source.
            refreshSectionsBySourceType(contact.sourceId.type)
        }

        override fun onContactUpdated(contact: AB.Contact) {
            refreshSectionsBySourceType(contact.sourceId.type)
        }

        override fun onContactRemoved(sourceId: AB.SourceId, contactId: String) {
            refreshSectionsBySourceType(sourceId.type)
        }

    }

    private val addressBook: MangoAddressBook = injekt.get()

    // Reads itemCount before changing the flag so notifyDataSetChanged(previousCount) can work out
    // the difference. Example: with 10 items, turning it on gives 11, so rows 0 to 9 are marked
    // changed and one row is inserted at 10.
    private fun setShowLoadingIndicator(on: Boolean) {
        if (showLoadingIndicator == on) {
            return
        }
        val itemCount = itemCount
        showLoadingIndicator = on
        notifyDataSetChanged(itemCount)
    }

    private fun setSearchRequestStartTimestamp(timestamp: Long?) {
        searchRequestStartTimestamp = timestamp
        // Clearing the network delay metric whenever the timestamp changes keeps a value stored
        // before this point from being reported with the next search.
        stats.putTransientMetric(TransientMetric.ADDRESS_BOOK_NETWORK_DELAY, null)
    }

    // Shows the loading row, asks the address book for sources again, and then refreshes each
    // section that exists now.
    fun refresh() {
        reloadSections()
        sections.forEach {
            it.refresh()
        }
    }

    // Computing the count also updates the not-found stub when it changes, so this getter has a
    // side effect on views.
    override fun getItemCount(): Int {
        val itemCount = sections.fold(0) { acc, section -> acc + section.itemsCount } +
            (if (showLoadingIndicator) 1 else 0)
        if (previousItemCount != itemCount) {
            previousItemCount = itemCount
            updateNotFoundStub()
        }
        return itemCount
    }

    fun updateNotFoundStub() {
        notFoundStub?.let {
            val itemCount = previousItemCount
            val searchQuery = searchQuery

            // Uses the count cached by getItemCount, so the stub shows only for a non-blank query
            // that produced no rows.
            it.isVisible = itemCount == 0 && !searchQuery.isNullOrBlank()
        }
    }

    // Walks the sections, skipping empty ones and subtracting each count from x. Example with
    // counts [0, 3, 5] and position 4: the first section is skipped, 4 is not below 3, so x
    // becomes 1 and the third section is asked for itemTypeAt(1). With the loading row on,
    // position 8 leaves x = 0 after every section and goes to onLoadingIndicator. The offset
    // passed to onSectionItem counts from the section's first row, header included.
    private inline fun <T> processPosition(
        position: Int,
        onSectionHeader: (section: Section) -> T,
        onSectionItem: (section: Section, offset: Int) -> T,
        onSectionError: (section: Section) -> T,
        onSectionLoadingIndicator: (section: Section) -> T,
        onLoadingIndicator: () -> T,
        otherwise: () -> T
    ): T {
        var x = position
        sections.forEach { section ->
            val itemCount = section.itemsCount
            if (itemCount == 0) {
                return@forEach
            }
            if (x in 0 until itemCount) {
                // A code outside 0 to 4 is treated as not matching, so the walk continues into the
                // next section.
                when (section.itemTypeAt(x)) {
                    0 -> return otherwise()
                    1 -> return onSectionHeader(section)
                    2 -> return onSectionItem(section, x)
                    3 -> return onSectionError(section)
                    4 -> return onSectionLoadingIndicator(section)
                }
            }
            x -= itemCount
        }
        if (showLoadingIndicator && x == 0) {
            return onLoadingIndicator()
        }
        return otherwise()
    }

    // The offset is the sum of the counts of all sections before the given one. A section that is
    // not in the list gets no callback at all.
    private inline fun processChangeInSection(
        section: Section,
        onSection: (section: Section, offset: Int) -> Unit
    ) {
        if (consistencyIsBroken) {
            notifyDataSetChanged()
            return
        }
        var offset = 0
        sections.forEach {
            if (it != section) {
                offset += it.itemsCount
                return@forEach
            }
            onSection(it, offset)
            return
        }
    }

    // Returns a code for the item decoration. A header gets 0 while expanded with rows or loading,
    // and 2 otherwise. An item gets 0 unless it is the section's last row with no loading in
    // progress; such a last row gets 2 in the members section and 1 elsewhere.
    fun getItemDecorationType(position: Int): Int = processPosition(
        position = position,
        onSectionHeader = { section ->
            if (!section.collapsed && (section.itemsCount != 0 || section.showLoadingIndicator)) 0 else 2
        },
        onSectionItem = { section, offset ->
            when {
                section.showLoadingIndicator || offset != section.itemsCount - 1 -> 0
                section is MembersSection -> 2
                else -> 1
            }
        },
        onSectionError = { section -> if (section.showLoadingIndicator) 0 else 1 },
        onSectionLoadingIndicator = { 1 },
        onLoadingIndicator = { 0 },
        otherwise = { 0 }
    )

    // The view type is a layout resource id, which onCreateViewHolder inflates directly. A row
    // with no contact yet gets the stub layout, except in the members section, which always uses
    // the member layout.
    override fun getItemViewType(position: Int): Int = processPosition(
        position = position,
        onSectionHeader = { section ->
            when (section) {
                is MembersSection -> R.layout.item_addressbook_empty_header
                is CustomSection -> R.layout.item_addressbook_custom_section_header
                else -> R.layout.item_addressbook_section_header
            }
        },
        onSectionItem = { section, offset ->
            val contact = section.contactAt(offset)
            when {
                section == membersSection -> R.layout.item_addressbook_member_item
                contact != null -> R.layout.item_addressbook_contact
                else -> R.layout.item_addressbook_contact_stub
            }
        },
        onSectionError = { R.layout.item_addressbook_error },
        onSectionLoadingIndicator = { R.layout.item_addressbook_loading_indicator },
        onLoadingIndicator = { R.layout.item_addressbook_loading_indicator },
        otherwise = {
            assertInDebugWithDefault(R.layout.item_addressbook_contact)
        }
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is the layout resource of the item
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.item_addressbook_contact -> ContactViewHolder(view, this)
            R.layout.item_addressbook_contact_stub -> ContactStubViewHolder(view)
            R.layout.item_addressbook_member_item -> MemberViewHolder(view, this)
            R.layout.item_addressbook_custom_section_header -> CustomSectionHeaderViewHolder(view, this)
            R.layout.item_addressbook_empty_header -> EmptyHeaderViewHolder(view)
            R.layout.item_addressbook_error -> ErrorViewHolder(view)
            R.layout.item_addressbook_loading_indicator -> LoadingIndicatorViewHolder(view)
            R.layout.item_addressbook_section_header -> SectionHeaderViewHolder(view, this)
            else -> assertInDebugWithDefault(SectionHeaderViewHolder(view, this))
        }
    }

    // A row whose contact is not loaded yet calls fetchMoreAsync with its offset, so binding
    // placeholder rows is what asks sections for more data. Custom section rows without a contact
    // do nothing.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        processPosition<Unit>(
            position = position,
            onSectionHeader = { section ->
                when (holder) {
                    is EmptyHeaderViewHolder -> holder.bind(section)
                    is CustomSectionHeaderViewHolder -> holder.bind(section)
                    is SectionHeaderViewHolder -> holder.bind(section)
                    else -> assertInDebugWithDefault(Unit)
                }
            },
            onSectionItem = { section, offset ->
                val contact = section.contactAt(offset)

                when {
                    contact != null -> {
                        when (holder) {
                            is ContactViewHolder -> holder.bind(section, contact)
                            is MemberViewHolder -> holder.bind(section, contact)
                        }
                    }
                    section == customSection -> {}
                    else -> section.fetchMoreAsync(offset)
                }
            },
            onSectionError = {
                (holder as? ErrorViewHolder)?.bind()
            },
            onSectionLoadingIndicator = {
            },
            onLoadingIndicator = {
            },
            otherwise = {
                assertInDebugWithDefault(Unit)
            }
        )
    }

    // Switches all later change notifications to full refreshes.
    override fun notifyDataSetInBrokenState() {
        consistencyIsBroken = true
    }

    // Marks the shared range as changed and then inserts or removes the difference at the end.
    // Example: going from 7 to 4 marks rows 0 to 3 as changed and removes 3 rows starting at 4.
    // Going from 0 to 5 only inserts rows 0 to 4. A new count of zero also sends a full refresh.
    override fun notifyDataSetChanged(previousCount: Int) {
        if (consistencyIsBroken) {
            notifyDataSetChanged()
            return
        }
        val itemCount = itemCount
        val offset = itemCount - previousCount

        if (previousCount > 0 && itemCount > 0) {
            notifyItemRangeChanged(0, Math.min(previousCount, itemCount))
        }
        when {
            offset > 0 -> notifyItemRangeInserted(previousCount, offset)
            offset < 0 -> notifyItemRangeRemoved(itemCount, -offset)
        }
        if (itemCount == 0) {
            notifyDataSetChanged()
        }
    }

    // Returns early while any section waiting for its first load is not yet initialized. After
    // that, the waiting flags are cleared, the list scrolls to the top if any flag was cleared,
    // and the loading row is removed. Search statistics are sent only when every visible section
    // is initialized.
    override fun notifySectionLoaded() {
        var isEverythingLoaded = true
        sections.forEach {
            if (it.hiddenUntilLoaded && !it.initialized) {
                Log.d(TAG, "${it.name} hidden until initialized")
                return
            }
            if (!it.hidden && !it.initialized) {
                isEverythingLoaded = false
            }
        }
        Log.d(TAG, "All temporary hidden sections are done")
        // The fold visits every section, so all flags are cleared; its result is true if at least
        // one was set.
        sections.fold(false) { acc, section ->
            if (section.hiddenUntilLoaded) {
                section.hiddenUntilLoaded = false
                return@fold true
            }
            return@fold acc
        }.let {
            if (it) {
                recyclerView?.scrollToPosition(0)
            }
        }
        setShowLoadingIndicator(false)
        if (isEverythingLoaded) {
            // The timestamp is cleared before reporting, so each search is reported at most once.
            searchRequestStartTimestamp?.also {
                val requestDuration = System.currentTimeMillis() - it
                val networkDelay = stats.getTransientMetric(TransientMetric.ADDRESS_BOOK_NETWORK_DELAY) as? Long
                setSearchRequestStartTimestamp(null)
                stats.reportSearch(
                    Statistics.SearchType.ADDRESS_BOOK,
                    requestDuration,
                    networkDelay
                )
            }
        }
    }

    override fun notifySectionChanged(section: Section) {
        // Passing includeHeader = true keeps offset 0 on the section's header row, so only the
        // header is marked changed.
        notifySectionItemRangeChanged(section, 0, 1, true)
    }

    // With includeHeader = false the offset is shifted by one past the header. Example: a section
    // starting at adapter position 10 with offsetInSection 2 maps to position 13.
    override fun notifySectionItemRangeInserted(
        inSection: Section,
        offsetInSection: Int,
        count: Int,
        includeHeader: Boolean
    ) = processChangeInSection(inSection) { _, offset ->
        notifyItemRangeInserted(offset + offsetInSection + if (includeHeader) 0 else 1, count)
    }

    override fun notifySectionItemRangeChanged(
        inSection: Section,
        offsetInSection: Int,
        count: Int,
        includeHeader: Boolean
    ) = processChangeInSection(inSection) { _, offset ->
        notifyItemRangeChanged(offset + offsetInSection + if (includeHeader) 0 else 1, count)
    }

    override fun notifySectionItemRangeRemoved(
        inSection: Section,
        offsetInSection: Int,
        count: Int,
        includeHeader: Boolean
    ) = processChangeInSection(inSection) { _, offset ->
        notifyItemRangeRemoved(offset + offsetInSection + if (includeHeader) 0 else 1, count)
    }

    // Expands favorites automatically only when keepState is set and nothing is stored as expanded
    // yet. Every favorites source must also be initialized, and at least one must have favorites
    // enabled and non-empty. With no active search, toggleCollapse then stores a non-null
    // expandedSources, which stops further automatic expansion.
    override fun notifyFavoritesChange(inSection: Section) {
        if (expandedSources == null && options.keepState) {
            val noInitializedBookSection = sections.find { it is FavoritesSection.Source && !it.initialized } != null
            val showFavoritesSection = sections.find { it is FavoritesSection.Source && it.initialized && it.favoritesEnabled && it.favorites.isNotEmpty() } != null

            if (!noInitializedBookSection && showFavoritesSection && favoritesSection.collapsed) {
                toggleCollapse(favoritesSection)
            }

        }

        favoritesSection.onSectionChanged(inSection)
    }

    private fun restoreScrollPosition() {
        val recyclerView = recyclerView ?: return
        val savedScrollPosition = savedScrollPosition ?: return
        // Posting defers the scroll until the current work on the view's thread has finished; the
        // saved position is cleared at once, so it is applied only once.
        recyclerView.post {
            recyclerView.scrollToPosition(savedScrollPosition)
        }
        this.savedScrollPosition = null
    }

    // Avatars and shimmer run only while a row is attached to the window and are released when it
    // detaches.
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is ContactViewHolder -> holder.attach()
            is ContactStubViewHolder -> holder.attach()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is ContactViewHolder -> holder.detach()
            is ContactStubViewHolder -> holder.detach()
        }
    }

    // Calls onGotSources before recyclerView is stored, so new sections are not attached there;
    // the forEach below attaches every section, including those. reloadSections runs only on the
    // first attach.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        addressBook.addListener(mangoAddressBookListener)
        mangoAddressBookListener.onGotSources(mangoAddressBook.availableSources.values.toList())
        recyclerView.addItemDecoration(ContactListSectionsDecorator(recyclerView.context))
        this.recyclerView = recyclerView
        if (!initialized) {
            initialized = true
            reloadSections()
        }
        sections.forEach { it.attach() }
        restoreScrollPosition()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        addressBook.removeListener(mangoAddressBookListener)
        // Removes the decorator through the stored field, which is cleared only after this.
        this.recyclerView?.removeItemDecoration { it is ContactListSectionsDecorator }
        sections.forEach { it.detach() }
        this.recyclerView = null
    }

    // An empty string marks search as open with no query; no filtering runs here.
    override fun onSearchOpen() {
        if (searchQuery != null) {
            return
        }
        searchQuery = ""
    }

    // Filtering is reapplied only when a non-blank query was in effect; otherwise the sections
    // already show unfiltered content.
    override fun onSearchClose() {
        val hasActiveSearch = searchQuery.let { it != null && !it.isBlank() }
        searchQuery = null
        if (hasActiveSearch) {
            onSearchQueryChanged()
        }
    }

    override fun onSearchQueryChange(query: String) {
        // Returns early for an unchanged query, or for an empty query while search is closed.
        if (searchQuery == query || searchQuery == null && query.isEmpty()) {
            return
        }
        // Queries shorter than minSearchLength are stored as an empty string and act as no filter;
        // with a minimum of 3, "ab" becomes "".
        searchQuery = if (query.length < options.minSearchLength) "" else query
        onSearchQueryChanged()
    }

    // Expanded ids are recorded only with no active search, so expansion forced by a search is not
    // persisted.
    fun toggleCollapse(section: Section) {
        section.toggleCollapse()
        if (searchQuery.isNullOrBlank()) {
            expandedSources = mutableSetOf<String>().apply {
                sections.forEach {
                    if (!it.collapsed) {
                        add(it.sectionId)
                    }
                }
            }
        }
    }

    // Passes the query to the custom section, or an empty string when the query is blank, and
    // recomputes its hidden flag from the phone and SIP checks. When the flag is unchanged, the
    // header is notified instead so it redraws with the new filter.
    private fun updateCustomSection() {
        val customSection = customSection ?: return
        val filter = searchQuery
            .let { if (it.isNullOrBlank()) null else it }
            .let { if (it == null) "" else it }
        customSection.setFilter(filter)
        val visible = !filter.isPhoneNumber() && !filter.isSipNumber()
        if (visible != customSection.hidden) {
            customSection.hidden = visible
        }
        else {
            notifySectionChanged(customSection)
        }
    }

    // Hidden follows isEmpty; when that is unchanged, the header is notified instead.
    private fun updateMembersSection() {
        val membersSection = membersSection ?: return
        val shouldBeEmpty = membersSection.isEmpty()
        if (shouldBeEmpty != membersSection.hidden) {
            membersSection.hidden = shouldBeEmpty
        }
        else {
            notifySectionChanged(membersSection)
        }
    }

    // With no filter, each ordinary section gets its saved collapsed state back before its filter
    // is cleared. With a filter, the section is expanded after the filter is set. A section
    // waiting for its first load brings the loading row back.
    private fun onSearchQueryChanged() {
        val query = searchQuery
        setSearchRequestStartTimestamp(System.currentTimeMillis())

        sections.forEach { section ->
            when (section) {
                is CustomSection -> updateCustomSection()
                is MembersSection -> updateMembersSection()
                else -> {
                    val filter = query.takeIf { !it.isNullOrBlank() }
                    if (filter == null) {
                        section.collapse(expandedSources.let { it == null || !it.contains(section.sectionId) })
                    }
                    section.setFilter(filter)
                    if (filter != null) {
                        section.collapse(false)
                    }
                    if (section.hiddenUntilLoaded && !section.initialized) {
                        setShowLoadingIndicator(true)
                    }
                }
            }
        }
    }

    // The loading row stays until the listener reports sources or an error, or notifySectionLoaded
    // removes it.
    private fun reloadSections() {
        setShowLoadingIndicator(true)
        addressBook.getSources()
    }

    // missingCollapsedState starts false only when no sources are available and enabledSources is
    // null or non-empty. Any section left visible then clears it, and the result decides which
    // empty-state stub is shown. A section is detached before it is hidden and attached after it
    // is shown.
    private fun applyEnabledSourcesState() {
        val enabledSources = enabledSources
        var missingCollapsedState =
            !(mangoAddressBook.availableSources.isEmpty() && (enabledSources == null || enabledSources.isNotEmpty()))
        val filterEmpty = searchQuery.isNullOrBlank()
        sections.forEach { section ->
            when (section) {
                customSection -> {
                    updateCustomSection()
                    if (!section.hidden) {
                        missingCollapsedState = false
                    }
                }
                membersSection -> {
                    updateMembersSection()
                    if (!section.hidden) {
                        missingCollapsedState = false
                    }
                }
                else -> {
                    if (filterEmpty) {
                        section.collapse(expandedSources.let { it == null || !it.contains(section.sectionId) })
                    } else {
                        section.collapse(false)
                    }
                    val hidden = enabledSources != null && !enabledSources.contains(section.sectionId)
                    if (!hidden) {
                        missingCollapsedState = false
                    }
                    if (hidden != section.hidden) {
                        if (hidden) {
                            section.detach()
                        }
                        section.hidden = hidden
                        if (!hidden) {
                            section.attach()
                        }
                    }
                }
            }
        }
        noItemsStub?.isVisible = missingCollapsedState && sections.isEmpty()
        noItemsFilteredStub?.isVisible = missingCollapsedState && sections.isNotEmpty()
    }

    // Matches on the type of any source in a section, so one change refreshes every section that
    // includes that type.
    private fun refreshSectionsBySourceType(sourceType: String) {
        sections.forEach { section ->
            (section as? AddressBookSection)?.let {
                if (it.sourceIds.contains { it.type == sourceType }) {
                    it.refresh()
                }
            }
        }
    }



    // Exposes a section's id, name and icon through allSources.
    class Source(val id: String, val name: String, @DrawableRes val icon: Int)

    private class ContactStubViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            const val layoutId = R.layout.item_addressbook_contact_stub
        }

        val shimmer = view.findViewById<ShimmerLayout>(R.id.shimmerView)

        fun attach() {
            shimmer.startShimmerAnimation()
        }

        fun detach() {
            shimmer.stopShimmerAnimation()
        }
    }

    // Binds a contact row and its avatar; the click reports the contact currently bound, and
    // nothing before the first bind.
    private class ContactViewHolder(
        view: View,
        private val adapter: ContactListAdapter
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            const val layoutId = R.layout.item_addressbook_contact
        }

        private val avatar = view.findViewById<MaterialAvatarView>(R.id.avatar)
        private val lockedIcon = view.findViewById<ImageView>(R.id.lockedIcon)
        private val name = view.findViewById<TextView>(R.id.name)
        private val status = view.findViewById<TextView>(R.id.status)

        /**
         * -1 means no avatar binding is held; bindAvatar and unbindAvatar both check it so a
         * binding is never taken twice or released twice.
         */
        private var avatarBinding = -1L
        private var contact: ContactViewModel? = null
        private var section: Section? = null


        init {
            view.setOnClickOnceListener {
                contact?.let {
                    adapter.options.listener.onItemClick(view, section, it)
                }
            }
        }

        fun bind(section: Section, contact: ContactViewModel) {
            // Releases the avatar of the previous contact before this holder is reused for another
            // one.
            unbindAvatar()

            this.section = section
            this.contact = contact

            // Rows the listener reports as selected are drawn in the accent colour.
            val nameColor = if (adapter.options.listener.isSelectedItem(section, contact)) R.color.accent else R.color.colorText
            name.setTextColor(ContextCompat.getColor(name.context, nameColor))
            name.text = contact.name.toFormattedSpan()
            status.text = adapter.options.modelBuilder.getSubtitle(adapter.searchQuery, contact)
            // The lock icon shows only for rooms whose isRoomLocked is true; null counts as
            // unlocked.
            val showLockedIcon = contact.isRoomLocked == true && contact.type == Type.ROOM
            lockedIcon.isVisible = showLockedIcon
            avatar.background = null

            bindAvatar()
        }

        fun attach() {
            bindAvatar()
        }

        fun detach() {
            unbindAvatar()
        }

        /**
         * Returns without work when a binding is already held or no contact is bound. A name whose
         * firstNonempty is empty is replaced by FullName.EMPTY, and a missing avatar uri is passed
         * as an empty string.
         */
        private fun bindAvatar() {
            if (avatarBinding != -1L) {
                return
            }
            val contact = contact ?: return
            val avatarType = when (contact.type) {
                Type.ROSTER,
                Type.AB,
                Type.LOCAL,
                Type.SHARED -> AvatarType.CONTACT
                Type.ROOM -> AvatarType.ROOM
            }
            val fullName = contact.name
                .takeIf { it.firstNonempty.isNotEmpty() }
                ?: FullName.EMPTY

            avatarBinding = adapter.avatars.bindAvatarToView(
                account = contact.account,
                type = avatarType,
                size = AvatarSize.ROSTER_LIST,
                imageView = avatar,
                uri = contact.avatar ?: "",
                name = fullName
            )

            // A contact without a status gets no status drawable.
            avatar.statusImage = (
                contact.status?.let {
                    it.toDrawable()
                }
            )
        }

        /**
         * Also clears the image and background so a reused row does not show the previous
         * contact's avatar.
         */
        private fun unbindAvatar() {
            if (avatarBinding != -1L) {
                adapter.avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1L
            }
            avatar.setImageDrawable(null)
            avatar.background = null
        }
    }

    // The click reports this section with no contact.
    private class CustomSectionHeaderViewHolder(
        view: View,
        val adapter: ContactListAdapter
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            const val layoutId = R.layout.item_addressbook_custom_section_header
        }

        private val avatar = view.findViewById<MaterialAvatarView>(R.id.avatar)
        private val icon = view.findViewById<ImageView>(R.id.icon)
        private val name = view.findViewById<TextView>(R.id.name)
        private val status = view.findViewById<TextView>(R.id.status)

        private var section: Section? = null

        init {
            view.setOnClickOnceListener {
                adapter.options.listener.onItemClick(view, section, null)
            }
        }

        fun bind(section: Section) {
            this.section = section

            name.setTextColor(ContextCompat.getColor(name.context, R.color.colorText))
            name.setText(adapter.options.pickByNumberResId)
            // With no query the status text is set to null.
            status.text = adapter.searchQuery?.asRuMobileFormatted()

            avatar.setImageResource(R.drawable.avatar_default_green)
            icon.isVisible = true

            // When a query is present and the listener reports this section with no contact as
            // selected, the row and all its children are disabled.
            val canBeClicked = !adapter.searchQuery.isNullOrEmpty() && adapter.options.listener.isSelectedItem(section, null)
            (itemView as ViewGroup).setEnabledChildren(!canBeClicked)
            itemView.isEnabled = !canBeClicked
        }
    }

    // Stores the section only; the layout shows nothing bound from it.
    private class EmptyHeaderViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            const val layoutId = R.layout.item_addressbook_empty_header
        }

        private var section: Section? = null

        fun bind(section: Section) {
            this.section = section
        }
    }

    private class ErrorViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            const val layoutId = R.layout.item_addressbook_error
        }

        val errorText = view.findViewById<TextView>(R.id.errorText)

        /**
         * The text is always the fixed connection-failed string; no error detail is shown.
         */
        fun bind() {
            errorText.setText(R.string.contact_list_connection_failed)
        }
    }

    private class LoadingIndicatorViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            const val layoutId = R.layout.item_addressbook_loading_indicator
        }
    }

    private class MemberViewHolder(
        view: View,
        val adapter: ContactListAdapter
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            const val layoutId = R.layout.item_addressbook_member_item
        }

        private val name = view.findViewById<TextView>(R.id.name)

        private var contact: ContactViewModel? = null
        private var section: Section? = null


        init {
            // Before the first bind, the click reports null for both the section and the contact.
            view.setOnClickOnceListener {
                adapter.options.listener.onItemClick(view, section, contact)
            }
        }

        fun bind(section: Section, contact: ContactViewModel) {
            this.section = section
            this.contact = contact

            // Shows the name as plain text, without the formatted span used for contact rows.
            name.text = contact.name.toString()
        }


    }

    private class SectionHeaderViewHolder(
        view: View,
        val adapter: ContactListAdapter
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            const val layoutId = R.layout.item_addressbook_section_header
        }

        private val name = view.findViewById<TextView>(R.id.name)
        private val collapseView = view.findViewById<ImageView>(R.id.collapseView)

        private var section: Section? = null

        init {
            // Goes through the adapter's toggleCollapse so the expanded set is updated, not just
            // the section.
            view.setOnClickListener {
                section?.let {
                    adapter.toggleCollapse(it)
                }
            }
        }

        fun bind(section: Section) {
            this.section = section
            name.setText(section.name)
            // The section icon is set as the start drawable of the name, and the arrow follows the
            // collapsed state.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(name, section.icon, 0, 0, 0)
            collapseView.setImageResource(if (section.collapsed) R.drawable.contacts_icon_dropdown else R.drawable.contacts_icon_dropdown_hide)
        }
    }

    // Keeps both optional string sets in the preference store named by
    // SharedPreferenceNames.ContactListSources.
    private class ContactListPreferences(appContext: Context): Preferences(appContext, SharedPreferenceNames.ContactListSources) {
        var expandedSources by OptStringSetPreference()
        var enabledSources by OptStringSetPreference()
    }


}
