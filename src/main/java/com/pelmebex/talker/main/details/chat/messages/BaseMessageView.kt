/*
 * Binds one chat message to its row: sender avatar and name, quoted reply, forwarded author,
 * bubble shape, selection tint, delivery and pinned icons, reactions and time. Each bind bumps
 * viewId and releases the previous avatar binding through unbind, so work left over from an
 * earlier message cannot reach the reused row. Message text goes through span, which adds emoji
 * and mention spans inline for short text and on a shared single-thread executor for long text.
 * Touch, click, long-click, swipe and reaction events are passed to the adapter's listeners for
 * the message held in item.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import com.rockerhieu.emojicon.EmojiBuilder
import com.rockerhieu.emojicon.EmojiSpan
import com.rockerhieu.emojicon.SystemEmojiSpan

import java.util.concurrent.Executors

import kotlin.math.min

import ellevio.config
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.FormatType
import ellevio.messenger.FullName
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.TextMessage
import ellevio.messenger.Vcard
import ellevio.messenger.asAvatarType
import ellevio.messenger.toText
import ellevio.singletons.Clock
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.avatar.MaterialName
import ellevio.ui.elements.NoScrollTextView
import ellevio.ui.elements.SwipeLayout
import ellevio.ui.elements.TintedLinearLayout
import ellevio.ui.elements.spans.MentionSpan
import ellevio.ui.elements.spans.ReactionMovementMethod
import ellevio.ui.elements.spans.ReactionSpan
import ellevio.utils.setBackgroundResourceKeepPadding
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.senderAccount
import ellevio.utils.truncateWithEllipsis
import ellevio.utils.uiHandler

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

// Base view for Messages
// It can parse the message text and display it in the TextView
// It also handles the user's clicks on a message (quote, avatar, reply swipe, reactions)
abstract class BaseMessageView<T : Message>(itemView: View, adapter: MessagesAdapter) : BaseChatEntityView<T>(itemView, adapter) {

  companion object {
    /**
     * Not read by any code in this class.
     */
    const val MAX_EMOJI_LENGTH = 300
    /**
     * Texts of at most this many characters are parsed on the calling thread in span. Longer texts
     * are parsed on the background executor.
     */
    const val SHORT_MESSAGE_CHARS = 100
    /**
     * A quoted reply's text is cut to this many characters before it is spanned.
     */
    const val LONG_MESSAGE_CHARS = 300
    /**
     * Five minutes in milliseconds (300000). Two text messages from the same sender whose stime
     * values are at most this far apart count as grouped.
     */
    const val GROUP_MAX_TIME_INTERVAL = 5 * 60 * 1000L

    //SystemEmojiSpan is scaled by a proportion rather than a target pixel size,
    //so these factors (in percent in resources) are the actual coefficients
    val emojiScaleFactor = (App.resources.getInteger(R.integer.emoji_scale_percent) / 100f)
    /**
     * Applied when the whole text is a single emoji.
     */
    val emojiScaleFactorSingle = (App.resources.getInteger(R.integer.emoji_scale_percent_single) / 100f)
    /**
     * Applied when the whole text is two or three emoji.
     */
    val emojiScaleFactorOneLine = (App.resources.getInteger(R.integer.emoji_scale_percent_oneline) / 100f)

    //to place here static in order to not run up an new executor for each message
    private val lastMessageParsing = Executors.newSingleThreadExecutor()
  }

  /**
   * Every view lookup except time is nullable, because the layouts of the subclasses need not
   * contain each view. Each use goes through a null check.
   */
  protected val avatar = itemView.findViewById<MaterialAvatarView?>(R.id.avatar)
  protected val name = itemView.findViewById<TextView?>(R.id.name)
  protected val deliveryState = itemView.findViewById<ImageView?>(R.id.delivery_state)
  protected val pinnedState = itemView.findViewById<ImageView?>(R.id.pinned_state)
  protected val sendingIndicator = itemView.findViewById<View?>(R.id.sending_indicator)
  protected val sendingFailed = itemView.findViewById<View?>(R.id.sending_failed)
  protected val time = itemView.findViewById<TextView>(R.id.time)
  protected val bubble = itemView.findViewById<View?>(R.id.bubble)
  protected val reactions = itemView.findViewById<NoScrollTextView?>(R.id.reactions)
  private val quote = itemView.findViewById<View?>(R.id.quote_block)
  private val quoteName = itemView.findViewById<TextView?>(R.id.reply_name)
  private val quoteText = itemView.findViewById<TextView?>(R.id.reply_text)
  private val isEdited = itemView.findViewById<TextView?>(R.id.is_edited)
  private val namesBlock = itemView.findViewById<View?>(R.id.name_block)
  private val forwarded = itemView.findViewById<View?>(R.id.forwarded_block)
  private val forwardedName = itemView.findViewById<TextView?>(R.id.forwarded_name)
  protected val swipe = itemView.findViewById<SwipeLayout?>(R.id.swipe_layout)
  protected val dragView = itemView.findViewById<View?>(R.id.drag_item)

  /**
   * Touch point last recorded on the drag view. handleItemViewClick reads it to tell a tap on the
   * quote from a tap on the bubble.
   */
  private var lastTouchX: Int = 0
  private var lastTouchY: Int = 0
  protected var item: T? = null
  /**
   * Handle returned by adapter.avatars.bindAvatarToView. A value of -1 means nothing is bound, so
   * unbind has nothing to release.
   */
  protected var avatarBinding: Long = -1L
  /**
   * When true, the sent and delivered icons use their white variants. The read icon has only one
   * variant.
   */
  protected var timeIsLight: Boolean = false

  //Incremented on each bind so that results of a stale parsing request are dropped
  protected var viewId: Long = 0

  init {
    // Fall back to whole item view if no dragHandle is found
    val dragMotionView = dragView ?: itemView
    // The touch listener only records coordinates and returns false. The click and long-click
    // listeners set below still receive the event.
    dragMotionView.setOnTouchListener { _, e ->
      lastTouchX = e.x.toInt()
      lastTouchY = e.y.toInt()
      // False means this listener will not absorb click event
      false
    }
    dragMotionView.setOnClickOnceListener {
      handleItemViewClick(it)
    }
    dragMotionView.setOnLongClickListener { v ->
      item?.let {
        adapter.internalListener.onListItemLongClick(it, v)
      } ?: false
    }
    avatar?.setOnClickOnceListener { v ->
      item?.let {
        adapter.internalListener.onListItemAvatarClick(it, v)
      }
    }

    swipe?.withActionListener(object: SwipeLayout.SwipeActionListener {
      override fun onOpen(direction: Int, isContinuous: Boolean) {
        // Only direction 1 starts a reply. The swipe closes right away, so the row snaps back
        // after the action fires.
        if (direction == 1) {
          item?.let {
            adapter.internalSwipeListener.onSwipeAction(it, R.string.action_reply)
          }
          swipe?.close()
        }
      }

      override fun onClose() = Unit
      override fun onActionReady(direction: Int, isReady: Boolean) {
        // Gives haptic feedback once the swipe passes the point where releasing would trigger the
        // reply.
        if (direction == 1 && isReady) {
          vibrate()
        }
      }

      override fun canSwipe(direction: Int): Boolean {
        val msg = item ?: return false
        // A swipe needs all three: a bound message, the subclass's canSwipe, and the adapter
        // agreeing that reply is available for this message.
        return this@BaseMessageView.canSwipe() && adapter.internalSwipeListener.onSwipeActionAvailable(msg, R.string.action_reply)
      }
    })

    reactions?.let {
      // ReactionMovementMethod handles taps on the reaction spans. Long presses still open the
      // same item menu as the rest of the row.
      it.movementMethod = ReactionMovementMethod

      // pass the long click to the list listener
      it.setOnLongClickListener { v ->
        item?.let {
          adapter.internalListener.onListItemLongClick(it, v)
        } ?: false
      }
    }
  }

  val sid: Long? get() = item?.sid

  private fun areGrouped(msg1: Message?, msg2: Message?): Boolean {
    // Only two TextMessages can be grouped. Any other kind, or a null (for example past the end of
    // the list), returns false.
    if (!(msg1 is TextMessage && msg2 is TextMessage)) return false
    val same = msg1.senderAccount(adapter.chat.type) == msg2.senderAccount(adapter.chat.type)
    return when {
      !same -> false
      // Example: stimes 4 minutes apart (240000 ms) are grouped, and 6 minutes apart are not. The
      // test assumes msg2 is the later message.
      msg2.stime - msg1.stime > GROUP_MAX_TIME_INTERVAL -> false
      else -> true
    }
  }

  private fun bindNameAndAvatar(item: Message, name: TextView?, avatar: MaterialAvatarView?) {
    with (adapter.chat) {
      val outgoing = item.flags.outgoing
      val senderAccount = item.senderAccount(type)
      val vcard = adapter.vcardByAccount(senderAccount)
      val senderName = vcard?.displayName ?: Vcard.UNKNOWN.displayName
      // A message shows as webchat only when the adapter is in webchat mode and the author is the
      // chat's anonymous account. In that case the avatar key and the name color come from the
      // chat id.
      val isWebchat = adapter.isWebchat && anonymousInfo?.account == item.authorAccount
      val account = (if (isWebchat) item.chatId else senderAccount) ?: ""
      val avatarType = when {
        isWebchat -> AvatarType.WEBCHAT
        type == ChatType.OPEN_CHANNEL || type == ChatType.CLOSED_CHANNEL -> AvatarType.CHANNEL
        else -> vcard?.type.asAvatarType
      }

      val nameColor = when {
        outgoing -> MaterialName.colorForMe
        avatarType == AvatarType.WEBCHAT -> MaterialName.colorForAnonymAccount(account)
        else -> MaterialName.colorForAccount(account)
      }

      avatar?.let {
        // The returned handle is kept so unbind can release this binding before the row is reused.
        avatarBinding = adapter.avatars.bindAvatarToView(
          account, avatarType, AvatarSize.CHAT,
          it, adapter.vcardByAccount(account)?.avatarUri ?: "",
          if (avatarType == AvatarType.WEBCHAT) FullName.NONAME else senderName
        )
      }
      name?.let {
        it.text = senderName.toString()
        it.setTextColor(nameColor)
      }
    }
  }

  override fun bind(item: T, position: Int) {
    // viewId is bumped before anything else. Background parses started for the previous message
    // compare against it and drop their result.
    viewId++
    unbind(false)

    this.item = item

    val chat = adapter.chat
    val isPrivate = chat.type == ChatType.PRIVATE_CHAT || chat.type == ChatType.EXTERNAL_CHAT  //Used to prevent showing avatars and name next to own messages
    val outgoing = item.flags.outgoing
    // Grouping with the next message is computed only for private and external chats. In other
    // chats nextSame stays false, so text bubbles always get the "fin" background there.
    val nextSame = isPrivate && this.areGrouped(item, adapter.messageByIndex(position + 1))

    namesBlock?.visibility = if (item.originalAuthor != null) View.VISIBLE else View.GONE

    if (!isPrivate && !outgoing) {
      //Show sender avatar and name
      avatar?.visibility = View.VISIBLE
      name?.visibility = View.VISIBLE
      bindNameAndAvatar(item, name, avatar)
    }
    else {
      //Hide sender avatar and name
      avatar?.visibility = View.GONE
      name?.visibility = View.GONE
      // The image is cleared so a reused row does not show the previous sender's avatar.
      avatar?.setImageDrawable(null)
    }

    val quoteMessage = item.replyToMessage
    if (quoteMessage != null && quoteText != null) {
      quote?.visibility = View.VISIBLE
      val senderAccount = quoteMessage.senderAccount(chat.type)
      val vcard = adapter.vcardByAccount(senderAccount)
      val senderName = vcard?.displayName ?: Vcard.UNKNOWN.displayName
      quoteName?.text = senderName.toString()
      val quoteContent = quoteMessage.toText(FormatType.COMMENT_OR_KIND, adapter.chat.type, adapter.vcards).truncateWithEllipsis(LONG_MESSAGE_CHARS)
      // The quote is re-spanned only when its text differs from the last one bound. The same
      // quoted text is not parsed twice.
      if (quoteTextContent != quoteContent) {
        quoteTextContent = quoteContent
        span(quoteText, viewId, quoteContent, null, false) { _, builder ->
          quoteText.text = builder
        }
      }
    }
    else {
      quote?.visibility = View.GONE
      quoteName?.text = ""
      quoteText?.text = ""
      // Reset so the next bound quote is always re-spanned, even if its text matches an earlier
      // one.
      quoteTextContent = null
    }

    val originalAuthor = item.originalAuthor
    if (originalAuthor != null) {
      forwarded?.visibility = if (originalAuthor.account.isNullOrEmpty()) View.GONE else View.VISIBLE
      // The name comes first from the local vcard, then from the name stored in the forward, then
      // from the unknown placeholder.
      val forwardedAuthorName = adapter.vcardByAccount(originalAuthor.account)?.displayName ?: originalAuthor.name ?: Vcard.UNKNOWN.displayName
      forwardedName?.text = forwardedAuthorName.toString()
    } else {
      forwarded?.visibility = View.GONE
      forwardedName?.text = ""
    }

    val bubbleBg = when {
      // A text message that ends a group (the next message is not grouped with it) gets the "fin"
      // bubble variant. Every other case gets the plain variant.
      item is TextMessage && !nextSame -> if (outgoing) R.drawable.bubble_outgoing_fin else R.drawable.bubble_incoming_fin
      else -> if (outgoing) R.drawable.bubble_outgoing else R.drawable.bubble_incoming
    }
    bubble?.setBackgroundResourceKeepPadding(bubbleBg)

    // Check if message is selected by id
    val selected = adapter.isMessageSelected(item.sid, item.localId)
    // Highlighting needs the message to be the adapter's anchor and that anchor's highlight flag
    // to be set. A null anchor counts as not highlighted.
    val highlighted = item.sid == adapter.anchor?.msgId && adapter.anchor?.highlight ?: false
    setMessageTint(selected, highlighted)

    //Message delivery state: answer the message was delivered or not
    updateDeliveryState(item)

    //Pinned state: quick answer is the message pin or not
    pinnedState?.visibility = if (item.flags.pinned) View.VISIBLE else View.GONE

    updateReactions(item, chat)

    time.text = Clock.formatChatMessageTime(item.stime)
    isEdited?.visibility = if (item.flags.edited) View.VISIBLE else View.GONE
  }

  override fun unbind(recycle: Boolean) {
    // Releasing the avatar first keeps a late avatar load from landing in a row that now shows
    // another message.
    if (avatarBinding != -1L) {
      adapter.avatars.unbindAvatar(avatarBinding)
      avatarBinding = -1L
    }
    avatar?.setImageDrawable(null)
    // Only a real recycle resets the swipe. bind calls unbind(false), so a row rebound in place
    // keeps its swipe state.
    if (recycle) {
      swipe?.reset()
    }
    super.unbind(recycle)
  }

  private fun updateDeliveryState(item: T) {
    // Rows without all three delivery views skip delivery state entirely.
    if (deliveryState == null || sendingIndicator == null || sendingFailed == null) return

    when {
      !item.flags.outgoing -> {
        deliveryState.visibility = View.GONE
        deliveryState.setImageDrawable(null)
        sendingIndicator.visibility = View.GONE
        sendingFailed.visibility = View.GONE
      }
      // Failure is checked before pending. A message that is both failed and pending shows the
      // failed mark.
      item.flags.failed -> showDeliveryStateAsFailed()
      !item.isSent || item.flags.pending -> {
        deliveryState.visibility = View.GONE
        deliveryState.setImageDrawable(null)
        sendingIndicator.visibility = View.VISIBLE
        sendingFailed.visibility = View.GONE
      }
      else -> {
        val chat = adapter.chat
        val sid = item.sid ?: 0L
        // Read beats delivered, which beats sent. Example: sid 50 with lastRemoteRead 40 and
        // lastRemoteDelivered 60 shows the delivered icon. A missing sid is treated as 0.
        val iconRes = if (sid <= chat.lastRemoteRead) {
          R.drawable.message_read
        }
        else if (sid <= chat.lastRemoteDelivered) {
          if (timeIsLight) R.drawable.message_delivered_white else R.drawable.message_delivered
        }
        else {
          if (timeIsLight) R.drawable.messege_send_white else R.drawable.messege_send
        }
        deliveryState.visibility = View.VISIBLE
        deliveryState.setImageResource(iconRes)
        sendingIndicator.visibility = View.GONE
        sendingFailed.visibility = View.GONE
      }
    }
  }

  fun showDeliveryStateAsFailed() {
    if (deliveryState == null || sendingIndicator == null || sendingFailed == null) return

    deliveryState.visibility = View.GONE
    deliveryState.setImageDrawable(null)
    sendingIndicator.visibility = View.GONE
    sendingFailed.visibility = View.VISIBLE
  }

  fun showDeliveryStateAsLoading() {
    if (deliveryState == null || sendingIndicator == null || sendingFailed == null) return

    deliveryState.visibility = View.GONE
    sendingFailed.visibility = View.GONE
    sendingIndicator.visibility = View.VISIBLE
  }

  fun hideDeliveryState() {
    if (deliveryState == null || sendingIndicator == null || sendingFailed == null) return

    deliveryState.visibility = View.GONE
    sendingFailed.visibility = View.GONE
    sendingIndicator.visibility = View.GONE
  }

  private fun setMessageTint(selected: Boolean, highlighted: Boolean) {
    val dragItemView = dragView ?: itemView
    // Only a TintedLinearLayout root can be tinted. With any other root, selection and highlight
    // are not shown.
    val root = dragItemView as? TintedLinearLayout ?: return
    when {
      highlighted -> root.setTint(true, ContextCompat.getColor(root.context, R.color.chat_message_selection))
      selected -> root.setTint(true, ContextCompat.getColor(root.context, R.color.chat_message_selection))
      else -> root.setTint(false, 0)
    }
  }

  private var quoteTextContent: String? = null

  /**
   * Adds emoji spans to sb and returns them. When allowLargeEmoji is set and the text is nothing
   * but one to three emoji, those spans are also enlarged.
   */
  private fun addEmojis(sb: SpannableStringBuilder, textLength: Int, textSize: Float, allowLargeEmoji: Boolean): List<Any> {

    val emojiSize = (emojiScaleFactor * textSize).toInt()

    EmojiBuilder.addEmojis(itemView.context, sb, emojiSize, 0)

    // Empty text never counts as emoji-only.
    var isOnlyEmoji = textLength > 0
    val systemEmojiSpans = mutableListOf<Any>().apply {
      addAll(sb.getSpans(0, sb.length, EmojiSpan::class.java))
      addAll(sb.getSpans(0, sb.length, SystemEmojiSpan::class.java))
    }

    if (!allowLargeEmoji) return systemEmojiSpans

    // The text consists of emoji only if the spans follow each other from the start to the end
    val emojiEnd = systemEmojiSpans.fold(0) { t, span ->
      val start = sb.getSpanStart(span)
      isOnlyEmoji = isOnlyEmoji && start == t
      sb.getSpanEnd(span)
    }
    if (!isOnlyEmoji || emojiEnd != textLength) return systemEmojiSpans

    val scaleFactor = when (systemEmojiSpans.size) {
      1 -> emojiScaleFactorSingle
      2, 3 -> emojiScaleFactorOneLine
      else -> return systemEmojiSpans
    }

    val size = (textSize * scaleFactor).toInt()
    // Inline emoji spans get an absolute pixel size. System emoji spans get the factor as a
    // proportion.
    systemEmojiSpans.forEach {
      when(it) {
        is EmojiSpan -> it.setEmojiSize(size)
        is SystemEmojiSpan -> it.proportion = scaleFactor
      }
    }
    return systemEmojiSpans
  }

  /**
   * Builds emoji and mention spans for text. When spans exist, onSpanReady receives the result. If
   * the work runs on the UI thread and there are none, target just gets the plain text. The id
   * passed in is checked against viewId only when the result is posted from the background.
   */
  protected fun span(target: TextView, id: Long, text: String, mentions: List<TextMessage.MentionAttribute>?,
                     allowLargeEmoji: Boolean,
                     onSpanReady: (String, SpannableStringBuilder) -> Unit) {
    val work = Runnable {
      val builder = SpannableStringBuilder()
      builder.append(text)

      val emoji = addEmojis(builder, text.length, target.textSize, allowLargeEmoji)

      mentions?.forEach { mention ->
        if (mention.firstChar >= text.length) return@forEach
        val mentionTag = text.substring(mention.firstChar, min(mention.lastChar, text.length))
        if (mentionTag.isEmpty()) return@forEach
        builder.setSpan(MentionSpan(mention.account, mentionTag), mention.firstChar, mention.firstChar + mentionTag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }

      val hasSpans = emoji.size + builder.getSpans(0, builder.length, MentionSpan::class.java).size > 0

      // An inline (short) parse usually runs on the UI thread and applies its result at once. An
      // executor parse must post back to the UI thread instead.
      if (uiHandler.looper.thread === Thread.currentThread()) {
        if (hasSpans) onSpanReady(text, builder) else target.setText(text)
      }
      else if (hasSpans) {
        uiHandler.post {
          // Skipped when the row was rebound while parsing, so text from an older message is never
          // applied.
          if (id == viewId) onSpanReady(text, builder)
        }
      }
    }

    if (text.length <= SHORT_MESSAGE_CHARS) { //Don't spend time on short messages, just do it
      work.run()
    }
    else { //Long message is parsed in background
      // The plain text stays visible until the spanned version is posted back.
      target.text = text //Show plain text until parsing is done
      // One shared thread runs parses one at a time, in the order they were submitted.
      lastMessageParsing.submit(work)
    }
  }

  // Reaction callback
  private fun onReactionClick(code: String, remove: Boolean, isEllipsize: Boolean) {
    val m = item ?: return
    val sid = m.sid ?: return
    // A tap on the ellipsis opens the full reaction list. Any other tap toggles the chosen
    // reaction on the server.
    if (isEllipsize) {
      adapter.internalListener.onShowReactions(m, code)
    }
    else {
      if (remove) {
        Injekt.get<Chatting>().removeReaction(m.chatId, sid, code)
      }
      else {
        Injekt.get<Chatting>().addReaction(m.chatId, sid, code)
      }
    }
  }

  private fun updateReactions(m: Message, chat: Chat) {
    reactions ?: return
    // Reactions show only for messages with a server id, outside web and external chats, for
    // message kinds other than those listed, when the server feature is on and at least one
    // reaction exists.
    if (m.sid != null &&
      chat.type !in arrayOf(ChatType.WEB_CHAT, ChatType.EXTERNAL_CHAT) &&
      m.kind !in arrayOf(MsgKind.UNKNOWN, MsgKind.SMS, MsgKind.FAX, MsgKind.CHAT_EVENT, MsgKind.REMOVED) &&
      config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_REACTIONS) &&
      m.reactionsCount?.isNotEmpty() == true
    ) {
      reactions.visibility = View.VISIBLE
      reactions.text = SpannableStringBuilder().apply {
        ReactionSpan.addReactions(reactions.context, this, reactions.textSize, m.reactionsCount ?: listOf(),
                                  ::onReactionClick)
      }
    }
    else reactions.visibility = View.GONE
  }

  private fun handleItemViewClick(v: View) {
    val msg = item ?: return
    val quoteView = quote
    val bubbleView = bubble
    // A tap counts as a quote tap only when the quote is visible and the touch falls within the
    // bubble's width and the quote's height. Example: touch x 120 with bubble x 100 gives relX 20,
    // which is in range if the bubble is at least 20 px wide.
    val isQuoteClick = if (quoteView == null || bubbleView == null || quoteView.visibility != View.VISIBLE) false else {
      val relX = lastTouchX - bubbleView.x.toInt()
      val relY = lastTouchY - quoteView.y.toInt()
      relX >= 0 && relX <= bubbleView.measuredWidth && relY >= 0 && relY <= quoteView.measuredHeight
    }
    if (isQuoteClick) {
      adapter.internalListener.onChatMessageQuoteClick(msg, v)
    } else {
      adapter.internalListener.onListItemClick(msg, v)
    }
  }

  protected fun vibrate() {
    itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
  }

  /**
   * Subclasses return false to turn off swipe-to-reply for their message type.
   */
  protected open fun canSwipe(): Boolean {
    return true
  }

}
