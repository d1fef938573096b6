/*
 * Shows the roster as a RecyclerView list, optionally split into a pinned section, a header row
 * and the remaining contacts, and filters it by a search query. Roster, vcard, status and settings
 * events either rebuild the whole model list or patch one entry in place. Full rebuilds are
 * debounced on the UI handler, built on a single background thread and applied on the UI thread
 * only if no in-place patch happened meanwhile, which a version counter detects. The filtered
 * lists drive item count, view types and binding, and each rebinding row holder keeps an avatar
 * binding that it must release before it is reused.
 */
package com.pelmebex.talker.main.master.contacts

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import java.util.concurrent.Executors
import kotlin.math.min
import ellevio.settings
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AppSettings
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.FullName
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.ui.Searchable
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.helpers.toDrawable
import ellevio.ui.helpers.toLocalizedString
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.addPhone
import ellevio.utils.async
import ellevio.utils.postDebounced
import ellevio.utils.scrollToPosition
import ellevio.utils.searchableContains
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.splitSearchTokens
import ellevio.utils.toFormattedSpan
import ellevio.utils.uiHandler
import ellevio.utils.uiThread
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

/**
 * Listeners are registered only while attached to a RecyclerView, and the first load is started
 * from that attach. leadingActionItems are prepended to the non-pinned list on every rebuild and
 * hidden while searching. excludeAccounts drops contacts by account, and distinctPinned enables
 * the separate pinned section.
 */
class RosterAdapter(
    private val context: Context,
    private val listener: Listener,
    private val noItemsStub: View?,
    private val notFoundStub: View?,
    private val leadingActionItems: List<RosterContactViewModel>? = null,
    private val canChatOnly: Boolean,
    private var savedScrollPosition: RecyclerViewScrollPosition?,
    initialSearchQuery: String? = null,
    private val excludeAccounts: Set<String>? = null,
    private val enableOnceClick: Boolean = true,
    private val distinctPinned: Boolean = false,
    private val roster: RosterStorage = injekt.get(),
    private val vcards: VcardStorage = injekt.get(),
    private val statuses: StatusStorage = injekt.get(),
    private val avatars: Avatars = injekt.get()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RosterStorage.Listener, VcardStorage.Listener, StatusStorage.Listener, Searchable {

    /**
     * Full pinned list from the last rebuild; it stays null until the first rebuild and whenever
     * distinctPinned is false.
     */
    private var pinnedItems: MutableList<RosterContactViewModel>? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Full non-pinned list including leading action items; it is null until the first rebuild
     * finishes, which restoreScrollPosition relies on.
     */
    private var rosterItems: MutableList<RosterContactViewModel>? = null
    /**
     * Incremented by every in-place patch so that a background rebuild started earlier can tell
     * its result is stale.
     */
    private var rosterItemsVersion = 0L
    private var selectedItems: Set<String>? = null

    /**
     * A single thread, so rebuilds run one at a time in the order they were posted.
     */
    private val queue = Executors.newSingleThreadExecutor()

    /**
     * Reads the current roster when it runs, so a burst of debounced events collapses into one
     * rebuild of the latest data.
     */
    private val updateRosterTask = Runnable {
        onRosterChanged(roster.items())
    }

    /**
     * A settings change can change the name sort order, so it triggers a full rebuild.
     */
    private val appSettingsListener = object : AppSettings.Listener {
        override fun onChanged(new: AppSettings) {
            onRosterChanged()
        }
    }

    enum class ModelType {
        ACTION,
        ROSTER,
        ROOM
    }

    /**
     * One row of the list; actionIcon not equal to 0 makes it an action row, and searchableData
     * holds extra strings a query can match besides the name.
     */
    data class RosterContactViewModel(
        val modelType: ModelType,
        val account: String,
        val canChat: Boolean,
        val pinned: Boolean,
        val name: FullName,
        val avatar: String,
        val status: Status,
        val statusText: String?,
        val actionIcon: Int = 0,
        val searchableData: List<String>? = null,
        val locked: Boolean = false
    )

    private var searchQuery = ""
    /**
     * filteredPinned and filteredRoster are what the adapter actually displays; they equal the
     * full lists outside search and the matching subset inside it.
     */
    private var filteredPinned = emptyList<RosterContactViewModel>()
    private var filteredRoster = emptyList<RosterContactViewModel>()
    /**
     * An empty string means no account is marked as picked.
     */
    private var pickedAccount = ""

    private var inSearch = false

    /**
     * A non-null initial query starts the adapter in search mode, so the first rebuild goes
     * through onSearchQueryChange instead of showing the whole list.
     */
    init {
        if (initialSearchQuery != null) {
            inSearch = true
            searchQuery = initialSearchQuery
        }
    }

    /**
     * The view type is chosen by actionIcon, not by modelType.
     */
    private fun toItemType(model: RosterContactViewModel): Int =
        when {
            model.actionIcon != 0 -> ITEM_ACTION
            else -> ITEM_NORMAL
        }

    private fun getStatusAsLocalizedString(model: RosterContactViewModel): String =
        model.status.toLocalizedString()

    /**
     * Contacts that cannot chat get no status badge on their avatar.
     */
    private fun getStatusAsDrawable(model: RosterContactViewModel): Drawable? =
        if (model.canChat) model.status.toDrawable() else null

    /**
     * Besides the name, vcard email, department, position, SIP ids, extension, outgoing line and
     * phone numbers become searchable. The SIP id and phone values keep only the text after the
     * first colon, so "sip:101" is stored as "101", while a value without a colon is kept whole.
     */
    private fun toViewModel(contact: RosterContact): RosterContactViewModel {
        val vcard = vcards.vcard(contact.account)
        val searchableData = arrayListOf<String>()
        // добавим в поисковые критерии свойства соответствующего контакта из вкарда
        vcard.mangoInfo?.let { mangoInfo ->
            // из секции general
            mangoInfo.general.email?.let { if (it.isNotBlank()) searchableData.add(it) }
            mangoInfo.general.department?.let { if (it.isNotBlank()) searchableData.add(it) }
            mangoInfo.general.position?.let { if (it.isNotBlank()) searchableData.add(it) }
            mangoInfo.general.sipIds?.forEach { sipId ->
                sipId.substringAfter(":").let { if (it.isNotBlank()) searchableData.add(it) }
            }
            // из секции telephony
            mangoInfo.telephony?.extension?.let { if (it.isNotBlank()) searchableData.add(it) }
            mangoInfo.telephony?.outgoingline?.let { if (it.isNotBlank()) searchableData.add(it) }
            mangoInfo.telephony?.numbers?.forEach { number ->
                val num = number.number?.substringAfter(":") ?: ""
                searchableData.addPhone(num)
            }
        }
        // Flags are tested bitwise, so canChat and pinned are independent. Duplicate search
        // strings are removed, and an empty collection is stored as null.
        return RosterContactViewModel(
            modelType = ModelType.ROSTER,
            account = contact.account,
            canChat = (contact.flags and RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT,
            pinned = (contact.flags and RosterContact.FLAG_PINNED) == RosterContact.FLAG_PINNED,
            name = vcard.displayName,
            avatar = vcard.avatarUri,
            status = statuses.get(contact.account),
            statusText = null,
            searchableData = searchableData.distinct().takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Each contact passes three filters in turn: it must be able to chat when canChatOnly is set;
     * when distinctPinned is set, its pinned flag must equal the pinned argument, so the two calls
     * split the roster with no overlap; and its account must not be excluded.
     */
    private fun toViewModel(
        contacts: Map<String, RosterContact>,
        canChatOnly: Boolean,
        distinctPinned: Boolean,
        pinned: Boolean): MutableList<RosterContactViewModel> {
        val items = arrayListOf<RosterContactViewModel>()
        contacts.values.forEach {
            if (!canChatOnly || (it.flags and RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT) {
                if (!distinctPinned || pinned == ((it.flags and RosterContact.FLAG_PINNED) == RosterContact.FLAG_PINNED)) {
                    if (excludeAccounts != null && excludeAccounts.contains(it.account))
                        return@forEach
                    items.add(toViewModel(it))
                }
            }
        }
        // The setting is read once per sort, so every comparison in one rebuild uses the same
        // order.
        val sortByFirstName = settings.sortByFirstName
        items.sortWith(Comparator { lm, rm ->
            when {
                // One hard-coded account always sorts before every other entry; the rest are
                // ordered by name, by first name or otherwise as the setting says.
                lm.account == "mango@telecom.favorite.service" -> -1
                rm.account == "mango@telecom.favorite.service" -> +1
                else -> lm.name.compareTo(rm.name, sortByFirstName)
            }
        })
        return items
    }

    /**
     * Rooms have no chat status; the status line shows the pluralised member count instead, a room
     * is marked locked whenever its auth strategy is not NONE, and the room number is its only
     * extra search string.
     */
    private fun toViewModel(room: ConferenceRoom): RosterContactViewModel {
        return RosterContactViewModel(
            modelType = ModelType.ROOM,
            account = room.account,
            canChat = false,
            pinned = false,
            name = room.name,
            avatar = "",
            status = Status.NO_STATUS,
            statusText = context.resources.getQuantityString(R.plurals.confroom_size, room.roomSize, room.roomSize),
            locked = room.authStrategy != ConferenceRoom.AuthStrategy.NONE,
            searchableData = listOf(room.number)
        )
    }

    /**
     * Builds room models sorted by name with the same sort setting as contacts.
     */
    private fun toViewModel(rooms: Map<String, ConferenceRoom>): MutableList<RosterContactViewModel> {
        val items = arrayListOf<RosterContactViewModel>()
        rooms.values.forEach {
            items.add(toViewModel(it))
        }
        val sortByFirstName = settings.sortByFirstName
        items.sortWith(Comparator { lm, rm ->
            lm.name.compareTo(rm.name, sortByFirstName)
        })
        return items
    }

    /**
     * Only row contents change here, so every current position is rebound without changing the
     * count; bind colours the names of selected accounts.
     */
    fun updateSelection(selected: Set<String>) {
        selectedItems = selected
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Rebinds every row so that only the row whose account equals the picked one shows the picked
     * mark.
     */
    fun updatePicked(pickedAccount: String) {
        this.pickedAccount = pickedAccount
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Posts the rebuild with a 100 ms debounce, so several events in a row cause one rebuild.
     */
    private fun onRosterChanged(): Boolean {
        return uiHandler.postDebounced(updateRosterTask, 100L)
    }

    /**
     * The version is captured before the background work starts. If updateRosterItem ran in the
     * meantime, the new models may carry an older name or status, so the result is dropped and
     * another debounced rebuild is scheduled instead.
     */
    override fun onRosterChanged(roster: Map<String, RosterContact>) {
        val version = rosterItemsVersion
        async(queue) {
            val pinned: MutableList<RosterContactViewModel>? =
                if (distinctPinned)
                    toViewModel(roster, canChatOnly, distinctPinned, true) else null
            val items = toViewModel(roster, canChatOnly, distinctPinned, false)
            // Action items go at the top of the non-pinned list, after the pinned section and
            // header when there is one.
            leadingActionItems?.let { items.addAll(0, it) }
            uiThread {
                if (version != rosterItemsVersion) {
                    onRosterChanged()
                } else {
                    // The count must be read before the lists change so
                    // notifyDataSetChanged(oldItemsCount) can compute the difference.
                    val oldItemsCount = itemCount
                    pinnedItems = pinned
                    rosterItems = items
                    if (!inSearch) {
                        updateFilteredPinned { pinned }
                        filteredRoster = items
                        notifyDataSetChanged(oldItemsCount)
                    } else {
                        // In search mode the new data is shown only after it passes through the
                        // current query.
                        onSearchQueryChange(searchQuery)
                    }
                }
            }
        }
    }

    override fun onRosterContactChanged(contact: RosterContact) {
        onRosterChanged()
    }

    override fun onRosterContactRemoved(account: String) {
        onRosterChanged()
    }

    /**
     * Restores the saved position once, only after the first data load, and then clears it so
     * later updates do not jump back.
     */
    private fun restoreScrollPosition() {
        recyclerView?.let { view ->
            savedScrollPosition?.let { savedPosition ->
                if (rosterItems != null) {
                    view.scrollToPosition(savedPosition)
                    savedScrollPosition = null
                }
            }
        }
    }

    /**
     * Notifies the change as ranges instead of a full reset. Old 10 and new 7 rebinds positions 0
     * to 6 and removes 3 at position 7; old 5 and new 8 rebinds 0 to 4 and inserts 3 at position
     * 5. An empty result also gets a full reset.
     */
    private fun notifyDataSetChanged(oldItemsCount: Int) {
        updateEmptyStub()
        updateInsets()
        val newItemsCount = itemCount
        val delta = newItemsCount - oldItemsCount
        if (oldItemsCount > 0 && newItemsCount > 0) {
            notifyItemRangeChanged(0, min(oldItemsCount, newItemsCount))
        }
        if (delta > 0) {
            notifyItemRangeInserted(oldItemsCount, delta)
        } else {
            notifyItemRangeRemoved(newItemsCount, -delta)
        }
        if (newItemsCount == 0) {
            notifyDataSetChanged()
        }
        restoreScrollPosition()
    }

    /**
     * During search an empty result shows the not-found stub; outside search it shows the no-items
     * stub, and the other stub is hidden in both cases.
     */
    private fun updateEmptyStub() {
        if (inSearch) {
            noItemsStub?.visibility = View.GONE
            notFoundStub?.visibility = if (itemCount > 0) View.GONE else View.VISIBLE
        } else {
            noItemsStub?.visibility = if (itemCount > 0) View.GONE else View.VISIBLE
            notFoundStub?.visibility = View.GONE
        }
    }

    /**
     * Top and bottom padding with clipToPadding off lets rows scroll through the padded area;
     * nothing happens while detached.
     */
    private fun updateInsets() {
        val view = recyclerView
        if (view == null)
            return
        val insets = context.resources.getDimensionPixelOffset(R.dimen.static_margin_8)
        view.clipToPadding = false
        view.setPadding(0, insets, 0, insets)
    }

    /**
     * Patches one account in place in both full lists and bumps the version so any running rebuild
     * is discarded. Outside search the pinned index is also the adapter position, because pinned
     * rows come first. A roster index is shifted past the pinned rows and the header, so with 3
     * pinned rows, index 4 becomes position 8. In search the filtered lists are rebuilt from the
     * query instead.
     */
    private fun updateRosterItem(account: String, updateItem: (RosterContactViewModel) -> RosterContactViewModel) {
        rosterItemsVersion++
        pinnedItems?.let { items ->
            val index = items.indexOfFirst { it.account == account }
            if (index != -1) {
                items[index] = updateItem(items[index])
                if (!inSearch) {
                    pinnedItems = items
                    updateFilteredPinned { items }
                    notifyItemChanged(index)
                }
            }
        }
        rosterItems?.let { items ->
            val index = items.indexOfFirst { it.account == account }
            if (index != -1) {
                items[index] = updateItem(items[index])
                if (!inSearch) {
                    rosterItems = items
                    filteredRoster = items
                    notifyItemChanged(filteredPinned.takeIf { it.isNotEmpty() }
                        ?.let { index + filteredPinned.size + 1 /*заголовок*/ } ?: index)
                }
            }
        }
        if (inSearch)
            onSearchQueryChange(searchQuery)
    }

    /**
     * Only a display name change matters here, because the name is the only vcard field copied
     * into an existing model; other vcard fields reach the model only on the next full rebuild.
     */
    override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
        if (oldVcard.displayName != newVcard.displayName) {
            updateRosterItem(account) { model ->
                model.copy(name = newVcard.displayName)
            }
        }
    }

    override fun onStatusChanged(account: String, status: Status) {
        updateRosterItem(account) { model ->
            model.copy(status = status)
        }
    }

    /**
     * The roster listener is added last and the initial rebuild is requested after every listener
     * is in place.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        vcards.addListener(this)
        statuses.addListener(this)
        settings.notifier.addListener(appSettingsListener)
        roster.addListener(this)
        onRosterChanged()
    }

    /**
     * Removes every listener added on attach, so a detached adapter stops reacting to storage
     * events.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
        settings.notifier.removeListener(appSettingsListener)
        statuses.removeListener(this)
        vcards.removeListener(this)
        roster.removeListener(this)
    }

    /**
     * The three view types must match the values returned by getItemViewType; any other value
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_ACTION -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_roster_action_item, parent, false)
                ActionViewHolder(view)
            }
            ITEM_NORMAL -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_roster_contact_item, parent, false)
                ViewHolder(view)
            }
            ITEM_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_roster_header_item, parent, false)
                HeaderViewHolder(view)
            }
            else -> error("Invalid view type: $viewType")
        }
    }

    /**
     * Positions map to pinned rows, then one header row if any pinned rows exist, then roster
     * rows. With 2 pinned and 3 roster rows, position 2 is the header, and position 4 becomes 4 -
     * 2 - 1 = 1, so filteredRoster[1] is shown. A pinned position ends up negative after both
     * shifts, so the roster lookup cannot overwrite it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var item: RosterContactViewModel? = null
        var model: String? = null
        var childPosition = position
        if (filteredPinned.isNotEmpty()) {
            item = if (childPosition >= 0 && childPosition < filteredPinned.size)
                filteredPinned[childPosition] else null
            childPosition -= filteredPinned.size
        }
        if (filteredPinned.isNotEmpty()) {
            if (childPosition == 0) {
                model = context.getString(R.string.contact_list_staff_header)
            }
            childPosition--
        }
        if (childPosition >= 0 && childPosition < filteredRoster.size)
            item = filteredRoster[childPosition]

        if (holder is ViewHolder) {
            holder.bind(item)
        } else if (holder is ActionViewHolder) {
            holder.bind(item)
        } else if (holder is HeaderViewHolder) {
            holder.bind(model)
        }
    }

    /**
     * Attach and detach let a contact row bind its avatar only while the row is on screen.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder is ViewHolder) {
            holder.attach()
        } else if (holder is ActionViewHolder) {
            holder.attach()
        } else if (holder is HeaderViewHolder) {
            holder.attach()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is ViewHolder) {
            holder.detach()
        } else if (holder is ActionViewHolder) {
            holder.detach()
        } else if (holder is HeaderViewHolder) {
            holder.detach()
        }
    }

    /**
     * Walks the same layout as onBindViewHolder; a position past the end falls back to a normal
     * row.
     */
    override fun getItemViewType(position: Int): Int {
        var childPosition = position
        if (filteredPinned.isNotEmpty()) {
            if (childPosition >= 0 && childPosition < filteredPinned.size)
                return toItemType(filteredPinned[childPosition])
            childPosition -= filteredPinned.size
        }
        if (filteredPinned.isNotEmpty()) {
            if (childPosition == 0) {
                return ITEM_HEADER
            }
            childPosition--
        }
        if (childPosition >= 0 && childPosition < filteredRoster.size)
            return toItemType(filteredRoster[childPosition])
        return ITEM_NORMAL
    }

    /**
     * The header is counted only when the pinned section is non-empty: 2 pinned and 3 roster rows
     * give 6.
     */
    override fun getItemCount(): Int {
        var count = filteredPinned.size
        if (filteredPinned.isNotEmpty())
            count++
        count += filteredRoster.size
        return count
    }

    /**
     * Entering search hides action items and shows all remaining rows until a query arrives; the
     * full reset is needed because rows may disappear from any position.
     */
    override fun onSearchOpen() {
        this.inSearch = true
        updateFilteredPinned {
            pinnedItems?.filter { model -> model.modelType != ModelType.ACTION }
        }
        filteredRoster = rosterItems?.filter { model -> model.modelType != ModelType.ACTION } ?: emptyList()
        updateEmptyStub()
        updateInsets()
        notifyDataSetChanged()
    }

    /**
     * Leaving search restores the full lists, including action items.
     */
    override fun onSearchClose() {
        inSearch = false
        updateFilteredPinned { pinnedItems }
        this.filteredRoster = rosterItems ?: emptyList()
        updateEmptyStub()
        updateInsets()
        notifyDataSetChanged()
    }

    /**
     * Ignored outside search. A blank query shows every non-action row right away without
     * background work.
     */
    override fun onSearchQueryChange(query: String) {
        if (!inSearch)
            return
        searchQuery = query
        if (query.isBlank()) {
            val oldItemsCount = itemCount
            updateFilteredPinned {
                pinnedItems?.filter { model -> model.modelType != ModelType.ACTION }
            }
            filteredRoster = rosterItems?.filter { model -> model.modelType != ModelType.ACTION } ?: emptyList()
            notifyDataSetChanged(oldItemsCount)
            return
        }
        // The lists are copied before the background filter runs, so in-place patches made on the
        // UI thread cannot change them while they are being read.
        val items = rosterItems?.toList()
        val pinnedSource = pinnedItems?.toList()
        async {
            val plainQuery = query.trim()
            // Names are matched by tokens of the trimmed query, while searchableData is checked
            // against the raw query and a phone-normalised form of it.
            val normalizedNumber = AggregatedContact.normalizeNumberForFilter(plainQuery)
            val tokens = plainQuery.splitSearchTokens()
            val filteredPinnedItems = if (distinctPinned && pinnedSource != null) {
                pinnedSource.filter { model ->
                    model.pinned && model.modelType != ModelType.ACTION &&
                            (model.name.matchTo(tokens) ||
                                    model.searchableData.searchableContains(query, normalizedNumber, true))
                }
            } else {
                null
            }
            // When distinctPinned is set, pinned contacts are left out here because the pinned
            // section already shows them; action rows are never matched.
            val filteredItems = items?.filter { model ->
                if (distinctPinned && model.pinned || model.modelType == ModelType.ACTION)
                    return@filter false
                model.name.matchTo(tokens) || model.searchableData.searchableContains(query, normalizedNumber, true)
            }
            uiThread {
                // Applies the result only if search is still open and the query has not changed
                // meanwhile, so results from older queries are dropped.
                if (inSearch && searchQuery == query) {
                    val oldItemsCount = itemCount
                    updateFilteredPinned { filteredPinnedItems }
                    filteredRoster = filteredItems ?: emptyList()
                    notifyDataSetChanged(oldItemsCount)
                }
            }
        }
    }

    /**
     * Has effect only with distinctPinned; otherwise filteredPinned stays empty, so neither the
     * pinned section nor its header ever appears. A null list clears the section.
     */
    private fun updateFilteredPinned(list: () -> List<RosterContactViewModel>?) {
        if (distinctPinned) {
            list()?.let { filteredPinned = it } ?: run {
                if (filteredPinned.isNotEmpty())
                    filteredPinned = emptyList()
            }
        }
    }

    inner class ViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        private val name: TextView = itemView.findViewById(R.id.name)
        private val status: TextView = itemView.findViewById(R.id.status)
        private val avatar: MaterialAvatarView = itemView.findViewById(R.id.avatar)
        private val lockedImage: ImageView = itemView.findViewById(R.id.locked_image)
        private val pinnedFlag: View = itemView.findViewById(R.id.pinned_flag)
        private val pickedImage: View = itemView.findViewById(R.id.pickedImage)

        /**
         * -1 means no avatar is bound; any other value is the handle to pass to unbindAvatar.
         */
        private var avatarBinding = -1L

        private var item: RosterContactViewModel? = null

        /**
         * With once-click enabled, a click is ignored if any click recorded in the shared
         * timestamp happened less than ONCE_CLICK_SHORT_TIMEOUT earlier. Resetting the shared last
         * view makes the next action-row click skip its same-view check.
         */
        init {
            if (enableOnceClick) {
                // защита от повторного нажатия на любой элемент в течение короткого интервала
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        setOnClickOnceListener_lastView = 0
                        if (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_SHORT_TIMEOUT) {
                            return
                        }
                        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                        listener.onListItemClick(item, v)
                    }
                })
            } else {
                view.setOnClickListener {
                    listener.onListItemClick(item, it)
                }
            }
        }

        /**
         * The previous avatar binding is released first, because a recycled holder would otherwise
         * keep the old contact's avatar loading into this view.
         */
        fun bind(contact: RosterContactViewModel?) {
            unbindAvatar()
            item = contact
            val nameText = contact?.name?.toFormattedSpan()?.apply {
                // Раскрасим имена выбранных контактов
                if (selectedItems != null && item?.account in selectedItems.orEmpty()) {
                    val accentColor = ContextCompat.getColor(context, R.color.colorTextAccent)
                    setSpan(ForegroundColorSpan(accentColor), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            name.text = nameText
            status.text = item?.statusText ?: item?.let { getStatusAsLocalizedString(it) }
            status.visibility = View.VISIBLE
            lockedImage.visibility = if (item?.modelType == ModelType.ROOM &&
                item?.locked == true) View.VISIBLE else View.GONE
            pinnedFlag.visibility = if (distinctPinned && item?.pinned == true) View.VISIBLE else View.GONE
            pickedImage.visibility = if (pickedAccount.isNotEmpty() && item?.account == pickedAccount) View.VISIBLE else View.GONE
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
         * Binds at most once until the next unbind, so calling attach after bind does not create a
         * second binding.
         */
        private fun bindAvatar() {
            if (avatarBinding == -1L) {
                item?.let { contact ->
                    avatarBinding = avatars.bindAvatarToView(contact.account,
                        when (contact.modelType) {
                            ModelType.ACTION -> AvatarType.CONTACT
                            ModelType.ROOM -> AvatarType.ROOM
                            ModelType.ROSTER -> AvatarType.CONTACT
                        },
                        AvatarSize.ROSTER_LIST,
                        avatar,
                        contact.avatar,
                        contact.name)
                    avatar.statusImage = getStatusAsDrawable(contact)
                }
            }
        }

        private fun unbindAvatar() {
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1L
            }
            avatar.setImageDrawable(null)
            avatar.background = null
        }
    }

    /**
     * A click is ignored only if it repeats on the same view, identified by identity hash, within
     * ONCE_CLICK_TIMEOUT; a click on another view is always delivered.
     */
    inner class ActionViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        private val name: TextView = itemView.findViewById(R.id.name)
        private val actionImage: ImageView = itemView.findViewById(R.id.action_image)

        private var item: RosterContactViewModel? = null

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val id = System.identityHashCode(v)
                    if (setOnClickOnceListener_lastView == id &&
                        SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                        return
                    }
                    setOnClickOnceListener_lastView = id
                    setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                    listener.onListItemClick(item, v)
                }
            })
        }

        fun bind(contact: RosterContactViewModel?) {
            item = contact
            name.text = contact?.name?.toString(true)
            actionImage.setImageResource(item?.actionIcon ?: 0)
        }

        fun attach() {
        }

        fun detach() {
        }
    }

    inner class HeaderViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        private val name: TextView = itemView.findViewById(R.id.name)

        fun bind(headerName: String?) {
            name.text = headerName
        }

        fun attach() {
        }

        fun detach() {
        }
    }

    /**
     * Both callbacks have defaults, so an implementer overrides only what it needs.
     */
    interface Listener {
        fun onListItemClick(item: RosterContactViewModel?, view: View?) {}
        fun onListItemLongClick(item: RosterContactViewModel?, view: View?): Boolean {
            return false
        }
    }

    /**
     * View type values used by getItemViewType and onCreateViewHolder.
     */
    companion object {
        const val ITEM_ACTION = 1
        const val ITEM_NORMAL = 2
        const val ITEM_HEADER = 3
    }
}
