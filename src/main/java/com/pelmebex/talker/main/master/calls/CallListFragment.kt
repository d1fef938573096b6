/*
 * Shows the user's call history in four tabs (all, missed, records, voicemail), and lets them
 * search it by text and by date period. Each tab has a CallsList that swaps its RecyclerView
 * between a persistent full-history adapter and a search adapter built from a CallsHistoryFilter.
 * Query and period changes go through updateSearch, which is debounced by searchQueryTask. That
 * task finds extra matching numbers off the UI thread and then applies the filter back on the UI
 * thread, dropping the result if the search changed in the meantime. Lifecycle and visibility
 * callbacks start and stop a connection-quality ping and a one-minute refresh timer, and reset the
 * missed-calls counter. Two bottom-sheet dialogs pick the tab (by relaunching MainActivity) and
 * the period (returned through a fragment result).
 */
package com.pelmebex.talker.main.master.calls

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ImageSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.NavigationItem
import com.pelmebex.talker.main.details.call.CallQualityFragment
import com.pelmebex.talker.main.details.videocalls.VideoCallInChatDialog
import com.pelmebex.talker.main.master.calls.RecentCallMenu.MenuItemType
import com.pelmebex.talker.main.master.calls.adapters.CallsListAdapter
import com.pelmebex.talker.main.master.contacts.device.createDeviceContact
import com.pelmebex.talker.main.master.contacts.device.createSharedContact
import com.pelmebex.talker.main.master.contacts.device.createVpbxContact
import com.pelmebex.talker.pick.ContactBookPickDialog
import com.pelmebex.talker.pick.ContactBookUtils
import com.pelmebex.talker.settings.details.getChatIdByPhoneNumber
import com.pelmebex.talker.settings.details.openChatForSms
import ellevio.config
import ellevio.api.mySipAccount
import ellevio.classes.ConnectionQuality
import ellevio.mango.AddressBook.AB
import ellevio.mango.Calls.MangoCalls
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallMessage
import ellevio.messenger.Calling
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsHistoryFilter.Period
import ellevio.messenger.CallsRepository
import ellevio.messenger.Chatting
import ellevio.messenger.Profile
import ellevio.messenger.RosterStorage
import ellevio.messenger.Statistics
import ellevio.messenger.TransientMetric
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.VcardStorage
import ellevio.singletons.Clock
import ellevio.singletons.Metrica
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.ui.dialogs.DateTimeMaterialPicker
import ellevio.ui.dialogs.SendReportActivity
import ellevio.ui.elements.BaseTabbedFragment
import ellevio.ui.elements.Toolbar
import ellevio.ui.helpers.textColor
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.SpacingItemDecoration
import ellevio.utils.appendImageSpan
import ellevio.utils.async
import ellevio.utils.colorById
import ellevio.utils.isPhoneNumber
import ellevio.utils.postDebounced
import ellevio.utils.saveScrollPosition
import ellevio.utils.scrollToPosition
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.showWhenResumed
import ellevio.utils.uiHandler
import ellevio.utils.uiThread
import uy.kohesive.injekt.injekt
import uy.kohesive.injekt.api.get

/**
 * Acts as the listener for the recent-call context menu, for the host's search callbacks, and for
 * the contact-book picker, so those flows all report back to this fragment.
 */
class CallListFragment : BaseTabbedFragment(),
    RecentCallMenu.Listener,
    Searchable,
    ContactBookPickDialog.Listener {
    /**
     * Serves both as the data source handed to every CallsListAdapter and for single-message
     * lookups by id in onJoinToConference and onCallDetailsClick.
     */
    private val callsHistory: CallsRepository.MediatorRepository = injekt.get()
    private val missedRepository: CallsRepository.MissedRepository = injekt.get()
    private val quality: ConnectionQuality = injekt.get()
    private val mangoCallApi: MangoCalls = injekt.get()
    internal val aggregatedBook: AggregatedBook = injekt.get()
    private val profile: Profile = injekt.get()
    private val deviceStorage: UserDeviceStorage = injekt.get()
    private val stats: Statistics = injekt.get()

    /**
     * The hosting activity is reached through `activity as? Delegate`, so if the activity does not
     * implement this, dial and details taps do nothing.
     */
    interface Delegate {
        fun showDial()
        fun showCallDetails(call: CallItem)
    }

    /**
     * Both views are looked up again on every access through rootView!!, so touching them before
     * the view exists or after it is destroyed throws; this is why setHasDialpadFab checks `view
     * != null` first.
     */
    private val fab: FloatingActionButton get() = rootView!!.findViewById(R.id.fab)
    private val blockingOverlay: View get() = rootView!!.findViewById(R.id.blockingOverlay)

    private var qualityMenuItem: MenuItem? = null
    private var qualityFragment: CallQualityFragment? = null

    /**
     * One controller per CallListType. CallListType has exactly these four values, because the
     * `when` expression in PickFilterDialog covers them without an else, so every type has an
     * entry here.
     */
    private val tabLists: Map<CallListType, CallsList> = mapOf(
        CallListType.ANY to CallsList(CallListType.ANY, R.string.recent_calls_all_empty),
        CallListType.MISSED to CallsList(CallListType.MISSED, R.string.recent_calls_missed_empty),
        CallListType.RECORDS to CallsList(CallListType.RECORDS, R.string.recent_calls_record_empty),
        CallListType.VOICEMAIL to CallsList(CallListType.VOICEMAIL, R.string.recent_calls_voice_mail_empty)
    )

    override val contentLayoutId: Int = R.layout.fragment_recent_calls

    /**
     * The order must match the index mapping used in configureToolbar and selectTab (0 = ANY … 3 =
     * VOICEMAIL). Every tab inflates the same layout, and tabs are told apart only by their name
     * resource id.
     */
    override val tabItems: List<Tab> = listOf(
        Tab(CallListType.ANY.textResId, R.layout.view_recent_calls_all),
        Tab(CallListType.MISSED.textResId, R.layout.view_recent_calls_all),
        Tab(CallListType.RECORDS.textResId, R.layout.view_recent_calls_all),
        Tab(CallListType.VOICEMAIL.textResId, R.layout.view_recent_calls_all)
    )

    /**
     * Writes the selected tab index and the FAB flag into the fragment arguments, so newInstance
     * can configure a fragment before it is attached.
     */
    fun withArguments(
        usePrimaryColorTabs: Boolean,
        hasTabbarShadow: Boolean,
        hasDialpadFab: Boolean,
        selectedTab: Int
    ): CallListFragment {
        super.withArguments(usePrimaryColorTabs, hasTabbarShadow)
        // Reuses any bundle already set, so values stored by super.withArguments are kept instead
        // of being replaced by a fresh bundle.
        val args = arguments ?: Bundle().also { arguments = it }
        args.putInt("opt1", selectedTab)
        args.putBoolean(ARG_HAS_DIALPAD_FAB, hasDialpadFab)
        return this
    }

    /**
     * Tints the overlay with a color resource id and makes it visible over the list.
     */
    private fun showBlockingOverlay(color: Int) {
        blockingOverlay.setBackgroundColor(blockingOverlay.colorById(color))
        blockingOverlay.visibility = View.VISIBLE
    }

    private fun hideBlockingOverlay() {
        blockingOverlay.visibility = View.GONE
    }

    /**
     * Builds the title from the selected tab's name, then a space, then a drop-down arrow drawn as
     * an ImageSpan aligned to the text baseline.
     */
    private fun updateTitle(mainToolbar: Toolbar) {
        val sp = SpannableStringBuilder(mainToolbar.context.getString(selectedTabItem.nameId))
            .append(" ")
            .appendImageSpan(ImageSpan(mainToolbar.context, R.drawable.drop_down_arrow, ImageSpan.ALIGN_BASELINE))

        mainToolbar.title = sp
    }

    override fun configureToolbar(
        host: NavigationHost
    ) {
        super.configureMainToolbar(host)

        ViewCompat.setElevation(host.mainToolbar, 0f)
        updateTitle(host.mainToolbar)

        // Tapping the title opens the tab picker with the current tab marked. Any index outside
        // 0..3 returns early and shows nothing.
        host.mainToolbar.titleView()?.setOnClickListener {
            val fullscreenDialog = PickFilterDialog.new(
                when (selectedTabIndex) {
                    0 -> CallListType.ANY
                    1 -> CallListType.MISSED
                    2 -> CallListType.RECORDS
                    3 -> CallListType.VOICEMAIL
                    else -> return@setOnClickListener
                }
            )

            val hostActivity = host.activity
            // Shown through the host activity's fragment manager once it is resumed, tagged with
            // the dialog class name.
            fullscreenDialog.showWhenResumed(
                hostActivity.lifecycle,
                hostActivity.supportFragmentManager,
                fullscreenDialog.javaClass.name
            )
        }
    }

    /**
     * Mirrors onPause and onResume for when the fragment is hidden or shown by a fragment
     * transaction: hiding resets the missed counter and stops the ping, and showing starts the
     * ping again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            resetMissedCallsCount()
        }

        if (hidden) {
            stopRecentCallsPing()
        } else {
            startRecentCallsPing()
        }
    }

    /**
     * The repository callback may deliver null. Only a non-null value is passed on to Calling.
     */
    private fun resetMissedCallsCount() {
        // Сбрасываем счетчик пропущенных
        missedRepository.resetMissedCallsCount {
            it?.let {
                injekt.get<Calling>().resetMissedCallsCount(it)
            }
        }
    }

    /**
     * Returns true only when the recent-calls quality scope is active and a quality fragment
     * exists to hide it, so callers can tell whether a panel was actually closed.
     */
    fun hideQuality(): Boolean {
        return if (QUALITY_SCOPE in CallQualityFragment.activeScopes) {
            qualityFragment?.hideQuality(QUALITY_SCOPE)
            qualityFragment != null
        } else {
            false
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_call_list, menu)

        qualityMenuItem = menu.findItem(R.id.action_quality)
        // Uses the same global last-view and last-click state as setOnClickOnceListener. A second
        // tap on this item within ONCE_CLICK_TIMEOUT is ignored, but a click on any other view in
        // between updates the stored identity and lets the next tap through.
        qualityMenuItem?.setOnMenuItemClickListener {
            // Ignore a repeated click on the same item within the click-once timeout
            val identityHashCode = System.identityHashCode(it)
            if (setOnClickOnceListener_lastView == identityHashCode &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
            ) {
                return@setOnMenuItemClickListener false
            }
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

            // Toggles the quality panel according to whether its scope is currently active.
            if (QUALITY_SCOPE in CallQualityFragment.activeScopes) {
                qualityFragment?.hideQuality(QUALITY_SCOPE)
            } else {
                qualityFragment?.showQuality(QUALITY_SCOPE)
            }

            true
        }

        // Visible only when the server toggle is on and search is closed; currentSearchQuery is
        // null only while search is closed. The icon is set right away from the latest ping stat,
        // and shows the bad-quality icon when there is no stat yet.
        qualityMenuItem?.isVisible = config.serverToggles.showPingQuality && currentSearchQuery == null
        updateQuality(quality.getConnectionQuality().lastOrNull())

        // The `!!` requires menu_call_list to contain action_filter. The same once-click guard as
        // the quality item applies before the period picker opens.
        menu.findItem(R.id.action_filter)!!.setOnMenuItemClickListener {
            // Ignore a repeated click on the same item within the click-once timeout
            val identityHashCode = System.identityHashCode(it)
            if (setOnClickOnceListener_lastView == identityHashCode &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
            ) {
                return@setOnMenuItemClickListener false
            }
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

            selectPeriod()
            return@setOnMenuItemClickListener true
        }
    }

    /**
     * Maps each quality kind to a menu icon. A null stat, or any kind other than the three listed,
     * shows the bad-connection icon.
     */
    private fun updateQuality(quality: ConnectionQuality.PingStat?) {
        val icon = when (quality?.getQualityKind()) {
            ConnectionQuality.QualityKind.EXCELLENT -> R.drawable.icon_menu_connection_excellent
            ConnectionQuality.QualityKind.GOOD -> R.drawable.icon_menu_connection_good
            ConnectionQuality.QualityKind.AVERAGE -> R.drawable.icon_menu_connection_average
            else -> R.drawable.icon_menu_connection_bad
        }

        qualityMenuItem?.setIcon(icon)
    }

    /**
     * Only ping statistics update the UI. Connection-state changes and per-call stats are ignored
     * here.
     */
    private val qualityListener = object : ConnectionQuality.Listener {
        override fun onConnectionStateChanged(connected: Boolean) {
        }

        override fun onQualityUpdated(stat: ConnectionQuality.PingStat) {
            updateQuality(stat)
        }

        override fun onQualityUpdated(callId: String, stat: ConnectionQuality.CallStat) {
        }
    }

    /**
     * Does nothing when the ping toggle is off. The stop path below runs unconditionally, and
     * removing a listener that was never added is part of that path.
     */
    private fun startRecentCallsPing() {
        if (!config.serverToggles.showPingQuality) {
            return
        }

        quality.addListener(qualityListener)
        quality.startPing(QUALITY_SCOPE)
    }

    private fun stopRecentCallsPing() {
        quality.stopPing(QUALITY_SCOPE)
        quality.removeListener(qualityListener)
    }

    /**
     * Scroll positions of all four lists are saved before pausing, so cancelSearch can restore
     * them. The missed counter is reset here only while visible, because onHiddenChanged already
     * resets it when the fragment is hidden.
     */
    override fun onPause() {
        tabLists.forEach { it.value.saveState() }

        super.onPause()

        // Removes the pending run of updateTimerTask, which is posted on the FAB's handler, so the
        // minute refresh stops while paused.
        fab.removeCallbacks(updateTimerTask) // Cancel timer updates

        if (!isHidden) {
            resetMissedCallsCount()
        }

        stopRecentCallsPing()
    }

    /**
     * Reopens the quality panel if its scope is still active and the toggle allows it.
     */
    override fun onResume() {
        if (config.serverToggles.showPingQuality &&
            QUALITY_SCOPE in CallQualityFragment.activeScopes) {
            qualityFragment?.showQuality(QUALITY_SCOPE)
        }

        // Posting without a delay makes the first refresh run at once; the task then reposts
        // itself every minute.
        fab.post(updateTimerTask) // Start timer updates

        super.onResume()

        startRecentCallsPing()
    }

    /**
     * The cast is not nullable, so the layout must contain a CallQualityFragment at
     * R.id.callQuality or view creation throws. Tapping the overlay asks the context, if it
     * implements SearchableCancellation, to cancel the search.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showTabs(false)

        qualityFragment = childFragmentManager.findFragmentById(R.id.callQuality) as CallQualityFragment

        blockingOverlay.setOnClickListener {
            (context as? SearchableCancellation)?.onSearchCancelled()
        }

        fab.setOnClickListener {
            (activity as? Delegate)?.showDial()
        }

        configureDialpadFab()
    }

    /**
     * Detaches every tab so each persistent adapter is destroyed and no RecyclerView reference
     * outlives the view; attach rebuilds them on the next tab change.
     */
    override fun onDestroyView() {
        tabLists.forEach { it.value.detach() }
        super.onDestroyView()
    }

    /**
     * Reads the flag saved by withArguments or setHasDialpadFab; a missing key reads as false and
     * hides the FAB.
     */
    private fun configureDialpadFab() {
        val args = arguments ?: Bundle().also { arguments = it }
        if (args.getBoolean(ARG_HAS_DIALPAD_FAB)) {
            fab.show()
        } else {
            fab.hide()
        }
    }

    /**
     * Binds the newly selected tab's list, so each list is attached lazily when its tab is shown.
     * The title is refreshed in a post on tabLayout, and only when the host is a
     * MasterDetailsActivity.
     */
    override fun onTabChanged() {
        super.onTabChanged()

        getCurrentCallsList().attach()

        tabLayout.post {
            val activity = activity as? MasterDetailsActivity ?: return@post
            updateTitle(activity.mainToolbar)
        }
    }

    /**
     * The flag is stored in the arguments so it survives view recreation and onSearchClose can
     * restore it. The FAB itself is changed only while a view exists.
     */
    fun setHasDialpadFab(hasDialpadFab: Boolean) {
        val args = arguments ?: Bundle().also { arguments = it }
        args.putBoolean(ARG_HAS_DIALPAD_FAB, hasDialpadFab)

        if (view != null) {
            if (hasDialpadFab) {
                fab.show()
            } else {
                fab.hide()
            }
        }
    }

    /**
     * The number is kept until the picker calls back one of the onCreate*Contact methods.
     */
    override fun onRecentCallCreateNewContact(number: String) {
        selectedNumber = number
        ContactBookPickDialog.show(this)
    }

    override fun onRecentCallAddToExistingContact(number: String) {
        ContactBookUtils.onRecentCallAddToExistingContact(this, number)
    }

    /**
     * Resolves a chat id for the formatted number from roster and vCard storage, falling back to
     * an external chat id built from the number.
     */
    override fun onSendSms(number: String) {
        val activity = activity ?: return
        activity.openChatForSms(number) { formattedNumber ->
            val rosterStorage = injekt.get<RosterStorage>()
            val vcardStorage = injekt.get<VcardStorage>()
            val chatting = injekt.get<Chatting>()
            activity.getChatIdByPhoneNumber(formattedNumber, rosterStorage, vcardStorage)
                ?: chatting.numberToExternalChatId(formattedNumber)
        }
    }

    override fun onSendFax(number: String) {
    }

    /**
     * Loads the call message asynchronously. It joins only when it is a CallMessage with a session
     * id and a conference id and the conference is marked joinable; otherwise nothing happens.
     */
    override fun onJoinToConference(msgId: Long) {
        callsHistory.getOne(msgId) {
            val message = it?.message as? CallMessage
            val data = message?.data ?: return@getOne

            if (data.sessionId != null &&
                data.audioConferenceId != null &&
                data.canJoinToConference) {
                mangoCallApi.addCallMember(data.sessionId, data.audioConferenceId.toLong(), mySipAccount)
            }
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        ContactBookUtils.handleActivityResult(requireActivity(), requestCode, resultCode, data)
    }

    /**
     * Shared between onRecentCallCreateNewContact and the three picker callbacks below, which pass
     * an empty string when it is null.
     */
    private var selectedNumber: String? = null

    /**
     * Setting this pushes the value into both adapters of every tab, so a selection shows in
     * whichever list is displayed.
     */
    var selectedCall: Long? = null
        set(value) {
            field = value
            tabLists.forEach { _, list ->
                list.adapter?.selectedCall = value
                list.searchAdapter?.selectedCall = value
            }
        }

    /**
     * Null means search is closed, an empty string means search is open with no text, and any
     * other value is the normalized query.
     */
    internal var currentSearchQuery: String? = null
    /**
     * Starts from callListTimeFilter, and every assignment writes back to it, so the chosen period
     * carries over to later instances of this fragment.
     */
    internal var currentSearchPeriod: Period? = callListTimeFilter
        private set(value) {
            field = value
            callListTimeFilter = field
        }

    /**
     * Opening search closes the quality panel, shades the list with the overlay and hides the FAB.
     * Setting the query to "" marks search as open, which also keeps the quality item hidden on
     * the next menu build.
     */
    override fun onSearchOpen() {
        if (activity == null) return

        hideQuality()

        blockingOverlay.apply {
            setBackgroundColor(blockingOverlay.colorById(R.color.listview_shading))
            visibility = View.VISIBLE
        }

        currentSearchQuery = ""

        fab.hide()
    }

    /**
     * Restores the FAB from the stored argument instead of always showing it.
     */
    override fun onSearchClose() {
        if (activity == null) return

        blockingOverlay.visibility = View.GONE
        currentSearchQuery = null

        val args = arguments ?: Bundle().also { arguments = it }
        setHasDialpadFab(args.getBoolean(ARG_HAS_DIALPAD_FAB))
    }

    override fun onSearchQueryChange(query: String) {
        if (activity == null) return

        updateSearch(query, currentSearchPeriod)
    }

    /**
     * Shades the list while the search field is open but blank. It returns early when the
     * normalized query and the period are both unchanged, unless forceUpdate is set. With neither
     * a query nor a period, any pending search is cancelled and the full list is restored.
     * Otherwise the search runs at once when forced or when the raw query is blank (for example,
     * when only the period changed), and is debounced by SEARCH_DEBOUNCE_INTERVAL when typing.
     * Typing "12" and then "123" within 500 ms runs one search for "123".
     */
    private fun updateSearch(query: String?, period: Period?, forceUpdate: Boolean = false) {
        if (query != null && query.isBlank()) {
            blockingOverlay.apply {
                setBackgroundColor(blockingOverlay.colorById(R.color.listview_shading))
                visibility = View.VISIBLE
            }
        } else {
            blockingOverlay.visibility = View.GONE
        }

        // A null query (search closed) stays null; text is normalized the same way as numbers in
        // the contact filter.
        val searchQuery = query?.let { AggregatedContact.normalizeNumberForFilter(it) }

        if (!forceUpdate &&
            searchQuery == currentSearchQuery &&
            currentSearchPeriod == period) return

        currentSearchQuery = searchQuery
        currentSearchPeriod = period

        val currentCallsList = getCurrentCallsList()

        if (currentSearchQuery.isNullOrBlank() && period == null) {
            uiHandler.removeCallbacks(searchQueryTask)
            currentCallsList.cancelSearch()
        } else {
            val filter = currentCallsList.adapter?.filter
            // Compares against the filter held by the tab's persistent adapter, and schedules work
            // only when it differs.
            if (filter?.query != currentSearchQuery || filter?.period != period) {
                if (forceUpdate || query.isNullOrBlank()) {
                    searchQueryTask.run()
                } else {
                    uiHandler.postDebounced(
                        searchQueryTask,
                        SEARCH_DEBOUNCE_INTERVAL
                    )
                }
            }
        }
    }

    /**
     * Reads the query and period when it runs, not when it was posted, so a debounced run uses the
     * latest input. The contact lookup runs through async and the filter is applied on the UI
     * thread. The result is dropped if the query or period changed while the lookup ran, so a slow
     * earlier search cannot replace a newer one.
     */
    private val searchQueryTask = Runnable {
        val query = currentSearchQuery ?: ""
        val period = currentSearchPeriod

        if (query.isNotBlank() || period != null) {
            async {
                // Extra numbers found by contact text that don't contain the query itself
                val numbers = aggregatedBook.findNumbersByText(query)
                    .filter { !it.contains(query) }
                    .toSet()

                uiThread {
                    if (query == (currentSearchQuery ?: "") && period == currentSearchPeriod) {
                        val currentCallsList = getCurrentCallsList()
                        currentCallsList.applySearch(CallsHistoryFilter(currentCallsList.type, query, numbers, period))
                    }
                }
            }
        }
    }

    /**
     * The three create callbacks come from ContactBookPickDialog after
     * onRecentCallCreateNewContact, and each passes the remembered number or an empty string.
     */
    override fun onCreateVpbxContact(sourceId: AB.SourceId) {
        createVpbxContact(this, sourceId, selectedNumber ?: "")
    }

    override fun onCreateSharedContact() {
        createSharedContact(this, selectedNumber ?: "")
    }

    override fun onCreateDeviceContact() {
        createDeviceContact(this, selectedNumber ?: "")
    }

    /**
     * Controls one tab. The persistent adapter shows the tab's full history and lives until
     * detach. The search adapter is created on the first search and only refiltered after that.
     * The RecyclerView is switched between the two, and the period badge reflects the active
     * filter.
     */
    internal inner class CallsList(
        val type: CallListType,
        val noContentText: Int
    ) : CallsListAdapter.Listener {
        private var recyclerView: RecyclerView? = null
        var adapter: CallsListAdapter? = null
            private set

        /**
         * Every assignment clears the stored network-delay metric, so the delay reported with a
         * search belongs only to that search.
         */
        private var searchStartTimestamp: Long? = null
            set(value) {
                field = value
                stats.putTransientMetric(TransientMetric.CALLS_NETWORK_DELAY, null)
            }
        var searchAdapter: CallsListAdapter? = null
            private set

        /**
         * Saved in onPause and applied once, when the list switches back to the persistent
         * adapter, then cleared.
         */
        private var scrollPosition: RecyclerViewScrollPosition? = null
        private var periodBadge: SearchPeriodBadge? = null

        /**
         * Returns early if the tab view or its list is not found. The layout manager and
         * decoration are set up only when none exists, so reattaching the same RecyclerView does
         * not stack decorations. The current search state then decides which adapter is shown.
         */
        fun attach() {
            val tabView = getTabViewByNameId(type.textResId) ?: return
            val recyclerView = tabView.findViewById<RecyclerView>(R.id.list) ?: return

            val context = requireContext()

            val periodFrame = tabView.findViewById<ViewGroup>(R.id.periodFrame)
            periodBadge = SearchPeriodBadge(periodFrame)

            if (recyclerView.layoutManager == null) {
                recyclerView.apply {
                    setHasFixedSize(false)
                    isNestedScrollingEnabled = false

                    // Lets the layout manager recycle its children when the RecyclerView is
                    // detached from the window.
                    layoutManager = LinearLayoutManager(context).apply {
                        setRecycleChildrenOnDetach(true)
                    }

                    addItemDecoration(SpacingItemDecoration(this.context))
                    itemAnimator = null
                }
            }

            tabView.findViewById<TextView?>(R.id.no_content_text)?.text = context.getString(noContentText)
            tabView.findViewById<View?>(R.id.make_call)?.setOnClickOnceListener {
                (activity as? Delegate)?.showDial()
            }

            // The badge's clear button drops only the period, keeping the text query.
            periodBadge?.apply {
                clearButton?.setOnClickOnceListener {
                    changePeriod(null)
                }
            }

            this.recyclerView = recyclerView

            val searchQuery = currentSearchQuery
            val searchPeriod = currentSearchPeriod

            if (searchQuery.isNullOrBlank() && searchPeriod == null) {
                cancelSearch()
            } else {
                // Forced, because currentSearchQuery and currentSearchPeriod already equal these
                // values and updateSearch would otherwise return before applying them to this tab.
                updateSearch(searchQuery, searchPeriod, true)
            }
        }

        /**
         * Marks the search start time for statistics, builds or refilters the non-persistent
         * adapter, then puts it on the list if it is not already shown.
         */
        fun applySearch(filter: CallsHistoryFilter) {
            periodBadge?.set(filter.period)

            searchStartTimestamp = System.currentTimeMillis()

            if (searchAdapter == null) {
                searchAdapter = CallsListAdapter(
                    filter,
                    this,
                    aggregatedBook,
                    profile,
                    deviceStorage,
                    callsHistory,
                    persistent = false
                ).also {
                    // The search adapter takes the selected call when created. The
                    // selectedCall setter keeps it current afterwards.
                    it.selectedCall = selectedCall
                }
            } else {
                searchAdapter?.filter = filter
            }

            recyclerView?.let {
                if (it.adapter != searchAdapter) {
                    it.adapter = searchAdapter
                }
            }

            searchAdapter?.notifyCallsCountChanged()
        }

        /**
         * Clears the badge and the search timer, creates the persistent adapter on first use with
         * an empty query, no numbers and no period, and puts it back on the list.
         */
        fun cancelSearch() {
            periodBadge?.set(null)

            searchStartTimestamp = null

            if (adapter == null) {
                adapter = CallsListAdapter(
                    CallsHistoryFilter(type, "", setOf(), null),
                    this,
                    aggregatedBook,
                    profile,
                    deviceStorage,
                    callsHistory,
                    persistent = true
                ).also {
                    it.selectedCall = selectedCall
                }
            }

            recyclerView?.let {
                if (it.adapter != adapter) {
                    it.adapter = adapter

                    // The saved position is applied 100 ms after the adapter swap, and is cleared
                    // right away so it is restored only once.
                    scrollPosition?.let { position ->
                        it.postDelayed(
                            { it.scrollToPosition(position) },
                            100
                        )
                    }
                    scrollPosition = null
                }
            }

            adapter?.notifyCallsCountChanged()
        }

        /**
         * Keeps the list's current scroll position for the next return to the persistent adapter.
         */
        fun saveState() {
            recyclerView?.let {
                scrollPosition = it.saveScrollPosition()
            }
        }

        /**
         * The adapter is removed from the RecyclerView before it is destroyed. Both references are
         * cleared so attach and cancelSearch build new ones.
         */
        fun detach() {
            recyclerView?.adapter = null
            recyclerView = null
            adapter?.onDestroy()
            adapter = null
        }

        /**
         * Rebinds every row of the persistent adapter. updateTimerTask calls it once a minute; the
         * search adapter is not refreshed here.
         */
        fun updateOnTimeChange() {
            adapter?.notifyDataSetChanged()
        }

        /**
         * Once the search adapter has finished loading, it reports the elapsed search time with
         * the stored network delay; clearing the timestamp makes that happen once per search.
         * isSearch is true when there is a query or any results. With no query and 0 calls, the
         * empty stub shows and the make-call button appears only on the ANY tab. With query "5"
         * and 0 calls, "not found" shows. With 3 calls, both messages are gone.
         */
        override fun onCallsCountChanged(count: Int) {
            val tabView = getTabViewByNameId(type.textResId) ?: return

            val searchAdapter = searchAdapter
            if (searchAdapter != null && !searchAdapter.isLoading) {
                searchStartTimestamp?.let {
                    val searchTimestamp = System.currentTimeMillis() - it

                    val networkDelay =
                        stats.getTransientMetric(TransientMetric.CALLS_NETWORK_DELAY) as? Long

                    searchStartTimestamp = null

                    stats.reportSearch(Statistics.SearchType.CALLS, searchTimestamp, networkDelay)
                }
            }

            val isSearch = !currentSearchQuery.isNullOrBlank() || count != 0

            tabView.findViewById<View?>(R.id.no_content_stub)?.visibility = if (isSearch) View.GONE else View.VISIBLE
            tabView.findViewById<View?>(R.id.not_found)?.visibility = if (isSearch && count == 0) View.VISIBLE else View.GONE
            tabView.findViewById<View?>(R.id.make_call)?.visibility = if (isSearch || type != CallListType.ANY) View.INVISIBLE else View.VISIBLE
        }

        /**
         * Ignored while detached or hidden. The full CallItem is loaded by message id, and the
         * delegate is called only if it was found.
         */
        override fun onCallDetailsClick(call: CallViewModel, name: String) {
            if (isDetached || isHidden) return
            callsHistory.getOne(call.msgId) {
                if (it != null) {
                    (activity as? Delegate)?.showCallDetails(it)
                }
            }
        }

        /**
         * Joinable video calls join through the in-chat dialog; other video calls open details.
         * For SIP calls, ROOM and CALL entries dial the displayed number, conferences join when
         * allowed, and video types open details.
         */
        override fun onCallClick(call: CallViewModel, name: String) {
            if (isDetached || isHidden) return

            when (call) {
                is VideoCallModel -> {
                    if (call.message.data.canConnect) {
                        Metrica.reportEvent(Metrica.Events.VCS_MAKE_FROM_CALL_HISTORY)
                        VideoCallInChatDialog.joinCall(
                            this@CallListFragment,
                            call.message.data.id.joinUrl,
                            call.message.data.id.sessionId
                        )
                    } else {
                        onCallDetailsClick(call, name)
                    }
                }
                is SipCallModel -> {
                    when (call.callType) {
                        CallMessage.CallType.ROOM -> {
                            // When clir is REMOTE, or the display number is empty, the tap does
                            // nothing.
                            if (call.message.data.clir != CallMessage.Clir.REMOTE) {
                                val name = call.displayNumberP2P
                                if (name.isNotEmpty()) {
                                    CallOptionsDialog.call(this@CallListFragment, name, Metrica.MetricaEvent.CALL_HISTORY)
                                }
                            }
                        }
                        CallMessage.CallType.CALL -> {
                            if (call.message.data.clir != CallMessage.Clir.REMOTE) {
                                val name = call.displayNumberP2P
                                if (name.isNotEmpty()) {
                                    CallOptionsDialog.call(this@CallListFragment, name, Metrica.MetricaEvent.CALL_HISTORY)
                                }
                            }
                        }
                        CallMessage.CallType.CONFERENCE -> {
                            if (call.message.data.canJoinToConference) {
                                onJoinToConference(call.msgId)
                            } else {
                                onCallDetailsClick(call, name)
                            }
                        }
                        CallMessage.CallType.VIDEO_CALL -> {
                            onCallDetailsClick(call, name)
                        }
                        CallMessage.CallType.VIDEO_CONFERENCE -> {
                            onCallDetailsClick(call, name)
                        }
                    }
                }
            }
        }

        /**
         * Video calls get no menu, and presentComplainMenu also shows a menu only for
         * SipCallModel. CALL and VIDEO_CALL use the number as the title, and offer creating or
         * adding a contact only when the name is a phone number. Conferences pass no number, and
         * offer joining only while joinable.
         */
        override fun onCallLongClick(call: CallViewModel, name: String) {
            if (isDetached || isHidden) return

            fun presentComplainMenu(
                name: String,
                number: String,
                params: List<MenuItemType>
            ) {
                if (call is SipCallModel) {
                    val menu = RecentCallMenu.newInstance(
                        call.msgId,
                        name,
                        number,
                        params,
                        SendReportActivity.prepareComplainInfo(call),
                        Metrica.MetricaEvent.CALL_HISTORY
                    )
                    menu.showWhenResumed(lifecycle, childFragmentManager, menu.javaClass.name)
                }
            }

            when (call) {
                is VideoCallModel -> {}
                is SipCallModel -> {
                    when (call.callType) {
                        CallMessage.CallType.ROOM -> {
                            val displayNumber = call.displayNumberP2P

                            presentComplainMenu(
                                name,
                                displayNumber,
                                listOf(
                                    MenuItemType.COMPLAIN,
                                    MenuItemType.COPY,
                                    MenuItemType.DELETE
                                )
                            )
                        }
                        CallMessage.CallType.CALL, CallMessage.CallType.VIDEO_CALL -> {
                            val isNumber = isPhoneNumber(name)
                            val displayNumber = call.displayNumberP2P

                            presentComplainMenu(
                                displayNumber,
                                displayNumber,
                                listOfNotNull(
                                    MenuItemType.CALLBACK,
                                    MenuItemType.GSM_CALL,
                                    if (isNumber) MenuItemType.CREATE_CONTACT else null,
                                    if (isNumber) MenuItemType.ADD_TO_CONTACT else null,
                                    MenuItemType.COMPLAIN,
                                    MenuItemType.COPY,
                                    MenuItemType.DELETE
                                )
                            )
                        }
                        CallMessage.CallType.CONFERENCE -> {
                            presentComplainMenu(
                                name,
                                "",
                                listOfNotNull(
                                    if (call.message.data.canJoinToConference) MenuItemType.JOIN_CONFERENCE else null,
                                    MenuItemType.COMPLAIN,
                                    MenuItemType.DELETE
                                )
                            )
                        }
                        CallMessage.CallType.VIDEO_CONFERENCE -> {
                            presentComplainMenu(
                                name,
                                "",
                                listOf(
                                    MenuItemType.COMPLAIN,
                                    MenuItemType.DELETE
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same index order as tabItems.
     */
    fun selectTab(selected: CallListType) {
        when (selected) {
            CallListType.ANY -> selectTab(0, true)
            CallListType.MISSED -> selectTab(1, true)
            CallListType.RECORDS -> selectTab(2, true)
            CallListType.VOICEMAIL -> selectTab(3, true)
        }
    }

    /**
     * Opens the period picker preset to the current period. A picked period is applied through
     * changePeriod, keeping the text query.
     */
    private fun selectPeriod() {
        PickPeriodDialog.showWithClassTagChild(this, currentSearchPeriod) {
            changePeriod(it)
        }
    }

    /**
     * Keeps the current query. Null clears the period, and the full list returns if the query is
     * also empty.
     */
    fun changePeriod(period: CallsHistoryFilter.Period?) {
        updateSearch(currentSearchQuery, period)
    }

    /**
     * Finds the type whose name resource matches the selected tab, falling back to ANY. The map
     * holds all four types, so the `!!` never fails.
     */
    internal fun getCurrentCallsList(): CallsList =
        tabLists[CallListType.values().firstOrNull { it.textResId == selectedTabItem.nameId } ?: CallListType.ANY]!!

    /**
     * Picking a type does not call back into the fragment. It starts MainActivity on the
     * recent-calls item with the chosen type's name resource id, then dismisses itself. The
     * current type arrives as that resource id, and its row is marked by tinting its text with the
     * accent color and showing its image.
     */
    class PickFilterDialog : BottomSheetDialogFragment() {
        companion object {
            private const val ARG_SELECTED = "arg1"

            fun new(selected: CallListType) = PickFilterDialog().apply {
                arguments = bundleOf(ARG_SELECTED to selected.textResId)
            }
        }

        @Suppress("DEPRECATION")
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)

            val view = layoutInflater.inflate(R.layout.calllist_type_dialog, null)

            val all = view.findViewById<ViewGroup>(R.id.all)
            val missed = view.findViewById<ViewGroup>(R.id.missed)
            val records = view.findViewById<ViewGroup>(R.id.records)
            val voiceMail = view.findViewById<ViewGroup>(R.id.voiceMail)

            all.setOnClickOnceListener { onClick(CallListType.ANY) }
            missed.setOnClickOnceListener { onClick(CallListType.MISSED) }
            records.setOnClickOnceListener { onClick(CallListType.RECORDS) }
            voiceMail.setOnClickOnceListener { onClick(CallListType.VOICEMAIL) }

            // Null only when there are no arguments. A missing key inside existing arguments reads
            // as 0.
            val selected = arguments?.getInt(ARG_SELECTED)

            for (callType in CallListType.values()) {
                val textResId = callType.textResId

                if (selected != null && textResId == selected) {
                    val callFilter = when (callType) {
                        CallListType.ANY -> all
                        CallListType.MISSED -> missed
                        CallListType.RECORDS -> records
                        CallListType.VOICEMAIL -> voiceMail
                    }

                    for (callFilterChild in callFilter.children) {
                        when (callFilterChild) {
                            is TextView -> {
                                callFilterChild.textColor =
                                    ContextCompat.getColor(callFilterChild.context, R.color.accent)
                            }
                            is ImageView -> callFilterChild.visibility = View.VISIBLE
                        }
                    }
                }
            }

            dialog.setContentView(view)
            return dialog
        }

        private fun onClick(selected: CallListType) {
            val context = requireContext()

            startActivity(
                MainActivity.intent(
                    context,
                    NavigationItem.NAVIGATION_RECENT_CALLS,
                    selected.textResId
                )
            )

            dismiss()
        }

        override fun getTheme() = R.style.AppNew_BottomSheetDialog
    }

    /**
     * Returns the chosen period as a fragment result. PERIOD serves as both the result key and the
     * bundle key.
     */
    class PickPeriodDialog : BottomSheetDialogFragment() {
        companion object {
            private val PERIOD = PickPeriodDialog::class.java.simpleName

            /**
             * The result listener is registered on the child fragment manager of `inside`, with
             * `inside` as its lifecycle owner, and the dialog is shown in that same manager. The
             * dialog's setFragmentResult goes through its parent manager, which is that child
             * manager, so the result reaches this listener.
             */
            fun showWithClassTagChild(
                inside: Fragment,
                period: Period?,
                listener: (Period) -> Unit
            ) {
                // Reads the period with the typed getSerializable from TIRAMISU on, and the
                // untyped one before. A missing or non-Period value is ignored, so the listener
                // never receives null.
                fun onSelected(bundle: Bundle) {
                    @Suppress("DEPRECATION", "UNCHECKED_CAST")
                    val period = when {
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> bundle.getSerializable(PERIOD) as? Period
                        else -> bundle.getSerializable(PERIOD, Period::class.java)
                    }

                    period?.let(listener)
                }

                inside.childFragmentManager.setFragmentResultListener(PERIOD, inside) { _, result -> onSelected(result) }

                val dialog = PickPeriodDialog().apply {
                    arguments = Bundle().apply { putSerializable(PERIOD, period) }
                }
                dialog.showWhenResumed(
                    inside.lifecycle,
                    inside.childFragmentManager,
                    dialog.javaClass.name
                )
            }
        }

        /**
         * Filled from the arguments in onCreateDialog and used to prefill the custom range picker.
         */
        private var currentPeriod: Period? = null

        @Suppress("DEPRECATION")
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)

            currentPeriod = arguments?.let {
                when {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> it.getSerializable(PERIOD) as? Period
                    else -> it.getSerializable(PERIOD, Period::class.java)
                }
            }

            val view = layoutInflater.inflate(R.layout.calllist_period_dialog, null)

            val dayView = view.findViewById<TextView>(R.id.period_day)
            val weekView = view.findViewById<TextView>(R.id.period_week)
            val monthView = view.findViewById<TextView>(R.id.period_month)
            val customView = view.findViewById<TextView>(R.id.period_custom)

            // Quick picks cover the last 1, 7 or 30 days, counting today.
            dayView.setOnClickOnceListener { didSelect(1) }
            weekView.setOnClickOnceListener { didSelect(7) }
            monthView.setOnClickOnceListener { didSelect(30) }
            customView.setOnClickOnceListener { choosePeriod() }

            dialog.setContentView(view)
            return dialog
        }

        /**
         * Builds the range from the start of the day (days − 1) days ago up to the end of today,
         * in UTC. For days = 7 that is six full previous days plus today. The result is posted and
         * the dialog dismissed.
         */
        private fun didSelect(days: Int) {
            val timestamp = Clock.utc()

            val period = Period(
                Clock.startOfTheDayUtc(timestamp) - (days - 1) * DateUtils.DAY_IN_MILLIS,
                Clock.endOfTheDayUtc(timestamp)
            )

            val resultKey = PERIOD
            setFragmentResult(resultKey, bundleOf(PERIOD to period))

            dismiss()
        }

        private fun didSelect(period: Period) {
            val resultKey = PERIOD
            setFragmentResult(resultKey, bundleOf(PERIOD to period))

            dismiss()
        }

        /**
         * The picker works in local time, defaulting to today when there is no current period. The
         * chosen dates are widened to whole local days, then converted back to UTC before being
         * returned.
         */
        private fun choosePeriod() {
            val timestamp = Clock.utc()

            val from = Clock.utcToLocal(currentPeriod?.from ?: Clock.startOfTheDayUtc(timestamp))
            val to = Clock.utcToLocal(currentPeriod?.to ?: Clock.endOfTheDayUtc(timestamp))

            val pickTimestampPeriod = DateTimeMaterialPicker.pickDatePeriod(from, to) { fromTimestamp, toTimestamp ->
                didSelect(
                    Period(
                        Clock.localToUtc(Clock.startOfTheDay(fromTimestamp)),
                        Clock.localToUtc(Clock.endOfTheDay(toTimestamp))
                    )
                )
            }

            pickTimestampPeriod.show(childFragmentManager, "pickDate")
        }

        override fun getTheme() = R.style.AppNew_BottomSheetDialog
    }

    /**
     * Holds the argument key, the ping scope shared by every quality call, and the search debounce
     * delay.
     */
    companion object {
        private const val ARG_HAS_DIALPAD_FAB = "hasdpf"

        private val QUALITY_SCOPE = ConnectionQuality.Scope.PING_SCOPE_RECENT_CALLS
        /**
         * Delay in milliseconds before a typed query is searched.
         */
        private const val SEARCH_DEBOUNCE_INTERVAL = 500L

        fun newInstance(
            usePrimaryColorTabs: Boolean,
            hasTabbarShadow: Boolean,
            hasDialpadFab: Boolean,
            selectedTab: Int
        ): CallListFragment {
            val frag = CallListFragment()
            frag.withArguments(
                usePrimaryColorTabs,
                hasTabbarShadow,
                hasDialpadFab,
                selectedTab
            )
            return frag
        }
    }

    /**
     * Reposts itself on the FAB's handler every 60 000 ms. onPause removes it and onResume starts
     * it again, so it runs only while the fragment is resumed.
     */
    private val updateTimerTask: Runnable = object : Runnable {
        override fun run() {
            getCurrentCallsList().updateOnTimeChange()

            fab.postDelayed(this, 1 * 60 * 1000L)
        }
    }
}
