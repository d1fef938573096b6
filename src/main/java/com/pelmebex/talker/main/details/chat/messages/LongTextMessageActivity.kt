/*
 * Shows one chat message's full text, or a bare text payload, on its own screen, with emoji,
 * mention spans and debounced links, plus a block for any file, image, video or voice attachment.
 * The companion's showFullMessage functions put the input into an intent extra as JSON. onCreate
 * parses that extra and posts an updateMessage call, which resolves the sender, sets the toolbar,
 * builds the attachment helper and hands the text to span for styling. Every render bumps viewId,
 * and styled text that arrives after viewId has moved on is dropped. A history listener re-renders
 * the screen when the message is updated and closes it when the message is deleted. The attachment
 * helpers share fileActionId and fileTransferState, and route taps to onItemClick or onFileAction,
 * which start, pause or open transfers.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.DynamicDrawableSpan
import android.text.style.URLSpan
import android.util.Size
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.renderscript.Toolkit
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityLongTextMessageBinding
import com.pelmebex.talker.databinding.ChatMessageFileBlockBinding
import com.pelmebex.talker.databinding.ChatMessageVoiceBlockBinding
import com.pelmebex.talker.main.details.chat.media.PhotoAttachmentDataSource
import com.pelmebex.talker.main.details.chat.media.VoicePlayer
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.rockerhieu.emojicon.EmojiBuilder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ellevio.audio2.sensors.ProximitySensor
import ellevio.audio2.sensors.ScreenLockSensor
import ellevio.config.BuildType
import ellevio.db.MsgKindFilterImpl
import ellevio.media.PhotoViewer
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.DeletedMessage
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileMessage
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferService
import ellevio.messenger.FileTransferState
import ellevio.messenger.HistoryStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.SmsMessage
import ellevio.messenger.TextMessage
import ellevio.messenger.VcardStorage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.serialization.json
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.singletons.PreviewBuilder
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.elements.CircularProgressButton
import ellevio.ui.elements.spans.MentionSpan
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.async
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.openFile
import ellevio.utils.requirePermission
import ellevio.utils.senderAccount
import ellevio.utils.TAG
import ellevio.utils.getToolbar
import ellevio.utils.configureBackNavigation
import ellevio.utils.dpToPx
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.setOnClickOnceListener
import uy.kohesive.injekt.injectLazy
import kotlin.math.max
import kotlin.math.min

class LongTextMessageActivity: AppCompatActivity() {

    /**
     * URL span that drops a tap arriving within ONCE_CLICK_SHORT_TIMEOUT of the last accepted tap.
     * Because lastClick starts at construction time, taps made just after the span is created are
     * dropped too, and updateText creates fresh spans on every render.
     */
    class FixedURLSpan(url: String): URLSpan(url) {
        private var lastClick = SystemClock.elapsedRealtime()

        override fun onClick(widget: View) {

            Log.iP("FixedURLSpan", "${this.javaClass.simpleName} : $url")

            // A dropped tap does not reset lastClick. With a timeout T, taps at T/2 and at 3T/4
            // after an accepted tap are both ignored, and the first tap later than T opens the
            // link.
            if (SystemClock.elapsedRealtime() - lastClick > ONCE_CLICK_SHORT_TIMEOUT) {
                lastClick = SystemClock.elapsedRealtime()
                super.onClick(widget)
            }
        }
    }

    companion object {
        const val INTENT_MESSAGE = "message"
        const val INTENT_PAYLOAD = "payload"
        /**
         * Carries the whole message as JSON from toJson. onCreate prefers this extra over the
         * payload one, so the sender, time and attachment can be shown.
         */
        fun showFullMessage(context: Context, message: Message) {
            val intent = Intent(context, LongTextMessageActivity::class.java)
            intent.putExtra(INTENT_MESSAGE, message.toJson())
            context.startActivity(intent)
        }

        /**
         * Carries only text and mentions. In this mode the screen has no message, so it shows no
         * title, subtitle, avatar or attachment, and history events never match it.
         */
        fun showFullMessage(context: Context, comment: TextMessage.Payload) {
            val intent = Intent(context, LongTextMessageActivity::class.java)
            intent.putExtra(INTENT_PAYLOAD, json.encodeToString(comment))
            context.startActivity(intent)
        }

        /**
         * The bundle key for the scroll offset, stored as a fraction of the content height scaled
         * by 100000 so that it survives a change of text layout.
         */
        private const val ARG_SCROLL_POSITION = "CONTENT_SCROLL_POSITION"
        /**
         * The two values that resourceType can take, chosen from screen width and layout size in
         * onCreate.
         */
        const val SCREEN_NORMAL = 0
        const val SCREEN_LARGE = 1
        /**
         * The maximum number of characters scanned for emoji. In longer text, everything past the
         * first 10,000 characters keeps its plain form.
         */
        private const val MAX_EMOJI_LENGTH = 10 * 1000
        /**
         * Text up to this many characters is styled synchronously. Longer text is shown plain at
         * once and styled through async.
         */
        private const val SHORT_MESSAGE_CHARS = 100
    }

    /**
     * Bound to the main looper. span uses it both to test whether it already runs on the main
     * thread and to post results back there.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * The chat of the current message, or Chat.EMPTY in payload mode or when the chat is unknown.
     * Its chatId scopes the PhotoViewer data source.
     */
    private var chat = Chat.EMPTY

    private val vcardStorage: VcardStorage by injectLazy()
    private val chatsStorage: ChatStorage by injectLazy()
    private val avatars: Avatars by injectLazy()
    private val history: HistoryStorage by injectLazy()
    private val fileTransferService: FileTransferService by injectLazy()
    private val connectivityMonitor: ConnectivityMonitor by injectLazy()

    private var avatar: MaterialAvatarView? = null
    /**
     * The handle returned by bindAvatarToView. -1 means nothing is bound. The handle is kept so
     * that each rebind releases the previous binding first.
     */
    private var avatarBinding = -1L
    /**
     * Resolved from the message and the chat type. It is null in payload mode, and orEmpty turns
     * it into "" for the vcard lookups.
     */
    private var senderAccount: String? = null

    private lateinit var binding: ActivityLongTextMessageBinding

    /**
     * The message on screen. The history listener matches against it, and the helpers read it. It
     * is null in payload mode.
     */
    var message: Message? = null
    /**
     * The generation counter for preview loads. Each MediaViewAware keeps the value it was created
     * with and discards its result once this has moved on.
     */
    private var progressId = 0L

    /**
     * At most one of these helpers is created per file-based message. Only the voice helper holds
     * a player and sensors, so only it needs an unbind.
     */
    private var voiceMethods: VoiceHelper? = null
    private var videoMethods: VideoHelper? = null
    private var imageMethods: ImageHelper? = null
    private var fileMethods: FileHelper? = null
    /**
     * The last transfer state seen by bindMediaTransferState or bindFileTransferState.
     */
    private var fileTransferState = FileTransferState.UNKNOWN
    /**
     * The icon resource last put on an action button. It starts at -1 so that the first bind
     * always sets an icon. It is shared by the media and file binders.
     */
    private var fileActionId = -1
    /**
     * The preview view and the URL last requested for it. Asking again for the same URL does not
     * reload the image.
     */
    private var preview: ImageView? = null
    private var previewUrl: String? = null
    private var resourceType = 0
    /**
     * The render generation, incremented by both updateMessage overloads. span tags its work with
     * the value current at call time.
     */
    private var viewId = 0L
    /**
     * Set by the long-click listener so that the touch listener can swallow the ACTION_UP that
     * ends the long press.
     */
    private var isLongClick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLongTextMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pads the window insets against the toolbar above and the content frame below.
        adjustActivityInsets(
            statusBarStyle = StatusStyle.dark,
            topBound = getToolbar(this),
            bottomBound = findViewById<View>(R.id.content_frame),
            navigationBarStyle = NavigationStyle.light)

        configureBackNavigation(binding.toolbar, this, onBack = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        // Example: a 900dp-wide screen gives SCREEN_LARGE even with a normal layout size. A 400dp
        // screen with a normal layout gives SCREEN_NORMAL.
        val width = this.resources.configuration.screenWidthDp
        val layout = this.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        resourceType = if (width > 820 || layout >= Configuration.SCREENLAYOUT_SIZE_LARGE) SCREEN_LARGE else SCREEN_NORMAL

        // Registered before any message is shown and removed in onDestroy. It therefore also
        // covers updates that arrive while the first render is posted.
        history.addListener(historyListener)

        // Returning false leaves the long press unconsumed, so the view's own long-press handling
        // still runs. The flag only records that a long press happened.
        binding.content.setOnLongClickListener {
            isLongClick = true
            false
        }

        // Every event goes to the view's own onTouchEvent except the ACTION_UP that ends a long
        // press. That release is consumed here, so the TextView, and with it LinkMovementMethod,
        // never sees it and no link opens after a long press.
        binding.content.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Each new gesture clears the flag, so an earlier long press cannot swallow a
                    // later plain tap.
                    isLongClick = false
                    v.onTouchEvent(event)
                }

                MotionEvent.ACTION_UP -> if (isLongClick) {
                    isLongClick = false
                    true
                } else {
                    isLongClick = false
                    v.onTouchEvent((event))
                }

                else -> v.onTouchEvent(event)
            }
        }

        // A missing extra becomes "" and goes to fromJson. Any exception is logged and treated as
        // having no message.
        val message = try {
            Message.fromJson(intent.getStringExtra(INTENT_MESSAGE) ?: "")
        }
        catch (e: Exception) {
            Log.w(Message::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }

        // A payload extra that is empty or fails to decode counts as absent.
        val payload = intent.getStringExtra(INTENT_PAYLOAD)?.let {
            if (it.isNotEmpty()) {
                try {
                    json.decodeFromString<TextMessage.Payload?>(it)
                }
                catch (e: Exception) {
                    Log.w(TextMessage.Payload::class.java.name, e)
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }
            }
            else {
                null
            }
        }

        // Rendering is posted to the root view's queue, so it runs after onCreate has returned and
        // the views exist. With neither input, the screen closes.
        binding.root.post {
            when {
                message != null -> updateMessage(message)
                payload != null -> updateMessage(payload)
                else -> finish()
            }
        }
    }

    override fun onDestroy() {
        // This must pair with the addListener call in onCreate. Otherwise the storage would keep
        // calling into a destroyed activity.
        history.removeListener(historyListener)
        unbindAvatar()

        // Stops the voice player and releases the screen lock and the proximity sensor. The other
        // helpers hold only view listeners.
        voiceMethods?.unbind()
        voiceMethods = null
        videoMethods = null
        imageMethods = null
        fileMethods = null

        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Example: with scrollY 500 over 2000px of content, 25000 is stored. Nothing is saved
        // while the content has no height, because that would divide by zero.
        val scrollHeight = binding.scroll.getChildAt(0)?.height ?: 0
        if (scrollHeight > 0) {
            outState.putLong(
                ARG_SCROLL_POSITION,
                binding.scroll.scrollY * 100000L / scrollHeight)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val scrollPosition = savedInstanceState.getLong(ARG_SCROLL_POSITION)
        // A stored 0 means the top of the text or nothing saved, so no restore is needed. The 300
        // ms delay lets the content lay out first, so getChildAt(0).height reflects the text. For
        // example, 25000 over 3000px gives scrollY 750.
        if (scrollPosition != 0L) {
            binding.scroll.postDelayed({
                binding.scroll.scrollY = (
                        scrollPosition * binding.scroll.getChildAt(0).height / 100000L
                ).toInt()
            }, 300L)
        }
    }

    /**
     * Binds only when the menu's avatar view exists and the sender's vcard is known. It is called
     * from both updateMessage and onCreateOptionsMenu because either of them may run first.
     */
    private fun bindAvatar() {
        unbindAvatar()
        if (avatar != null) {
            vcardStorage.vcardOrNull(senderAccount.orEmpty())?.let { v ->
                avatarBinding = avatars.bindAvatarToView(
                    senderAccount.orEmpty(),
                    AvatarType.CONTACT,
                    AvatarSize.CHAT,
                    avatar!!,
                    v.avatarUri,
                    v.displayName)
            }
        }
    }

    /**
     * Safe to call repeatedly. The -1 sentinel makes a second call do nothing.
     */
    private fun unbindAvatar() {
        if (avatarBinding != -1L) {
            avatars.unbindAvatar(avatarBinding)
            avatarBinding = -1L
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_long_text, menu)
        val menuItem = menu.findItem(R.id.action_details)
        menuItem.isVisible = true
        // Replaces the menu item with an image-button layout. Its image_view becomes the avatar
        // target, and bindAvatar fills it at once.
        menuItem.setActionView(R.layout.view_toolbar_imagebutton)
        avatar = menuItem.actionView?.findViewById(R.id.image_view)
        bindAvatar()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's home button behaves like back and closes the screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private val historyListener = object : HistoryStorage.Listener {
        override fun onHistoryMessageAdded(message: Message, sourceType: HistoryStorage.SourceType) { }

        override fun onHistoryMessageUpdated(message: Message) {
            // Re-renders only when the update is for the message on screen, matched by sid or localId.
            if (message.sid != null && message.sid == this@LongTextMessageActivity.message?.sid ||
                message.localId != null && message.localId == this@LongTextMessageActivity.message?.localId) {
                updateMessage(message)
            }
        }

        override fun onHistoryMessageRemoved(
            chatId: String,
            sid: Long?,
            localId: String?,
            outgoing: Boolean?
        ) {
            // Deleting the shown message closes the screen. It is matched by sid or by localId in
            // the same way as updates.
            if (sid != null && sid == message?.sid || localId != null && localId == message?.localId) {
                finish()
            }
        }

        override fun onHistoryMessagesRemoved(
            chatId: String?,
            kindFilter: MsgKind?,
            fromSid: Long,
            toSid: Long) {
            // A null chatId or kindFilter matches any chat or kind. A message without a sid is
            // tested as sid 0. Example: a removal of 10..20 closes the screen for sid 15 and keeps
            // it for sid 25.
            if (chatId != null) {
                if (message?.chatId != chatId) {
                    return
                }
            }
            if (kindFilter != null) {
                if (kindFilter != message?.kind) {
                    return
                }
            }
            val sid = message?.sid ?: 0L
            if (sid in fromSid..toSid) {
                finish()
            }
        }

        override fun onHistoryLastMessageChanged(chatId: String, lastMessage: Message?) { }

        override fun onHistoryMessagesLoaded(
            chatId: String,
            added: List<Message>?,
            removed: List<DeletedMessage>?,
            sourceType: HistoryStorage.SourceType,
            forListenerId: Int?
        ) { }

        override fun onHistoryUnreadChanged(chatId: String, info: HistoryStorage.UnreadInfo) { }
    }

    @Suppress("SameParameterValue")
    private fun span(
        id: Long,
        text: String,
        mentions: List<TextMessage.MentionAttribute>?,
        onSpanReady: (String, SpannableStringBuilder) -> Unit) {

        // Emoji are drawn at the text size times BaseMessageView.emojiScaleFactor, taken here on
        // the calling thread before any work moves elsewhere.
        val emojiSize = (binding.content.textSize * BaseMessageView.emojiScaleFactor).toInt()

        // Captures the activity so that the posted callback compares id with the viewId current at
        // delivery time, not at call time.
        val handler = this

        // Builds the styled text: emoji over the first MAX_EMOJI_LENGTH characters, then one
        // MentionSpan per mention. It then delivers the result to onSpanReady on the main thread.
        val thread = Runnable {
            val spannable = SpannableStringBuilder()
            spannable.append(text)

            EmojiBuilder.addEmojis(
                this,
                spannable,
                emojiSize,
                DynamicDrawableSpan.ALIGN_BOTTOM,
                0,
                min(MAX_EMOJI_LENGTH, spannable.length)
            )

            // Mentions starting at or past the end of the text are skipped. lastChar is an
            // exclusive end clipped to the text length. Example: in "hi @bob" (length 7), a
            // mention from 3 to 10 covers "@bob" from 3 to 7.
            mentions?.forEach { mention ->
                if (mention.firstChar < text.length) {
                    text.substring(mention.firstChar, min(mention.lastChar, text.length)).let {
                        if (it.isNotEmpty()) {
                            spannable.setSpan(
                                MentionSpan(mention.account, it),
                                mention.firstChar,
                                mention.firstChar + it.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }

            // On the main thread, which is the synchronous short-text path, the result goes
            // straight to onSpanReady. Otherwise it is posted and dropped if a newer render has
            // started.
            if (uiHandler.looper.thread == Thread.currentThread()) {
                onSpanReady(text, spannable)
            }
            else {
                uiHandler.post {
                    if (id == handler.viewId) {
                        onSpanReady(text, spannable)
                    }
                }
            }
        }

        if (text.length <= SHORT_MESSAGE_CHARS) {
            thread.run()
        }
        else {
            // Long text appears unstyled at once so the screen is not blank while styling runs off
            // the main thread.
            binding.content.text = text
            async {
                thread.run()
            }
        }
    }

    private fun updateMessage(m: Message) {
        // Bumping viewId makes any styling still pending from an earlier render be discarded when
        // it finishes.
        viewId++
        message = m
        // An unknown chatId falls back to Chat.EMPTY. The sender is then derived with that chat's
        // type.
        chat = chatsStorage[m.chatId] ?: Chat.EMPTY
        senderAccount = m.senderAccount(chat.type)

        bindAvatar()

        // The title is the sender's vcard display name, and the subtitle is the message's server
        // time formatted for chat.
        supportActionBar?.let { actionBar ->
            actionBar.title = vcardStorage.vcard(senderAccount.orEmpty()).displayName.toString()
        }
        supportActionBar?.let { actionBar ->
            actionBar.subtitle = Clock.formatChatMessageTime(m.stime)
        }

        when {
            // The text comes from the parsed payload of a text message, the body of an SMS, or the
            // comment of a file-based message, whose attachment block is built first. Any other
            // kind, or a null payload or comment, closes the screen.
            m is TextMessage -> m.parsePayload()
            m is SmsMessage -> TextMessage.Payload(
                body = m.data.body,
                attributes = null)
            m is FileBasedMessage -> {
                updateFile(m)
                m.data.comment
            }
            else -> null
        }?.let { comment ->
            updateText(comment.body, comment.mentions)
        } ?: run {
            finish()
        }
    }

    private fun updateMessage(payload: TextMessage.Payload) {
        // Payload mode clears every piece of message state, so history events and attachment
        // actions find nothing to match.
        viewId++
        message = null
        chat = Chat.EMPTY
        senderAccount = null

        supportActionBar?.let { actionBar ->
            actionBar.title = null
        }
        supportActionBar?.let { actionBar ->
            actionBar.subtitle = null
        }

        updateText(payload.body, payload.mentions)
    }

    private fun updateText(text: String, mentions: List<TextMessage.MentionAttribute>?) {
        // The callback runs on the main thread, either directly or after the viewId check in span.
        span(viewId, text, mentions) { _, spannable ->
            val oldScrollY = binding.scroll.scrollY

            // Setting new text resets the layout, so the current scroll offset is captured just
            // before.
            binding.content.text = spannable

            (binding.content.text as SpannableString).let { span ->
                span.getSpans(0, span.length, URLSpan::class.java).clone().forEach { span1 ->
                    val start = span.getSpanStart(span1)
                    // Every URLSpan in the displayed text is swapped for a FixedURLSpan over the
                    // same range with the same flags. The span array is cloned first, so removing
                    // spans during the loop does not disturb iteration.
                    val end = span.getSpanEnd(span1)
                    val flags = span.getSpanFlags(span1)
                    span.removeSpan(span1)
                    val span2: URLSpan = FixedURLSpan(span1.url)
                    span.setSpan(span2, start, end, flags)
                }
            }

            // Required for any of the link or mention spans to receive taps.
            binding.content.movementMethod = LinkMovementMethod.getInstance()

            // The earlier offset is reapplied after the new text has had time to lay out, so a
            // re-render triggered by a history update keeps the reader's place.
            binding.scroll.postDelayed({
                binding.scroll.scrollY = oldScrollY
            }, 300)
        }
    }

    private fun updateFile(m: FileBasedMessage) {
        // Each helper's init binds its block and makes it visible. The previous voice helper is
        // unbound first so that its player and sensors stop before a new one takes over.
        when (m) {
            is FileMessage -> {
                fileMethods = FileHelper(binding.fileBlock, m)
            }
            is VoiceMessage -> {
                voiceMethods?.unbind()
                voiceMethods = VoiceHelper(binding.voiceBlock, m)
            }
            is ImageMessage -> {
                imageMethods = ImageHelper(m)
            }
            is VideoMessage -> {
                videoMethods = VideoHelper(m)
            }
        }
    }

    internal fun onItemClick(item: Message, view: View?) {
        // Taps on messages whose send or edit failed do nothing.
        if (item.flags.failed || item.isEditFailed) {
            return
        }

        // Transfer status is looked up only for file-based items. For others info stays null and
        // no state branch matches.
        val info = when (item) {
            is FileBasedMessage -> fileTransferService.statusForFileAttachment(item)
            else -> null
        }

        when (item) {
            is VideoMessage, is ImageMessage -> {
                // A paused or failed image or video transfer is resumed as a manual action, except
                // for an outgoing item that is not yet sent.
                if (info?.state == FileTransferState.PAUSED || info?.state == FileTransferState.FAILED) {
                    if (!item.flags.outgoing || item.isSent) {
                        resumeFileTransfer(item as FileBasedMessage, false)
                    }
                }

                // Items with a server sid open in PhotoViewer over the chat's images and videos,
                // starting at this item and growing from the tapped view's screen rectangle.
                // Without a sid, the cached local file is opened if one exists.
                if (item.sid != null) {
                    val screenLocation = view?.let { v ->
                        IntArray(2).let {
                            v.getLocationOnScreen(it)
                            Rect(
                                it[0],
                                it[1],
                                it[0] + v.width,
                                it[1] + v.height)
                        }
                    }
                    PhotoViewer.show(
                        this,
                        PhotoAttachmentDataSource(
                            chat.chatId,
                            MsgKindFilterImpl(listOf(MsgKind.IMAGE, MsgKind.VIDEO)),
                            HistoryStore.CHAT, false, item.sid, listOf(item)),
                        item.sid, item.localId, screenLocation)
                }
                else if (info?.cachedPathName != null) {
                    openFile(this, fileTransferService, item as FileBasedMessage)
                }
            }
            is VoiceMessage -> {
                if (info?.state == FileTransferState.PAUSED || info?.state == FileTransferState.FAILED) {
                    resumeFileTransfer(item, false)
                }
            }
            is FileBasedMessage -> {
                if (info?.state == FileTransferState.PAUSED || info?.state == FileTransferState.FAILED) {
                    // Among the remaining file kinds, only an outgoing fax that has been sent is
                    // resumed. A finished transfer opens its cached file.
                    if (item is FaxMessage && item.flags.outgoing && item.isSent) {
                        resumeFileTransfer(item, false)
                    }
                }
                else if (info?.state == FileTransferState.DONE) {
                    if (info.cachedPathName != null) {
                        openFile(this, fileTransferService, item)
                    }
                }
            }
        }
    }

    internal fun onFileAction() {
        val message = this.message
        // Text, SMS and other kinds are ignored. The attachment button acts only for these four
        // kinds.
        if (message is FileMessage || message is ImageMessage || message is VideoMessage || message is VoiceMessage) {
            val message = message as FileBasedMessage
            val info = fileTransferService.statusForFileAttachment(message)
            // A single button cycles the transfer: paused or failed resumes it, in progress or
            // queued pauses it, and done opens the file when a cached path exists.
            when (info.state) {
                FileTransferState.PAUSED, FileTransferState.FAILED -> {
                    resumeFileTransfer(message, false)
                    if (message is VoiceMessage) {
                        Metrica.reportEvent(Metrica.Events.VOICE_DOWNLOAD)
                    }
                }
                FileTransferState.DONE -> {
                    if (info.cachedPathName != null) {
                        openFile(this, fileTransferService, message)
                    }
                }
                FileTransferState.IN_PROGRESS, FileTransferState.QUEUED -> {
                    fileTransferService.pause(message)
                }
                else -> { }
            }
        }
    }

    private fun resumeFileTransfer(item: FileBasedMessage?, automatic: Boolean) {
        if (item != null) {
            // Manual requests always go ahead. Automatic ones go ahead only when the item is sent.
            if (!automatic || item.isSent) {
                // The transfer starts only if requirePermission reports write-external-storage as
                // granted. The start itself is posted to the root view's queue.
                if (requirePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0)) {
                    binding.root.post {
                        fileTransferService.start(item, automatic)
                    }
                    // The download metric counts only manual downloads of incoming items.
                    if (!automatic) {
                        if (!item.flags.outgoing) {
                            Metrica.reportEvent(Metrica.Events.DOWNLOAD_FILE)
                        }
                    }
                }
            }
        }
    }

    private fun bindMediaTransferState(
        progress: CircularProgressButton,
        fileIconId: Int,
        item: FileBasedMessage,
        status: FileTransferInfo,
        fileSize: Long, useOriginalAsPreview: Boolean
    ) {
        // Each state may replace the caller's base icon. A base of 0 leaves the button empty for
        // states that set no icon.
        var iconId = fileIconId

        fileTransferState = status.state
        when (status.state) {
            // When the transfer is finished or unknown, progress is hidden and the reload icon is
            // shown.
            FileTransferState.UNKNOWN, FileTransferState.DONE -> {
                progress.visibility = View.GONE
                iconId = R.drawable.cloud_media_reload
            }
            FileTransferState.PAUSED, FileTransferState.FAILED -> {
                // A paused or failed upload only hides progress and keeps the base icon. A
                // download shows an empty ring and the download icon.
                if (status.isUpload) {
                    progress.visibility = View.GONE
                }
                else {
                    progress.visibility = View.VISIBLE
                    progress.setProgress(0f, false)
                    // Resumes automatically when the original file serves as its own preview, or
                    // when the settings allow auto-download for this kind, size and connectivity.
                    if (useOriginalAsPreview ||
                        settings.allowAutoDownload(item.kind, fileSize, connectivityMonitor)
                    ) {
                        resumeFileTransfer(item, true)
                    }
                    iconId = R.drawable.cloud_media_download
                }
            }
            FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                if (status.isUpload && status.waitingForServerResponse) {
                    progress.visibility = View.GONE
                } else {
                    // Progress animates only if the ring was already visible. On first appearance
                    // it jumps straight to the current value.
                    val animate = progress.visibility == View.VISIBLE
                    progress.visibility = View.VISIBLE
                    progress.setProgress(status.progress, animate)
                    iconId = R.drawable.cloud_media_cancel_download
                }
            }
        }

        // Repeated binds in the same state do not reload the same drawable. For example,
        // successive IN_PROGRESS updates keep the cancel icon untouched, and 0 clears the image.
        if (iconId != fileActionId) {
            fileActionId = iconId
            if (iconId != 0) {
                progress.setImageResource(iconId)
            } else {
                progress.setImageDrawable(null)
            }
        }
    }

    private fun bindMediaPreview(view: ImageView, item: FileBasedMessage, status: FileTransferInfo, fileSize: Long, previewUrl: FileBasedMessage.PayloadLink?, useOriginalAsPreview: Boolean) {
        // Logs the call stack when a different view is passed than on an earlier call. The preview
        // field is then switched to the new view.
        if (preview != null && preview != view) {
            Log.wtf("check", getCurrentStackTrace())
        }
        preview = view
        val url = ComplexMediaMessageView.getPreviewUrl(fileTransferService, item)
        // The same URL skips reloading. A new URL bumps progressId, so a load still running for
        // the old URL is ignored when it finishes. A null or empty URL starts no load and leaves
        // the current image.
        if (url != this.previewUrl) {
            this.previewUrl = url
            ++progressId
            if (!url.isNullOrEmpty()) {
                ImageLoader.getInstance().displayImage(url, MediaViewAware(progressId, view))
            }
        }
    }

    /**
     * Fits the message's image or video dimensions into availableW by 40% of the screen height. It
     * falls back to a minSize square for other kinds, missing sizes or no message.
     */
    private fun getMediaSize(availableW: Int): ComplexMediaMessageView.ImageSize {
        val spec = ComplexMediaMessageView.ImageSize(
            ComplexMediaMessageView.minSize, ComplexMediaMessageView.minSize,
            ComplexMediaMessageView.minSize, ComplexMediaMessageView.minSize
        )
        this.message?.let {
            val photoSize = when (it) {
                is ImageMessage -> Size(it.data.width ?: 0, it.data.height ?: 0)
                is VideoMessage -> Size(it.data.width ?: 0, it.data.height ?: 0)
                else -> return spec
            }

            // A zero or missing dimension is logged and gives the minSize spec, with no scaling.
            if (photoSize.width < 1 || photoSize.height < 1) {
                Log.w(TAG, "invalid preview source size! w: ${photoSize.width}, h: ${photoSize.height}")
            }
            else {
                val maxWidth = max(availableW, ComplexMediaMessageView.minSize)
                val maxHeight = (binding.root.resources.displayMetrics.heightPixels * 0.4).toInt()
                // This always equals maxWidth, because the inner min(..., maxWidth) can never
                // exceed maxWidth.
                val defWidth = max(
                    maxWidth,
                    min(
                        min(
                            ComplexMediaMessageView.minSize,
                            ComplexMediaMessageView.maxSize
                        ), maxWidth))
                val defHeight = min(ComplexMediaMessageView.maxSize, maxHeight)
                var destWidth: Float = defWidth.toFloat()
                // Scales to defWidth, then fits to defHeight if the result is too tall or the
                // source is portrait. Example with defWidth 1000 and defHeight 800: 4000x3000
                // becomes 1000x750, and 3000x4000 becomes 600x800.
                val k = defWidth.toFloat() / photoSize.width
                var destHeight: Float = k * photoSize.height
                if (destHeight > defHeight || photoSize.height > photoSize.width) {
                    destHeight = defHeight.toFloat()
                    destWidth = destHeight / photoSize.height * photoSize.width
                }

                // Dimensions are rounded to the nearest pixel. The last value is floored at
                // minSize.
                return ComplexMediaMessageView.ImageSize(
                    (destWidth + 0.5f).toInt(),
                    (destHeight + 0.5f).toInt(),
                    defWidth,
                    max(ComplexMediaMessageView.minSize, (destHeight + 0.5f).toInt())
                )
            }
        }

        return spec
    }

    /**
     * Binds the generic file block: name, size and a transfer button, all of which route through
     * onFileAction.
     */
    inner class FileHelper(fileBlock: ChatMessageFileBlockBinding, item: FileMessage) {
        init {
            fileBlock.root.setOnClickOnceListener {
                onFileAction()
            }
            val data = item.data
            val status = fileTransferService.statusForFileAttachment(item as FileBasedMessage)
            fileBlock.root.visibility = View.VISIBLE
            // 8dp of padding on every side.
            fileBlock.root.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))

            fileBlock.fileName.text = data.name
            fileBlock.fileSize.text = formatFileSizeFloat(data.size)
            // A zero size hides the label but keeps its space in the layout.
            fileBlock.fileSize.visibility = if (data.size == 0L) View.INVISIBLE else View.VISIBLE

            bindFileTransferState(
                binding.fileBlock.progressIndicator,
                R.drawable.cloud_file, item, status, data.size
            )

            fileBlock.root.visibility = View.VISIBLE
        }

        /**
         * Follows the media binder, but keeps the file icon when done, shows an upload icon for
         * paused uploads and never shows a ring for paused downloads.
         */
        private fun bindFileTransferState(
            progress: CircularProgressButton,
            fileIconId: Int,
            item: FileBasedMessage,
            status: FileTransferInfo,
            fileSize: Long
        ) {
            var iconId = fileIconId

            fileTransferState = status.state
            when (status.state) {
                FileTransferState.UNKNOWN, FileTransferState.DONE -> {
                    progress.visibility = View.GONE
                }
                FileTransferState.PAUSED, FileTransferState.FAILED -> {
                    if (status.isUpload) {
                        progress.visibility = View.GONE
                        iconId = R.drawable.cloud_upload
                    }
                    else {
                        progress.visibility = View.GONE
                        // Auto-download here depends only on the settings for this kind, size and
                        // connectivity.
                        if (settings.allowAutoDownload(
                                item.kind,
                                fileSize,
                                connectivityMonitor
                            )
                        ) {
                            resumeFileTransfer(item, true)
                        }
                        iconId = R.drawable.cloud_download
                    }
                }
                FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                    if (status.isUpload && status.waitingForServerResponse) {
                        progress.visibility = View.GONE
                    } else {
                        val animate = progress.visibility == View.VISIBLE
                        progress.visibility = View.VISIBLE
                        progress.setProgress(status.progress, animate)
                        iconId = R.drawable.cloud_cancel_download
                    }
                }
            }

            if (iconId != fileActionId) {
                fileActionId = iconId
                if (fileActionId != 0) {
                    progress.setImageResource(fileActionId)
                } else {
                    progress.setImageDrawable(null)
                }
            }
        }
    }

    /**
     * Taps on the block or the preview go to onItemClick, and the action button goes to
     * onFileAction.
     */
    inner class ImageHelper(item: ImageMessage) {
        init {
            binding.imageBlock.setOnClickOnceListener {
                onItemClick(item, it)
            }
            binding.imagePreview.setOnClickListener {
                onItemClick(item, it)
            }
            binding.imageAction.setOnClickOnceListener {
                onFileAction()
            }

            val data = item.data
            val status = fileTransferService.statusForFileAttachment(item as FileBasedMessage)

            // When a preview is meaningless for this kind and size, the original is used as the
            // preview. That flag also makes a paused download resume automatically.
            val useOriginalAsPreview = PreviewBuilder.isPreviewMeaningless(item.kind, data.size)

            bindMediaPreview(
                binding.imagePreview, item, status,
                data.size, data.preview_url, useOriginalAsPreview
            )

            // The base icon is 0, so states without their own icon leave the action button empty.
            bindMediaTransferState(
                binding.imageAction, 0, item,
                status, data.size, useOriginalAsPreview
            )

            binding.imageBlock.visibility = View.VISIBLE
        }
    }

    /**
     * Binds the video block the same way as images, but never uses the original as the preview and
     * adds a play button.
     */
    inner class VideoHelper(item: VideoMessage) {
        init {
            binding.videoBlock.setOnClickOnceListener {
                onItemClick(item, it)
            }
            binding.videoPreview.setOnClickListener {
                onItemClick(item, it)
            }
            binding.playBtn.setOnClickListener {
                onItemClick(item, it)
            }
            binding.videoAction.setOnClickOnceListener {
                onFileAction()
            }

            val data = item.data
            val status = fileTransferService.statusForFileAttachment(item as FileBasedMessage)

            binding.videoDuration.text = Clock.formatDurationMinutes(data.duration)
            // The play button appears only once the video is fully downloaded.
            binding.playBtn.visibility =
                if (status.state == FileTransferState.DONE) View.VISIBLE else View.GONE

            bindMediaPreview(
                binding.videoPreview, item, status,
                data.size, data.preview_url, false
            )

            bindMediaTransferState(
                binding.videoAction, 0, item,
                status, data.size, false
            )

            binding.videoBlock.visibility = View.VISIBLE
        }
    }

    /**
     * Drives one voice message: the transfer button, playback through VoicePlayer, seeking with
     * the track bar, and the screen lock and proximity sensor while playing.
     */
    inner class VoiceHelper(val voiceBlock: ChatMessageVoiceBlockBinding, item: VoiceMessage) {
        private val proximitySensor = ProximitySensor(voiceBlock.root.context)
        /**
         * The time of the last accepted action tap, used for the 500 ms debounce.
         */
        private var lastClicked = 0L
        val screenLock = ScreenLockSensor(voiceBlock.root.context)
        private var currentActionId = -1
        /**
         * The cached audio path, or "" while the file is not downloaded. The action button
         * downloads when this is empty and plays otherwise.
         */
        var playbackFile = ""
        /**
         * The message loaded into the player. Position, time and seek updates apply only while it
         * equals the activity's message.
         */
        var playingMessage: Message? = null
        /**
         * Records whether playback was running when a drag began, so the drag's end knows whether
         * to resume.
         */
        var touchPlaying = false
        val player = VoicePlayer()

        private val trackbarListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The time label follows the thumb only during the user's own drags, and only for
                // the message loaded in the player.
                if (fromUser && playingMessage == message) {
                    voiceBlock.trackTime.text = Clock.formatDurationMinutes(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Pause playback while the user drags the thumb
                touchPlaying = player.isPlaying
                if (touchPlaying) {
                    player.stop()
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Playback restarts at the thumb position in the music stream only if the drag
                // interrupted it.
                if (touchPlaying && seekBar != null) {
                    touchPlaying = false
                    player.start(playbackFile, seekBar.progress, AudioManager.STREAM_MUSIC)
                }
            }
        }

        private val proximitySensorListener = ProximitySensor.Listener { near ->
            if (playingMessage == message && player.isPlaying) {
                if (near) {
                    player.changeStreamType(playbackFile, AudioManager.STREAM_VOICE_CALL)
                } else {
                    player.changeStreamType(playbackFile, AudioManager.STREAM_MUSIC, true)
                }
            } else {
                // Any event after playback has ended releases the screen lock and stops the
                // sensor.
                screenLock.enabled = false
                proximitySensor.stop()
            }
        }

        /**
         * A stop releases the screen lock, unless the trackbar is being dragged.
         */
        private val playerListener: VoicePlayer.Listener = LongTextMessageActivityVoiceHelperPlayerListener(this)

        private val actionClickListener = View.OnClickListener {
            // Taps less than 500 ms after the last accepted one are ignored.
            if (SystemClock.elapsedRealtime() - lastClicked >= 500L) {
                lastClicked = SystemClock.elapsedRealtime()
                val message = (message as? VoiceMessage) ?: return@OnClickListener
                // An empty playbackFile means the audio is not downloaded, so the tap starts or
                // pauses the transfer instead.
                if (playbackFile.isEmpty()) {
                    onFileAction()
                } else {
                    if (playingMessage == message) {
                        if (player.isPlaying) {
                            player.stop()
                            Metrica.reportEvent(Metrica.Events.VOICE_PAUSE)
                            screenLock.enabled = false
                            proximitySensor.stop()
                        } else {
                            // Resumes from the current position unless it is within 300 ms of the
                            // end. Example: 9800 of 10000 restarts at 0.
                            val position =
                                if (player.dataPositionMs + 300 < player.dataDurationMs) {
                                    player.dataPositionMs
                                } else {
                                    0
                                }
                            player.start(playbackFile, position, AudioManager.STREAM_MUSIC)
                            Metrica.reportEvent(Metrica.Events.VOICE_PLAY)
                            screenLock.enabled = true
                            proximitySensor.start(proximitySensorListener)
                        }
                    } else {
                        // A different message takes over the player: the player is reset, its
                        // listener is attached and playback starts from 0.
                        playingMessage = message
                        if (player.isPlaying) {
                            Metrica.reportEvent(Metrica.Events.VOICE_PAUSE)
                        }
                        player.reset()
                        player.listener = playerListener
                        player.start(playbackFile, 0, AudioManager.STREAM_MUSIC)
                        Metrica.reportEvent(Metrica.Events.VOICE_PLAY)
                        screenLock.enabled = true
                        proximitySensor.start(proximitySensorListener)
                    }
                }
            }
        }

        init {
            voiceBlock.root.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))

            voiceBlock.progressIndicator.setOnClickListener(actionClickListener)
            voiceBlock.actionIcon.setOnClickListener(actionClickListener)
            voiceBlock.trackProgress.setOnSeekBarChangeListener(trackbarListener)

            val data = item.data
            val info = fileTransferService.statusForFileAttachment(item as FileBasedMessage)

            // The track bar's maximum starts at the message's stated duration. updateTrackTime
            // later replaces it with the player's duration.
            voiceBlock.trackProgress.max = data.duration.toInt()
            // A path is taken only when the transfer is done. A done transfer without a cached
            // path still leaves "".
            when (info.state) {
                FileTransferState.UNKNOWN -> {}
                FileTransferState.DONE -> {
                    playbackFile = info.cachedPathName ?: ""
                }
                else -> {
                    playbackFile = ""
                }
            }
            // Nothing is loaded in the player yet, so this shows the full duration with a disabled
            // track bar.
            updateTrackTime(false)

            bindVoiceTransferState(voiceBlock.progressIndicator, item, info)

            voiceBlock.root.visibility = View.VISIBLE
        }

        private fun setCurrentActionId(value: Int) {
            // The values -1 and 0 never reach the icon.
            if (currentActionId != value && value != -1 && value != 0) {
                voiceBlock.actionIcon.setImageResource(value)
            }
        }

        /**
         * Stops audio and releases the lock and the sensor. Clearing playbackFile makes a later
         * tap go to onFileAction.
         */
        fun unbind() {
            player.stop()
            screenLock.enabled = false
            proximitySensor.stop()
            playbackFile = ""
        }

        private fun bindVoiceTransferState(
            progress: CircularProgressButton,
            item: VoiceMessage, status: FileTransferInfo
        ) {
            // Cancel while transferring, play when done or unknown, and reload when paused or
            // failed. A paused download is also resumed automatically.
            when (status.state) {
                FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                    if (status.isUpload && status.waitingForServerResponse) {
                        progress.visibility = View.GONE
                        setCurrentActionId(R.drawable.voice_message_cancel)
                    } else {
                        val animate = progress.visibility == View.VISIBLE
                        progress.visibility = View.VISIBLE
                        progress.setProgress(status.progress, animate)
                        setCurrentActionId(R.drawable.voice_message_cancel)
                    }
                }
                FileTransferState.UNKNOWN, FileTransferState.DONE -> {
                    setCurrentActionId(R.drawable.voice_message_play)
                    progress.visibility = View.GONE
                }
                FileTransferState.PAUSED, FileTransferState.FAILED -> {
                    progress.visibility = View.GONE
                    setCurrentActionId(R.drawable.voice_message_reload)
                    if (!status.isUpload) {
                        resumeFileTransfer(item as FileBasedMessage, true)
                    }
                }
            }
        }

        /**
         * Refreshes the time label, track bar and action icon from the player state, or shows the
         * idle look when another message owns the player.
         */
        fun updateTrackTime(animated: Boolean) {
            val layout = voiceBlock
            val message = (message as? VoiceMessage) ?: return
            val voice = message.data

            // Idle look: the full duration, progress 0, a disabled bar with an invisible thumb,
            // and the play icon.
            if (!(playingMessage == message)) {
                layout.trackTime.text = Clock.formatDurationMinutes(voice.duration)
                if (layout.trackProgress.isEnabled) {
                    layout.trackProgress.isEnabled = false
                    layout.trackProgress.thumb = ContextCompat.getDrawable(layout.root.context, R.drawable.progress_thumb_invisible)
                }
                layout.trackProgress.progress = 0
                setCurrentActionId(R.drawable.voice_message_play)
            } else {
                // The same 300 ms tail rule as the action button. Example: 9800 of 10000 shows as
                // 0.
                val trackProgressValue = if (player.dataPositionMs + 300 < player.dataDurationMs) {
                    player.dataPositionMs
                } else {
                    0
                }
                // When playback is stopped at position 0, the label shows the full duration
                // instead of 0.
                layout.trackTime.text = Clock.formatDurationMinutes(if (!player.isPlaying && trackProgressValue == 0) voice.duration else trackProgressValue.toLong())
                if (!layout.trackProgress.isEnabled) {
                    layout.trackProgress.isEnabled = true
                    // The thumb drawable depends on whether the message is outgoing or incoming.
                    layout.trackProgress.thumb = ContextCompat.getDrawable(layout.root.context, if (message.flags.outgoing) R.drawable.progress_thumb_outgoing else R.drawable.progress_thumb_incoming)
                }
                layout.trackProgress.max = player.dataDurationMs
                if (animated) {
                    layout.trackProgress.animateProgressTo(trackProgressValue)
                } else {
                    layout.trackProgress.progress = trackProgressValue
                }
                setCurrentActionId(if (player.isPlaying) R.drawable.voice_message_pause else R.drawable.voice_message_play)
            }
        }
    }

    /**
     * The image-loader target for previews. It draws the loaded image into a rounded,
     * blurred-backed container, but only while its id still equals progressId.
     */
    private inner class MediaViewAware(
        private val id: Long,
        imageView: ImageView
    )
        : ImageViewAware(imageView, true) {

        /**
         * Draws the bitmap into a container from getMediaSize. When the media is smaller than the
         * container, a blurred fill goes behind it. The result is clipped to rounded corners.
         * Bitmaps that are null or empty give null.
         */
        private fun getRoundedDrawable(bitmap: Bitmap?): Bitmap? {
            if (bitmap == null) {
                return null
            }
            else if (bitmap.width < 1 || bitmap.height < 1) {
                return null
            }

            return try {
                val size = getMediaSize(binding.content.width)
                val roundedBitmap =
                    Bitmap.createBitmap(size.containerWidth, size.containerHeight, Bitmap.Config.ARGB_8888)
                Canvas(roundedBitmap).let { canvas ->
                    val paint = Paint().apply {
                        isAntiAlias = true
                        isFilterBitmap = true
                        isDither = true
                    }

                    // The fill is drawn at a quarter of the container size, then blurred and
                    // stretched to full size.
                    if (size.width < size.containerWidth || size.height < size.containerHeight) {
                        val bg = Bitmap.createBitmap(
                            size.containerWidth / 4,
                            size.containerHeight / 4,
                            Bitmap.Config.ARGB_8888
                        )
                        Canvas(bg).let { canvas ->
                            val factorX: Float = bg.width.toFloat() / bitmap.width.toFloat()
                            val factorY: Float = bg.height.toFloat() / bitmap.height.toFloat()
                            // A center crop. Example: a 250x200 fill from a 500x500 image uses
                            // factor 0.5 and offsets 0 and 50, so source 0,50 to 500,450 matches
                            // the 5:4 shape.
                            val factor: Float = max(factorX, factorY)
                            val offsetX: Int = ((bitmap.width - bg.width.toFloat() / factor).toInt() / 2)
                            val offsetY: Int = ((bitmap.height - bg.height.toFloat() / factor).toInt() / 2)
                            canvas.drawBitmap(
                                bitmap,
                                Rect(
                                    offsetX,
                                    offsetY,
                                    bitmap.width - offsetX,
                                    bitmap.height - offsetY
                                ),
                                Rect(0, 0, bg.width, bg.height),
                                paint
                            )

                            val overlayPaint = Paint()
                            // A translucent overlay over the cropped image, drawn before blurring.
                            overlayPaint.color = 0x40D8D8D8
                            canvas.drawRect(Rect(0, 0, bg.width, bg.height), overlayPaint)
                        }

                        // Toolkit.blur with radius 16 runs on the small fill, then the result is
                        // scaled up to cover the whole container.
                        val blur = Toolkit.blur(bg, 16, null)
                        canvas.drawBitmap(
                            blur,
                            Rect(0, 0, blur.width, blur.height),
                            Rect(0, 0, roundedBitmap.width, roundedBitmap.height),
                            paint
                        )

                        // The intermediate bitmaps are recycled as soon as they have been drawn.
                        blur.recycle()
                        bg.recycle()
                    }

                    val factorX: Float = roundedBitmap.width.toFloat() / bitmap.width.toFloat()
                    val factorY: Float = roundedBitmap.height.toFloat() / bitmap.height.toFloat()
                    // A center fit. Example: a 500x500 image in 1000x800 takes factor 1.6, is
                    // drawn 800x800, and is offset 100 horizontally and 0 vertically.
                    val factor: Float = min(factorX, factorY)
                    val offsetX: Int = ((roundedBitmap.width - bitmap.width * factor).toInt() / 2)
                    val offsetY: Int = ((roundedBitmap.height - bitmap.height * factor).toInt() / 2)
                    canvas.drawBitmap(
                        bitmap,
                        Rect(0, 0, bitmap.width, bitmap.height),
                        Rect(offsetX, offsetY, roundedBitmap.width - offsetX, roundedBitmap.height - offsetY),
                        paint
                    )
                }

                // CLAMP sampling of the composed bitmap lets drawRoundRect paint it with rounded
                // corners.
                val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
                    isAntiAlias = true
                    shader = BitmapShader(
                        roundedBitmap,
                        Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP
                    )
                }

                val resultBitmap =
                    Bitmap.createBitmap(size.containerWidth, size.containerHeight, Bitmap.Config.ARGB_8888)
                Canvas(resultBitmap).let { canvas ->
                    canvas.drawRoundRect(
                        0f,
                        0f,
                        size.containerWidth.toFloat(),
                        size.containerHeight.toFloat(),
                        ComplexMediaMessageView.cornerRadius,
                        ComplexMediaMessageView.cornerRadius,
                        bitmapPaint
                    )
                }

                roundedBitmap.recycle()

                resultBitmap
            } catch (e: Throwable) {
                // Any Throwable, including a failed allocation, gives null. updateImage then
                // clears the view.
                e.printStackTrace()
                null
            }
        }

        /**
         * Rasterizes the drawable and hands the bitmap to the rounding step. A ColorDrawable
         * becomes a minSize square, and other drawables use their intrinsic size.
         */
        private fun getRoundedDrawable(drawable: Drawable?): Bitmap? {
            return try {
                val bitmap = when {
                    drawable == null -> null
                    drawable is ColorDrawable ->
                        Bitmap.createBitmap(
                            ComplexMediaMessageView.minSize, ComplexMediaMessageView.minSize,
                            Bitmap.Config.ARGB_8888
                        )
                    else -> Bitmap.createBitmap(
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
                    )
                }

                drawable?.let { d ->
                    bitmap?.let { b ->
                        val canvas = Canvas(b)
                        d.draw(canvas)
                    }
                }

                getRoundedDrawable(bitmap)
            }
            catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * A null bitmap clears the view. The invalidate is posted so that it runs after the
         * loader's own update.
         */
        private fun updateImage(bitmap: Bitmap?, view: View) {
            if (bitmap != null) {
                super.setImageBitmapInto(bitmap, view)
            } else {
                super.setImageDrawableInto(null, view)
            }

            view.post {
                view.invalidate()
            }
        }

        override fun setImageDrawableInto(drawable: Drawable?, view: View) {
            // Results from an older preview request are discarded, so a slow earlier load cannot
            // overwrite a newer one.
            if (progressId == id) {
                updateImage(getRoundedDrawable(drawable), view)
            }
        }

        override fun setImageBitmapInto(bitmap: Bitmap?, view: View) {
            if (progressId == id) {
                updateImage(getRoundedDrawable(bitmap), view)
            }
        }
    }
}
