package com.pelmebex.talker.main.details.chat

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentMessagesBinding
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.DialogItem
import com.pelmebex.talker.main.details.call.CallRecordPlayer
import com.pelmebex.talker.main.details.chat.media.PhotoAttachmentDataSource
import com.pelmebex.talker.main.details.chat.messages.DateSeparatorView
import com.pelmebex.talker.main.details.chat.messages.reactions.NewReactionFragment
import com.pelmebex.talker.main.details.chat.messages.reactions.ReactedContactsFragment
import com.pelmebex.talker.main.details.contact.MessageContactViewFragment
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import com.pelmebex.talker.main.details.videocalls.VideoCallInChatDialog
import com.pelmebex.talker.pick.ForwardingActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.abs
import ellevio.settings
import ellevio.api.JsonDraft
import ellevio.classes.AudioFilePlayer
import ellevio.db.MsgKindFilterImpl
import ellevio.geo.PlaceViewActivity
import ellevio.mango.vkcalls.ChatVideoSessions
import ellevio.mango.vkcalls.VideoCalls
import ellevio.media.PhotoViewer
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.Chat
import ellevio.messenger.ChatBackgroundStorage
import ellevio.messenger.ChatEventMessage
import ellevio.messenger.ChatMsgAnchor
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatType
import ellevio.messenger.ChatViewState
import ellevio.messenger.Chatting
import ellevio.messenger.ContactMessage
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferService
import ellevio.messenger.FileTransferState
import ellevio.messenger.GeolocationMessage
import ellevio.messenger.HistoryStore
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.PollMessage
import ellevio.messenger.SmsMessage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.VideoCallMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VideoSessionMessage
import ellevio.messenger.VoiceMessage
import ellevio.messenger.chatVideoSessionEvent
import ellevio.messenger.copyText
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.singletons.serFromTimestamp
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.dialogs.createDatePickerDialog
import ellevio.ui.elements.FloatingHeaderDecorator
import ellevio.ui.elements.Toolbar
import ellevio.ui.helpers.add
import ellevio.ui.helpers.adjustActionMode
import ellevio.ui.helpers.show
import ellevio.utils.ActionModeCallback
import ellevio.utils.FragmentWithResult
import ellevio.utils.TAG
import ellevio.utils.copyToClipboard
import ellevio.utils.createThemedYesNo
import ellevio.utils.dpToPx
import ellevio.utils.enableView
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getNameTag
import ellevio.utils.hideKeyboard
import ellevio.utils.isInternetAvailable
import ellevio.utils.openFile
import ellevio.utils.saveToGalleryAsync
import ellevio.utils.scrolledToBottom
import ellevio.utils.senderAccount
import ellevio.utils.showToast
import ellevio.utils.shareFileStream
import ellevio.utils.showWhenResumed
import ellevio.utils.spToPx
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class MessagesFragment : FragmentWithResult(), MessageDeleteConfirmListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; null means no view exists, so posted
     * runnables and listeners that may fire late read it and return early instead of touching
     * views.
     */
    private var fragmentBinding: FragmentMessagesBinding? = null

    /**
     * Nullable access to the binding for outside callers; it yields null once the view has been
     * destroyed.
     */
    val viewBinding get() = fragmentBinding

    /**
     * Throws a NullPointerException when called before onCreateView or after onDestroyView, so use
     * it only where a view must exist.
     */
    private fun getFragmentView(): FragmentMessagesBinding = fragmentBinding!!

    /**
     * Resolved from the Injekt registry once, when the fragment instance is constructed.
     */
    private val vcardStorage: VcardStorage = Injekt.get()
    private val chatting: Chatting = Injekt.get()
    private val fileTransferService: FileTransferService = Injekt.get()

    /**
     * These two are getters, so each access asks Injekt again instead of holding an instance in
     * the fragment.
     */
    private val videoCalls: VideoCalls get() = Injekt.get()
    private val chatVideoSessions: ChatVideoSessions get() = Injekt.get()

    /**
     * Callbacks that the owning screen supplies through configure; every method has a no-op, false
     * or null default, so an implementation overrides only what it needs.
     */
    interface Delegate {
        fun onConfigureMessages(list: RecyclerView) {}
        fun showFailedMessageMenu(message: Message) {}
        fun showMessageMenu(message: Message) {}
        // Read when the photo viewer opens; its negation is passed to PhotoAttachmentDataSource.
        fun searchIsActive(): Boolean {
            return false
        }

        fun cancelSearchInChat() {}

        // Returning null blocks multi-select, because switchToMultiSelectMode and
        // onCreateActionMode both give up without a toolbar.
        fun toolbar(): Toolbar? {
            return null
        }
    }

    /**
     * Placeholder that keeps every default until configure replaces it, so delegate calls made
     * before configuration do nothing.
     */
    private var delegate: Delegate = object : Delegate {}
    private var adapter: MessagesAdapter? = null
    /**
     * Return points, pushed before each jump to a date, a day start or a quoted message; the jump
     * button pops the newest one, and reaching the bottom clears them all.
     */
    private val scrollBackStack = mutableListOf<ChatViewState>()
    /**
     * Public and replaced wholesale by callers; didScrollButtonClick also swaps it for a copy that
     * carries a new lastMyRead.
     */
    var chat = Chat.EMPTY
    /**
     * Draws the sticky date header over the list, using the date separator layout with a 6 dp
     * parameter; scrollListener makes it visible only around scrolling.
     */
    private val floatingHeaderDecorator = FloatingHeaderDecorator(
        R.layout.view_chat_date_separator,
        dpToPx(6)
    )
    /**
     * Posted one second after scrolling stops and removed on every scroll state change, so the
     * header stays up while the user keeps dragging or flinging.
     */
    private val floatingHeaderHideTask = Runnable { floatingHeaderDecorator.isVisible = false }
    /**
     * Refreshes the unread badge when the jump button's show or hide animation finishes, since the
     * badge's visibility depends on the button's visibility.
     */
    private val scrollButtonListener = object : FloatingActionButton.OnVisibilityChangedListener() {
        override fun onShown(fab: FloatingActionButton) {
            updateScrollButtonUnreads()
        }

        override fun onHidden(fab: FloatingActionButton) {
            updateScrollButtonUnreads()
        }
    }
    /**
     * Shows the floating date header during user scrolling and schedules a recheck of the jump
     * button after every scroll step.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {

        // True while the list is dragging or settling; onScrolled uses it to tell scrolls driven
        // by code from scrolls the user started.
        private var floating = false

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            floating = newState != RecyclerView.SCROLL_STATE_IDLE

            recyclerView.removeCallbacks(floatingHeaderHideTask)
            if (floating) {
                floatingHeaderDecorator.isVisible = true
            } else {
                // Hiding is delayed by one second instead of happening at once, so the date stays
                // readable right after the list stops.
                recyclerView.postDelayed(floatingHeaderHideTask, 1000)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The jump button state is recomputed 100 ms after each scroll step, by which time the
            // position being read is more settled.
            recyclerView.postDelayed(updateScrollButtonState, 100)
            // A scroll while the state is idle was not started by a gesture (for example an
            // adapter jump), so the header is hidden at once instead of flashing up.
            if (!floating) {
                floatingHeaderHideTask.run()
            }
        }
    }
    /**
     * Distance from the bottom, 16 dp, within which the list still counts as scrolled to the end.
     */
    private val scrollButtonThreshold = dpToPx(16)

    /**
     * Set by the owning screen; every assignment also refreshes the badge on the jump button.
     */
    var unreadCount = 0
        set(value) {
            field = value
            updateScrollButtonUnreads()
        }

    private fun updateScrollButtonUnreads() {
        val binding = fragmentBinding ?: return
        binding.scrollButtonUnreads.text = unreadCount.toString()
        // The badge shows only while the button is visible and the count is non-zero; for example,
        // 0 unreads hides it even when the button is shown.
        binding.scrollButtonUnreads.isVisible = binding.scrollButton.isVisible && unreadCount != 0
    }

    fun getAdapter() = adapter
    private val chatId get() = chat.chatId
    private val isWebchat get() = chat.type == ChatType.WEB_CHAT

    var chatActionMode: ActionMode? = null
        private set

    /**
     * Returns an anchor for the current scroll position, or null when nothing can be restored: no
     * adapter, no view, no visible rows, or a live chat already showing its last item. It scans
     * the visible rows from the bottom up and takes the lowest one whose top lies in the upper
     * half of the list and whose message has a sid; in a 1000 px list, the lowest row with top at
     * or above 500 px becomes the anchor, together with its top offset.
     */
    fun getViewState(): ChatViewState? {
        val adapter = adapter ?: return null
        val binding = fragmentBinding ?: return null
        val layoutManager = binding.messages.layoutManager as? LinearLayoutManager ?: return null

        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION) {
            return null
        } else if (adapter.chatIsLive && lastVisible == adapter.itemCount - 1) {
            return null
        }

        val maxTop = binding.messages.measuredHeight / 2
        for (index in lastVisible downTo firstVisible) {
            val view = layoutManager.findViewByPosition(index)
            if (view != null && view.top <= maxTop) {
                val message = adapter.messageByIndex(index)
                val sid = message?.sid
                // Rows whose message or sid is null cannot serve as anchors, so the scan moves on
                // to the next row up.
                if (sid != null) {
                    return ChatViewState(ChatMsgAnchor(sid, view.top))
                }
            }
        }
        return null
    }

    /**
     * Hides the jump button near the bottom and shows it anywhere else; the badge is hidden first
     * in both branches and restored by scrollButtonListener once the animation ends.
     */
    private val updateScrollButtonState = Runnable {
        val binding = fragmentBinding ?: return@Runnable

        val scrolledToBottom = binding.messages.scrolledToBottom(scrollButtonThreshold)
        if (scrolledToBottom) {
            binding.scrollButtonUnreads.isVisible = false
            binding.scrollButton.hide(scrollButtonListener)
            // Reaching the bottom drops every saved return point, so the button icon goes back to
            // jump-down.
            clearScrollBackStack()
        } else if (!binding.scrollButton.isOrWillBeShown) {
            binding.scrollButtonUnreads.isVisible = false
            binding.scrollButton.show(scrollButtonListener)
        }
    }

    /**
     * Attaches the adapter, the delegate and the swipe listener. It may run before the view
     * exists, because configureMessagesList skips the view work when there is no binding and
     * onViewCreated runs it again later.
     */
    fun configure(
        adapter: MessagesAdapter,
        delegate: Delegate,
        swipeListener: MessagesAdapter.SwipeListener,
    ) {
        this.adapter = adapter
        this.delegate = delegate

        adapter.swipeListener = swipeListener

        configureMessagesList()
        updateReadBy()
    }

    /**
     * Attaches the read-by decoration and its tap listener to the given list; removing each before
     * adding keeps a single registration when this is called repeatedly.
     */
    fun addReadByDecorator(list: RecyclerView) {
        list.removeItemDecoration(chatMessagesDecorator)
        list.addItemDecoration(chatMessagesDecorator)

        list.removeOnItemTouchListener(readByTouchListener)
        list.addOnItemTouchListener(readByTouchListener)
    }

    /**
     * Each listener and decoration is removed before it is added, so the repeated calls from
     * configure and onViewCreated leave exactly one copy of each on the adapter and the list.
     */
    private fun configureMessagesList() {
        val adapter = adapter ?: return
        adapter.internalListener.removeListener(defaultListener)
        adapter.internalListener.addListener(defaultListener)

        // negative top margin on the floating header
        val dateHeaderView = viewBinding?.floatingDate?.root
        dateHeaderView?.let { headerView ->
            val topMargin = dpToPx(-1)
            (headerView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.topMargin = topMargin
                headerView.layoutParams = params
            }
        }

        viewBinding?.messages?.apply {
            removeOnScrollListener(readByScrollListener)
            addOnScrollListener(readByScrollListener)

            removeOnScrollListener(scrollListener)
            addOnScrollListener(scrollListener)

            // Without the floating date view the decorator gets no header holder, and
            // onListItemClick then never matches a header click.
            if (dateHeaderView != null) {
                // set date header:
                floatingHeaderDecorator.headerViewHolder = DateSeparatorView(dateHeaderView, adapter)
            } else {
                floatingHeaderDecorator.headerViewHolder = null
            }

            // Starts hidden; scrollListener makes it visible once the list starts moving.
            floatingHeaderDecorator.isVisible = false
            removeItemDecoration(floatingHeaderDecorator)
            addItemDecoration(floatingHeaderDecorator)

            isNestedScrollingEnabled = false
            // Each call installs a fresh layout manager, which resets the scroll position;
            // setRecycleChildrenOnDetach returns child views to the pool when the list detaches
            // from the window.
            layoutManager = LinearLayoutManager(this@MessagesFragment.context).apply {
                setRecycleChildrenOnDetach(true)
                stackFromEnd = true // scroll to end on initialization
            }
            // With the item animator removed, changes apply at once without animation.
            itemAnimator = null
            this.adapter = adapter
            // The delegate runs last, after the adapter and layout manager are in place, so it can
            // add its own decorations or listeners to the finished list.
            delegate.onConfigureMessages(this)
        }
    }

    fun updateReadBy() {
        readByScrollListener.updateReadByPopover()
    }

    /**
     * Goes through getFragmentView, so calling this without a view throws.
     */
    fun dismissReadBy() {
        getFragmentView().readByPopover.dismiss()
    }

    /**
     * Closes any in-chat search first; without a toolbar from the delegate no action mode starts.
     * onCreateActionMode also sets chatActionMode, and this assignment stores the same mode, or
     * null when the toolbar does not start one.
     */
    fun switchToMultiSelectMode() {
        delegate.cancelSearchInChat()

        val toolbar = delegate.toolbar() ?: return
        chatActionMode = toolbar.startActionMode(chatActionModeDelegate)
    }

    /**
     * Holds a transfer request while the storage permission is being asked for;
     * onRequestPermissionsResult2 replays it with the saved automatic flag.
     */
    private var pendingMessageToResume: FileBasedMessage? = null
    private var pendingResumeIsAutomatic = true

    /**
     * Starts or resumes a file transfer. Automatic starts go ahead only for messages that are
     * already sent, while manual ones always proceed. When the storage permission is missing,
     * requirePermission2 returns false, the request stays pending, and a granted permission result
     * calls this method again.
     */
    fun resumeFileTransfer(item: FileBasedMessage?, automatic: Boolean) {
        startProfiler("$TAG.resumeFileTransfer")
        if (item == null) return
        if (automatic && !item.isSent) return

        pendingMessageToResume = item
        pendingResumeIsAutomatic = automatic

        if (requirePermission2("android.permission.WRITE_EXTERNAL_STORAGE", STORAGE_PERMISSION_REQUEST)) {
            pendingMessageToResume = null
            fileTransferService.start(item, automatic)

            // Only manual downloads of incoming files are reported as a download event; automatic
            // starts and outgoing files are not counted.
            if (!automatic && !item.flags.outgoing) {
                Metrica.reportEvent(Metrica.Events.DOWNLOAD_FILE)
            }
            stopProfiler("$TAG.resumeFileTransfer")
        }
    }

    /**
     * Builds the clipboard text for the selection. With more than one message, each entry gets a
     * "[dd.MM.yyyy HH:mm] sender" header line and entries are separated by a blank line, so two
     * messages give header, text, blank line, header, text. A single message is copied without a
     * header.
     */
    fun copySelectedMessages(selectedMessages: List<Message>?) {
        if (selectedMessages.isNullOrEmpty()) return
        val context = context ?: return
        val adapter = adapter ?: return

        val chatType = chat.type
        val showTimestamp = selectedMessages.size > 1
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm")
        buildString {
            selectedMessages.forEach { message ->
                if (isNotEmpty()) append("\n\n")
                if (showTimestamp) {
                    val timestamp = sdf.format(message.stime)
                    val account = senderAccount(message, chatType)
                    // Senders without a known vcard fall back to the placeholder name instead of
                    // leaving the header blank.
                    val sender = adapter.vcardByAccount(account)?.displayName ?: Vcard.UNKNOWN.displayName
                    append("[").append(timestamp).append("] ").append(sender).append("\n")
                }
                append(message.copyText(chatType, showTimestamp, vcardStorage))
            }
        }.also { text ->
            context.copyToClipboard(resources.getString(R.string.message_text), text)
        }
    }

    /**
     * Added to the child fragment manager, so this fragment is the dialog's parent; the selected
     * reaction, which may be null, is passed to the dialog.
     */
    fun showReactions(message: Message, selected: String?) {
        ReactedContactsFragment.new(message, selected).showWhenResumed(
            lifecycle,
            childFragmentManager,
            tag = ReactedContactsFragment::class.java.name
        )
        Metrica.reportEvent(Metrica.Events.REACTIONS_VIEW)
    }

    fun newReaction(message: Message) {
        NewReactionFragment.new(message).showWhenResumed(
            lifecycle,
            childFragmentManager,
            tag = NewReactionFragment::class.java.name
        )
    }

    /**
     * Does nothing without an attached activity or with a null or empty list; otherwise
     * ForwardingActivity takes over the forwarding.
     */
    fun forwardSelectedMessages(forwardList: JsonDraft.ForwardList?) {
        val activity = activity ?: return
        if (forwardList.isNullOrEmpty()) return

        ForwardingActivity.show(activity, forwardList)
    }

    /**
     * Offers "delete for everyone" only when every selected message is outgoing and within the age
     * limit and the chat is not the single chat excluded by id; one incoming message, or one sent
     * 49 hours ago, removes the option. The dialog goes to the child fragment manager, so its
     * result reaches onMessagesDeleteConfirmed through parentFragment.
     */
    fun deleteSelectedMessages(selectedMessages: List<Message>?) {
        if (selectedMessages.isNullOrEmpty()) return

        val time = Clock.system()
        // outgoing messages not older than 48 hours (172800000 ms)
        val canDeleteForAll = chatId != "mango@telecom.favorite.service"
                && selectedMessages.all { it.flags.outgoing && (time - it.stime <= 172800000L) }

        MessageDeleteConfirmDialog.new(selectedMessages.size, canDeleteForAll)
            .showWhenResumed(
                lifecycle,
                childFragmentManager,
                tag = MessageDeleteConfirmDialog::class.java.name
            )
    }

    fun saveToGallery(message: FileBasedMessage) {
        val activity = activity ?: return
        saveToGalleryAsync(activity, fileTransferService, message)
    }

    /**
     * Asks fileTransferService for a public link to an uploaded file; without a network connection
     * it shows a toast and stops. This method shows the progress dialog but does not dismiss it.
     */
    fun shareFilePublicLink(message: FileBasedMessage) {
        val context = context ?: return
        if (!isInternetAvailable(context)) {
            val errorMessage = getString(R.string.error_no_internet_connection)
            this.showToast(errorMessage)
            return
        }

        // A message without a sid is only logged and no progress dialog appears.
        if (message.sid != null) {
            showProgressDialog()
            fileTransferService.makePublicUri(message)
        } else {
            Log.e(TAG, "#shareFilePublicLink sid==null, can't make public link")
        }
    }

    fun shareFileStream(message: FileBasedMessage) {
        val context = context ?: return
        ellevio.utils.shareFileStream(context, fileTransferService, message) {
            startActivity(it)
        }
    }

    /**
     * Call and call-record messages share a link to their recording, fetched asynchronously; file
     * messages go to shareFilePublicLink, and all other messages share their text for the current
     * chat type.
     */
    fun shareMessage(message: Message) {
        val context = context ?: return

        val isCall = message is CallMessage

        if (isCall || message is CallRecordMessage) {
            // Returns silently when there is no sid, or when a call message carries no record
            // type.
            if (message.sid == null || (isCall && (message as CallMessage).data.callRecord.type == null)) {
                // call without record
                return
            }
            if (!isInternetAvailable(context)) {
                val errorMessage = getString(R.string.error_no_internet_connection)
                this.showToast(errorMessage)
                return
            }

            showProgressDialog()
            // The callback dismisses the progress dialog in every case; an error without a link
            // shows an alert, while a blank link is neither shared nor reported.
            AudioFilePlayer().getCallRecordLink(message.sid) { _, link, e ->
                if (link?.isNotBlank() == true) {
                    shareText(link)
                }
                dismissProgressDialog()
                if (e != null && link == null) {
                    ServiceAlertDialog.show(context, R.string.call_record_unavailable)
                }
            }
        } else if (message is FileBasedMessage) {
            Log.wtf(
                "check",
                "следует заменить на прямой вызов shareFilePublicLink или shareFileStream" + "\n" + getCurrentStackTrace()
            )
            shareFilePublicLink(message)
        } else {
            shareText(message.text(chat.type, vcardStorage))
        }
    }

    /**
     * Message awaiting pin confirmation; it is not cleared after use, so applyMessagePin acts on
     * whichever message was last passed to pinMessage.
     */
    private var actionMessage: Message? = null

    fun pinMessage(message: Message, pin: Boolean) {
        actionMessage = message
        MessagePinConfirmDialog.new(pin).showWhenResumed(
            lifecycle,
            childFragmentManager,
            tag = MessagePinConfirmDialog::class.java.name
        )
    }

    /**
     * Called by MessagePinConfirmDialog; notify comes from its checkbox, which is visible only
     * when pinning.
     */
    fun applyMessagePin(pin: Boolean, notify: Boolean) {
        val message = actionMessage ?: return
        chatting.pinMessage(message, pin, notify)
    }

    fun shareText(text: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(sharingIntent, resources.getString(R.string.action_share)))
    }

    /**
     * Looks the dialog up by its class-name tag in the parent fragment manager, the same manager
     * and tag that showProgressDialog uses; any failure, such as the fragment not being attached,
     * is logged and swallowed.
     */
    fun dismissProgressDialog() {
        try {
            val dialogClassName = ProgressShareDialog::class.java.name
            val progressDialog = parentFragmentManager.findFragmentByTag(dialogClassName) as? DialogFragment
            progressDialog?.dismiss()
        } catch (e: Throwable) {
            Log.e(getNameTag(this::class), e)
        }
    }

    private fun showProgressDialog() {
        ProgressShareDialog().showWhenResumed(
            lifecycle,
            parentFragmentManager,
            tag = ProgressShareDialog::class.java.name
        )
    }

    /**
     * Opens the map for showPlaceData once the location permission is available. If the request is
     * still pending, it returns before clearing the data, and onRequestPermissionsResult2 calls
     * again with skipPermission. After any attempt to open the map, showPlaceData is cleared, so
     * each click opens the map at most once.
     */
    private fun showPlace(skipPermission: Boolean = false) {
        val activity = activity ?: return
        if (!skipPermission && !requirePermission2(
                listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
                SHOW_PLACE_PERMISSION_REQUEST
            )
        ) {
            return
        }

        try {
            showPlaceData?.let {
                val intent = PlaceViewActivity.intentDistanceTo(activity, it)
                startActivity(intent)
            }
        } catch (e: Throwable) {
            Log.e(getNameTag(this::class), e)
        }
        showPlaceData = null
    }

    private var showPlaceData: GeolocationMessage? = null

    /**
     * Saves the current position on the back stack, then scrolls to an anchor built from the
     * timestamp with serFromTimestamp, using 46 sp as its top offset.
     */
    private fun jumpToTime(timeInMillis: Long) {
        val anchor = timeInMillis.serFromTimestamp

        pushScrollBackStack()

        val maxTop = spToPx(46)
        // stopScroll cancels any fling in progress so it cannot carry the list away from the
        // anchor.
        getFragmentView().messages.stopScroll()
        adapter?.scrollToAnchor(ChatMsgAnchor(anchor, maxTop, false))
    }

    /**
     * Opens a date picker preset to the separator's local day; the chosen date becomes
     * 00:00:00.000 of that day in the default time zone, so picking the 5th of a month jumps to
     * that day's midnight.
     */
    private fun showJumpToDate(date: DateSeparatorMessage) {
        val context = context ?: return
        val cal = Calendar.getInstance().also {
            it.timeInMillis = Clock.startOfTheDay(Clock.utcToLocal(date.stime))
        }
        context.createDatePickerDialog(
            R.string.action_ok,
            cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]
        ) { y, m, d ->
            Calendar.getInstance().also {
                it.clear() // clear all fields to 0
                it.set(y, m, d)
            }.also {
                jumpToTime(it.timeInMillis)
            }
        }.show()
    }

    /**
     * Pops the newest saved anchor and returns to it. With nothing saved, it marks the chat read
     * up to its last message (or keeps lastMyRead when there is no last message with a sid),
     * scrolls to the end and rebinds every row.
     */
    private fun didScrollButtonClick() {
        val list = getFragmentView().messages
        list.stopScroll()

        val anchor = scrollBackStack.removeLastOrNull()
        val position = anchor?.position
        if (position != null) {
            // The icon is refreshed after the pop, so it switches to jump-down once the last
            // return point is used.
            updateScrollButtonImage()
            adapter?.scrollToAnchor(position)
        } else {
            val adapter = adapter ?: return
            val targetEnd = chat.lastMessage?.sid ?: chat.lastMyRead
            // The local chat copy is updated first, so later reads of chat see the same mark that
            // is passed to chatting.markRead.
            chat = chat.copy(lastMyRead = targetEnd)
            chatting.markRead(chat.chatId, targetEnd, isWebchat)

            adapter.scrollToEnd()
            adapter.notifyDataSetChanged()
        }
    }

    private fun clearScrollBackStack() {
        if (scrollBackStack.isEmpty()) return
        scrollBackStack.clear()
        updateScrollButtonImage()
    }

    private fun updateScrollButtonImage() {
        val binding = fragmentBinding ?: return
        binding.scrollButton.setImageResource(
            if (scrollBackStack.isEmpty()) R.drawable.icon_jump_down
            else R.drawable.icon_jump_back
        )
    }

    /**
     * The mentions button is visible only with a non-zero count; a missing adapter counts as zero.
     */
    private fun updateMentionsButton() {
        val binding = fragmentBinding ?: return

        val mentions = adapter?.mentionsCount ?: 0
        binding.mentions.isVisible = mentions != 0
        binding.mentionsButtonCount.text = mentions.toString()
    }

    private fun clearMentions() {
        Metrica.reportEvent(Metrica.Events.CHAT_MENTION_BUTTON_CLEARED)
        adapter?.clearMentions()
    }

    /**
     * Takes the next mention from the adapter and scrolls to it; unlike quote and date jumps, this
     * adds no return point.
     */
    private fun didMentionButtonClick() {
        Metrica.reportEvent(Metrica.Events.CHAT_MENTION_BUTTON_CLICKED)

        val msg = adapter?.popMention() ?: return
        val sid = msg.sid ?: return
        adapter?.scrollToAnchorMsg(sid)
    }

    /**
     * Nothing is pushed when getViewState returns null, for example at the live end of the chat,
     * so the button then keeps its jump-down icon.
     */
    private fun pushScrollBackStack() {
        val viewState = getViewState() ?: return
        scrollBackStack.add(viewState)
        updateScrollButtonImage()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentBinding = FragmentMessagesBinding.inflate(inflater, container, false)
        return fragmentBinding?.root
    }

    /**
     * Repeats the list configuration because configure may have run before this view existed, then
     * restores the badge, the icon and the header's list, and wires both buttons.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureMessagesList()
        updateReadBy()
        updateScrollButtonUnreads()
        updateScrollButtonImage()

        floatingHeaderDecorator.recyclerView = getFragmentView().messages

        getFragmentView().scrollButton.apply {
            setOnClickListener {
                didScrollButtonClick()
            }
            // A long press drops every return point first, so the click that follows always goes
            // straight to the end and marks the chat read.
            setOnLongClickListener {
                clearScrollBackStack()
                didScrollButtonClick()
                return@setOnLongClickListener true
            }
        }
        getFragmentView().mentionsButton.apply {
            setOnClickListener {
                didMentionButtonClick()
            }
            // A long press clears every pending mention instead of jumping to one.
            setOnLongClickListener {
                clearMentions()
                true
            }
        }
    }

    /**
     * Detaches the adapter and its listeners from the view being destroyed but keeps the adapter
     * in its field, so a new view can attach it again in onViewCreated.
     */
    override fun onDestroyView() {
        adapter?.apply {
            internalListener.removeListener(defaultListener)
            swipeListener = null
        }

        getFragmentView().messages.adapter = null
        floatingHeaderDecorator.recyclerView = null

        // onDestroyActionMode skips its cleanup for this finish
        ignoreNextActionModeDismiss = chatActionMode != null
        // Because the flag is set, onDestroyActionMode leaves the adapter's selection mode
        // unchanged and does not touch the view.
        chatActionMode?.finish()

        fragmentBinding = null
        super.onDestroyView()
    }

    /**
     * The background is refreshed on every resume, so a changed chat background setting takes
     * effect when the user returns.
     */
    override fun onResume() {
        super.onResume()
        getFragmentView().chatBackground.updateBackground()
        adapter?.onResume()
    }

    override fun onPause() {
        adapter?.onPause()
        super.onPause()
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) = Unit
    /**
     * The location result replays showPlace without asking again; the storage result replays the
     * pending transfer only when the write permission was granted.
     */
    override fun onRequestPermissionsResult2(requestCode: Int, granted: Map<String, Boolean>) {
        when (requestCode) {
            SHOW_PLACE_PERMISSION_REQUEST -> {
                showPlace(skipPermission = true)
            }
            STORAGE_PERMISSION_REQUEST -> {
                if (granted["android.permission.WRITE_EXTERNAL_STORAGE"] == true) {
                    resumeFileTransfer(pendingMessageToResume, pendingResumeIsAutomatic)
                }
            }
        }
    }

    /**
     * Replaces the empty-chat stub's text and image with an error; defaultListener can overwrite
     * them again when the message count changes.
     */
    fun showError(text: String) {
        getFragmentView().noMessagesStub.isVisible = true
        getFragmentView().noMessagesText.text = text
        getFragmentView().noMessageImage.setImageResource(R.drawable.settings_rate_2)
    }

    /**
     * Deletes whatever the adapter reports as selected now, not the list that opened the dialog.
     * Outside multi-select the selection is cleared directly; in multi-select, finishing the
     * action mode ends the selection.
     */
    override fun onMessagesDeleteConfirmed(deleteForAll: Boolean) {
        val adapter = adapter ?: return
        adapter.listSelectedMessages()?.let {
            chatting.removeMessages(it, deleteForAll, isWebchat)

            if (chatActionMode == null) {
                adapter.clearSelection()
            }
            chatActionMode?.finish()
        }
    }

    override fun onMessagesDeleteCancelled() {
        if (chatActionMode == null) {
            adapter?.clearSelection()
        }
    }

    /**
     * Confirm dialog for deleting messages. It is built from its arguments so it can be recreated,
     * and it reports back through its parent fragment as MessageDeleteConfirmListener.
     */
    class MessageDeleteConfirmDialog : DialogFragment() {

        companion object {
            private const val ARG_COUNT = "arg1"
            private const val ARG_CAN_DELETE_FOR_ALL = "arg2"

            fun new(count: Int, canDeleteForAll: Boolean): DialogFragment =
                MessageDeleteConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_COUNT, count)
                        putBoolean(ARG_CAN_DELETE_FOR_ALL, canDeleteForAll)
                    }
                }
        }

        /**
         * Both buttons share this listener: the positive button means delete for everyone, the
         * negative button means delete only for me.
         */
        private val buttonListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            val deleteForAll = which == DialogInterface.BUTTON_POSITIVE
            (parentFragment as? MessageDeleteConfirmListener)?.onMessagesDeleteConfirmed(deleteForAll)
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Missing arguments fall back to a count of 0 and no delete-for-all option, which
            // selects the plural texts.
            val args = arguments ?: Bundle().also { arguments = it }
            val context = requireContext()

            val count = args.getInt(ARG_COUNT, 0)
            val canDeleteForAll = args.getBoolean(ARG_CAN_DELETE_FOR_ALL, false)

            val builder = AlertDialog.Builder(context).apply {
                if (count == 1) {
                    setTitle(R.string.message_text)
                    setMessage(R.string.chat_confirm_delete_single_message)
                } else {
                    setTitle(R.string.message_multiple)
                    setMessage(R.string.chat_confirm_delete_multiple_messages)
                }
                setNegativeButton(R.string.chat_delete_for_me, buttonListener)
                // Without this button, "delete for me" is the only choice offered.
                if (canDeleteForAll) {
                    setPositiveButton(R.string.chat_delete_for_all, buttonListener)
                }
            }
            return builder.createThemedYesNo()
        }

        // the dialog is not kept across a pause
        override fun onPause() {
            // Dismissing here is not a cancel, so onMessagesDeleteCancelled is not called for a
            // pause.
            dismiss()
            super.onPause()
        }

        /**
         * Back press or an outside tap arrives here; the buttons dismiss the dialog and report
         * through onMessagesDeleteConfirmed instead.
         */
        override fun onCancel(dialog: DialogInterface) {
            (parentFragment as? MessageDeleteConfirmListener)?.onMessagesDeleteCancelled()
        }
    }

    class MessagePinConfirmDialog : DialogFragment() {

        companion object {
            private const val ARG_PIN = "arg1"

            fun new(pin: Boolean): DialogFragment =
                MessagePinConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putBoolean(ARG_PIN, pin)
                    }
                }
        }

        /**
         * Kept so the positive button can read the notify choice when it is clicked.
         */
        private var checkBox: CheckBox? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments ?: Bundle().also { arguments = it }
            val context = requireContext()
            val pin = args.getBoolean(ARG_PIN, false)
            val customView = (requireActivity().layoutInflater.inflate(R.layout.dialog_pin_confirm, null) as ViewGroup).apply {
                val title = findViewById<TextView>(R.id.title)
                val subtitle = findViewById<TextView>(R.id.subtitle)
                val cb = findViewById<CheckBox>(R.id.checkBox)

                checkBox = cb

                title.setText(
                    when (pin) {
                        true -> R.string.pinned_messages_pin_confirm
                        else -> R.string.pinned_messages_unpin_confirm
                    }
                )
                // Pinning shows the notify checkbox; unpinning shows the subtitle instead.
                subtitle.isVisible = !pin
                cb.isVisible = pin
            }
            return AlertDialog.Builder(context)
                .setView(customView)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(
                    when (pin) {
                        true -> R.string.chat_pin
                        else -> R.string.chat_unpin
                    }
                ) { dialog, _ ->
                    dialog.dismiss()
                    // Only a MessagesFragment parent can apply the pin; under any other parent the
                    // click just closes the dialog.
                    val fragment = parentFragment as? MessagesFragment ?: return@setPositiveButton
                    // An unchecked or missing checkbox gives notify = false.
                    fragment.applyMessagePin(pin, checkBox?.isChecked == true)
                }
                .createThemedYesNo()
        }
    }

    /**
     * Cancelable spinner shown while a share link is fetched; it locks the activity orientation
     * while it is open.
     */
    class ProgressShareDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = IndeterminateProgressDialog(requireContext())
            dialog.setMessage(resources.getString(R.string.please_wait))
            dialog.setCancelable(true)

            // Rotation stays locked until the dialog is cancelled or dismissed; both callbacks
            // restore the unspecified orientation.
            lockOrientation()
            return dialog
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            unlockOrientation()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            unlockOrientation()
        }

        private fun lockOrientation() {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

        private fun unlockOrientation() {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Receives every adapter event and routes it to list state, selection, clicks, transfers and
     * popovers; configureMessagesList registers it, and onDestroyView removes it.
     */
    private val defaultListener = object : MessagesAdapter.Listener {

        // The spinner shows until the first load finishes with no messages, and after that an
        // empty list shows the stub: count 0 with initialized = false shows the spinner, count 0
        // with initialized = true shows the stub.
        override fun onChatMessagesCountChanged(count: Int, initialized: Boolean) {
            getFragmentView().loadingIndicator.isVisible = !initialized && count <= 0
            getFragmentView().noMessagesStub.isVisible = initialized && count <= 0
            if (getFragmentView().noMessagesStub.isVisible) {
                // Invited chats get a join hint, with channel wording for open and closed
                // channels; all other chats get the empty-chat hint.
                val hint = when (chat.presence == ChatPresence.INVITED) {
                    false -> R.string.chat_empty_hint
                    else -> when (chat.type == ChatType.OPEN_CHANNEL || chat.type == ChatType.CLOSED_CHANNEL) {
                        true -> R.string.chat_link_join_description_channel
                        else -> R.string.chat_link_join_description
                    }
                }
                getFragmentView().noMessagesText.setText(hint)
                getFragmentView().noMessageImage.setImageResource(R.drawable.chat_list_icon_empty)
            }
            updateMentionsButton()
        }

        // Acts only during multi-select. An empty selection ends the action mode; otherwise the
        // title shows the count and each menu item is shown or hidden by its rule.
        override fun onChatMessagesSelectionChanged() {
            startProfiler("$TAG.onChatMessagesSelectionChanged")
            val actionMode = chatActionMode ?: return
            val messages = adapter?.listSelectedMessages() ?: return

            if (messages.isEmpty()) {
                actionMode.finish()
            } else {
                val sizeStr = messages.size.toString()
                val isWebchat = chat.type == ChatType.WEB_CHAT
                // Forward is offered if at least one selected message qualifies: outside web
                // chats, with a sid, and not a poll.
                val canForward = messages.any { !isWebchat && it.sid != null && it !is PollMessage }
                val canDelete = !isWebchat && messages.size > 0

                actionMode.title = sizeStr
                actionMode.menu?.show(R.string.action_copy, messages.size > 0)
                actionMode.menu?.show(R.string.action_forward, canForward)
                actionMode.menu?.show(R.string.action_delete, canDelete)
                stopProfiler("$TAG.onChatMessagesSelectionChanged")
            }
        }

        override fun onChatMessagesReadChanged() {
            readByScrollListener.updateReadByPopover()
        }

        // Ignored in selection mode, where multiselectTouchListener handles taps. Failed sends or
        // edits open the failed-message menu before any type-specific handling. The branches are
        // tested in order, so video, image and voice messages never reach the generic file branch.
        override fun onListItemClick(item: Message, view: View?) {
            val adapter = adapter ?: return
            val context = context ?: return
            if (adapter.isSelectionMode) return

            if (item.flags.failed || item.isEditFailed) {
                delegate.showFailedMessageMenu(item)
                return
            }

            when {
                item is DateSeparatorMessage -> {
                    // Header and inline separators report the same message type; the identity of
                    // the clicked view decides which of the two was tapped.
                    if (view === floatingHeaderDecorator.headerViewHolder?.itemView) {
                        // click on Date Header -> jump to 'day start'
                        Metrica.reportEvent(Metrica.Events.CHAT_JUMP_DAY_START)
                        jumpToTime(item.stime)
                    } else {
                        // click on Date Separator -> jump to 'date'
                        Metrica.reportEvent(Metrica.Events.CHAT_JUMP_TO_DATE)
                        showJumpToDate(item)
                    }
                }
                item is CallRecordMessage -> {
                    CallRecordPlayer.showPlayer(context, item)
                }
                item is GeolocationMessage -> {
                    showPlaceData = item
                    showPlace()
                }

                (item is VideoMessage || item is ImageMessage) -> {
                    // A paused or failed transfer restarts first, except for outgoing files not
                    // yet sent. Then the photo viewer opens on a data source of this chat's image
                    // and video messages from the matching history store, with the clicked view's
                    // screen rectangle passed as anchorRect.
                    val fileMessage = item as FileBasedMessage
                    val info = fileTransferService.statusForFileAttachment(fileMessage)
                    when (info.state) {
                        FileTransferState.PAUSED,
                        FileTransferState.FAILED -> {
                            // outgoing files that are not sent yet are not restarted here
                            if (!(item.flags.outgoing && !item.isSent)) {
                                resumeFileTransfer(fileMessage, false)
                            }
                        }
                        else -> Unit
                    }
                    // With a sid the viewer opens and the method returns; only messages without a
                    // sid fall through to opening a cached local file.
                    item.sid?.let { sid ->
                        val anchorRect = view?.run {
                            val location = IntArray(2)
                            getLocationOnScreen(location)
                            Rect(location[0], location[1], location[0] + width, location[1] + height)
                        }
                        PhotoViewer.show(
                            this@MessagesFragment,
                            PhotoAttachmentDataSource(
                                chat.chatId,
                                MsgKindFilterImpl(listOf(MsgKind.IMAGE, MsgKind.VIDEO)),
                                if (isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT,
                                !delegate.searchIsActive(),
                                sid,
                                adapter.messages(),
                            ),
                            sid,
                            item.localId,
                            anchorRect,
                        )
                        return
                    }
                    if (info.cachedPathName != null) {
                        openFile(this@MessagesFragment, fileTransferService, fileMessage)
                    }
                }

                // A tap only resumes a paused or failed voice download.
                item is VoiceMessage -> {
                    val state = fileTransferService.statusForFileAttachment(item).state
                    when (state) {
                        FileTransferState.PAUSED,
                        FileTransferState.FAILED -> resumeFileTransfer(item, false)
                        else -> Unit
                    }

                    // Do not open voice files
                }

                (item is FileBasedMessage) -> {
                    val info = fileTransferService.statusForFileAttachment(item)
                    when (info.state) {
                        FileTransferState.PAUSED,
                        FileTransferState.FAILED -> {
                            // For the other file types, a tap does not resume a paused or failed
                            // transfer; only outgoing faxes that are already sent are resumed
                            // here.
                            if (item is FaxMessage && item.flags.outgoing && item.isSent) {
                                resumeFileTransfer(item, false)
                            }
                        }
                        FileTransferState.DONE -> {
                            if (info.cachedPathName != null) {
                                openFile(this@MessagesFragment, fileTransferService, item)
                            }
                        }
                        else -> Unit
                    }
                }

                (item is ContactMessage) -> {
                    val bundle = MessageContactViewFragment.newBundle(item)
                    if (view != null) {
                        DetailsDialogActivity.show(view, DialogItem.MESSAGE_CONTACT, bundle)
                    }
                }
            }
        }

        // Returns true when the long press was consumed. While an action mode is active nothing is
        // handled, date separators open the date picker, the listed kinds open the message menu,
        // and any other kind returns false.
        override fun onListItemLongClick(item: Message, view: View?): Boolean {
            if (chatActionMode != null) return false

            if (item is DateSeparatorMessage) {
                showJumpToDate(item)
                return true
            }

            return when (item.kind) {
                MsgKind.TEXT,
                MsgKind.CONTACT,
                MsgKind.GEO,
                MsgKind.FAX,
                MsgKind.CALL_RECORD,
                MsgKind.CALL,
                MsgKind.FILE,
                MsgKind.IMAGE,
                MsgKind.VOICE,
                MsgKind.VIDEO,
                MsgKind.POLL,
                MsgKind.VIDEO_CALL,
                MsgKind.SMS -> {
                    delegate.showMessageMenu(item)
                    true
                }
                MsgKind.CHAT_EVENT, MsgKind.VIDEO_SESSION -> {
                    delegate.showMessageMenu(item)
                    true
                }
                else -> false
            }
        }

        // Only group chats open a contact card from an avatar tap, and only when a sender account
        // and view exist.
        override fun onListItemAvatarClick(item: Message, view: View?) {
            when (chat.type) {
                ChatType.GROUP_CHAT -> {
                    if (view == null) return
                    val account = senderAccount(item, chat.type) ?: return
                    val bundle = RosterContactViewFragment.newBundle(account, this@MessagesFragment.chatId)
                    DetailsDialogActivity.show(view, DialogItem.ROSTER_CONTACT, bundle)
                }
                else -> Unit
            }
        }

        // Each handled branch returns; a file in DONE state without a cached path, or any unknown
        // type, falls through and does nothing. For faxes, actionId is compared with a drawable
        // resource id; for the other types, with view ids.
        override fun onListItemActionClick(item: Message, view: View?, actionId: Int) {
            when (item) {
                is PollMessage -> {
                    chatting.votePoll(item, actionId)
                    return
                }
                is SmsMessage -> {
                    if (actionId == R.id.sending_failed) {
                        delegate.showFailedMessageMenu(item)
                    }
                    return
                }
                is FileBasedMessage -> {
                    if (item is FaxMessage && actionId == R.drawable.cloud_reload) {
                        chatting.resendFax(item)
                        return
                    }
                    // The action toggles the transfer: paused or failed resumes it, queued or
                    // running pauses it, and done opens the cached file.
                    val state = fileTransferService.statusForFileAttachment(item)
                    when (state.state) {
                        FileTransferState.PAUSED,
                        FileTransferState.FAILED -> {
                            resumeFileTransfer(item, false)
                            if (item is VoiceMessage) {
                                Metrica.reportEvent(Metrica.Events.VOICE_DOWNLOAD)
                            }
                            return
                        }
                        FileTransferState.QUEUED,
                        FileTransferState.IN_PROGRESS -> {
                            fileTransferService.pause(item)
                            return
                        }
                        FileTransferState.DONE -> {
                            if (state.cachedPathName != null) {
                                openFile(this@MessagesFragment, fileTransferService, item)
                                return
                            }
                        }
                        else -> Unit
                    }
                }
                is VideoCallMessage, is ChatEventMessage -> {
                    // A video call without a session payload joins by its URL. With a payload, the
                    // call joins with its session id when it is the user's active call or the
                    // chat's current session; otherwise the call record is looked up by sid,
                    // opened when it is a video session, and reported as not found in any other
                    // case.
                    if (actionId == R.id.join) {
                        viewBinding?.root?.hideKeyboard()

                        val payload = item.chatVideoSessionEvent
                        if (payload == null && item is VideoCallMessage) {
                            VideoCallInChatDialog.joinCall(
                                this@MessagesFragment,
                                item.data.joinUrl,
                                null
                            )
                        } else if (payload != null) {
                            val callIdFull = payload.vksCallId()
                            if (callIdFull != null) {
                                val session = chatVideoSessions.getByChat(item.chatId, callIdFull.joinUrl)
                                val isSessionActive = session?.callId == callIdFull

                                val activeCallId = videoCalls.activeCall?.parameters?.callId
                                val isMyCallAlreadyActive = activeCallId == callIdFull

                                if (isMyCallAlreadyActive) {
                                    VideoCallInChatDialog.joinCall(
                                        this@MessagesFragment,
                                        callIdFull.joinUrl,
                                        callIdFull.sessionId
                                    )
                                } else if (isSessionActive) {
                                    VideoCallInChatDialog.joinCall(
                                        this@MessagesFragment,
                                        callIdFull.joinUrl,
                                        callIdFull.sessionId
                                    )
                                } else {
                                    val callSid = payload.callSid
                                    if (callSid != null) {
                                        val fragment = this@MessagesFragment
                                        // The lookup is asynchronous; the fragment's context is
                                        // read again inside the callback, and the result is
                                        // dropped when the fragment no longer has one.
                                        adapter?.callsRepository?.getOne(callSid) { callItem ->
                                            val context = fragment.context ?: return@getOne
                                            if (callItem?.message is VideoSessionMessage) {
                                                DetailsDialogActivity.showCall(fragment, callItem)
                                            } else {
                                                // The clicked view is disabled when the call info is
                                                // missing.
                                                view?.enableView(false)
                                                ServiceAlertDialog.show(
                                                    context,
                                                    R.string.videocall_error_info_not_found_title,
                                                    R.string.videocall_error_info_not_found_text,
                                                    R.string.action_understood
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else -> Unit
            }
        }

        // Saves the current position before jumping to the quoted message, so the jump button can
        // bring the user back.
        override fun onChatMessageQuoteClick(item: Message, view: View?) {
            val sid = item.replyToMessage?.sid ?: return
            pushScrollBackStack()
            adapter?.scrollToAnchorMsg(sid)
        }

        override fun onAutostartFileTransfer(item: FileBasedMessage) {
            resumeFileTransfer(item, true)
        }

        override fun onShowReactions(item: Message, selected: String?) {
            this@MessagesFragment.showReactions(item, selected)
        }
    }

    /**
     * Repositions the read-by popover on every scroll step and whenever the adapter reports a read
     * change.
     */
    private val readByScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            startProfiler("$TAG.onScrolled")
            updateReadByPopover()
            stopProfiler("$TAG.onScrolled")
        }

        // Only repositions a popover that is already showing: with no current read-by item, or
        // when its message is no longer in the adapter (index -1), it does nothing. Otherwise the
        // decorator recomputes the anchor for the current layout, and a null result dismisses the
        // popover.
        fun updateReadByPopover() {
            val binding = fragmentBinding ?: return
            startProfiler("$TAG.updateReadByPopover")
            val oldReadByItem = binding.readByPopover.readByItem ?: return
            val adapter = adapter ?: return

            val anchorMsgSid = oldReadByItem.messageId
            val anchorPosition = adapter.indexOfMessage(anchorMsgSid)
            if (anchorPosition == -1) {
                return
            }

            val newReadByItem = chatMessagesDecorator.updateAnchors(
                oldReadByItem,
                anchorPosition,
                binding.messages,
            )
            when (newReadByItem != null) {
                true -> {
                    binding.readByPopover.readByItem = newReadByItem
                    // The member count falls back to 0 when the chat has no member list.
                    binding.readByPopover.totalMembers = chat.members?.size ?: 0
                    stopProfiler("$TAG.updateReadByPopover")
                }
                else -> binding.readByPopover.dismiss()
            }
        }
    }

    /**
     * Turns each tap into a selection toggle while multi-select is active; onCreateActionMode adds
     * it and onDestroyActionMode removes it.
     */
    private val multiselectTouchListener = object : RecyclerView.SimpleOnItemTouchListener() {

        private var touchdownY = 0f

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            return when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchdownY = e.y
                    false
                }
                // A release within the touch slop of the press counts as a tap, for example a 3 px
                // move against an 8 px slop; returning true intercepts the gesture so the rows do
                // not get the click. Larger moves are scrolls and pass through.
                MotionEvent.ACTION_UP -> {
                    val distance = abs(e.y - touchdownY).toInt()
                    val threshold = ViewConfiguration.get(requireContext()).scaledTouchSlop

                    Log.d(TAG, "#multiselect, d: $distance / $threshold")
                    if (distance < threshold) {
                        handleSelectEvent(e)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }

        // A tap on empty space, or on a row without an adapter position, changes nothing.
        private fun handleSelectEvent(e: MotionEvent): Boolean {
            val list = getFragmentView().messages
            val found = list.findChildViewUnder(e.x, e.y) ?: return false
            val position = list.getChildAdapterPosition(found)

            if (position != RecyclerView.NO_POSITION) {
                adapter?.toggleMessageSelection(position)
            }
            return true
        }
    }

    /**
     * Opens the read-by popover when a tap lands on the decorator's read-by marks; it is inactive
     * in selection mode, so those taps go to selection instead.
     */
    private val readByTouchListener = object : RecyclerView.SimpleOnItemTouchListener() {

        private var touchdownY = 0f

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            val adapter = adapter ?: return false
            if (adapter.isSelectionMode) return false

            return when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchdownY = e.y
                    false
                }
                MotionEvent.ACTION_UP -> {
                    val distance = abs(e.y - touchdownY).toInt()
                    val threshold = ViewConfiguration.get(requireContext()).scaledTouchSlop

                    // Unlike the selection listener, a move exactly equal to the slop still counts
                    // as a tap here.
                    if (distance > threshold) {
                        return false
                    }
                    // Taps that miss the read-by marks return false and reach the rows normally.
                    val chatReadByItem = chatMessagesDecorator.findReadBy(e.x, e.y, rv) ?: return false
                    getFragmentView().readByPopover.show(chatReadByItem, chat.members?.size ?: 0)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * One decorator handles drawing, once addReadByDecorator adds it, as well as hit-testing the
     * read-by marks and computing popover anchors.
     */
    private val chatMessagesDecorator = ChatMessagesDecorator()

    private val chatActionModeDelegate = object : ActionModeCallback() {
        // Refuses to start without an attached activity or a toolbar. On start it turns on
        // selection mode, installs the tap-to-select listener and runs the selection callback
        // once, so the title and menu match the current selection.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val activity = activity ?: return false
            val toolbar = delegate.toolbar() ?: return false

            chatActionMode = mode

            activity.adjustActionMode(toolbar, overlapsContent = true)

            // onActionItemClicked matches item ids against these same string resources, and
            // onChatMessagesSelectionChanged shows or hides items by them.
            menu.add(R.string.action_copy, R.drawable.icon_copy)
            menu.add(R.string.action_forward, R.drawable.icon_forward)
            menu.add(R.string.action_delete, R.drawable.icon_delete)

            adapter?.isSelectionMode = true

            getFragmentView().messages.addOnItemTouchListener(multiselectTouchListener)
            adapter?.internalListener?.onChatMessagesSelectionChanged()
            return true
        }

        // Copy and forward end multi-select at once. Delete keeps it open until the confirm dialog
        // finishes it; on cancel it stays open.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.string.action_copy -> {
                    copySelectedMessages(adapter?.listSelectedMessages())
                    chatActionMode?.finish()
                    return true
                }
                R.string.action_forward -> {
                    forwardSelectedMessages(adapter?.listSelectedMessages()?.let {
                        JsonDraft.ForwardList.fromMessages(it)
                    })
                    chatActionMode?.finish()
                    return true
                }
                R.string.action_delete -> {
                    deleteSelectedMessages(adapter?.listSelectedMessages())
                    return true
                }
                else -> return false
            }
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        // Normally removes the tap listener and leaves selection mode, but skips that when
        // onDestroyView set the flag. The flag and chatActionMode reset on every call.
        override fun onDestroyActionMode(mode: ActionMode) {
            if (!ignoreNextActionModeDismiss) {
                getFragmentView().messages.removeOnItemTouchListener(multiselectTouchListener)
                adapter?.isSelectionMode = false
            }
            ignoreNextActionModeDismiss = false

            chatActionMode = null
        }
    }

    // set in onDestroyView so that finishing the action mode there skips the selection cleanup
    private var ignoreNextActionModeDismiss = false

    companion object {
        /**
         * Request codes that onRequestPermissionsResult2 dispatches on.
         */
        private const val STORAGE_PERMISSION_REQUEST = 4
        private const val SHOW_PLACE_PERMISSION_REQUEST = 6

        /**
         * Shared by every instance: the last applied background style and the drawable it
         * produced, so any chat with the same style reuses that drawable.
         */
        private var backgroundImage: String? = null
        private var backgroundHolder: Drawable? = null

        /**
         * When the cached style matches the current setting, the cached drawable is reused.
         * Otherwise ChatBackgroundStorage applies the style to this view, and the view's resulting
         * drawable and the style are cached, so changing the background setting replaces the cache
         * on the next resume.
         */
        private fun ImageView.updateBackground() {
            val style = settings.appSettings.style.chatBackground
            when {
                backgroundHolder != null && backgroundImage == style -> setImageDrawable(backgroundHolder)
                else -> {
                    with(ChatBackgroundStorage) { setChatBackground(style) }
                    backgroundHolder = drawable
                    backgroundImage = style
                }
            }
        }
    }
}
