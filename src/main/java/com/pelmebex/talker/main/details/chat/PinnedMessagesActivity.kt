/*
 * Shows a chat's pinned messages in a screen that hosts a MessagesFragment fed by a
 * PinnedMessagesAdapter. From there the user can tap a pinned message to open the chat at it, act
 * on one message through a bottom-sheet menu, or unpin everything. onCreate resolves the chat from
 * the intent extra, commits the fragment synchronously and then configures it; the delegate
 * installs the layout manager, decorator and touch listener on the list. Chat storage and profile
 * listeners are registered only between onResume and onPause. Every chat or permission change goes
 * through checkUserPermissionsChanged, which shows or hides the unpin-all button and dismisses
 * open dialogs when that visibility flips.
 */
package com.pelmebex.talker.main.details.chat

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewConfiguration
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityPinnedMessagesBinding
import com.pelmebex.talker.main.MainActivity
import ellevio.config
import ellevio.api.JsonDraft
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.Chat
import ellevio.messenger.ChatEventMessage
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.ContactMessage
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileMessage
import ellevio.messenger.FileTransferService
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.PollMessage
import ellevio.messenger.Profile
import ellevio.messenger.SmsMessage
import ellevio.messenger.TextMessage
import ellevio.messenger.VideoCallMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VideoSessionMessage
import ellevio.messenger.VoiceMessage
import ellevio.messenger.chatVideoSessionEvent
import ellevio.singletons.Log
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.item
import ellevio.utils.TAG
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showWhenResumed
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.io.File
import kotlin.math.abs

class PinnedMessagesActivity : AppCompatActivity() {
    companion object {
        const val ARG_CHAT_ID = "chatId"
        /**
         * Result code set by unpinAll just before finishing; RESULT_FIRST_USER keeps it apart from
         * the standard OK and canceled codes.
         */
        const val RESULT_UNPIN_ALL = RESULT_FIRST_USER
        /**
         * The chat id put here is read back in onCreate, and an id unknown to storage makes the
         * activity finish at once.
         */
        fun intent(context: Context, chatId: String) =
                Intent(context, PinnedMessagesActivity::class.java).putExtra(ARG_CHAT_ID, chatId)
    }

    private lateinit var binding: ActivityPinnedMessagesBinding

    private val chatting: Chatting = Injekt.get()
    private val chats: ChatStorage = Injekt.get()
    private val profile: Profile = Injekt.get()

    /**
     * Created along with the activity, but its adapter exists only after configure runs in
     * onCreate.
     */
    private var messagesFragment = MessagesFragment()

    /**
     * Placeholder until onCreate loads the real chat from storage.
     */
    private var chat: Chat = Chat.EMPTY
    private var chatId: String = ""

    /**
     * Read through the fragment on each access and may be null, so every caller guards it.
     */
    private val adapter: MessagesAdapter?
        get() = messagesFragment.getAdapter()

    /**
     * Shared by the list decoration and the touch listener, which uses findPinned to locate the
     * pinned item under a touch point.
     */
    private val pinnedDecorator = PinnedMessageDecorator()
    // A tap (not a scroll) on a pinned message opens the chat at that message
    private val pinnedTouchListener = object : RecyclerView.SimpleOnItemTouchListener() {
        // Y position of the last ACTION_DOWN, compared at ACTION_UP to tell a tap from a vertical
        // scroll.
        private var touchdownY = 0F
        override fun onInterceptTouchEvent(recyclerView: RecyclerView, ev: MotionEvent): Boolean {
            // The comparison with false covers both a null adapter and active selection mode, so
            // in those cases touches pass through to normal handling.
            if (adapter?.isSelectionMode != false) return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchdownY = ev.y
                }
                MotionEvent.ACTION_UP -> {
                    // A vertical movement beyond the system touch slop counts as a scroll: with a
                    // slop of 16 px, a 20 px drag is not intercepted. Horizontal movement is not
                    // checked.
                    val touchSlop = ViewConfiguration.get(this@PinnedMessagesActivity).scaledTouchSlop
                    if (abs(ev.y - touchdownY).toInt() > touchSlop) return false
                    // On a tap over a pinned item, the chat opens at that message and this screen
                    // finishes; returning true consumes the gesture so the item gets no click as
                    // well.
                    pinnedDecorator.findPinned(ev.x, ev.y, recyclerView)?.run {
                        startActivity(MainActivity.openChatIntent(this@PinnedMessagesActivity, chatId, this))
                        finish()
                        return true
                    }
                }
            }
            // Other actions, and taps that land on no pinned item, are not intercepted.
            return false
        }
    }

    /**
     * Single entry point for a new chat snapshot. It keeps the activity and fragment in sync and
     * rechecks the unpin-all button, because the chat's type or the user's role may have changed.
     */
    private fun setChat(value: Chat) {
        chat = value
        messagesFragment.chat = value
        checkUserPermissionsChanged()
    }

    /**
     * Every callback is a no-op except count and selection changes, which refresh the title.
     */
    private val adapterListener = object : MessagesAdapter.Listener {
        override fun onListItemClick(item: Message, view: View?) {}
        override fun onListItemLongClick(item: Message, view: View?): Boolean = false
        override fun onListItemAvatarClick(item: Message, view: View?) {}
        override fun onListItemActionClick(item: Message, view: View?, actionId: Int) {}
        override fun onChatMessageQuoteClick(item: Message, view: View?) {}
        override fun onShowReactions(item: Message, selected: String?) {}
        override fun onAutostartFileTransfer(item: FileBasedMessage) {}
        override fun onChatMessagesReadChanged() {}
        override fun onChatMessagesCountChanged(count: Int, initialized: Boolean) {
            updateTitle()
            // Each count change swaps the fragment's empty-list text for the pinned-specific one;
            // viewBinding can be null when the fragment has no view.
            messagesFragment.viewBinding?.noMessagesText?.setText(R.string.pinned_message_no)
        }

        override fun onChatMessagesSelectionChanged() {
            updateTitle()
        }
    }

    private val messagesDelegate = object : MessagesFragment.Delegate {
        override fun toolbar() = binding.toolbar

        override fun onConfigureMessages(list: RecyclerView) {
            // Nothing is configured while the fragment has no adapter.
            val adapter = adapter ?: return
            with(adapter) {
                // Removing before adding keeps repeated configuration from registering the same
                // listener twice; the decorator and touch listener below follow the same pattern.
                internalListener.removeListener(adapterListener)
                internalListener.addListener(adapterListener)
            }
            with(LinearLayoutManager(this@PinnedMessagesActivity)) {
                setRecycleChildrenOnDetach(true)
                // Items fill from the top of the list instead of stacking at the bottom.
                setStackFromEnd(false)
                list.layoutManager = this
            }
            list.removeItemDecoration(pinnedDecorator)
            list.addItemDecoration(pinnedDecorator)
            list.removeOnItemTouchListener(pinnedTouchListener)
            list.addOnItemTouchListener(pinnedTouchListener)
        }
        // Search is never active on this screen.
        override fun searchIsActive(): Boolean = false

        override fun showMessageMenu(message: Message) {
            this@PinnedMessagesActivity.showMessageMenu(message)
        }
    }

    /**
     * Reports no swipe action as available for any message, so swiping does nothing.
     */
    private val swipeListener = object : MessagesAdapter.SwipeListener {
        override fun onSwipeActionAvailable(item: Message, action: Int): Boolean = false
        override fun onSwipeAction(item: Message, action: Int) {}
    }

    private val chatsListener = object : ChatStorage.Listener {
        // A chat re-added with this screen's id is handled as an update to the current one.
        override fun onChatAdded(chat: Chat, localId: String?) {
            if (chat.chatId == chatId) onChatUpdated(this@PinnedMessagesActivity.chat, chat)
        }

        override fun onChatRemoved(chat: Chat, reason: Int) {
            if (chatId == chat.chatId) {
                Log.d(TAG, "chat ${chat.chatId} is removed, close chat")
                finish()
            }
        }

        override fun onChatUpdated(old: Chat, new: Chat) {
            // Only the new snapshot is used, so onChatsChanged can pass the same object as both
            // old and new.
            if (new.chatId == this@PinnedMessagesActivity.chat.chatId) {
                Log.d(TAG, "chat ${this@PinnedMessagesActivity.chat.chatId} is updated")
                setChat(new)
                messagesFragment.updateReadBy()
            }
        }

        override fun onChatsChanged() {
            // After a bulk change the chat is looked up again: if it is absent the screen closes,
            // otherwise it is refreshed through onChatUpdated.
            val chat = chats.get(this@PinnedMessagesActivity.chat.chatId)
            if (chat == null) {
                Log.d(TAG, "chat ${this@PinnedMessagesActivity.chat.chatId} is removed, close chat")
                finish()
            } else {
                onChatUpdated(chat, chat)
            }
        }
    }

    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            checkUserPermissionsChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPinnedMessagesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(
            StatusStyle.dark,
            topBound = binding.toolbar,
            bottomBound = binding.bottomPanel,
            navigationBarStyle = NavigationStyle.light
        )

        configureBackNavigation(binding.toolbar, this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
        // Clears the default title; updateTitle sets the real one once the adapter exists.
        supportActionBar?.title = ""

        chatId = intent.getStringExtra(ARG_CHAT_ID) ?: ""
        // If storage has no chat for the id, the activity finishes and onCreate returns before any
        // fragment is added.
        chat = chats.get(chatId) ?: run {
            finish()
            return
        }
        setChat(chat)

        // The confirmation dialog is tagged with its class name so checkUserPermissionsChanged can
        // find and dismiss it.
        binding.unpinAll.setOnClickOnceListener {
            val result = UnpinAllConfirmDialog()
            result.showWhenResumed(lifecycle, supportFragmentManager, result.javaClass.name)
        }

        // commitNow attaches the fragment synchronously, so configure below works on an attached
        // fragment.
        supportFragmentManager.beginTransaction()
                .run {
                    replace(
                        R.id.messagesContainer,
                        messagesFragment,
                        javaClass.name
                    )
                }
                .commitNow()

        val adapter = PinnedMessagesAdapter(this, chatId, chat.type)
        messagesFragment.configure(adapter, messagesDelegate, swipeListener)
        // Counts whatever the adapter already holds; if it holds nothing, the title shows the
        // no-pinned text until the count callback refreshes it.
        updateTitle()
    }

    override fun onDestroy() {
        // Detaches the adapter callbacks so the adapter stops calling into a destroyed activity.
        adapter?.internalListener?.removeListener(adapterListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The chat may have been removed while paused, when no storage listener was registered, so
        // it is checked again before registering.
        if (chats.get(chatId) == null) {
            finish()
            return
        }
        chats.addListener(chatsListener)
        profile.addListener(profileListener)
        // Permissions may have changed while no profile listener was registered.
        checkUserPermissionsChanged()
    }

    override fun onPause() {
        profile.removeListener(profileListener)
        chats.removeListener(chatsListener)
        super.onPause()
    }

    private fun updateTitle() {
        // Only messages with the pinned flag count, and a null adapter or list counts as 0. For
        // example, 3 pinned messages pick the plural form for 3 and format it with 3.
        val pinned = adapter?.messages()?.count { it.flags.pinned } ?: 0
        if (pinned == 0) {
            supportActionBar?.setTitle(resources.getString(R.string.pinned_message_no))
        } else {
            supportActionBar?.setTitle(
                    resources.getQuantityString(R.plurals.pinned_messages_title, pinned, pinned)
            )
        }
    }

    /**
     * Acts only when the target visibility differs from the current one. If the user is demoted to
     * MEMBER in a group while the button is VISIBLE, the button hides and the message menu and
     * confirm dialog are closed, because they were built under the old permission.
     */
    private fun checkUserPermissionsChanged() {
        val unpinAllState =  binding.unpinAll.visibility
        val canUnpinAll = canPinMessages
        if (unpinAllState == if (canUnpinAll) VISIBLE else GONE) return
        else {
            binding.unpinAll.visibility = if (canPinMessages) VISIBLE else GONE
            (supportFragmentManager.findFragmentByTag(MenuFragment::class.java.name) as? MenuFragment)?.dismiss()
            (supportFragmentManager.findFragmentByTag(UnpinAllConfirmDialog::class.java.name) as? UnpinAllConfirmDialog)?.dismiss()
        }
    }

    private val canPinMessages: Boolean get() {
        // A disabled server toggle turns off pinning everywhere, including the menu's pin and
        // unpin items.
        if (!(config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_PIN))) {
            return false
        }
        // Service chats have fixed rules, other chats depend on type and the user's role
        return when (chat.chatId) {
            "mango@telecom.favorite.service" -> true
            "mango@telecom.advertisment.service", "mango@telecom.service" -> false
            else -> when (chat.type) {
                // Private chats always allow pinning. Groups and channels need memberMe present
                // with a role other than MEMBER, and any other chat type gets false.
                ChatType.PRIVATE_CHAT -> true
                ChatType.GROUP_CHAT, ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> {
                    val me = chat.memberMe
                    me != null && me.chatRole != ChatMemberRole.MEMBER
                }
                else -> false
            }
        }
    }

    private fun unpinAll() {
        // Returns without setting a result or finishing when the adapter or its message list is
        // missing.
        val adapter = this.adapter ?: return
        val messages = adapter.messages() ?: return
        // Only pinned messages the adapter currently holds are unpinned, each through its own
        // chatting call.
        messages.filter { it.flags.pinned }.forEach { chatting.pinMessage(it, false, false) }
        // Tells the caller that everything was unpinned before the screen closes.
        setResult(RESULT_UNPIN_ALL)
        finish()
    }

    /**
     * On confirmation it calls unpinAll on the host, but only when the host is a
     * PinnedMessagesActivity.
     */
    class UnpinAllConfirmDialog: DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()

            val builder = AlertDialog.Builder(context)
                .setTitle(getString(R.string.pinned_messages_unpin_all))
                .setMessage(getString(R.string.pinned_messages_unpin_all_confirm))
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.chat_unpin) { dialog, _ ->
                    dialog.dismiss()
                    (activity as? PinnedMessagesActivity)?.unpinAll()
                }
            return builder.createThemedYesNo()
        }

        override fun onPause() {
            // Closing on pause means the confirmation never stays open over a paused screen and
            // has to be requested again.
            dismiss()
            super.onPause()
        }
    }


    private fun showMessageMenu(message: Message) {
        // The message is selected first because MenuFragment reads the message from the adapter's
        // first selected one.
        adapter?.toggleMessageSelection(message.sid, message.localId)
        val fragment = MenuFragment()
        fragment.showWhenResumed(lifecycle, supportFragmentManager, fragment.javaClass.name)
    }

    class MenuFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // If the host isn't this activity or nothing is selected, the fragment dismisses
            // itself and still returns a Dialog, because onCreateDialog must return one.
            val activity = activity as? PinnedMessagesActivity
            val message = activity?.adapter?.listSelectedMessages()?.firstOrNull()
            if (activity == null || message == null) {
                dismissAllowingStateLoss()
                return AlertDialog.Builder(requireContext()).create()
            }

            // Only these message types get the copy item.
            val holder = message is TextMessage
                    || message is ChatEventMessage
                    || message is VideoSessionMessage
                    || message is FileMessage || message is ImageMessage || message is VideoMessage || message is VoiceMessage
                    || message is SmsMessage
            val isWebChat = activity.chat.type == ChatType.WEB_CHAT
            // Video calls and messages with a video-session event can't be shared, deleted or
            // pinned.
            val isVideoSession = message is VideoCallMessage || message.chatVideoSessionEvent != null
            // Forwarding needs a server id, a chat that isn't a web chat, and a message that isn't
            // a poll; sharing narrows that further by message type.
            var canForward = message.sid != null && !isWebChat && message !is PollMessage
            var canShare = canForward && !isVideoSession && !isWebChat && message !is FileBasedMessage
                    && (message !is TextMessage)
                    && (message !is SmsMessage) && (message !is ContactMessage)
                    && (message !is CallRecordMessage)
                    && (message !is PollMessage)
            // Call messages can be forwarded and shared only when they carry a record
            if (message is CallMessage) {
                // A call message counts as having a record when the record type is non-null;
                // without one it can be neither forwarded nor shared.
                val hasCallRecord = message.data.callRecord.type != null
                canForward = canForward && hasCallRecord
                canShare = canForward && hasCallRecord
            }
            // A public link needs the file message's server id; streaming the file needs its
            // cached copy to exist on disk.
            val messageCanShareLink = !isWebChat && (message is FileBasedMessage) && message.sid != null
            val messageHasFile = !isWebChat && (message is FileBasedMessage)
                    && (Injekt.get<FileTransferService>().statusForFileAttachment(message).cachedPathName?.let {
                File(
                    it
                ).exists()
            } ?: false)
            val canDelete = !isWebChat && !isVideoSession

            // Three-state value: null hides both pin items, false shows Pin and true shows Unpin.
            // A pinned TEXT message with a server id, where pinning is allowed, yields true, so
            // only Unpin is listed.
            val pinnable: Boolean? = when (message.kind) {
                MsgKind.TEXT,
                MsgKind.CONTACT,
                MsgKind.GEO,
                MsgKind.SMS,
                MsgKind.FILE,
                MsgKind.IMAGE,
                MsgKind.VOICE,
                MsgKind.VIDEO,
                MsgKind.FAX,
                MsgKind.VIDEO_CALL,
                MsgKind.POLL -> {
                    if (activity.canPinMessages && !isVideoSession && message.sid != null) {
                        message.flags.pinned
                    } else null
                }
                else -> null
            }
            // Decides whether closing the sheet clears the selection; multiselect and delete set
            // it to false so the selection they rely on survives the sheet closing.
            var dismissActionListener = true
            val menu = BottomSheet.Builder(
                activity,
                R.style.BottomSheet_StyleDialog
            )
                .item(R.drawable.icon_copy, R.string.action_copy, holder)
                .item(R.drawable.icon_forward, R.string.action_forward, canForward)
                .item(R.drawable.icon_share, R.string.action_share, canShare)
                .item(R.drawable.icon_share, R.string.file_share_link, messageCanShareLink)
                .item(R.drawable.icon_share, R.string.file_share_stream, messageHasFile)

                .item(R.drawable.icon_message_pin, R.string.chat_pin, pinnable == false)
                .item(R.drawable.icon_message_unpin, R.string.chat_unpin, pinnable == true)

                .item(R.drawable.icon_delete, R.string.action_delete, canDelete)
                .item(R.drawable.icon_mass_select, R.string.action_multiselect)
                .listener { _, resId ->
                    when (resId) {
                        // The listener maps each clicked item's string resource back to its action
                        // on the fragment.
                        R.string.action_copy -> activity.messagesFragment.copySelectedMessages(listOf(message))
                        R.string.action_forward -> activity.messagesFragment.forwardSelectedMessages(JsonDraft.ForwardList.fromMessage(message))
                        R.string.action_multiselect -> {
                            activity.messagesFragment.switchToMultiSelectMode()
                            dismissActionListener = false
                        }
                        R.string.chat_pin -> activity.messagesFragment.pinMessage(message, true)
                        R.string.chat_unpin -> activity.messagesFragment.pinMessage(message, false)
                        R.string.action_delete -> {
                            activity.messagesFragment.deleteSelectedMessages(listOf(message))
                            dismissActionListener = false
                        }
                        R.string.action_share -> activity.messagesFragment.shareMessage(message)
                        // The cast holds because the link and stream items are visible only for
                        // FileBasedMessage.
                        R.string.file_share_link -> activity.messagesFragment.shareFilePublicLink(message as FileBasedMessage)
                        R.string.file_share_stream -> activity.messagesFragment.shareFileStream(message as FileBasedMessage)
                    }
                }
                .setOnDismissListener {
                    if (dismissActionListener) {
                        activity.adapter?.clearSelection()
                    }
                }
                .build()

            // When no item ends up visible the sheet isn't shown; the fragment dismisses itself
            // and returns an empty dialog.
            if (!menu.menu.hasVisibleItems()) {
                dismissAllowingStateLoss()
                return AlertDialog.Builder(requireContext()).create()
            }
            return menu
        }

        override fun onPause() {
            // As with the confirm dialog, the menu closes whenever the screen pauses.
            dismiss()
            super.onPause()
        }
    }
}
