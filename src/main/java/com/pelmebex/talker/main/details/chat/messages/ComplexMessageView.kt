/*
 * Renders one chat message row: a bubble with optional sender name, avatar, quoted reply,
 * forwarded-from line, reactions, subclass content and a timestamp with delivery state for
 * outgoing rows. bind first works out per-message flags, such as grouping, which blocks show and
 * where the timestamp goes, and then runs each bindX step, which only reads those flags. Optional
 * blocks are ViewStubs that are inflated the first time a bound message needs them; after that
 * they are kept and only switched between visible and gone. viewId goes up on every bind and
 * travels with background span parsing, so results that arrive after the row was rebound are
 * dropped. Touches, clicks, long clicks, avatar taps and swipe-to-reply go to the adapter's
 * listeners along with the currently bound item.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageForwardedBlockBinding
import com.pelmebex.talker.databinding.ChatMessageLinkBlockBinding
import com.pelmebex.talker.databinding.ChatMessageMediaTimestampIncomingBlockBinding
import com.pelmebex.talker.databinding.ChatMessageMediaTimestampOutgoingBlockBinding
import com.pelmebex.talker.databinding.ChatMessageNameBlockBinding
import com.pelmebex.talker.databinding.ChatMessageReplyBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.databinding.ChatMessageTextBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTimestampIncomingBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTimestampOutgoingBlockBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.rockerhieu.emojicon.EmojiBuilder
import com.rockerhieu.emojicon.EmojiSpan
import com.rockerhieu.emojicon.SystemEmojiSpan

import java.util.concurrent.Executors

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

import ellevio.config
import ellevio.classes.LinkInfoImpl
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FormatType
import ellevio.messenger.FullName
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.TextMessage
import ellevio.messenger.Vcard
import ellevio.messenger.VideoCallMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.asAvatarType
import ellevio.messenger.toText
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.UriUtils
import ellevio.ui.avatar.MaterialName
import ellevio.ui.elements.SwipeLayout
import ellevio.ui.elements.spans.MentionSpan
import ellevio.ui.elements.spans.ReactionMovementMethod
import ellevio.ui.elements.spans.ReactionSpan
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.breakInDebug
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.senderAccount
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.truncateWithEllipsis
import ellevio.utils.uiHandler

/**
 * Subclasses must implement bindContent and may override onBeforeBind and canSwipe. T is the
 * message type a subclass handles. The template binding holds the bubble, avatar, swipe layout,
 * reaction text and the stubs that the bindX steps inflate.
 */
abstract class ComplexMessageView<T: Message>(protected val binding: ChatMessageTemplateBinding, adapter: MessagesAdapter)
    : BaseChatEntityView<T>(binding.root, adapter) {

    companion object {
        /**
         * Inflates the template without attaching it to parent, so the list can attach it later.
         * It sets the data-binding variables for direction and timestamp layouts.
         * executePendingBindings applies them at once, so the timestamp stubs already point at the
         * incoming or outgoing layout before a bind inflates them.
         */
        fun inflate(parent: ViewGroup, outgoing: Boolean): ChatMessageTemplateBinding =
                ChatMessageTemplateBinding.inflate(LayoutInflater.from(parent.context), parent, false).apply {
                    this.outgoing = outgoing
                    if (outgoing) {
                        this.mediaTimestampLayout = R.layout.chat_message_media_timestamp_outgoing_block
                        this.timestampLayout = R.layout.chat_message_timestamp_outgoing_block
                        // If the bubble has no layout params yet, the margins are left as
                        // inflated.
                        this.bubble.layoutParams?.let { layoutParams ->
                            val isMarginParams = layoutParams is ViewGroup.MarginLayoutParams
                            if (!isMarginParams) {
                                // Params without margins are only logged with a stack trace and
                                // break in debug builds; the swap below is then skipped.
                                Log.wtf("assert", "Unexpected LayoutParams \u2013 $layoutParams" + "\n" + getCurrentStackTrace())
                                breakInDebug()
                            }
                            if (layoutParams is ViewGroup.MarginLayoutParams) {
                                // Start takes the end dimension and end takes the start dimension.
                                // This mirrors the incoming bubble's margins, so outgoing bubbles
                                // sit on the opposite side.
                                layoutParams.marginStart = parent.getResources().getDimensionPixelSize(R.dimen.msg_bubble_marginEnd)
                                layoutParams.marginEnd = parent.getResources().getDimensionPixelSize(R.dimen.msg_bubble_marginStart)
                                // The params are assigned back so the view picks up the changed
                                // margins and lays itself out again.
                                this.bubble.layoutParams = layoutParams
                            }
                        }
                    } else {
                        this.mediaTimestampLayout = R.layout.chat_message_media_timestamp_incoming_block
                        this.timestampLayout = R.layout.chat_message_timestamp_incoming_block
                    }
                    this.executePendingBindings()
                }

        /**
         * Texts up to this many characters are spanned at once on the calling thread in span().
         * Longer texts are first shown plain and then parsed on lastMessageParsing.
         */
        const val SHORT_MESSAGE_CHARS = 100
        const val LONG_MESSAGE_CHARS = 300

        const val MEDIA_USE_MAX_SIZE = true

        /**
         * A single worker shared by every instance. Long-text span parsing therefore runs one job
         * at a time, in the order the jobs were submitted.
         */
        private val lastMessageParsing = Executors.newSingleThreadExecutor()

        /**
         * The integer resources are percentages turned into factors; for example, a value of 150
         * becomes 1.5f times the text size. This factor applies to every emoji in a message.
         */
        val emojiScaleFactor = App.resources.getInteger(R.integer.emoji_scale_percent) / 100f
        /**
         * Used by addEmojis when the whole text is exactly one emoji; the one-line factor below
         * applies to two or three emoji.
         */
        val emojiScaleFactorSingle = App.resources.getInteger(R.integer.emoji_scale_percent_single) / 100f
        val emojiScaleFactorOneLine = App.resources.getInteger(R.integer.emoji_scale_percent_oneline) / 100f

        /**
         * Character limit passed to truncateWithEllipsis for message bodies and quoted text. A
         * body longer than this shows the expander in bindText.
         */
        const val MAX_EMOJI_LENGTH = 300
        /**
         * Five minutes in milliseconds, which is 300000.
         */
        const val GROUP_MAX_TIME_INTERVAL = 5 * 60_000L

        /**
         * Only two text messages from the same sender account are grouped, and only when
         * msg2.stime is at most 300000 ms after msg1.stime. For example, stimes 1000000 and
         * 1290000 differ by 290000 and are grouped, while 1000000 and 1400000 differ by 400000 and
         * are not. A null msg2, meaning no next message, is never grouped. Only the upper bound of
         * the difference is checked.
         */
        private fun areGrouped(adapter: MessagesAdapter, msg1: Message, msg2: Message?): Boolean {
            if (msg1 is TextMessage && msg2 is TextMessage) {
                val sender1 = senderAccount(msg1, adapter.chat.type)
                val sender2 = senderAccount(msg2, adapter.chat.type)
                if (sender1 == sender2) {
                    if (msg2.stime - msg1.stime > GROUP_MAX_TIME_INTERVAL) return false
                    return true
                }
            }
            return false
        }
    }

    /**
     * When false, the swipe listener never offers the reply action for this row.
     */
    protected open fun canSwipe(): Boolean = true

    /**
     * Resolves to the runtime subclass's simple name, not this base class.
     */
    protected val TAG: String get() = javaClass.simpleName
    /**
     * Stays null until the first bind. Each gesture handler and bindX step checks it and does
     * nothing while it is null.
     */
    protected var item: T? = null
    val sid: Long? get() = item?.sid
    var outgoing: Boolean = false
        private set

    /**
     * Goes up by one on every bind. span() captures it and later compares its captured id against
     * it, so that results from an older bind are not applied.
     */
    protected var viewId: Long = 0
        private set

    /**
     * Set on every touch of dragItem in that view's coordinates. handleItemViewClick uses them to
     * decide whether a tap landed on the quote block.
     */
    private var lastTouchX = 0
    private var lastTouchY = 0

    init {
        binding.dragItem.apply {
            // Returns false so the touch is not consumed and click and long-click detection still
            // run.
            setOnTouchListener { _, event ->
                lastTouchX = event.x.toInt()
                lastTouchY = event.y.toInt()
                false
            }
            setOnClickOnceListener {
                handleItemViewClick(it)
            }
            // Returns the listener's result. It returns false when nothing is bound, so the long
            // press is not consumed.
            setOnLongClickListener { v ->
                item?.let { adapter.internalListener.onListItemLongClick(it, v) }
                    ?: false
            }
        }
        binding.avatar.apply {
            setOnClickOnceListener { v ->
                item?.let { adapter.internalListener.onListItemAvatarClick(it, v) }
            }
        }
        // Only direction 1 is acted on. The reply action is offered when an item is bound, the
        // subclass allows swiping, and the adapter reports reply as available for this item.
        binding.swipeLayout.withActionListener(object : SwipeLayout.SwipeActionListener {
            override fun canSwipe(dir: Int): Boolean {
                val item = item ?: return false
                return this@ComplexMessageView.canSwipe() && adapter.internalSwipeListener.onSwipeActionAvailable(item, R.string.action_reply)
            }

            override fun onOpen(dir: Int, isContinuous: Boolean) {
                // When the swipe fully opens in direction 1, the reply action fires and the layout
                // closes at once, so the row snaps back instead of staying open.
                if (dir == 1) {
                    item?.also { adapter.internalSwipeListener.onSwipeAction(it, R.string.action_reply) }
                    binding.swipeLayout.close()
                }
            }

            override fun onActionReady(dir: Int, isReady: Boolean) {
                // Vibrates when the swipe crosses the point where releasing would trigger reply.
                // FLAG_IGNORE_GLOBAL_SETTING makes it vibrate even if the system setting for touch
                // feedback is off.
                if (dir == 1 && isReady) {
                    itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                }
            }

            override fun onClose() {}
        })

        // The movement method lets the clickable reaction spans receive taps. A long press on the
        // reactions opens the same menu as a long press on the message.
        binding.chatMessageReactions.movementMethod = ReactionMovementMethod
        binding.chatMessageReactions.setOnLongClickListener { v ->
            item?.let { adapter.internalListener.onListItemLongClick(it, v) }
                ?: false
        }
    }

    /**
     * Holds the last quoted text that was spanned into the reply block. bindReply skips
     * re-spanning when the new text is equal to it, and unbindReply resets it to null.
     */
    private var replyContentCache: String? = null
    /**
     * Each block binding is null until its stub is first inflated. It is then kept for the life of
     * this holder and only shown or hidden by later binds.
     */
    protected var nameBinding: ChatMessageNameBlockBinding? = null
    protected var replyBinding: ChatMessageReplyBlockBinding? = null
    protected var textBinding: ChatMessageTextBlockBinding? = null
    protected var forwardBinding: ChatMessageForwardedBlockBinding? = null
    private var timestampIncomingBinding: ChatMessageTimestampIncomingBlockBinding? = null
    /**
     * This class only reads the media timestamp bindings and never assigns them. While they are
     * null, the media timestamp and delivery updates below do nothing.
     */
    protected var timestampMediaIncomingBinding: ChatMessageMediaTimestampIncomingBlockBinding? = null
    private var timestampOutgoingBinding: ChatMessageTimestampOutgoingBlockBinding? = null
    protected var timestampMediaOutgoingBinding: ChatMessageMediaTimestampOutgoingBlockBinding? = null
    protected var textLinkBinding: ChatMessageLinkBlockBinding? = null

    /**
     * The values from here down are recomputed at the start of every bind and read by the bindX
     * steps.
     */
    private var chatType: ChatType = ChatType.PRIVATE_CHAT
    /**
     * True for private and external chats. These rows show no name or avatar, and only these chats
     * group consecutive messages.
     */
    private var peerToPeerChat: Boolean = false
    private var groupedWithNext: Boolean = false

    /**
     * The has* flags are set in bind before onBeforeBind, so subclasses can read or change them
     * there before the blocks are bound.
     */
    protected var hasName: Boolean = false
    protected var hasAvatar: Boolean = false
    protected var hasBubbleTimestamp: Boolean = false
    protected var hasReply: Boolean = false
    protected var hasForward: Boolean = false
    protected var showReactions: Boolean = false
    private var senderVcard: Vcard? = null

    /**
     * The sender account for the current chat type. It is the key for the vcard lookup, the name
     * colour and the avatar.
     */
    private var author: String? = null

    /**
     * The order of steps matters. viewId goes up first so that pending async span results from the
     * previous bind are dropped. unbind(false) then clears the reply cache, reply media and avatar
     * but keeps the swipe state. Next the flags are derived, onBeforeBind runs, and the blocks are
     * bound. bindContent runs after the common blocks, and the timestamp runs last so that
     * subclass content is in place before it.
     */
    override fun bind(item: T, position: Int) {
        viewId++
        unbind(recycle = false)
        this.item = item

        outgoing = item.flags.outgoing
        chatType = adapter.chat.type
        peerToPeerChat = (chatType == ChatType.PRIVATE_CHAT) || (chatType == ChatType.EXTERNAL_CHAT)
        // Compares with the message at position + 1. When that index has no message, areGrouped
        // gets null and returns false, so the row counts as the last in its group.
        groupedWithNext = peerToPeerChat && areGrouped(adapter, item, adapter.messageByIndex(position + 1))
        author = senderAccount(item, chatType)
        senderVcard = adapter.vcardByAccount(author)

        // Every condition must hold: a server id, a chat type other than web or external, a kind
        // outside the listed ones, the reactions server toggle, and a non-empty reaction list. A
        // null reactionsCount evaluates to false.
        showReactions = item.sid != null
                && chatType !in arrayOf(ChatType.WEB_CHAT, ChatType.EXTERNAL_CHAT)
                && item.kind !in arrayOf(MsgKind.UNKNOWN, MsgKind.SMS, MsgKind.FAX, MsgKind.CHAT_EVENT, MsgKind.REMOVED)
                && config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_REACTIONS)
                && item.reactionsCount?.isNotEmpty() ?: false

        // An image or video without a comment or reactions has no bubble timestamp; its time goes
        // into the media timestamp block instead. Every other message type uses the bubble
        // timestamp.
        hasBubbleTimestamp = when (item) {
            is ImageMessage -> showReactions || item.data.comment != null
            is VideoMessage -> showReactions || item.data.comment != null
            else -> true
        }
        // A name is shown only for incoming messages in non-peer chats, and never for images or
        // videos.
        hasName = !outgoing && !peerToPeerChat && item !is ImageMessage && item !is VideoMessage
        hasAvatar = !outgoing && !peerToPeerChat
        hasReply = item.replyToMessage != null
        // A null originalAuthor, or one with an empty account, means the message is not treated as
        // forwarded.
        hasForward = item.originalAuthor?.account?.isNotEmpty() ?: false

        onBeforeBind()

        bindBubble()
        bindName()
        bindAvatar()
        bindReply()
        bindForward()
        bindReactions()
        bindContent()
        if (outgoing) {
            bindTimestampOutgoing()
        } else {
            bindTimestampIncoming()
        }
    }

    /**
     * bind calls this with recycle = false, which clears the reply, avatar and text state but
     * leaves the link preview and the swipe position. With recycle = true it also drops the link
     * preview image and resets the swipe layout to closed.
     */
    override fun unbind(recycle: Boolean) {
        unbindReply()
        unbindText(recycle)
        unbindAvatar()

        if (recycle) {
            binding.swipeLayout.reset()
        }

        super.unbind(recycle)
    }

    protected open fun onBeforeBind() {}

    protected abstract fun bindContent()

    /**
     * Picks the bubble shape and tint. Video calls and messages grouped with the next one get the
     * plain bubble. The last message of a group gets the _fin variant when it is a text message or
     * a file-based message with a comment; otherwise it also gets the plain bubble.
     */
    private fun bindBubble() {
        val item = this.item ?: return
        @DrawableRes val bubbleBackgroundRes = when (item) {
            is VideoCallMessage -> {
                if (outgoing) R.drawable.bubble_outgoing else R.drawable.bubble_incoming
            }
            else -> if (groupedWithNext) {
                if (outgoing) R.drawable.bubble_outgoing else R.drawable.bubble_incoming
            } else {
                when {
                    (item as? FileBasedMessage)?.data?.comment != null -> {
                        if (outgoing) R.drawable.bubble_outgoing_fin else R.drawable.bubble_incoming_fin
                    }
                    item is TextMessage -> {
                        if (outgoing) R.drawable.bubble_outgoing_fin else R.drawable.bubble_incoming_fin
                    }
                    else -> {
                        if (outgoing) R.drawable.bubble_outgoing else R.drawable.bubble_incoming
                    }
                }
            }
        }
        this.binding.bubble.setBackgroundResource(bubbleBackgroundRes)
        // Bubble hugging follows reactions here. bindText may set it again when a subclass calls
        // it.
        this.binding.bubble.enableHugging = showReactions

        binding.dragItem.apply {
            val anchor = adapter.anchor
            // The anchor check needs a server id, so unsent messages can only be tinted through
            // selection, which also checks localId. The anchored-and-highlighted case and the
            // selected case use the same colour. Any other row has its tint cleared, which removes
            // a tint left over from a previous bind.
            if (item.sid != null && item.sid == anchor?.msgId && anchor?.highlight == true) {
                this.setTint(true, ContextCompat.getColor(this.context, R.color.chat_message_selection))
            } else if (adapter.isMessageSelected(item.sid, item.localId)) {
                this.setTint(true, ContextCompat.getColor(this.context, R.color.chat_message_selection))
            } else {
                this.setTint(false, 0)
            }
        }
    }

    /**
     * The name stub is inflated the first time hasName is true. After that it stays and is toggled
     * by visibility.
     */
    private fun bindName() {
        val item = item ?: return
        if (nameBinding == null) {
            nameBinding = (if (hasName) binding.chatMessageNameBlock.viewStub else null)?.inflate()?.let {
                ChatMessageNameBlockBinding.bind(it)
            }
        }
        nameBinding?.root?.apply {
            this.visibility = if (hasName) View.VISIBLE else View.GONE
            if (hasName) {
                val displayName = senderVcard?.displayName ?: Vcard.UNKNOWN.displayName
                // An anonymous author is one in a webchat whose account equals the chat's
                // anonymous account. Such authors are keyed by chat id instead of account, so each
                // anonymous visitor gets a colour tied to its chat.
                val isAnonymAuthor = adapter.isWebchat && (adapter.chat.anonymousInfo?.account == item.authorAccount)
                val nameKey = if (isAnonymAuthor) item.chatId ?: "" else author ?: ""
                val nameColor = when {
                    outgoing -> MaterialName.colorForMe
                    isAnonymAuthor -> MaterialName.colorForAnonymAccount(nameKey)
                    else -> MaterialName.colorForAccount(nameKey)
                }
                this.text = displayName.toString()
                this.setTextColor(nameColor)
            }
        }
    }    

    /**
     * Handle returned by bindAvatarToView; -1 means no avatar is bound. unbindAvatar releases it
     * before a new bind, so the handle from a previous message is not left registered.
     */
    private var avatarBinding: Long = -1L
    private fun bindAvatar() {
        val item = item ?: return
        // Outgoing and peer-chat rows leave the avatar view as it is. Its image was already
        // cleared by unbindAvatar during bind.
        if (outgoing || peerToPeerChat) {
            return
        }
        binding.avatar.apply {
            this.visibility = if (hasAvatar) View.VISIBLE else View.INVISIBLE
            if (hasAvatar) {
                val isAnonymAuthor = adapter.isWebchat && (adapter.chat.anonymousInfo?.account == item.authorAccount)
                val nameKey = if (isAnonymAuthor) item.chatId ?: "" else author ?: ""
                // Anonymous webchat authors get the webchat avatar and channels get the channel
                // avatar. Other senders take the type from their vcard, which may be null.
                val avatarType = if (isAnonymAuthor) {
                    AvatarType.WEBCHAT
                } else {
                    when (adapter.chat.type) {
                        ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> AvatarType.CHANNEL
                        else -> senderVcard?.type.asAvatarType
                    }
                }
                val displayName = senderVcard?.displayName ?: Vcard.UNKNOWN.displayName
                // The avatar URI is looked up by nameKey, so anonymous authors are looked up by
                // chat id. Webchat avatars get FullName.NONAME instead of the display name.
                avatarBinding = adapter.avatars.bindAvatarToView(
                    nameKey,
                    avatarType,
                    AvatarSize.CHAT,
                    this,
                    adapter.vcardByAccount(nameKey)?.avatarUri ?: "",
                    if (avatarType == AvatarType.WEBCHAT) FullName.NONAME else displayName)
            } else {
                unbindAvatar()
            }
        }
    }

    /**
     * Clears the drawable even when no handle is held, so a recycled row never shows the previous
     * sender's avatar.
     */
    private fun unbindAvatar() {
        if (avatarBinding != -1L) {
            adapter.avatars.unbindAvatar(avatarBinding)
            avatarBinding = -1L
        }
        binding.avatar.setImageDrawable(null)
    }

    /**
     * Fills the quote block with the quoted sender's name, the quoted content as text capped at
     * MAX_EMOJI_LENGTH, and a preview thumbnail for quoted images and videos. The text is spanned
     * for emoji without mentions and without large emoji.
     */
    private fun bindReply() {
        val item = item ?: return
        val replyToMessage = item.replyToMessage

        if (replyBinding == null) {
            replyBinding = (if (hasReply) binding.chatMessageQuoteBlock.viewStub else null)?.inflate()?.let {
                ChatMessageReplyBlockBinding.bind(it)
            }
        }
        replyBinding?.root?.apply {
            this.visibility = if (hasReply) View.VISIBLE else View.GONE
            // When there is nothing to quote, the texts and thumbnail are cleared. The inflated
            // block is then left hidden until a later message needs it.
            if (!hasReply || replyToMessage == null) {
                replyBinding?.apply {
                    replyName.text = ""
                    replyText.text = ""
                    unbindReply()
                }
                return
            }

            val vcard = adapter.vcardByAccount(senderAccount(replyToMessage, chatType))
            replyBinding?.apply {
                replyName.text = (vcard?.displayName ?: Vcard.UNKNOWN.displayName).toString()
                val text = truncateWithEllipsis(replyToMessage.toText(FormatType.COMMENT_OR_KIND, adapter.chat.type, adapter.vcards), MAX_EMOJI_LENGTH)
                if (replyContentCache != text) {
                    replyContentCache = text
                    // For texts over SHORT_MESSAGE_CHARS, this callback runs later on the UI
                    // thread, and only if the row has not been rebound by then.
                    span(replyText, viewId, text, null, false) { _, ss ->
                        replyText.text = ss
                    }
                }
                if (replyToMessage is ImageMessage || replyToMessage is VideoMessage) {
                    val previewUrl = ComplexMediaMessageView.getPreviewUrl(adapter.fileTransferService, replyToMessage)
                    if (previewUrl?.isNotEmpty() == true) {
                        // ImageViewAware is created with its size check turned on. When there is
                        // no preview URL, the thumbnail stays empty because unbindReply cleared it
                        // during bind.
                        ImageLoader.getInstance().displayImage(previewUrl, ImageViewAware(replyMedia, true))
                    }
                    replyMedia.visibility = View.VISIBLE
                } else {
                    replyMedia.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Resetting the cache makes the next bindReply span its text again.
     */
    private fun unbindReply() {
        replyContentCache = null
        replyBinding?.replyMedia?.setImageDrawable(null)
    }

    /**
     * The forwarded name comes from the vcard of the original author's account, then from the name
     * carried on the message, then from the unknown placeholder.
     */
    private fun bindForward() {
        val item = item ?: return
        val originalAuthor = item.originalAuthor
        if (forwardBinding == null) {
            forwardBinding = (if (hasForward) binding.chatMessageForwardedBlock.viewStub else null)?.inflate()?.let {
                ChatMessageForwardedBlockBinding.bind(it)
            }
        }
        forwardBinding?.root?.apply {
            this.visibility = if (hasForward) View.VISIBLE else View.GONE
            if (!hasForward || originalAuthor == null) {
                forwardBinding?.apply {
                    forwardedName.text = ""
                }
                return
            }

            val vcard = adapter.vcardByAccount(originalAuthor.account)
            forwardBinding?.apply {
                forwardedName.text = (vcard?.displayName ?: originalAuthor.name ?: Vcard.UNKNOWN.displayName).toString()
            }
        }
    }

    /**
     * The reaction spans are rebuilt on every bind at the current text size. A tap on a span goes
     * to onReactionClick.
     */
    private fun bindReactions() {
        val item = item ?: return
        binding.chatMessageReactions.apply {
            visibility = if (showReactions) View.VISIBLE else View.GONE
            if (showReactions) {
                val fontSize = textSize
                val chatReactions = SpannableStringBuilder().apply {
                    ReactionSpan.addReactions(context, this, fontSize, item.reactionsCount ?: listOf(), ::onReactionClick)
                }
                text = chatReactions
            }
        }
    }

    /**
     * An ellipsized span opens the full reaction list. Any other tap adds or removes that reaction
     * through Chatting. Nothing happens without a bound item and a server id.
     */
    private fun onReactionClick(reaction: String, remove: Boolean, ellipsize: Boolean) {
        val item = item ?: return
        val sid = item.sid ?: return
        if (ellipsize) {
            adapter.internalListener.onShowReactions(item, reaction)
            return
        }
        if (remove) {
            Injekt.get<Chatting>().removeReaction(item.chatId, sid, reaction)
        } else {
            Injekt.get<Chatting>().addReaction(item.chatId, sid, reaction)
        }
    }

    /**
     * Exactly one of the bubble timestamp and the media timestamp is made visible, based on
     * hasBubbleTimestamp. The bubble stub is inflated the first time a bubble timestamp is needed;
     * the media block is only updated if a subclass has set it.
     */
    private fun bindTimestampIncoming() {
        val item = item ?: return
        if (timestampIncomingBinding == null) {
            timestampIncomingBinding = (if (hasBubbleTimestamp) binding.chatMessageTimestampBlock.viewStub else null)?.inflate()?.let {
                ChatMessageTimestampIncomingBlockBinding.bind(it)
            }
        }
        val tsBinding = timestampIncomingBinding
        val mediaTsBinding = timestampMediaIncomingBinding

        tsBinding?.root?.visibility = if (hasBubbleTimestamp) View.VISIBLE else View.GONE
        mediaTsBinding?.root?.visibility = if (!hasBubbleTimestamp) View.VISIBLE else View.GONE
        if (hasBubbleTimestamp) {
            tsBinding?.apply {
                time.text = Clock.formatChatMessageTime(item.stime)
                isEdited.visibility = if (item.flags.edited) View.VISIBLE else View.GONE
                pinnedState.visibility = if (item.flags.pinned) View.VISIBLE else View.GONE
            }
        }
        if (!hasBubbleTimestamp) {
            mediaTsBinding?.apply {
                time.text = Clock.formatChatMessageTime(item.stime)
                isEdited.visibility = if (item.flags.edited) View.VISIBLE else View.GONE
                pinnedState.visibility = if (item.flags.pinned) View.VISIBLE else View.GONE
            }
        }
    }    

    /**
     * Works like the incoming variant, then also sets the delivery indicator. That part needs the
     * timestamp bindings to be resolved first, because setDeliveryState writes into them.
     */
    private fun bindTimestampOutgoing() {
        val item = item ?: return
        if (timestampOutgoingBinding == null) {
            timestampOutgoingBinding = (if (hasBubbleTimestamp) binding.chatMessageTimestampBlock.viewStub else null)?.inflate()?.let {
                ChatMessageTimestampOutgoingBlockBinding.bind(it)
            }
        }
        val tsBinding = timestampOutgoingBinding
        val mediaTsBinding = timestampMediaOutgoingBinding

        tsBinding?.root?.visibility = if (hasBubbleTimestamp) View.VISIBLE else View.GONE
        mediaTsBinding?.root?.visibility = if (!hasBubbleTimestamp) View.VISIBLE else View.GONE
        if (hasBubbleTimestamp) {
            tsBinding?.apply {
                time.text = Clock.formatChatMessageTime(item.stime)
                isEdited.visibility = if (item.flags.edited) View.VISIBLE else View.GONE
                pinnedState.visibility = if (item.flags.pinned) View.VISIBLE else View.GONE
            }
        }
        if (!hasBubbleTimestamp) {
            mediaTsBinding?.apply {
                time.text = Clock.formatChatMessageTime(item.stime)
                isEdited.visibility = if (item.flags.edited) View.VISIBLE else View.GONE
                pinnedState.visibility = if (item.flags.pinned) View.VISIBLE else View.GONE
            }
        }
        // A failed message shows FAILED. A sent, non-pending message is compared against the
        // chat's remote markers. For example, with sid 120, lastRemoteRead 118 and
        // lastRemoteDelivered 125, the message shows DELIVERED. A missing sid counts as 0.
        // Anything else still in flight shows LOADING.
        if (item.flags.failed) {
            setDeliveryState(DeliveryState.FAILED)
        } else if (item.isSent && !item.flags.pending) {
            val chat = adapter.chat
            val sid = item.sid ?: 0L
            when {
                sid <= chat.lastRemoteRead -> setDeliveryState(DeliveryState.READ)
                sid <= chat.lastRemoteDelivered -> setDeliveryState(DeliveryState.DELIVERED)
                else -> setDeliveryState(DeliveryState.SENT)
            }
        } else {
            setDeliveryState(DeliveryState.LOADING)
        }
    }

    /**
     * NONE hides the failed icon, the spinner and the check marks.
     */
    protected enum class DeliveryState {
        NONE,
        LOADING,
        FAILED,
        SENT,
        DELIVERED,
        READ
    }

    /**
     * Updates the failed marker on the template plus the spinner and check icons in both outgoing
     * timestamp blocks, skipping any block that is null. The media block uses white icons for SENT
     * and DELIVERED, and the same icon for READ.
     */
    protected fun setDeliveryState(state: DeliveryState) {
        binding.sendingFailed.visibility = if (state == DeliveryState.FAILED) View.VISIBLE else View.GONE
        timestampOutgoingBinding?.sendingIndicator?.visibility = if (state == DeliveryState.LOADING) View.VISIBLE else View.GONE
        timestampMediaOutgoingBinding?.sendingIndicator?.visibility = if (state == DeliveryState.LOADING) View.VISIBLE else View.GONE

        val showDeliveryIndicator = state in arrayOf(
                DeliveryState.SENT,
                DeliveryState.DELIVERED,
                DeliveryState.READ
        )
        timestampOutgoingBinding?.deliveryState?.visibility = if (showDeliveryIndicator) View.VISIBLE else View.GONE
        timestampMediaOutgoingBinding?.deliveryState?.visibility = if (showDeliveryIndicator) View.VISIBLE else View.GONE
        if (showDeliveryIndicator) {
            when (state) {
                DeliveryState.SENT -> {
                    timestampOutgoingBinding?.deliveryState?.setImageResource(R.drawable.messege_send)
                    timestampMediaOutgoingBinding?.deliveryState?.setImageResource(R.drawable.messege_send_white)
                }
                DeliveryState.DELIVERED -> {
                    timestampOutgoingBinding?.deliveryState?.setImageResource(R.drawable.message_delivered)
                    timestampMediaOutgoingBinding?.deliveryState?.setImageResource(R.drawable.message_delivered_white)
                }
                DeliveryState.READ -> {
                    timestampOutgoingBinding?.deliveryState?.setImageResource(R.drawable.message_read)
                    timestampMediaOutgoingBinding?.deliveryState?.setImageResource(R.drawable.message_read)
                }
                else -> { }
            }
        }
    }

    /**
     * A tap inside the visible quote block opens the quoted message instead of the message itself.
     * The touch is offset by the bubble's x and the quote root's y, then checked against the
     * bubble's width and the quote's height. For example, a touch at x 100 with the bubble at x 40
     * gives quoteX 60, which counts as inside when the bubble is at least 60 pixels wide.
     */
    private fun handleItemViewClick(v: View?) {
        val item = this.item ?: return
        val quoteBinding = replyBinding
        val bubble = binding.bubble

        // a click inside the quote area opens the quoted message
        quoteBinding?.apply {
            val quoteX = lastTouchX - bubble.x.toInt()
            val quoteY = lastTouchY - root.y.toInt()
            if (root.visibility == View.VISIBLE && quoteX >= 0 && quoteX <= bubble.measuredWidth && quoteY >= 0 && quoteY <= root.measuredHeight) {
                adapter.internalListener.onChatMessageQuoteClick(item, v)
                return
            }
        }
        adapter.internalListener.onListItemClick(item, v)
    }

    /**
     * Adds emoji spans at emojiScaleFactor times the text size and returns them; span() only uses
     * how many there are. Large emoji apply only when allowLargeEmoji is set and the spans, walked
     * from offset 0, each start where the previous one ended and together end exactly at
     * textLength. In that case one emoji uses the single factor and two or three use the one-line
     * factor. For example, text size 40 with a factor of 2.0 gives emoji of size 80.
     */
    private fun addEmojis(sb: SpannableStringBuilder, textLength: Int, textSize: Float, allowLargeEmoji: Boolean): List<Any> {
        val emojiSize = (emojiScaleFactor * textSize).toInt()
        EmojiBuilder.addEmojis(itemView.context, sb, emojiSize, 0)
        // An empty text never counts as all emoji.
        var isAllEmoji = textLength > 0
        val spans: MutableList<Any> = ArrayList()
        spans.addAll(sb.getSpans(0, sb.length, EmojiSpan::class.java))
        spans.addAll(sb.getSpans(0, sb.length, SystemEmojiSpan::class.java))
        if (allowLargeEmoji) {
            var offset = 0
            for (span in spans) {
                isAllEmoji = isAllEmoji && (sb.getSpanStart(span) == offset)
                if (!isAllEmoji) {
                    break
                }
                offset = sb.getSpanEnd(span)
            }
            if (isAllEmoji && offset == textLength) {
                // Four or more emoji keep the normal size.
                val emojiScale = when (spans.size) {
                    1 -> emojiScaleFactorSingle
                    2, 3 -> emojiScaleFactorOneLine
                    else -> return spans
                }
                val scaledSize = (textSize * emojiScale).toInt()

                for (span in spans) {
                    if (span is EmojiSpan) {
                        span.setEmojiSize(scaledSize)
                    } else if (span is SystemEmojiSpan) {
                        span.proportion = emojiScale
                    }
                }
            }
        }
        return spans
    }

    /**
     * Builds a spanned version of text with emoji and mention spans. Texts up to
     * SHORT_MESSAGE_CHARS are built at once. Longer texts are shown plain first and built on the
     * shared background worker. onSpanReady receives the original text and the built spans; the
     * caller decides where to put them.
     */
    protected fun span(tv: TextView, id: Long, text: String, mentions: List<TextMessage.MentionAttribute>?, allowLargeEmoji: Boolean, onSpanReady: (String, SpannableStringBuilder) -> Unit) {
        fun calculate() {
            val span = SpannableStringBuilder().apply { append(text) }
            val emojis = addEmojis(span, text.length, tv.textSize, allowLargeEmoji)
            mentions?.forEach { attr ->
                if (attr.firstChar >= text.length) {
                    return@forEach
                }
                val accountName = text.substring(attr.firstChar, minOf(attr.lastChar, text.length))
                if (accountName.isNotEmpty()) {
                    span.setSpan(MentionSpan(attr.account, accountName), attr.firstChar, attr.firstChar + accountName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // When the count is zero, no spanned result is applied. The plain text set by the
            // caller, or set below, is what stays on screen.
            val spanCount = emojis.count() + span.getSpans(0, span.length, MentionSpan::class.java).count()

            // On the UI thread the result is applied directly. From the background worker it is
            // posted back, and only when there are spans to show.
            if (uiHandler.looper.thread == Thread.currentThread()) {
                if (spanCount > 0) {
                    onSpanReady(text, span)
                } else {
                    tv.text = text
                }
            } else if (spanCount > 0) {
                uiHandler.post {
                    // skip the result if the view was rebound meanwhile
                    if (id == viewId) {
                        onSpanReady(text, span)
                    }
                }
            }
        }

        if (text.length <= SHORT_MESSAGE_CHARS) {
            calculate()
        } else {
            tv.text = text
            lastMessageParsing.submit(Runnable { calculate() })
        }
    }

    private var textContentCache: String? = null
    /**
     * Binds a text payload and an optional link preview. The text stub is inflated only for a
     * non-null payload. The link stub lives inside the text block, so it can only be inflated once
     * the text block exists. The listeners are set again on every bind so that they use the
     * current payload.
     */
    protected fun bindText(payload: TextMessage.Payload?) {
        // A link preview counts only for an HTTP URL that has a title, a description or a preview
        // image. A bare URL gets no preview block.
        val link = payload?.link?.takeIf { UriUtils.isHttpUrl(it.uri) && !(it.title.isNullOrEmpty() && it.description.isNullOrEmpty() && it.preview_url.isNullOrEmpty()) }

        if (textBinding == null) {
            textBinding = (if (payload != null) binding.chatMessageTextBlock.viewStub else null)?.inflate()?.let {
                ChatMessageTextBlockBinding.bind(it)
            }
        }
        val textBlockBinding = textBinding ?: return
        textBlockBinding.apply {
            messageText.rippleDelegateView = itemView
            // With no item bound, the long press is still consumed, unlike the dragItem handler.
            messageText.setOnLongClickListener { v ->
                item?.let { adapter.internalListener.onListItemLongClick(it, v) }
                    ?: true
            }
            messageExpander.setOnClickListener {
                item?.also {
                    if (payload != null) {
                        LongTextMessageActivity.showFullMessage(itemView.context, it)
                    }
                }
            }
        }
        if (textLinkBinding == null) {
            textLinkBinding = (if (link != null) textBinding?.chatMessageLinkBlock else null)?.inflate()?.let {
                ChatMessageLinkBlockBinding.bind(it)
            }
        }
        textLinkBinding?.apply {
            root.rippleDelegateView = itemView
            root.setOnClickOnceListener { v ->
                v?.context?.let { context ->
                    payload?.link?.uri?.also { uri -> openUrlWithBrowser(context, uri) }
                }
            }
            root.setOnLongClickListener { v ->
                item?.let { adapter.internalListener.onListItemLongClick(it, v) }
                    ?: true
            }
        }

        textBlockBinding.root.visibility = if (payload != null) View.VISIBLE else View.GONE
        textLinkBinding?.root?.visibility = if (link != null) View.VISIBLE else View.GONE

        if (payload != null) {
            // Truncation is detected by comparing lengths, and the expander then opens the full
            // message. A body of exactly MAX_EMOJI_LENGTH characters or fewer shows no expander.
            val text = truncateWithEllipsis(payload.body, MAX_EMOJI_LENGTH)
            textBlockBinding.apply {
                if (textContentCache != text) {
                    textContentCache = text
                    span(messageText, viewId, text, payload.mentions, true) { _, ss ->
                        messageText.text = ss
                    }
                }
                val truncated = text.length != payload.body.length
                this.messageExpander.visibility = if (truncated) View.VISIBLE else View.GONE

                // Kotlin gives && higher precedence than ||, so this means (not truncated and no
                // link) or reactions shown. It overrides the value set in bindBubble.
                binding.bubble.enableHugging = !truncated && link == null || showReactions

                val linkBinding = textLinkBinding
                if (link != null && linkBinding != null) {
                    linkBinding.apply {
                        linkTitle.text = link.title?.let { truncateWithEllipsis(it, 70) }
                        linkDescription.text = link.description?.let { truncateWithEllipsis(it, 160) }
                        linkTitle.visibility = if (link.title.isNullOrEmpty()) View.GONE else View.VISIBLE
                        linkDescription.visibility = if (link.description.isNullOrEmpty()) View.GONE else View.VISIBLE
                        linkPreview.visibility = if (!link.preview_url.isNullOrEmpty()) View.VISIBLE else View.GONE
                        // With no preview URL, the image is cleared. A new URL clears the old
                        // image, bumps textLinkBindId so that loads still running for the previous
                        // URL are ignored, and starts a centre-cropped load. The same URL as
                        // before is left untouched, so no reload happens.
                        if (link.preview_url.isNullOrEmpty()) {
                            textLinkPreviewUrl = null
                            linkPreview.setImageBitmap(null)
                        } else if (textLinkPreviewUrl != link.preview_url) {
                            linkPreview.setImageBitmap(null)
                            textLinkPreviewUrl = link.preview_url
                            textLinkBindId++
                            linkPreview.scaleType = ImageView.ScaleType.CENTER_CROP
                            LinkInfoImpl.linkPreviewLoader.displayImage(link.preview_url, TextLinkViewAware(textLinkBindId, linkPreview), TextLinkLoadingListener(textLinkBindId))
                        }
                    }
                } else {
                    // Without a link, the stored preview URL and bitmap are cleared, so that a
                    // later link with the same preview URL loads again.
                    unbindText(true)
                }
            }
        }
    }

    /**
     * Only recycling clears the preview. A non-recycling unbind keeps it, so rebinding the same
     * link avoids a reload.
     */
    protected fun unbindText(recycle: Boolean) {
        if (recycle) {
            textLinkPreviewUrl = null
            textLinkBinding?.linkPreview?.setImageBitmap(null)
        }
    }

    /**
     * The URL whose preview is currently loaded or loading, and a counter that goes up with each
     * new load. Both are compared by the loader callbacks.
     */
    private var textLinkPreviewUrl: String? = null
    private var textLinkBindId: Long = 0

    /**
     * Hands images from the loader to the preview view only while id still equals textLinkBindId,
     * so a slow load cannot overwrite a newer link's preview. Drawables are converted to bitmaps
     * before being set.
     */
    private inner class TextLinkViewAware(private val id: Long, imageView: ImageView) : ImageViewAware(imageView, true) {
        private fun updateImage(bitmap: Bitmap?, view: View) {
            if (bitmap != null) {
                super.setImageBitmapInto(bitmap, view)
            } else {
                super.setImageDrawableInto(null, view)
            }
            // An invalidate is posted after setting the image, so the view redraws on its next
            // frame.
            view.post { view.invalidate() }
        }
        override fun setImageDrawableInto(drawable: Drawable?, view: View) {
            if (textLinkBindId == id) {
                val bitmap = getRoundedDrawable(drawable)
                updateImage(bitmap, view)
            }
        }
        override fun setImageBitmapInto(bitmap: Bitmap?, view: View) {
            if (textLinkBindId == id) {
                updateImage(getRoundedDrawable(bitmap), view)
            }
        }

        /**
         * A ColorDrawable has no intrinsic size, so its bitmap takes the view's measured size;
         * other drawables use their intrinsic size. Bitmap.createBitmap throws for non-positive
         * sizes, such as an unmeasured view or an intrinsic width of -1. Any exception is caught
         * and gives null, which clears the image. A null wrapped view or drawable also gives null.
         */
        private fun getRoundedDrawable(drawable: Drawable?): Bitmap? {
            try {
                val dW = this.wrappedView?.let {
                    view -> when {
                        drawable == null -> null
                        drawable is ColorDrawable -> Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
                        else -> Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                    }
                }
                if (drawable != null && dW != null) {
                    val c = Canvas(dW)
                    drawable.setBounds(0, 0, dW.width, dW.height)
                    drawable.draw(c)
                }
                return getRoundedDrawable(dW)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Returns the bitmap unchanged.
         */
        private fun getRoundedDrawable(bitmap: Bitmap?): Bitmap? {
            return bitmap
        }
    }

    /**
     * On failure or cancel, if the load still belongs to the current link, the preview shows the
     * broken-link icon centred inside the view. Successful images arrive through
     * TextLinkViewAware, so the start and complete callbacks do nothing.
     */
    private inner class TextLinkLoadingListener(val id: Long) : ImageLoadingListener {
        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
            if (textLinkBindId == id) {
                textLinkBinding?.linkPreview?.scaleType = ImageView.ScaleType.CENTER_INSIDE
                textLinkBinding?.linkPreview?.setImageResource(R.drawable.icon_broken_link_preview)
            }
        }
        override fun onLoadingCancelled(imageUri: String?, view: View?) {
            onLoadingFailed(imageUri, view, null)
        }
        override fun onLoadingStarted(imageUri: String?, view: View?) {
        }
        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
        }
    }
}
