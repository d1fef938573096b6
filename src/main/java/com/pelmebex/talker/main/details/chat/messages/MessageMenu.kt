/*
 * Shows a bottom-sheet context menu for one chat message and carries out whichever action the user
 * picks. The companion's new() stores the message as JSON plus a failed flag in the arguments.
 * onViewCreated parses them, finds the ChatFragment by tag to get its MessageMenuDelegate, and
 * then configure() decides which rows are visible and wires their clicks to the delegate or the
 * messages fragment. Each handler dismisses the sheet on the next frame.
 * clearSelectionOnMenuDismiss is shared between the handlers and onDismiss: it decides whether
 * closing the menu also clears the chat's message selection.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentMessageMenuBinding
import com.pelmebex.talker.main.details.chat.ChatFragment
import com.pelmebex.talker.main.details.chat.MessageMenuDelegate
import com.pelmebex.talker.main.details.chat.MessagesFragment
import com.pelmebex.talker.main.details.chat.messages.reactions.MyReactionAdapter
import com.rockerhieu.emojicon.picker.EmojiFragment
import java.io.File
import ellevio.api.JsonDraft
import ellevio.config
import ellevio.config.BuildType
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.ChatEventMessage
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
import ellevio.messenger.ReactionCount
import ellevio.messenger.SmsMessage
import ellevio.messenger.TextMessage
import ellevio.messenger.VideoCallMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VideoSessionMessage
import ellevio.messenger.VoiceMessage
import ellevio.messenger.chatVideoSessionEvent
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.elements.NoScrollGridLayoutManager
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.dpToPx
import ellevio.utils.getNameTag
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Keeps no message state outside its arguments, so every new view rebuilds the whole menu from
 * them; onConfigurationChanged relies on this.
 */
class MessageMenu : BottomSheetDialogFragment()
{
    /**
     * Set only between onCreateView and onDestroyView; onViewCreated dismisses the menu when it is
     * null.
     */
    private var _fragmentView: FragmentMessageMenuBinding? = null
    /**
     * Read by onDismiss, which clears the chat selection when this is true; the multiselect and
     * normal delete handlers set it false to keep the selection.
     */
    private var clearSelectionOnMenuDismiss: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The root is not attached to the container because the dialog adds it to its own window.
        val view = FragmentMessageMenuBinding.inflate(inflater, container, false)
        _fragmentView = view
        return view.root
    }

    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)
        try
        {
            // Detaching and reattaching with commitNow destroys and recreates the view
            // synchronously, so the layout is inflated again for the new configuration and
            // onViewCreated reruns configure from the same arguments. Any failure is only logged,
            // and the old view stays.
            parentFragmentManager.beginTransaction().detach(this).commitNow()
            parentFragmentManager.beginTransaction().attach(this).commitNow()
        }
        catch (t: Throwable)
        {
            Log.e(this::class.getNameTag(), t)
        }
    }

    /**
     * Builds the quick-reaction strip from the recent emoji list. Each recent emoji gets a zero
     * count and a flag telling whether the current user already reacted with it. configure calls
     * this only when reactions are available, which requires a non-null sid.
     */
    private fun configureReactions(message: Message, view: FragmentMessageMenuBinding, fragment: MessagesFragment)
    {
        val sid = message.sid!!
        // Null reaction counts are treated as empty, so every recent emoji is marked as not yours.
        val reactions = message.reactionsCount ?: mutableListOf()

        val existingReactions = reactions.filter { it.isMy == true }.toMutableList()
        val recents: List<ReactionCount> = EmojiFragment.reactionsRecentManager.emojis.map {
            ReactionCount(it.emoji, 0, existingReactions.any {
                    i -> i.isMy == true && i.reaction == it.emoji
            })
        }

        val recent = view.recent
        recent.setHasFixedSize(true)
        recent.setNestedScrollingEnabled(false)
        // The width is zero before layout, so the column count is computed in the first
        // global-layout pass, and the listener removes itself so this runs once. Example: 1080 px
        // wide with 50 dp = 150 px gives 1080 / 150 = 7 columns, and the adapter is capped at 7
        // items.
        recent.getViewTreeObserver().addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recent.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                val spanCount = view.recent.width / dpToPx(50)

                (view.recent.getAdapter() as? MyReactionAdapter)?.maxItems = spanCount
                (recent.getLayoutManager() as? NoScrollGridLayoutManager)?.setSpanCount(spanCount)
            }
        })
        // Eight columns match the adapter's initial cap of eight until the layout callback
        // replaces both.
        val glm = NoScrollGridLayoutManager(recent.getContext(), 8)
        glm.setRecycleChildrenOnDetach(true)
        recent.setLayoutManager(glm)

        // Tapping a reaction toggles it: one already yours is removed from the message, any other
        // is added.
        val adapter = MyReactionAdapter(recents) { reaction, yours ->
            val chatting = Injekt.get<Chatting>()
            if (yours)
                chatting.removeReaction(message.chatId, sid, reaction)
            else
                chatting.addReaction(message.chatId, sid, reaction)
            // Posted through the strip view so the adapter's click finishes before the sheet is
            // torn down.
            postDismiss(recent)
        }
        adapter.maxItems = 8 // 8 reactions maximum
        recent.setAdapter(adapter)

        // The plus button opens the messages fragment's full reaction picker for this message.
        view.recentAdd.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            fragment.newReaction(message)
            postDismiss(view)
        })
    }

    /**
     * Defers dismiss() to the view's message queue so the calling click handler completes first.
     * With a null view nothing is posted and the menu stays open.
     */
    internal fun postDismiss(view: View?)
    {
        if (view != null) view.post { dismiss() }
    }

    /**
     * Has two branches. The failed menu, for undelivered messages, offers only send or retry, copy
     * and delete. The normal menu computes each permission from the chat type, message kind, flags
     * and server toggles. Listeners are set on every row either way; rows left GONE cannot be
     * tapped.
     */
    private fun configure(view: FragmentMessageMenuBinding, isFailedMenu: Boolean, message: Message, delegate: MessageMenuDelegate)
    {
        val chat = delegate.chat
        val fragment = delegate.messagesFragment
        val isWebChat = (chat.type == ChatType.WEB_CHAT)
        val isText = (message is TextMessage)

        // Decides whether Copy is offered, in both menus.
        val isPlainText =
            (isText) || (message is ChatEventMessage) || (message is VideoSessionMessage) ||
            (message is FileMessage) || (message is ImageMessage) ||
            (message is VideoMessage) || (message is VoiceMessage) || (message is VideoCallMessage) ||
            (message is SmsMessage)

        if (isFailedMenu)
        {
            // A failed edit shows Retry and hides Delete; a failed send shows Send and allows
            // Delete outside web chats.
            val canDeleteMsg = !isWebChat && !message.isEditFailed
            view.menuSend.visibility = if (message.isEditFailed) GONE else VISIBLE
            view.menuRetry.visibility = if (message.isEditFailed) VISIBLE else GONE
            view.menuReply.visibility = GONE
            view.menuCopy.visibility = (if (isPlainText) VISIBLE else GONE)
            view.menuEdit.visibility = GONE
            view.menuMyReaction.visibility = GONE
            view.menuReactionsT.visibility = GONE
            view.menuReactions.visibility = GONE
            view.menuReactionsD.visibility = GONE
            view.menuPin.visibility = GONE
            view.menuUnpin.visibility = GONE
            view.menuForward.visibility = GONE
            view.menuSaveTo.visibility = GONE
            view.menuShare.visibility = GONE
            view.menuShareFileLink.visibility = GONE
            view.menuShareFileStream.visibility = GONE
            view.menuReportIssue.visibility = GONE
            view.menuMultiselect.visibility = GONE
            view.menuDeleteT.visibility = (if (canDeleteMsg) VISIBLE else GONE)
            view.menuDelete.visibility = (if (canDeleteMsg) VISIBLE else GONE)
        }
        else
        {
            // Chat events are excluded from editing, reply, pinning, reactions, delete, report and
            // multiselect.
            val isChatEvent = (message is VideoCallMessage) || (message.chatVideoSessionEvent != null)
            // A message counts as sendable, and so forwardable, only once it has a server id.
            val isSendable = (message.sid != null) && !isWebChat && (message !is PollMessage)

            var canForward = isSendable
            var canShare   = isSendable && !isChatEvent && !isWebChat && (message !is FileBasedMessage) && !isText &&
                    (message !is SmsMessage) && (message !is ContactMessage) && (message !is CallRecordMessage) &&
                    (message !is PollMessage)

            val isExternal = !isWebChat && (message is FileBasedMessage)
            val canShareLink   = isExternal && (message.sid != null)
            // True only when the transfer service reports a cached path and that file still exists
            // on disk; a null path gives false. This drives share-as-stream and save-to.
            val isDownloaded   = isExternal && (Injekt.get<FileTransferService>().statusForFileAttachment(message as FileBasedMessage).cachedPathName?.let { File(it).exists() } ?: false)

            val isRealMessage = message.sid != null
            val canDeleteMsg  = (!isWebChat && !isChatEvent)
            // Editing needs an outgoing, non-forwarded, already-sent message in a chat that
            // accepts text. Media kinds are editable only when message comments are enabled. The
            // message must also be younger than EDIT_TIMEOUT minutes: sent 59 minutes ago it is
            // editable, at 60 it is not.
            val canEdit =
                    (!isWebChat && !isChatEvent && isRealMessage && message.flags.outgoing && (message.originalAuthor == null)) &&
                            delegate.supportsMsgKind(MsgKind.TEXT) &&
                            (if (config.serverToggles.useMessageComment) arrayOf(
                                MsgKind.TEXT, MsgKind.VIDEO, MsgKind.IMAGE, MsgKind.VOICE, MsgKind.FILE
                            ) else arrayOf(MsgKind.TEXT)).contains(message.kind) &&
                            (Clock.getMinutesAfter(message.stime) < EDIT_TIMEOUT)
            val canReply = !isWebChat && delegate.supportsMsgKind(MsgKind.TEXT) && (message.sid != null) && !isChatEvent
            // null when the message can't be pinned, otherwise its current pinned state
            val pinned: Boolean? = when (message.kind) {
                // Pinnable kinds report their flag only when the chat allows pinning, the message
                // is not an event and it has a sid; an unsent message yields null.
                MsgKind.TEXT, MsgKind.CONTACT, MsgKind.GEO, MsgKind.SMS, MsgKind.FILE, MsgKind.IMAGE, MsgKind.VOICE, MsgKind.VIDEO, MsgKind.FAX, MsgKind.VIDEO_CALL, MsgKind.POLL ->
                    if (delegate.canPinMessages && !isChatEvent) message.sid?.let { message.flags.pinned } else null
                else -> null
            }

            // Reactions are turned off when the chat id is one of these fixed ids.
            val isService = arrayOf(
                "service@company.example",
                "service@company.favorite.example"
            ).contains(chat.chatId)

            // Reactions need a sent, non-event message outside these chats, outside web and
            // external chats, of a kind not in the excluded list, with the server feature enabled.
            val reactionsAvailable =
                isRealMessage && !isChatEvent && !isService &&
                        !arrayOf(ChatType.WEB_CHAT, ChatType.EXTERNAL_CHAT).contains(chat.type) &&
                        !arrayOf(MsgKind.UNKNOWN, MsgKind.SMS, MsgKind.FAX, MsgKind.CHAT_EVENT, MsgKind.REMOVED).contains(message.kind) &&
                        config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_REACTIONS)
            // The rows listing existing reactions appear only when reactions are available and at
            // least one reaction exists.
            val isReactions = reactionsAvailable && ((message.reactionsCount?.size ?: 0) > 0)

            // Call messages can be forwarded only when they carry a call record type.
            if (message is CallMessage)
            {
                val call = message
                val hasRecord = call.data.callRecord.type != null
                canForward = canForward && hasRecord
                canShare = canForward && hasRecord
            }

            // Send and Retry belong only to the failed menu.
            view.menuSend.visibility = GONE
            view.menuRetry.visibility = GONE

            view.menuReply.visibility = (if (canReply) VISIBLE else GONE)
            view.menuCopy.visibility = (if (isPlainText) VISIBLE else GONE)
            view.menuEdit.visibility = (if (canEdit) VISIBLE else GONE)

            view.menuMyReaction.visibility = (if (reactionsAvailable) VISIBLE else GONE)
            view.menuReactionsT.visibility = (if (isReactions) VISIBLE else GONE)
            view.menuReactions.visibility = (if (isReactions) VISIBLE else GONE)
            view.menuReactionsD.visibility = (if (isReactions) VISIBLE else GONE)

            if (reactionsAvailable) configureReactions(message, view, fragment)

            // false shows Pin, true shows Unpin, null hides both.
            view.menuPin.visibility = (if (pinned == false) VISIBLE else GONE)
            view.menuUnpin.visibility = (if (pinned == true) VISIBLE else GONE)

            view.menuForward.visibility = (if (canForward) VISIBLE else GONE)
            // Images and videos are saved to the gallery; all other files go to downloads.
            view.menuSaveToTitle.setText(
                when (message) {
                    is ImageMessage, is VideoMessage -> R.string.file_action_to_gallery
                    else -> R.string.file_action_to_downloads
                })
            // Save-to also depends on a build-time dev feature flag.
            view.menuSaveTo.visibility = (if (BuildType.devFeatures.ui.showSaveToMenu && isDownloaded) VISIBLE else GONE)
            view.menuShare.visibility = (if (canShare) VISIBLE else GONE)
            view.menuShareFileLink.visibility = (if (canShareLink) VISIBLE else GONE)
            view.menuShareFileStream.visibility = (if (isDownloaded) VISIBLE else GONE)
            view.menuReportIssue.visibility = (if (!isChatEvent) VISIBLE else GONE)
            view.menuMultiselect.visibility = (if (!isChatEvent) VISIBLE else GONE)
            view.menuDeleteT.visibility = (if (canDeleteMsg) VISIBLE else GONE)
            view.menuDelete.visibility = (if (canDeleteMsg) VISIBLE else GONE)
        }

        // Every handler follows the same pattern: ignore a quick repeat click on the same view,
        // perform the action, then dismiss through postDismiss.
        view.menuSend.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            delegate.retryMessageSend(message)
            postDismiss(view)
        })
        view.menuRetry.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            delegate.retryMessageSend(message)
            postDismiss(view)
        })
        view.menuReply.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            delegate.switchToReplyMode(message)
            postDismiss(view)
        })
        view.menuCopy.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            fragment.copySelectedMessages(listOf(message))
            postDismiss(view)
        })
        view.menuEdit.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            delegate.switchToEditMode(message)
            postDismiss(view)
        })
        view.menuReactions.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            fragment.showReactions(message, null)
            postDismiss(view)
        })
        view.menuPin.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            fragment.pinMessage(message, true)
            postDismiss(view)
        })
        view.menuUnpin.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            fragment.pinMessage(message, false)
            postDismiss(view)
        })
        view.menuForward.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            delegate.cancelSearchInChat()
            fragment.forwardSelectedMessages(JsonDraft.ForwardList.fromMessage(message))
            postDismiss(view)
        })
        view.menuSaveTo.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            // The FileBasedMessage casts in these handlers hold because each row is visible only
            // when isExternal, which requires FileBasedMessage.
            fragment.saveToGallery(message as FileBasedMessage)
            postDismiss(view)
        })
        view.menuShareFileLink.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            fragment.shareFilePublicLink(message as FileBasedMessage)
            postDismiss(view)
        })
        view.menuShareFileStream.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            fragment.shareFileStream(message as FileBasedMessage)
            postDismiss(view)
        })
        view.menuShare.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            fragment.shareMessage(message)
            postDismiss(view)
        })
        view.menuReportIssue.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            delegate.reportIssue(message)
            postDismiss(view)
        })
        view.menuMultiselect.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            fragment.switchToMultiSelectMode()
            // Multi-select mode continues from the current selection, so dismissing must not clear
            // it.
            clearSelectionOnMenuDismiss = false
            postDismiss(view)
        })
        view.menuDelete.setOnClickListener(OnClickListener { view ->
            if (view.isRepeatedClick()) return@OnClickListener
            // A failed message is removed through Chatting directly. A delivered one goes through
            // the fragment's delete flow, and the selection is left in place for that flow.
            if (isFailedMenu)
            {
                Injekt.get<Chatting>().removeMessage(message, isWebChat)
            }
            else
            {
                fragment.deleteSelectedMessages(listOf(message))
                clearSelectionOnMenuDismiss = false
            }
            postDismiss(view)
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        val menuView = _fragmentView

        // A missing flag means a normal menu.
        val isFailedMenu = arguments?.getBoolean(PARAM_FAILED) ?: false
        val message: Message? = try
        {
            // A missing argument is parsed as an empty string. Any parse exception yields null,
            // which dismisses the menu below.
            Message.fromJson(arguments?.getString(PARAM_MSG) ?: "")
        }
        catch (e: Exception)
        {
            Log.w(Message::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }

        // The chat screen is found in the activity's fragment manager by a tag equal to its class
        // name.
        val chatFragment =
            (activity?.supportFragmentManager?.findFragmentByTag(ChatFragment::class.java.name)) as? ChatFragment?
        val delegate = chatFragment?.getMessageMenuDelegate()

        if ((message == null) || (menuView == null) || (delegate == null))
        {
            // Allows state loss because this can run while fragments are being restored.
            dismissAllowingStateLoss()
            return
        }

        // Reset on every new view so a recreated menu clears the selection again by default.
        clearSelectionOnMenuDismiss = true
        configure(menuView, isFailedMenu, message, delegate)
    }

    override fun onDestroyView()
    {
        // Drops the binding so the destroyed views are not kept alive by this fragment.
        _fragmentView = null
        super.onDestroyView()
    }

    override fun onStart()
    {
        ((dialog as? BottomSheetDialog)?.behavior)?.state = BottomSheetBehavior.STATE_EXPANDED
        super.onStart()
    }

    override fun onDismiss(dialog: DialogInterface)
    {
        if (clearSelectionOnMenuDismiss)
        {
            // The chat fragment is looked up again at dismissal; if it is gone, no selection is
            // cleared.
            val chatFragment =
                (activity?.supportFragmentManager?.findFragmentByTag(ChatFragment::class.java.name)) as? ChatFragment?
            val delegate = chatFragment?.getMessageMenuDelegate()
            delegate?.clearSelection()
        }
        super.onDismiss(dialog)
    }

    override fun onResume()
    {
        super.onResume()

        // Width is capped at 480 dp and height is the full screen. Example: 1080 px at 3x density
        // gives min(1440, 1080) = 1080 px; 2560 px at 2x gives 960 px.
        context?.resources?.displayMetrics?.let { metrics ->
            val width = minOf(dpToPx(480), metrics.widthPixels)
            dialog?.window?.setLayout(width, metrics.heightPixels)
        }
    }

    override fun getTheme(): Int = R.style.AppNew_BottomSheetDialog_MessageMenu

    companion object
    {
        // Measured in minutes; compared with Clock.getMinutesAfter of the send time.
        private const val EDIT_TIMEOUT: Int = 60

        private const val PARAM_MSG: String = "arg1"
        private const val PARAM_FAILED: String = "arg2"

        // Serialising the message to JSON in the arguments lets the menu be rebuilt after
        // recreation. failed selects the failed-message menu.
        fun new(m: Message, failed: Boolean): DialogFragment
        {
            val f = MessageMenu()
            val args = Bundle()
            args.putString(PARAM_MSG, m.toJson())
            args.putBoolean(PARAM_FAILED, failed)
            f.setArguments(args)
            return f
        }
    }
}

/**
 * Returns true when the same view is clicked again within ONCE_CLICK_TIMEOUT;
 * otherwise remembers this click and returns false.
 */
private fun View.isRepeatedClick(): Boolean
{
    // Identity hash distinguishes view instances. The last-view and last-click values are shared
    // globals, so a click on any other view in between makes the next click count as new.
    val id = System.identityHashCode(this)
    if (setOnClickOnceListener_lastView == id &&
        SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)
        return true
    setOnClickOnceListener_lastView = id
    setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
    return false
}
