/*
 * Builds the dialpad search list by merging roster, shared and device contacts with conference
 * rooms and remote address-book results, then highlights the typed digits inside each phone
 * number. On each new filter, onSearchQueryChange sends a remote query under a fresh request id,
 * clears the old remote results and passes the query to the base class. Remote results are
 * converted on syncQueue and stored under readSync only if their id is still current, then the
 * list is refreshed on the UI thread. Room items are kept up to date only while the adapter is
 * attached to a RecyclerView, and findFormatted locates the query in a formatted number.
 */
package com.pelmebex.talker.main.master.contacts

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

import ellevio.http.QueueEndpoint
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABEndpoints
import ellevio.mango.AddressBook.MangoABContactsImpl
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.messenger.Avatars
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.DeviceContact
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.PersonalContact
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.VcardStorage
import ellevio.settings
import ellevio.singletons.Log
import ellevio.utils.appendSpanned
import ellevio.utils.asFormattedPhone
import ellevio.utils.asNormalizedRussianPhoneCodeNoPrefix
import ellevio.utils.async
import ellevio.utils.generateUniqueInt
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.uiThread

import uy.kohesive.injekt.api.getInstance
import uy.kohesive.injekt.injekt

class DialpadContactsAdapter constructor(
        context: Context,
        listener: BaseContactListsAdapter.Listener,
        roster: RosterStorage = injekt.getInstance(),
        personal: PersonalContactsStorage = injekt.getInstance(),
        devicePhoneBook: DeviceContactsStorage = injekt.getInstance(),
        vcards: VcardStorage = injekt.getInstance(),
        avatars: Avatars = injekt.getInstance())
    : BaseContactListsAdapter(context, listener, roster, personal, devicePhoneBook, vcards, avatars,
        false
) {
    companion object {
        private const val TAG = "DialpadContactsAdapter"
    }

    /**
     * Each change replaces this with a new list instead of editing it in place, so a reader
     * holding the old reference never sees a partly changed list.
     */
    private var roomItems: List<ViewModel> = emptyList()

    /**
     * Id of the latest address-book query. It is written by onSearchQueryChange and read by the
     * callbacks, and responses that carry any other id are dropped.
     */
    @Volatile
    private var abRequestId: Int = generateUniqueInt()
    private val connectivityMonitor: ConnectivityMonitor = injekt.getInstance()
    private val conferenceRoomStorage: ConferenceRoomStorage = injekt.getInstance()
    /**
     * Remote results for the current filter. They are cleared on every filter change and set only
     * by a response whose id still matches.
     */
    private var abItems: List<ViewModel> = emptyList()

    private val mangoABContactsListener =
            object : MangoAddressBook.Contacts.Listener {
                // Only ListByQuery and ListByCursor carry a request id, so any other action counts
                // as a match. For example, if id 5 was sent and a new keystroke then issued id 9,
                // a late response for 5 is ignored.
                private fun matchToRequest(action: QueueEndpoint, requestId: Int): Boolean {
                    return when (action) {
                        is ABEndpoints.ListByQuery -> action.requestId == requestId
                        is ABEndpoints.ListByCursor -> action.requestId == requestId
                        else -> true
                    }
                }

                override fun onGotContacts(action: QueueEndpoint, list: List<AB.Contact>, cursorInfo: ABEndpoints.CursorState.Info) {
                    // This early check avoids converting stale responses. It is repeated under
                    // readSync because abRequestId may change while the conversion runs on
                    // syncQueue.
                    if (!matchToRequest(action, abRequestId)) return
                    async(syncQueue) {
                        // One address-book contact can yield several view models, so they are
                        // flattened into a single list.
                        val result: ArrayList<ViewModel> = arrayListOf()
                        list.forEach {
                            result.addAll(it.toViewModelList())
                        }
                        synchronized(readSync) {
                            if (matchToRequest(action, abRequestId)) abItems = result
                        }
                        uiThread {
                            onListChanged()
                        }
                    }
                }

                // Errors from stale requests are ignored. For the current request the error is
                // only logged, so abItems stays empty after the clear in onSearchQueryChange.
                override fun onError(action: QueueEndpoint, error: Throwable) {
                    if (!matchToRequest(action, abRequestId)) return
                    Log.p(TAG, "#onError $error, $action ${action.parameters}")
                }
            }

    private val mangoABContacts: MangoABContactsImpl =
            newAddressBookLiteContactsProvider(mangoABContactsListener)

    /**
     * Nothing happens when the normalized filter equals the current searchQuery. The remote lookup
     * runs only for a non-empty filter while connected, asks for at most 500 contacts, and sends
     * the query normalized by asNormalizedRussianPhoneCodeNoPrefix.
     */
    override fun onSearchQueryChange(query: String) {
        val filter: String = modelBuilder.queryToFilterString(query)
        if (searchQuery != filter) {
            if (filter.isNotEmpty() && connectivityMonitor.isConnected()) {
                abRequestId = generateUniqueInt()
                mangoABContacts.getBySource(
                        requestId = abRequestId,
                        sourceIds = listOf(),
                        limit = 500,
                        query = filter.asNormalizedRussianPhoneCodeNoPrefix
                )
            }
            // Cleared whether or not a request was sent, so results from the previous query are
            // never filtered against the new one.
            synchronized(readSync) { abItems = listOf() }
            super.onSearchQueryChange(query)
        }
    }

    override val modelBuilder: ModelBuilder = object : ModelBuilder {
        // An empty filter yields an empty list. Otherwise every source is split into prefix
        // matches and substring matches, each group is sorted by name according to
        // sortByFirstName, and the prefix group comes first. For example, with filter "12", an
        // entry "123" goes to items, "912" goes to others and "45" is dropped.
        override fun filterItemsAsync(filter: String, shared: List<ViewModel>, roster: List<ViewModel>, device: List<ViewModel>): MutableList<ViewModel> {
            val items: ArrayList<ViewModel> = arrayListOf()
            if (filter.isNotEmpty()) {
                val sortByFirstName = settings.sortByFirstName
                // Only the list references are taken under readSync. The lists themselves are
                // replaced and never mutated, so reading them afterwards is consistent.
                val rooms = synchronized(readSync) { roomItems }
                val ab = synchronized(readSync) { abItems }
                val others: ArrayList<ViewModel> = arrayListOf()
                roster.splitByFilter(filter, items, others)
                shared.splitByFilter(filter, items, others)
                device.splitByFilter(filter, items, others)

                rooms.splitByFilter(filter, items, others)
                ab.splitByFilter(filter, items, others)

                items.sortWith(Comparator { a: ViewModel, b: ViewModel -> a.name.compareTo(b.name, sortByFirstName) })
                others.sortWith(Comparator { a: ViewModel, b: ViewModel -> a.name.compareTo(b.name, sortByFirstName) })
                items.addAll(others)
            }

            return items
        }

        fun List<ViewModel>.splitByFilter(filter: String, sectionA: MutableList<ViewModel>, sectionB: MutableList<ViewModel>) {
            forEach {
                when (compareSearchFilter(it.filter, filter, false)) {
                    CompareFilterResult.STARTS -> {
                        sectionA.add(it)
                    }
                    CompareFilterResult.CONTAINS -> {
                        sectionB.add(it)
                    }
                    CompareFilterResult.NOT_FOUND -> {
                    }
                }
            }
        }

        override fun fromPersonalContactAsync(contact: PersonalContact): List<ViewModel> {
            return contact.toViewModelList()
        }

        override fun fromRosterContactAsync(contact: RosterContact): List<ViewModel> {
            return contact.toViewModelList(vcards.vcard(contact.account))
        }

        override fun fromDeviceContactAsync(contact: DeviceContact): List<ViewModel> {
            return contact.toViewModelList()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The listener is invoked right away so that rooms already stored are loaded without
        // waiting for a change event.
        conferenceRoomStorage.addListener(conferenceRoomStorageListener)
        conferenceRoomStorageListener.onConferenceRoomsChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Unregistering here means room changes stop updating roomItems while the list is
        // detached.
        conferenceRoomStorage.removeListener(conferenceRoomStorageListener)
    }

    /**
     * The view types come from getItemViewType: 1 for items with an action icon and 2 for all
     * others. Any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_roster_action_item, parent, false)
                ActionViewHolder(v)
            }
            2 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_any_contact_item, parent, false)
                FilterViewHolder(v)
            }
            else -> {
                throw IllegalStateException("Invalid view type: $viewType")
            }
        }
    }

    /**
     * A span object can be attached only once in a Spannable, so bind copies this color into new
     * spans for the text before and after the match and uses this instance only for the label.
     */
    val normalSpan = ForegroundColorSpan(ContextCompat.getColor(context, R.color.dialpad_number_text))
    val highlightSpan = ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary))

    @Suppress("ConvertLambdaToReference")
    inner class FilterViewHolder(view: View) : ViewHolder(view) {
        private val filter: TextView = itemView.findViewById(R.id.filter)

        init {
            // The handler reads item when the click happens, so it uses whatever the holder is
            // currently bound to.
            view.setOnClickOnceListener { listener.onListItemClick(item, it) }
        }

        // The number is formatted and then searched for searchQuery. With number "+7 912
        // 345-67-89" and query "912", the match is "912 ", so "+7 " and "345-67-89" get the normal
        // color and the match is highlighted. If findFormatted returns no split, the whole number
        // is highlighted.
        override fun bind(position: Int) {
            super.bind(position)
            item?.let {
                name.text = it.name.toString()
                val builder = SpannableStringBuilder()
                val formatted = it.number.asFormattedPhone
                val filtered = formatted.findFormatted(searchQuery)
                if (filtered.second.size == 2) {
                    builder.appendSpanned(filtered.second[0], ForegroundColorSpan(normalSpan.foregroundColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    builder.appendSpanned(filtered.first, highlightSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    builder.appendSpanned(filtered.second[1], ForegroundColorSpan(normalSpan.foregroundColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    builder.appendSpanned(formatted, highlightSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // ACTION items get no label. Every other type shows its number-type string, but
                // only when numberResId is non-zero, and it is appended as ", label".
                val label = when (it.contactType) {
                    ViewModelContactType.ACTION -> null
                    ViewModelContactType.ROOM,
                    ViewModelContactType.ROSTER,
                    ViewModelContactType.SHARED,
                    ViewModelContactType.DEVICE,
                    ViewModelContactType.AB ->
                        if (it.numberResId != 0) context.resources.getString(it.numberResId) else null
                }

                label?.let { l ->
                    builder.appendSpanned(", $l", normalSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                filter.text = builder
            } ?: kotlin.run {
                // A holder bound without an item shows "?" instead of keeping text from an earlier
                // binding.
                filter.text = "?"
            }
        }

    }

    private val conferenceRoomStorageListener = object : ConferenceRoomStorage.Listener {
        override fun onConferenceRoomsChanged() {
            // Rebuilds the whole room list from every room currently stored.
            roomItems = conferenceRoomStorage.items().values.toList().map { it.toViewModel() }
            onListChanged()
        }

        // Replaces any entry with the same account, or adds it if it is absent. Appending at the
        // end is fine because filterItemsAsync sorts the results.
        override fun onConferenceRoomChanged(room: ConferenceRoom) {
            val account = room.account
            val roomViewModel = room.toViewModel()

            val copy: ArrayList<ViewModel> = arrayListOf()
            roomItems.forEach {
                if (it.account != account) {
                    copy.add(it)
                }
            }
            copy.add(roomViewModel)
            roomItems = copy

            onListChanged()
        }

        override fun onConferenceRoomDeleted(account: String) {
            roomItems = roomItems.filter { it.account != account }
            onListChanged()
        }
    }

    /**
     * The type is based on actionIcon, and onCreateViewHolder must handle every value returned
     * here.
     */
    override fun getItemViewType(position: Int): Int {
        val item = filteredItems[position]
        return when {
            item.actionIcon != 0 -> 1
            else -> 2
        }
    }

    override fun sortItems(list: MutableList<ViewModel>) {
        // Order is already set by filterItemsAsync
    }
}

/**
 * "+7", "7" and "8" are all treated as the leading country code.
 */
private fun String.isStartsRussianPhoneCode(): Boolean
{
    return startsWith("+7") || startsWith("7") || startsWith("8");
}

// Finds the query in the string, allowing phone separators between the query characters.
// Returns the matched fragment and the string split around it.
internal fun String.findFormatted(searchQuery: String): Pair<String, List<String>>
{
    var pattern: String;
    // The country code is handled specially only when both the query and the number start with it.
    // For example, query "+79" against "+7 912" builds "[78]", then separators, then "9", which
    // matches "7 9" and splits the number into "+" and "12".
    if (searchQuery.isStartsRussianPhoneCode() && isStartsRussianPhoneCode())
    {
        // the leading country code may be written either as 7 or as 8
        pattern = "[78]([\\-\u2010+\u00a0 .)(])*";
        // the code's own digit is the [78] above, also after a typed "+"
        for (c in searchQuery.removePrefix("+").substring(1).toCharArray())
            pattern += Regex.escape(c.toString()) + "([\\-\u2010+\u00a0 .)(])*";
    }
    else
    {
        pattern = "";
        // Each query character is escaped and may be followed by any run of dashes, spaces, dots,
        // plus signs or brackets, so plain digits match a formatted number.
        for (c in searchQuery.toCharArray())
            pattern += Regex.escape(c.toString()) + "([\\-\u2010+\u00a0 .)(])*";
    }

    // When nothing matches, the caller gets an empty split list and highlights the whole string.
    val result = Regex(pattern).find(this) ?: return Pair(this, emptyList());
    // The limit of 2 splits at the first occurrence of the matched text. This is where find
    // located it, because find returns the leftmost match.
    return Pair(result.value, split(result.value, ignoreCase = true, limit = 2));
}
