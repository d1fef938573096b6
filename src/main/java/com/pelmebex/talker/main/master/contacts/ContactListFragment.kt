/*
 * Shows the contact list screen: a RecyclerView fed by a ContactListAdapter, a speed-dial button
 * that opens a contact-book picker, and a search mode driven by the host's Searchable callbacks.
 * The adapter is kept in a companion-level PersistentState so it survives view and fragment
 * recreation, and it is cleared only when the activity finishes. Scroll position and search query
 * go through the saved-instance Bundle instead. Search input is debounced by posting one runnable
 * on uiHandler 600 ms after the last change, and a shading overlay covers the list while the query
 * is shorter than three characters. A nested dialog edits which address-book sources the shared
 * adapter shows.
 */
package com.pelmebex.talker.main.master.contacts

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentContactListBinding
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.master.contacts.device.createDeviceContact
import com.pelmebex.talker.main.master.contacts.device.createSharedContact
import com.pelmebex.talker.main.master.contacts.device.createVpbxContact
import com.pelmebex.talker.pick.ContactBookPickDialog
import ellevio.mango.AddressBook.AB
import ellevio.messenger.Profile
import ellevio.singletons.Log
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.TAG
import ellevio.utils.colorById
import ellevio.utils.createThemedYesNo
import ellevio.utils.defaultPermissionHandler
import ellevio.utils.saveScrollPosition
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.showWhenResumed
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ContactListFragment : NavigationFragment(),
    Searchable, ContactBookPickDialog.Listener
{
    // Backing field for the view binding, non-null only between onCreateView and onDestroyView;
    // the fragmentView getter throws NullPointerException outside that window.
    private var _fragmentView: FragmentContactListBinding? = null
    private val fragmentView get() = _fragmentView!!

    override val contentLayoutId = R.layout.fragment_contact_list

    // Once onViewCreated has run, this is the same instance as persistentState.contactListAdapter,
    // reused across view recreation rather than rebuilt.
    private var contactListAdapter: ContactListAdapter? = null
    // Restored from the Bundle in onCreateView and handed to the adapter; onSaveInstanceState also
    // falls back to it when there is no view to read from.
    private var savedScrollPosition: RecyclerViewScrollPosition? = null

    // null means search mode is closed and "" means search is open with no text yet; onSearchOpen
    // relies on this difference to set up the overlay only once.
    private var currentSearchQuery: String? = null

    // Implemented by the hosting activity if it wants taps; onItemClick does nothing when the
    // activity is not a Delegate.
    interface Delegate {
        fun switchDetailsToContact(contact: ContactViewModel)
    }

    // Stored in the companion, so it outlives any single fragment instance.
    class PersistentState(
        var contactListAdapter: ContactListAdapter?,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /**
         * On Android 13 (TIRAMISU) and later the class-typed getParcelable overload is used; older
         * releases only have the deprecated untyped one.
         */
        if (savedInstanceState != null) {
            savedScrollPosition = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelable(KEY_SAVED_SCROLL_POSITION)
            } else {
                savedInstanceState.getParcelable(KEY_SAVED_SCROLL_POSITION,
                    RecyclerViewScrollPosition::class.java)
            }
            // A missing key gives null, so a restored fragment starts outside search mode unless a
            // non-blank query was saved.
            currentSearchQuery = savedInstanceState.getString(KEY_SAVED_SEARCH)
            Log.v(TAG, "#scroll load-state: " +
                    "${savedScrollPosition?.position}/${savedScrollPosition?.topOffset}")
        }

        _fragmentView = FragmentContactListBinding.inflate(
            inflater, container, false)

        rootView = fragmentView.root
        return rootView
    }

    override fun onDestroyView() {
        // Detaching the adapter first makes the RecyclerView unregister from the long-lived
        // adapter before the binding is dropped.
        fragmentView.contactList.adapter = null
        _fragmentView = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Speed Dial
        val speedDial = fragmentView.speedDial
        // Tapping the shading overlay asks the host context to cancel search, if it implements
        // SearchableCancellation.
        fragmentView.blockingOverlay.setOnClickListener {
            (context as? SearchableCancellation)?.onSearchCancelled()
        }
        speedDial.setOnClickListener {
            ContactBookPickDialog.show(this@ContactListFragment)
        }

        // The outcome is delivered to onRequestPermissionsResult2 under
        // CONTACTS_PERMISSION_REQUEST.
        requirePermission2(android.Manifest.permission.READ_CONTACTS, CONTACTS_PERMISSION_REQUEST)

        // Set up content list
        val adapter = persistentState?.contactListAdapter
            ?: ContactListAdapter(Section.AdapterOptions.getListOptions(contactListListener),
                currentSearchQuery)
        // The listener and stubs are reassigned even on a reused adapter, because the previous
        // ones belong to the old fragment instance and its destroyed view.
        adapter.options.listener = contactListListener
        adapter.savedScrollPosition = savedScrollPosition
        adapter.noItemsStub = view.findViewById(R.id.no_content_stub)
        adapter.noItemsFilteredStub = view.findViewById(R.id.noContentFilteredStub)
        adapter.notFoundStub = view.findViewById(R.id.notFoundView)

        this.contactListAdapter = adapter

        fragmentView.noContentSelectAll.setOnClickListener { clickedView ->
            // Ignore repeated clicks on the same view within the click timeout
            val identityHashCode = System.identityHashCode(clickedView)
            // Passes when a different view was clicked last or when at least ONCE_CLICK_TIMEOUT ms
            // have passed since the recorded click; the two imported globals hold the last view
            // and time.
            if (setOnClickOnceListener_lastView != identityHashCode ||
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked >= ONCE_CLICK_TIMEOUT
            ) {
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                contactListAdapter?.run {
                    // Re-enables every source in allSources, by id.
                    enabledSources = allSources.map { it.id }.toMutableSet()
                }
            }
        }

        fragmentView.contactList.run {
            // Declares that item changes never alter the RecyclerView's own size, so it can skip
            // relayout of itself.
            setHasFixedSize(true)
            this.isNestedScrollingEnabled = false

            val llm = LinearLayoutManager(context)
            // Returns child views to the recycled pool when the RecyclerView is detached from its
            // window.
            llm.recycleChildrenOnDetach = true
            layoutManager = llm
            // No item animations, so list updates apply at once.
            itemAnimator = null

            this.adapter = this@ContactListFragment.contactListAdapter
        }

        // Creates the holder on first use and points it at the current adapter, so the next
        // fragment instance and SelectContactListSourcesDialog find it.
        persistentState = (persistentState ?: PersistentState(null)).apply {
            contactListAdapter = this@ContactListFragment.contactListAdapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_contact_list, menu)
        menu.findItem(R.id.actionSelectSources)?.setOnMenuItemClickListener {
            selectContactSources()
            true
        }
    }

    override fun onStop() {
        super.onStop()
        cancelSearchQueryUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only when the activity is finishing; on a configuration change persistentState
        // survives and the adapter is reused.
        if (activity?.isFinishing == true) {
            persistentState = null
        }
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureMainToolbar(host)
        ViewCompat.setElevation(host.mainToolbar, host.toolbarElevation)
        host.mainToolbar.setTitle(R.string.navigation_contacts)
        // Removes any click handler left on the shared toolbar title.
        host.mainToolbar.titleView()?.setOnClickListener(null)
    }

    class SelectContactListSourcesDialog : DialogFragment() {
        private var sourceListAdapter: SourceListAdapter? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()

            // The dialog reaches the adapter through the companion, not through a parent
            // reference; with no adapter it falls back to the default dialog.
            ContactListFragment.persistentState?.contactListAdapter?.let {
                val sourceListItems = it.allSources
                // Checks saved in onPause are reused only if their count matches the current
                // sources; for example, 4 saved checks against 5 sources are discarded.
                val savedChecks = arguments
                    ?.run { getBooleanArray(ARG_CHECKED_ITEMS) }
                    ?.takeIf { checks -> checks.size == sourceListItems.size }
                sourceListAdapter = SourceListAdapter(context, it, savedChecks)
            } ?: return super.onCreateDialog(savedInstanceState)

            val listView = RecyclerView(context).apply {
                setHasFixedSize(true)
                adapter = sourceListAdapter
                layoutManager = LinearLayoutManager(context)
            }

            return AlertDialog.Builder(context, R.style.AppMaterialTheme_Dialog)
                .setTitle(resources.getString(R.string.contact_list_addressbooks))
                .setView(listView)
                .setNegativeButton(R.string.btn_cancel) { di, _ -> di.dismiss() }
                .setPositiveButton(R.string.btn_ok) { di, _ ->
                    di.dismiss()
                    // The checked sources reach the shared adapter only on OK; Cancel leaves them
                    // unchanged.
                    sourceListAdapter?.updateEnabledSources()
                }.createThemedYesNo()
        }

        override fun onPause() {
            super.onPause()
            if (arguments == null) {
                arguments = Bundle()
            }
            // Keeps the current checkbox state in arguments, which survive dialog recreation, so
            // onCreateDialog can restore it; a null adapter stores a null array.
            arguments!!.putBooleanArray(ARG_CHECKED_ITEMS, sourceListAdapter?.checkedItems)
        }

        companion object {
            const val ARG_CHECKED_ITEMS = "arg1"
        }
    }

    private fun selectContactSources() {
        SelectContactListSourcesDialog().let {
            // Defers showing until the lifecycle is resumed, tagged with the dialog's class name.
            it.showWhenResumed(lifecycle, childFragmentManager, it.javaClass.name)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reads the live position when a view exists; otherwise keeps the restored one, so saving
        // again without a view does not lose it.
        val position = _fragmentView?.let { saveScrollPosition(it.contactList) } ?: savedScrollPosition
        outState.putParcelable(KEY_SAVED_SCROLL_POSITION, position)
        // A null or blank query is not saved, so a restore comes back out of search mode.
        if (!currentSearchQuery.isNullOrBlank()) {
            outState.putString(KEY_SAVED_SEARCH, currentSearchQuery)
        }
        Log.v(TAG, "#scroll save-state: " +
                "${position?.position}/${position?.topOffset}")
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refreshes when shown again, except during a search, whose filtered results a refresh
        // would replace.
        if (!hidden && currentSearchQuery.isNullOrBlank()) {
            contactListAdapter?.refresh()
        }
    }

    private val profile: Profile = Injekt.get()

    // Last seen addressbookAccess value; starting at true means the first callback refreshes only
    // if access is now false.
    private var addressbookAccess = true

    private val permissionsListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            // While hidden no refresh happens, but the value is still recorded below;
            // onHiddenChanged refreshes on reappearing anyway.
            if (!isHidden) {
                if (addressbookAccess != profile.permissions.addressbookAccess) {
                    if (currentSearchQuery.isNullOrBlank()) {
                        // not in search mode
                        contactListAdapter?.refresh()
                    }
                }
            }
            addressbookAccess = profile.permissions.addressbookAccess
        }
    }

    override fun onPause() {
        // The listener is registered only while resumed, paired with addListener in onResume.
        profile.removeListener(permissionsListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        profile.addListener(permissionsListener)

        // Rebinds the stubs from the current rootView, and the self-assignment runs the
        // enabledSources setter again with its current value.
        contactListAdapter?.run {
            noItemsStub = rootView?.findViewById(R.id.no_content_stub)
            noItemsFilteredStub = rootView?.findViewById(R.id.noContentFilteredStub)
            notFoundStub = rootView?.findViewById(R.id.notFoundView)
            enabledSources = enabledSources
            updateNotFoundStub()
        }
    }

    override fun onRequestPermissionsResult2(requestCode: Int, granted: Map<String, Boolean>) {
        // A missing entry counts as not granted.
        when (requestCode) {
            CONTACTS_PERMISSION_REQUEST -> {
                if (granted[android.Manifest.permission.READ_CONTACTS] == true) {
                    defaultPermissionHandler(android.Manifest.permission.READ_CONTACTS)
                }
            }
        }
    }

    override fun onSearchOpen() {
        if (activity == null) {
            return
        }

        // Only the first open from the closed state sets "" and shows the overlay; a repeat call
        // while open keeps the current query.
        if (currentSearchQuery == null) {
            currentSearchQuery = ""
            fragmentView.blockingOverlay.setBackgroundColor(fragmentView.blockingOverlay.colorById(R.color.listview_shading))
            fragmentView.blockingOverlay.isVisible = true
        }
        contactListAdapter?.onSearchOpen()
        fragmentView.speedDial.hide()
    }

    override fun onSearchClose() {
        if (activity == null) {
            return
        }

        fragmentView.blockingOverlay.isVisible = false
        // Clearing the query also makes any queued update task skip, since it checks for null; the
        // explicit cancel removes it outright.
        currentSearchQuery = null
        contactListAdapter?.onSearchClose()

        cancelSearchQueryUpdate()

        fragmentView.speedDial.show()
    }

    override fun onSearchQueryChange(query: String) {
        if (activity == null) {
            return
        }

        // Each change trims, cancels the pending run and reschedules it 600 ms later, so typing
        // "anna" quickly leads to one update.
        currentSearchQuery = query.trim()

        cancelSearchQueryUpdate()
        uiHandler.postDelayed(searchQueryUpdateTask, 600)
    }

    private val searchQueryUpdateTask = Runnable {
        val query = currentSearchQuery
        if (query != null) {
            // Short queries keep the list shaded: "an" shows the overlay and "ann" hides it, yet
            // the adapter receives the query either way.
            if (query.length < 3) {
                fragmentView.blockingOverlay.setBackgroundColor(fragmentView.blockingOverlay.colorById(R.color.listview_shading))
                fragmentView.blockingOverlay.isVisible = true
            } else {
                hideBlockingOverlay()
            }
            contactListAdapter?.onSearchQueryChange(query)
        }
    }

    private fun cancelSearchQueryUpdate() {
        // Removes only this runnable's pending posts from uiHandler.
        uiHandler.removeCallbacks(searchQueryUpdateTask)
    }

    // Called from ContactBookPickDialog, opened by the speed-dial button.
    override fun onCreateVpbxContact(sourceId: AB.SourceId) {
        createVpbxContact(this, sourceId, "")
    }

    override fun onCreateSharedContact() {
        createSharedContact(this, "")
    }

    override fun onCreateDeviceContact() {
        createDeviceContact(this, "")
    }

    private fun hideBlockingOverlay() {
        fragmentView.blockingOverlay.isVisible = false
    }

    private fun showBlockingOverlay(color: Int) {
        fragmentView.blockingOverlay.setBackgroundColor(
            fragmentView.blockingOverlay.colorById(color))
        fragmentView.blockingOverlay.isVisible = true
    }

    private val contactListListener = object : Section.AdapterListener{
        // No row in this list is ever shown as selected.
        override fun isSelectedItem(section: Section?, contact: ContactViewModel?): Boolean {
            return false
        }

        override fun onItemClick(view: View, section: Section?, contact: ContactViewModel?) {
            (activity as? Delegate)?.run {
                // A null contact is ignored.
                contact?.also { switchDetailsToContact(it) }
            }
        }
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult2.
         */
        const val CONTACTS_PERMISSION_REQUEST = 1

        const val KEY_SAVED_SCROLL_POSITION = "scroll_position"
        const val KEY_SAVED_SEARCH = "searchQuery"

        /**
         * Readable from anywhere, but only this file can assign it.
         */
        var persistentState: PersistentState? = null
            private set

        fun newInstance(): ContactListFragment {
            return ContactListFragment()
        }
    }
}
