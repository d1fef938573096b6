/*
 * Shows the details of one video session: its topic, time and duration, the join link and button,
 * an optional chat row, its recordings and its participants, each as a card sheet in a single
 * RecyclerView adapter. The session arrives as JSON in the fragment arguments, and newer copies
 * come from the calls repository, either through its listener or through a refetch on resume.
 * Every update goes through onMessageUpdated, which runs reloadData at once on the first load and
 * otherwise debounces it by 300 ms. reloadData rewrites each sheet by position, so existing rows
 * are rebound rather than replaced. Taps in every row come back to the one adapter listener as
 * Action codes, and recording rows watch VideoCallRecords only while they are attached.
 */
package com.pelmebex.talker.main.details.session

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.ContextMenu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentContactViewBinding
import com.pelmebex.talker.databinding.ItemCardsheetVideocallRecordBinding
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.call.VideoCallRecordPlayer
import com.pelmebex.talker.main.details.videocalls.VideoCallInChatDialog
import com.pelmebex.talker.main.master.calls.VideoCallModel
import com.pelmebex.talker.main.master.calls.toViewModel
import com.pelmebex.talker.pick.ContactBookUtils
import java.lang.reflect.Constructor
import ellevio.api.myAccount
import ellevio.classes.TaskState
import ellevio.config.BuildType
import ellevio.errors.uiString
import ellevio.mango.Threads.Threads
import ellevio.mango.vkcalls.VideoCallRecords
import ellevio.mango.vkcalls.VideoCalls
import ellevio.mango.vkcalls.VksAccount.Type.GUEST
import ellevio.mango.vkcalls.VksAccount.Type.USER
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatStorage
import ellevio.messenger.FullName
import ellevio.messenger.Message
import ellevio.messenger.Profile
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import ellevio.messenger.VideoSessionMessage
import ellevio.messenger.VideoSessionMessage.CalculatedInfo.MemberState.INVITED
import ellevio.messenger.VideoSessionMessage.CalculatedInfo.MemberState.NOT_ATTENDED
import ellevio.messenger.VideoSessionMessage.CalculatedInfo.MemberState.OFFLINE
import ellevio.messenger.VideoSessionMessage.CalculatedInfo.MemberState.ONLINE
import ellevio.messenger.VideoSessionMessage.CalculatedInfo.MemberState.UNKNOWN
import ellevio.messenger.asAvatarType
import ellevio.messenger.countNotNull
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetAdapter.Listener
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.adapters.GenericCardSheetItem
import ellevio.ui.adapters.addIfNew
import ellevio.ui.adapters.addIfNewOrRemoveIfEmpty
import ellevio.ui.adapters.cardsheet
import ellevio.ui.adapters.nameValueItem
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.elements.ThemedOperationButton
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.TAG
import ellevio.utils.appendWithSeparator
import ellevio.utils.copyLinkToClipboard
import ellevio.utils.getColorValue
import ellevio.utils.getStringValue
import ellevio.utils.nameTag
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setNavigationAsBack
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.setOnClickOnceShortListener
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.toColoredText
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Build instances through newInstance with arguments from newBundle; without a parseable message
 * the screen closes itself on the first view creation.
 */
class VideoSessionDetailsFragment : NavigationFragment() {
    /**
     * Set in onViewCreated and cleared in onDestroyView. onMessageUpdated returns early while this
     * is null, so repository updates that arrive with no view are dropped.
     */
    private var fragmentView: FragmentContactViewBinding? = null

    /**
     * The session currently shown, or null before the first decode. Only onMessageUpdated assigns
     * it. Its sid is also how the calls listener and updateMessage pick out this session.
     */
    var message: VideoSessionMessage? = null
        private set

    private val vcardStorage: VcardStorage = Injekt.get()
    private val profile: Profile = Injekt.get()
    private val aggregatedBook: AggregatedBook = Injekt.get()
    private val devices: UserDeviceStorage = Injekt.get()

    private val callsRepository: CallsRepository.MediatorRepository = Injekt.get()
    private val videoCalls: VideoCalls = Injekt.get()
    /**
     * This one records object is handed to every RecordItem, and each row registers its own
     * listener on it.
     */
    private val videoCallRecords: VideoCallRecords = videoCalls.callRecords

    /**
     * The single dispatch point for every row's clicks. It does nothing once the message or
     * context is gone, which covers taps that land after the fragment is detached.
     */
    private val sheetAdapter = CardSheetAdapter(object : CardSheetAdapter.Listener {
        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            val message = message ?: return
            val context = context ?: return
            when (action) {
                Action.RECORDING -> {
                    // Only a RecordItem carries the record; the player gets the record id, the
                    // session sid and the record's own start time.
                    if (item !is RecordItem) return
                    VideoCallRecordPlayer.show(context, item.record.id, message.sid, item.startedAt)
                }

                Action.MESSAGE -> {
                    // A null or empty chat account makes the tap a no-op. A chat already in local
                    // storage opens at once. Otherwise the chat is fetched first and opened only
                    // if the callback returns one; a fetch error is logged and nothing opens.
                    val chatId = message.data.chatAccount?.takeIfNotEmpty() ?: return
                    if (chatStorage.get(chatId) != null) {
                        MainActivity.openVksChat(context, chatId)
                    } else {
                        threads.getThread(chatId) { chat, error ->
                            error?.let { Log.e(this@VideoSessionDetailsFragment.TAG, it) }
                            if (chat != null) MainActivity.openVksChat(context, chatId)
                        }
                    }
                }

                Action.JOIN, Action.CONFERENCE -> {
                    // A tap on the join button passes the session id, so that session is joined. A
                    // tap on the header (CONFERENCE) passes null. If some stored chat has this
                    // join URL as its vksLink, the chat-bound overload of joinCall is used
                    // instead.
                    val sessionId = if (action == Action.JOIN) message.data.id.sessionId else null
                    Metrica.reportEvent(Metrica.Events.VCS_MAKE_FROM_CALL_HISTORY)
                    val chat = chatStorage.items().values.firstOrNull { it.vksLink == message.data.id.joinUrl }
                    if (chat != null) {
                        VideoCallInChatDialog.joinCall(this@VideoSessionDetailsFragment, chat.chatId, message.data.id.joinUrl, sessionId)
                    } else {
                        VideoCallInChatDialog.joinCall(this@VideoSessionDetailsFragment, message.data.id.joinUrl, sessionId)
                    }
                }

                Action.LINK -> {
                    val url = message.data.id.joinUrl
                    // A blank join URL makes the link, copy and share actions no-ops.
                    if (url.isNotBlank()) openUrlWithBrowser(context, url)
                }

                Action.COPY_LINK -> {
                    val link = message.data.id.joinUrl
                    if (link.isNotBlank()) context.copyLinkToClipboard(link, link)
                }

                Action.SHARE_LINK -> {
                    val url = message.data.id.joinUrl
                    if (url.isNotBlank()) {
                        // Sends the URL as plain text through the system chooser, titled with the
                        // share string.
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, url)
                        startActivity(Intent.createChooser(intent, context.getString(R.string.action_share)))
                    }
                }
            }
        }

        override fun onCardSheetGetContextMenu(sheet: CardSheet, item: CardSheetItem, menu: ContextMenu): Boolean {
            return true
        }
    })

    /**
     * Kept as a single instance so that removeCallbacks in onMessageUpdated can cancel a reload
     * that is already posted.
     */
    private val reloadTask = Runnable { reloadData() }

    /**
     * Unlike the fields above, these two are looked up from Injekt on every access instead of once
     * at construction.
     */
    private val threads: Threads get() = Injekt.get()
    private val chatStorage: ChatStorage get() = Injekt.get()
    /**
     * A snapshot of the profile permissions taken in onCreate. checkUserPermissionsChanged
     * compares them with the live values to decide whether to rebuild. reloadData reads
     * vksChatAccess to gate the chat sheet.
     */
    private var canListenCallRecords = false
    private var vksChatAccess = false

    companion object {
        private const val INTENT_MESSAGE = "message"

        /**
         * Stores the message as JSON under INTENT_MESSAGE; onViewCreated parses it back with
         * Message.fromJson.
         */
        fun newBundle(message: VideoSessionMessage): Bundle {
            val bundle = Bundle()
            bundle.putString(INTENT_MESSAGE, message.toJson())
            return bundle
        }

        fun newInstance(bundle: Bundle?): VideoSessionDetailsFragment {
            return VideoSessionDetailsFragment().also { it.arguments = bundle }
        }
    }

    /**
     * Both listeners are added here and removed in onDestroy. They therefore stay active while the
     * view is destroyed, and onMessageUpdated then ignores what they deliver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profile.addListener(profileListener)
        callsRepository.getPersistent(CallListType.ANY).addListener(callsListener)
        canListenCallRecords = profile.permissions.callRecordsListen
        vksChatAccess = profile.permissions.vksChatAccess
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentView = FragmentContactViewBinding.bind(view).apply {
            list.layoutManager = LinearLayoutManager(list.context).apply {
                // Item animations are turned off, so the in-place updates that reloadData makes
                // every few hundred milliseconds do not flicker.
                setRecycleChildrenOnDetach(true)
            }
            list.itemAnimator = null
            list.setCardSheetAdapter(sheetAdapter)
            list.adjustSystemInsets(paddingBottom = true)
        }

        // A missing argument is parsed as an empty string. A parse exception, or a message that is
        // not a VideoSessionMessage, yields null. onMessageUpdated treats null as a reason to
        // close the details pane.
        val message = try {
            Message.fromJson(arguments?.getString(INTENT_MESSAGE) ?: "") as? VideoSessionMessage
        } catch (e: Exception) {
            Log.w(Message::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }

        onMessageUpdated(message)
        // A stored copy without members is fetched again with local history disallowed, so the
        // participants card can be filled in.
        if (message != null && message.data.members.isEmpty()) {
            updateMessage(allowLocalHistory = false)
        }
    }

    /**
     * The binding is dropped before super, so a callback posted in the meantime finds no view and
     * returns.
     */
    override fun onDestroyView() {
        fragmentView = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Refetches the session, allowing local history, each time the screen comes back. It then
        // checks whether permissions changed while the screen was paused.
        updateMessage(allowLocalHistory = true)
        checkUserPermissionsChanged()
    }

    override fun onDestroy() {
        callsRepository.getPersistent(CallListType.ANY).removeListener(callsListener)
        profile.removeListener(profileListener)
        super.onDestroy()
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureDetailsToolbar(host)
        host.detailsToolbar.setNavigationAsBack(host.activity)
        host.detailsToolbar.menu.clear()
        host.detailsToolbar.title = host.activity.getString(R.string.videocall_topic)
    }

    /**
     * Reloads only when at least one flag differs. Both cached flags are updated before reloadData
     * runs, so the chat sheet is decided with the new vksChatAccess.
     */
    private fun checkUserPermissionsChanged() {
        if (canListenCallRecords != profile.permissions.callRecordsListen ||
                vksChatAccess != profile.permissions.vksChatAccess) {
            canListenCallRecords = profile.permissions.callRecordsListen
            vksChatAccess = profile.permissions.vksChatAccess
            reloadData()
        }
    }

    /**
     * Does nothing until a message is known. The callback ignores a null or non-video result, so a
     * failed lookup here leaves the screen as it is, unlike the listener path, which closes it.
     */
    private fun updateMessage(allowLocalHistory: Boolean) {
        val sid = message?.sid ?: return
        callsRepository.getOne(sid, allowLocalHistory) {
            val message = it?.message as? VideoSessionMessage ?: return@getOne
            onMessageUpdated(message)
        }
    }

    /**
     * Passing null closes the details pane. The close is posted to the list, so it runs after the
     * current call returns. isFirstLoad is read before message is overwritten.
     */
    private fun onMessageUpdated(session: VideoSessionMessage?) {
        val views = fragmentView ?: return
        val isFirstLoad = message == null
        message = session
        if (session == null) {
            views.list.post {
                (activity as? MasterDetailsActivity)?.closeDetails()
            }
            return
        }
        // Each update first cancels any pending reload. After the first load, updates at t=0, 100
        // and 250 ms lead to one reload near t=550 ms, and it uses the latest message.
        views.list.removeCallbacks(reloadTask)
        if (isFirstLoad) {
            // first load - run not-delayed task
            reloadTask.run()
        } else {
            views.list.postDelayed(reloadTask, 300L)
        }
    }

    /**
     * Rebuilds every sheet from the current message and the cached permissions. For each sheet,
     * the item at a position is updated if it exists, otherwise one is added, and the sheet is
     * then trimmed to the count written, so RecyclerView rebinds the existing rows.
     */
    private fun reloadData() {
        val message = message ?: return
        val context = context ?: return
        val data = message.data
        // The generic call-list view model supplies the description, duration, start text, the
        // join state and the button text shared by the header, duration and join rows.
        val item = CallItem.fromMessage(message).toViewModel(context, aggregatedBook, devices, profile.deviceId) as VideoCallModel
        // Header layout: the topic row at 0, the description at 1 when non-empty, then the
        // duration row. With no description the sheet holds 2 items; with one it holds 3.
        val headerSheet = sheetAdapter.cardsheet(null, id = DetailSheet.HEADER).updateItems { sheet ->
            if (sheet.items.size > 0) {
                // The header always gets an empty avatar URI and locked set to false, so the
                // avatar shows its default and the lock icon stays hidden.
                sheet.updateItem(0, HeaderItem(sheet, data.topic, item.detailsDescription, "", false))
            } else {
                sheet.addItem(HeaderItem(sheet, data.topic, item.detailsDescription, "", false))
            }
            var index = 1
            data.description?.takeIfNotEmpty()?.let { description ->
                if (index < sheet.items.size) {
                    sheet.updateItem(index, sheet.nameValueItem(description, getString(R.string.group_description_label)))
                } else {
                    sheet.addItem(sheet.nameValueItem(description, getString(R.string.group_description_label)))
                }
                index += 1
            }
            if (index < sheet.items.size) {
                sheet.updateItem(index, DurationItem(sheet, item))
            } else {
                sheet.addItem(DurationItem(sheet, item))
            }
            index += 1
            sheet.trimItems(index)
        }
        sheetAdapter.addIfNew(headerSheet)

        // Always exactly two rows without dividers: the link row with copy and share at 0, then
        // the join button at 1.
        val stateSheet = sheetAdapter.cardsheet(null, hasDividers = false, id = DetailSheet.STATE).updateItems { sheet ->
            if (sheet.items.size > 0) {
                sheet.updateItem(0, UrlItem2(sheet, data.id.joinUrl))
            } else {
                sheet.addItem(UrlItem2(sheet, data.id.joinUrl))
            }
            if (1 < sheet.items.size) {
                sheet.updateItem(1, JoinItem(sheet, item))
            } else {
                sheet.addItem(JoinItem(sheet, item))
            }
            sheet.trimItems(2)
        }
        sheetAdapter.addIfNew(stateSheet)

        // The chat row appears only when there is a chat account, the user has vksChatAccess and
        // the new-UI dev flag is on. In any other case the sheet is emptied to zero items, so a
        // row shown earlier does not linger.
        if (!data.chatAccount.isNullOrEmpty() && vksChatAccess && BuildType.devFeatures.vkVcs.newUI) {
            val chatSheet = sheetAdapter.cardsheet(null, id = DetailSheet.CHAT).updateItems { sheet ->
                if (sheet.items.size > 0) {
                    sheet.updateItem(0, ThreadItem(sheet, data.chatAccount!!))
                } else {
                    sheet.addItem(ThreadItem(sheet, data.chatAccount!!))
                }
                sheet.trimItems(1)
            }
            sheetAdapter.addIfNewOrRemoveIfEmpty(chatSheet)
        } else {
            val chatSheet = sheetAdapter.cardsheet(null, id = DetailSheet.CHAT).updateItems { sheet ->
                sheet.trimItems(0)
            }
            sheetAdapter.addIfNewOrRemoveIfEmpty(chatSheet)
        }

        // The plural title is used for two or more records; zero or one record uses the singular.
        val recordSheet = sheetAdapter.cardsheet(
                getString(if (data.records.size > 1) R.string.call_record_records else R.string.call_record_record),
                id = DetailSheet.RECORD
        ).updateItems { sheet ->
            var index = 0
            data.records.forEach { record ->
                val callEnded = data.endedAt != null
                val duration = if (record.endedAt != null) record.endedAt!! - record.startedAt else null
                if (index < sheet.items.size) {
                    sheet.updateItem(index, RecordItem(sheet, videoCallRecords, callEnded, record, message.sid, record.startedAt, duration))
                } else {
                    sheet.addItem(RecordItem(sheet, videoCallRecords, callEnded, record, message.sid, record.startedAt, duration))
                }
                index += 1
            }
            sheet.trimItems(index)
        }
        sheetAdapter.addIfNewOrRemoveIfEmpty(recordSheet)

        // Members are sorted first by group (own account 0, ONLINE 10, INVITED 20, OFFLINE 30,
        // NOT_ATTENDED and UNKNOWN 100) and then by name. An online guest Bob, your offline self
        // and invited Ann are listed as you, Bob, Ann.
        if (data.members.isNotEmpty()) {
            val membersSheet = sheetAdapter.cardsheet(context.getString(R.string.videocall_participants), id = DetailSheet.MEMBERS).updateItems { sheet ->
                val members = data.members.map { member ->
                    when (member.account.type) {
                        USER -> {
                            val account = member.account.abonentAccount
                            var order = when (member.state) {
                                ONLINE -> 10
                                INVITED -> 20
                                OFFLINE -> 30
                                NOT_ATTENDED, UNKNOWN -> 100
                            }
                            val vcard = vcardStorage.vcardOrNull(account)
                            // Your own row gets the "you" suffix and group 0 whatever its state.
                            // Other users take their vcard display name and fall back to the name
                            // carried in the session.
                            val name = when {
                                account == myAccount -> FullName("${vcard?.displayName} (${context.getString(R.string.group_profile_you)})").also {
                                    // my own profile fixed at top
                                    order = 0
                                }
                                else -> vcard?.displayName ?: FullName(member.name)
                            }
                            MemberInfo(order, member, name, vcard?.avatarUri)
                        }
                        else -> MemberInfo(when (member.state) {
                            ONLINE -> 10
                            INVITED -> 20
                            OFFLINE -> 30
                            NOT_ATTENDED, UNKNOWN -> 100
                        }, member, Vcard.fixGuestName(FullName(member.name)), null)
                    }
                }
                // The name comparison follows the user's first-name or last-name sort setting,
                // read once for each reload.
                val sortByFirstName = settings.sortByFirstName
                members.sortedWith { first, second ->
                    val compare = first.group.compareTo(second.group)
                    if (compare == 0) first.name.compareTo(second.name, sortByFirstName) else compare
                }.forEachIndexed { index, member ->
                    val avatar = when (member.member.account.type) {
                        USER -> vcardStorage.vcard(member.member.account.abonentAccount).type
                        GUEST -> VcardType.GUEST
                        else -> VcardType.UNKNOWN
                    }
                    if (index < sheet.items.size) {
                        sheet.updateItem(index, MemberItem(sheet, member, null, avatar.asAvatarType))
                    } else {
                        sheet.addItem(MemberItem(sheet, member, null, avatar.asAvatarType))
                    }
                }
                // The sorted list has one entry per member, so trimming to the member count drops
                // only the rows of members who left.
                sheet.trimItems(data.members.size)
            }
            sheetAdapter.addIfNew(membersSheet)
        } else {
            // With no members the whole participants card is removed, not just emptied.
            sheetAdapter.removeSheet(DetailSheet.MEMBERS)
        }
    }

    /**
     * Permission changes pushed by the profile go through the same compare-and-reload path as
     * onResume.
     */
    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            checkUserPermissionsChanged()
        }
    }

    /**
     * Every event is filtered to this session's sid. An added call is handled like an update. A
     * matching call whose message is not a video session becomes null and closes the screen.
     */
    private val callsListener = object : CallsRepository.OnlineRepository.UIListener {
        override fun onAdded(call: CallItem) = onUpdated(call)

        override fun onUpdated(call: CallItem) {
            val callSid = call.message.sid
            if (callSid != message?.sid) return
            this@VideoSessionDetailsFragment.onMessageUpdated(call.message as? VideoSessionMessage)
        }

        override fun onChangedByOnline(minSid: Long, maxSid: Long, calls: List<CallItem>) {
            onUpdated(minSid, maxSid, calls)
        }

        override fun onChangedByRequest(minSid: Long, maxSid: Long, calls: List<CallItem>) {
            onUpdated(minSid, maxSid, calls)
        }

        // Range events outside [minSid, maxSid] are ignored. Inside the range, a sid missing from
        // the list, or onRemoved with no list, closes the screen. For sid 50, onRemoved(40, 60)
        // closes it, while a change covering 60..80 is ignored.
        private fun onUpdated(minSid: Long, maxSid: Long, calls: List<CallItem>?) {
            val callSid = message?.sid ?: return
            if (callSid < minSid || maxSid < callSid) return
            val call = calls?.firstOrNull { it.message.sid == callSid }
            this@VideoSessionDetailsFragment.onMessageUpdated(call?.message as? VideoSessionMessage)
        }

        override fun onRemoved(minSid: Long, maxSid: Long) {
            onUpdated(minSid, maxSid, null)
        }

        override fun onError(error: String) {}
        override fun onRequestState(state: TaskState) {}
    }

    override val contentLayoutId: Int get() = R.layout.fragment_contact_view

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // Activity results are forwarded to ContactBookUtils.
        ContactBookUtils.handleActivityResult(requireActivity(), requestCode, resultCode, data)
    }

    /**
     * The adapter creates view holders through the reflected View constructor returned by
     * viewHolder; this applies to every item class here.
     */
    private class DurationItem(val sheet: CardSheet, val model: VideoCallModel) : CardSheetItem {
        override val id: Int = -1
        override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: Listener) {
            (holder as? ViewHolder)?.bind(this, listener)
        }
        override val itemViewType: Int get() = R.layout.view_video_details_duration

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private var item: DurationItem? = null
            private var listener: Listener? = null

            private val startAt: TextView = view.findViewById(R.id.startAt)
            private val duration: TextView = view.findViewById(R.id.duration)

            /**
             * The duration row is made inert: its click listener is cleared, it is not clickable
             * and its background is removed.
             */
            init {
                view.setOnClickListener(null)
                view.isClickable = false
                view.background = null
            }

            /**
             * Rewrites the elapsed time and, while the session has no end time, schedules itself
             * again one second later on the duration view. The chain stops once the bound model's
             * session has ended.
             */
            private fun startDurationTimer() {
                val item = item ?: return
                duration.text = item.model.detailsDuration
                if (item.model.message.data.endedAt == null) {
                    duration.postDelayed({ startDurationTimer() }, 1000L)
                }
            }

            fun bind(item: DurationItem, listener: Listener) {
                this.item = item
                this.listener = listener
                startAt.text = item.model.detailsStartAt
                startDurationTimer()
                // Visibility is set after the timer writes the first text; an empty duration hides
                // the field.
                duration.isVisible = item.model.detailsDuration.isNotEmpty()
            }
        }
    }

    private class JoinItem(val sheet: CardSheet, val model: VideoCallModel) : CardSheetItem {
        override val id: Int = -1
        override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: Listener) {
            (holder as? ViewHolder)?.bind(this, listener)
        }
        override val itemViewType: Int get() = R.layout.view_video_details_join

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private var item: JoinItem? = null
            private var listener: Listener? = null

            private val button: ThemedOperationButton = view.findViewById(R.id.button)

            /**
             * The listener is registered once, at creation, and reads item at click time, so
             * rebinding changes the target without registering it again.
             */
            init {
                button.setOnClickOnceListener {
                    item?.let { item ->
                        listener?.onCardSheetItemClick(item.sheet, item, Action.JOIN, button)
                    }
                }
            }

            fun bind(item: JoinItem, listener: Listener) {
                this.item = item
                this.listener = listener
                // The enabled state and the label come straight from the view model, so the join
                // button's behaviour follows the model's canJoin.
                button.isEnabled = item.model.canJoin
                button.setText(item.model.buttonTextResId)
            }
        }
    }

    private class UrlItem2(val sheet: CardSheet, val url: String) : CardSheetItem {
        override val id: Int = -1
        override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: Listener) {
            (holder as? ViewHolder)?.bind(this, url, listener)
        }
        override val itemViewType: Int get() = R.layout.view_video_details_link

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {
            override var sheet: CardSheet? = null
            private var item: CardSheetItem? = null
            private var listener: Listener? = null

            private val link: TextView = view.findViewById(R.id.link)
            private val shareLink: ImageView = view.findViewById(R.id.shareLink)
            private val copyLink: ImageView = view.findViewById(R.id.copyLink)

            fun bind(item: UrlItem2, url: String, listener: Listener) {
                this.item = item
                this.sheet = item.sheet
                this.listener = listener

                link.text = url
                // The link view is marked selected each time it is bound.
                link.isSelected = true
                // The copy and share listeners are replaced on every bind. They read item, sheet
                // and listener when clicked, and do nothing if the row was never bound.
                copyLink.setOnClickOnceListener { view ->
                    val currentItem = this.item
                    val currentSheet = this.sheet
                    if (currentItem != null && currentSheet != null) {
                        this.listener?.onCardSheetItemClick(currentSheet, currentItem, Action.COPY_LINK, view)
                    }
                }
                shareLink.setOnClickOnceListener { view ->
                    val currentItem = this.item
                    val currentSheet = this.sheet
                    if (currentItem != null && currentSheet != null) {
                        this.listener?.onCardSheetItemClick(currentSheet, currentItem, Action.SHARE_LINK, view)
                    }
                }
            }
        }
    }

    private class ThreadItem(sheet: CardSheet, val chatId: String) : GenericCardSheetItem(sheet) {
        override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: Listener) {
            (holder as? ViewHolder)?.bind(sheet, this, listener)
        }
        override val itemViewType: Int get() = R.layout.item_cardsheet_chat

        /**
         * Fixed content for the chat row: id 2, the open-chat title, an accent-tinted left icon
         * and no right icon.
         */
        init {
            id = 2
            title = App.instance.getString(R.string.videocall_open_chat)
            iconLeft = R.drawable.icon_open_chat
            iconRight = 0
        }

        class ViewHolder(view: View) : GenericCardSheetItem.ViewHolder(view) {
            private val chatStorage: ChatStorage get() = Injekt.get()

            init {
                titleView.maxLines = 1
                titleView.isSingleLine = true
                // Long chat titles are cut in the middle to one line.
                titleView.ellipsize = TextUtils.TruncateAt.MIDDLE
                leftIcon.imageTintList = ContextCompat.getColorStateList(view.context, R.color.accent)
                rootView.setOnClickOnceListener {
                    item?.let { item ->
                        val sheet = sheet ?: return@let
                        listener?.onCardSheetItemClick(sheet, item, Action.MESSAGE, it)
                    }
                }
            }

            /**
             * With the new-UI flag on, the subtitle shows the number of unread messages in that
             * chat and is hidden at zero. The plural string takes the count both as the quantity
             * and as the format argument.
             */
            override fun bind(sheet: CardSheet, item: GenericCardSheetItem, listener: Listener) {
                super.bind(sheet, item, listener)
                if (BuildType.devFeatures.vkVcs.newUI) {
                    val chatId = (item as ThreadItem).chatId
                    val unread = chatStorage.getUnreadInfo(chatId).countNotNull
                    subtitleView.isVisible = unread > 0
                    subtitleView.text = subtitleView.resources.getQuantityString(R.plurals.chat_notification_summary_1, unread, unread)
                }
            }
        }
    }

    private class HeaderItem(
            val sheet: CardSheet,
            val topic: String,
            val description: String?,
            val avatarUri: String,
            val locked: Boolean
    ) : CardSheetItem {
        override var id: Int = -1
        override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: Listener) {
            (holder as? ViewHolder)?.bind(sheet, this, listener)
        }
        override val itemViewType: Int get() = R.layout.view_video_details_header

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {
            override var sheet: CardSheet? = null
            private var item: HeaderItem? = null
            private var listener: Listener? = null

            private val avatar: ImageView = view.findViewById(R.id.item_avatar)
            private val lockedImage: ImageView = view.findViewById(R.id.locked_image)
            private val topic: TextView = view.findViewById(R.id.topic)
            private val description: TextView = view.findViewById(R.id.description)

            /**
             * The header becomes clickable, sending CONFERENCE, only if the new-UI flag is on when
             * the holder is created.
             */
            init {
                if (BuildType.devFeatures.vkVcs.newUI) {
                    view.setOnClickOnceListener {
                        item?.let { item ->
                            val sheet = sheet ?: return@let
                            listener?.onCardSheetItemClick(sheet, item, Action.CONFERENCE, view)
                        }
                    }
                }
            }

            /**
             * The avatar binding handle; -1 means nothing is bound. It is released before each new
             * bind, so a recycled header never keeps two bindings.
             */
            private var avatarBinding: Long = -1

            fun bind(sheet: CardSheet, item: HeaderItem, listener: Listener) {
                this.sheet = sheet
                this.item = item
                this.listener = listener

                topic.text = item.topic
                description.isVisible = item.description != null
                description.text = item.description
                avatar.visibility = View.VISIBLE
                bindAvatar()
            }

            private fun bindAvatar() {
                unbindAvatar()
                val item = item ?: return
                // Avatars come from the adapter that owns the sheet. With no sheet or adapter,
                // nothing is bound and the lock icon keeps its previous visibility.
                val avatars = sheet?.adapter?.avatars ?: return
                avatarBinding = avatars.bindAvatarToView("", AvatarType.VKS, AvatarSize.GROUP_PROFILE_MEMBER, avatar, item.avatarUri, FullName(item.topic), R.drawable.create_chat_default_avatar_grey)
                lockedImage.isVisible = item.locked
            }

            private fun unbindAvatar() {
                val avatars = sheet?.adapter?.avatars ?: return
                if (avatarBinding != -1L) {
                    avatars.unbindAvatar(avatarBinding)
                    avatarBinding = -1
                }
            }
        }
    }

    /**
     * group is only a sort key: a lower value is listed first, and equal groups fall back to
     * comparing names.
     */
    private class MemberInfo(
            val group: Int,
            val member: VideoSessionMessage.CalculatedInfo.Member,
            val name: FullName,
            val avatar: String?
    )

    /**
     * reloadData always passes a null role, so the subtitle shows only the member state.
     */
    private class MemberItem(
            val sheet: CardSheet,
            val info: MemberInfo,
            val role: Int?,
            val avatarType: AvatarType
    ) : CardSheetItem {
        override val id: Int = -1
        override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: Listener) {
            (holder as? ViewHolder)?.bind(sheet, this, listener)
        }
        override val itemViewType: Int get() = R.layout.item_cardsheet_chat_member

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {
            private val avatars: Avatars = Injekt.get()
            override var sheet: CardSheet? = null
            private var item: MemberItem? = null
            private var listener: Listener? = null

            private val avatar: MaterialAvatarView = view.findViewById(R.id.avatar)
            private val name: TextView = view.findViewById(R.id.name)
            private val subtitle: TextView = view.findViewById(R.id.subtitle)
            private val rightIcon: ImageView = view.findViewById(R.id.rightIcon)

            /**
             * The right icon is always hidden. A tap sends MEMBER through the shared listener, and
             * the fragment's handler has no branch for that action.
             */
            init {
                rightIcon.visibility = View.GONE
                view.setOnClickOnceShortListener {
                    item?.let { item ->
                        val sheet = sheet ?: return@let
                        listener?.onCardSheetItemClick(sheet, item, Action.MEMBER, it)
                    }
                }
            }

            private var avatarBinding: Long = -1
            fun bind(sheet: CardSheet, item: MemberItem, listener: Listener) {
                val context = itemView.context

                // Any earlier avatar is released first, so the check in bindAvatar always binds
                // the new member's avatar.
                unbindAvatar()

                this.sheet = sheet
                this.item = item
                this.listener = listener

                // States other than INVITED, OFFLINE and ONLINE have no text. With no role, those
                // rows show no subtitle, so the role colour applies only when a role is present.
                val memberState = when (item.info.member.state) {
                    INVITED -> R.string.videocall_status_invited
                    OFFLINE -> R.string.videocall_status_offline
                    ONLINE -> R.string.videocall_status_online
                    else -> null
                }
                val memberStateColor = when (item.info.member.state) {
                    INVITED, OFFLINE, ONLINE -> R.color.text_secondary_color
                    else -> R.color.colorMemberRole
                }
                // Non-null role and state strings are joined with ", ". An empty result becomes
                // null, which hides the subtitle.
                val mainText = listOfNotNull(item.role?.let { context.getString(it) }, memberState?.let { context.getString(it) })
                        .joinToString()
                        .takeIfNotEmpty()
                        ?.toColoredText(ContextCompat.getColor(context, memberStateColor))
                bindAvatar()
                name.text = item.info.name.toString()
                subtitle.text = mainText
                subtitle.isVisible = mainText != null
            }

            private fun bindAvatar() {
                val item = item ?: return
                if (avatarBinding == -1L) {
                    // Binds from the member's avatar account and the vcard URI, using an empty URI
                    // when there is none; the name is given to bindAvatarToView as well.
                    avatarBinding = avatars.bindAvatarToView(item.info.member.account.avatarAccount, item.avatarType, AvatarSize.ROSTER_LIST, avatar, item.info.avatar
                            ?: "", item.info.name)
                }
            }

            private fun unbindAvatar() {
                if (avatarBinding != -1L) {
                    avatars.unbindAvatar(avatarBinding)
                    avatarBinding = -1
                    // Clearing the drawable and background keeps a recycled row from briefly
                    // showing the previous member's avatar.
                    avatar.setImageDrawable(null)
                    avatar.background = null
                }
            }
        }
    }

    internal class RecordItem(
            val sheet: CardSheet,
            val callRecords: VideoCallRecords,
            val callEnded: Boolean,
            val record: VideoSessionMessage.CalculatedInfo.Record,
            val msgId: Long?,
            val startedAt: Long,
            val durationMs: Long?
    ) : CardSheetItem {
        override val id: Int = -1
        override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: Listener) {
            (holder as? ViewHolder)?.bind(sheet, this, callRecords, listener)
        }
        /**
         * The file name depends only on the record's start time.
         */
        val recordFileName: String get() = VideoCallRecords.recordFileName(startedAt)
        override val itemViewType: Int get() = R.layout.item_cardsheet_videocall_record

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {
            override var sheet: CardSheet? = null
            private var callRecords: VideoCallRecords? = null
            private var item: RecordItem? = null

            /**
             * These fields hold the download state last reported by VideoCallRecords; updateUI
             * renders them. isGone marks records that were deleted or moved to client storage.
             */
            private var isGone: Boolean = false
            var isDownload: Boolean = false
            var hasVideo: Boolean = false
            private var progress: Float? = null
            private var error: String? = null

            val views = ItemCardsheetVideocallRecordBinding.bind(view)

            private val TAG = this::class.nameTag

            fun bind(sheet: CardSheet, item: RecordItem, callRecords: VideoCallRecords, listener: Listener) {
                this.sheet = sheet
                this.callRecords = callRecords
                this.item = item

                val state = item.record.state
                isGone = state == VideoSessionMessage.CalculatedInfo.Record.State.DELETED || state == VideoSessionMessage.CalculatedInfo.Record.State.MOVED_TO_CLIENT_STORAGE

                // Every tap sends RECORDING; the alpha of 0.5 only dims unplayable rows and does
                // not block the tap.
                views.rootView.setOnClickOnceShortListener { listener.onCardSheetItemClick(sheet, item, Action.RECORDING, it) }
                views.rootView.alpha = if (item.callEnded && !isGone) 1.0f else 0.5f
                views.title.text = App.instance.getString(R.string.videocall_record_item, Clock.formatTime(item.startedAt))

                views.progressIndicator.apply {
                    floatingProgress = true
                    minimalTickAngle = 10
                    isClickable = false
                }
                updateUI()

                // Probes the record each time the row is bound. The listener itself is registered
                // only in onAttached, which probes again, and it is removed in onDetached, so
                // events reach only rows that are on screen.
                callRecords.probeRecord(item.record.id, item.recordFileName)
            }

            override fun onAttached() {
                val item = item ?: return
                val callRecords = callRecords ?: return
                callRecords.addListener(videocallRecordsListener)
                callRecords.probeRecord(item.record.id, item.recordFileName)
            }

            override fun onDetached() {
                val callRecords = callRecords ?: return
                callRecords.removeListener(videocallRecordsListener)
            }

            private fun updateUI() {
                val progress = progress
                val error = error
                val callEnded = item?.callEnded == true
                val state = item?.record?.state
                // The first matching case wins: the session has not ended, then deleted, moved,
                // processing (downloading without progress), downloading, the error in red, and a
                // download prompt when there is no video yet. A ready record gets no status text.
                val subtitle: CharSequence = when {
                    !callEnded -> getStringValue(R.string.videocall_record_avail_on_ended)
                    state == VideoSessionMessage.CalculatedInfo.Record.State.DELETED -> getStringValue(R.string.videocall_record_deleted)
                    state == VideoSessionMessage.CalculatedInfo.Record.State.MOVED_TO_CLIENT_STORAGE -> getStringValue(R.string.videocall_record_external_storage)
                    isDownload && progress == null -> getStringValue(R.string.videocall_record_processing)
                    isDownload && progress != null -> getStringValue(R.string.videocall_record_downloading)
                    error != null -> buildSpannedString {
                        color(getColorValue(R.color.callui_status_failed)) {
                            append(error)
                        }
                    }
                    !hasVideo -> getStringValue(R.string.videocall_record_download)
                    else -> ""
                }

                // The duration is shown only for ended, available records, and the status follows
                // after " • ". For example, a record being downloaded shows "1:00 • downloading".
                views.subtitle.text = buildSpannedString {
                    if (callEnded && !isGone) {
                        append(getDuration())
                    }
                    if (subtitle.isNotEmpty()) appendWithSeparator(" • ", subtitle)
                }

                // The order of the cases matters: a running session shows a clock, a download in
                // progress shows a cross, an error shows retry, and a missing video shows
                // download. A gone or ready record has no icon, and the indicator is then hidden.
                val icon = if (!isGone) {
                    when {
                        !callEnded -> R.drawable.mds_time
                        isDownload -> R.drawable.icon_cross_primary
                        error != null -> R.drawable.mds_replay
                        !hasVideo -> R.drawable.mds_download
                        else -> 0
                    }
                } else {
                    0
                }
                icon.takeIf { it != 0 }?.let { views.progressIndicator.setImageResource(it) }
                views.progressIndicator.isVisible = icon != 0

                // At progress 0.5 the ring is drawn at 0.5 × 350 / 360 ≈ 0.486 of a full circle.
                // With no progress it is reset to 0 without animation.
                if (progress != null) {
                    // scale the progress to 350 of 360 degrees
                    views.progressIndicator.setProgress(progress * 350 / 360, true)
                } else {
                    views.progressIndicator.setProgress(0.0f, false)
                }
                views.progressIndicator.showProgress = isDownload
                views.infoIcon.isVisible = isGone
            }

            private fun getDuration(): String {
                // Milliseconds are divided down to whole seconds, so 61500 ms is formatted as 61
                // s. A null duration gives an empty string.
                return item?.durationMs?.let { Clock.formatDurationFull(it / 1000) }.orEmpty()
            }

            /**
             * Every attached holder gets events for all records, so each callback first discards
             * ids other than its own record.
             */
            private val videocallRecordsListener = object : VideoCallRecords.Listener {
                override fun onRecordProcessing(recordId: String) {
                    Log.d(TAG, "#ss vksrecord - processing $recordId")
                    if (recordId != item?.record?.id) {
                        return
                    }
                    // Processing means a download with no progress yet, which makes updateUI show
                    // the processing text with the cross icon.
                    hasVideo = false
                    isDownload = true
                    progress = null
                    error = null
                    updateUI()
                }

                override fun onRecordDownload(recordId: String, progress: Float) {
                    if (recordId != item?.record?.id) {
                        return
                    }
                    hasVideo = false
                    isDownload = true
                    this@ViewHolder.progress = progress
                    error = null
                    updateUI()
                }

                override fun onRecordReady(recordId: String, previewLink: String?, cachedFile: String, linkHls: String?) {
                    Log.d(TAG, "#ss vksrecord - ready $recordId, $cachedFile")
                    if (recordId != item?.record?.id) {
                        return
                    }
                    // Only this event sets hasVideo, which clears the status text and the icon.
                    hasVideo = true
                    isDownload = false
                    progress = null
                    error = null
                    updateUI()
                }

                override fun onRecordDownloadCancelled(recordId: String, error: Throwable?) {
                    Log.d(TAG, "#ss vksrecord - cancelled $recordId, e=$error")
                    if (recordId != item?.record?.id) {
                        return
                    }
                    hasVideo = false
                    isDownload = false
                    progress = null
                    // A cancel with a throwable shows its UI text in red with a retry icon.
                    // Without one, error stays null and the row falls back to the download prompt.
                    this@ViewHolder.error = error?.uiString()
                    updateUI()
                }
            }
        }
    }

    /**
     * Codes passed from the rows to onCardSheetItemClick to say which control was tapped.
     */
    private object Action {
        const val RECORDING = 1
        const val MESSAGE = 2
        const val JOIN = 3
        const val LINK = 4
        const val COPY_LINK = 5
        const val SHARE_LINK = 6
        const val MEMBER = 7
        const val CONFERENCE = 8
    }

    /**
     * Sheet ids passed to cardsheet and removeSheet, so each reload finds the same card again.
     */
    private object DetailSheet {
        const val HEADER = 1
        const val STATE = 2
        const val CHAT = 3
        const val RECORD = 4
        const val MEMBERS = 5
    }
}
