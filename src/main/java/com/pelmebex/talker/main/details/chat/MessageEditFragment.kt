/*
 * Runs a chat screen's message input panel: the text field with mention spans and emoji, the
 * current draft, and the buttons that send text, SMS, edits, forwards, voice notes and
 * attachments. Each text change passes through the TextWatcher in init, which repairs mention
 * spans, refreshes buttons through updateUI, sends typing notices and schedules a delayed draft
 * save. The inner MessageDraft holds the draft's kind and its linked reply, edited or forwarded
 * messages, and stores non-comment drafts on the server through chatting.updateDraftMessage. The
 * send button reads the trimmed text and the draft together, dispatches to chatting or
 * fileTransferService, then resets the draft. Callers are expected to pair onResume with onPause
 * and to call onDestroyView last; after that the view bindings are null and the view-touching
 * methods return early.
 */
package com.pelmebex.talker.main.details.chat

import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentChatBinding
import com.pelmebex.talker.databinding.InputPanelBlockBinding
import com.pelmebex.talker.databinding.LinkedPanelBlockBinding
import com.pelmebex.talker.main.details.chat.messages.BaseMessageView
import com.pelmebex.talker.main.details.chat.messages.ComplexMediaMessageView
import com.pelmebex.talker.tickets.KeyboardView
import com.pelmebex.talker.tickets.KeyboardViewPresenter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.rockerhieu.emojicon.Emoji
import com.rockerhieu.emojicon.EmojiBuilder
import com.rockerhieu.emojicon.picker.EmojiFragment
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern
import kotlin.math.min
import kotlinx.serialization.encodeToString
import ellevio.api.JsonDraft
import ellevio.api.JsonDraft.ForwardList
import ellevio.api.JsonMessage
import ellevio.api.myAccount
import ellevio.config
import ellevio.settings
import ellevio.db.FileTransfer
import ellevio.geo.JsonPlace
import ellevio.messenger.CallMessage
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferService
import ellevio.messenger.FormatType
import ellevio.messenger.HistoryStorage
import ellevio.messenger.LinkInfo
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.TextMessage
import ellevio.messenger.TextMessage.Link
import ellevio.messenger.TextMessage.MentionAttribute
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.toText
import ellevio.serialization.json
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.singletons.UriUtils
import ellevio.ui.elements.EditText
import ellevio.ui.elements.spans.MentionSpan
import ellevio.utils.setOnClickOnceListener
import ellevio.ui.helpers.setTextColor
import ellevio.utils.copyFrom
import ellevio.utils.filenameFromLabel
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getFileName
import ellevio.utils.getMimeType
import ellevio.utils.isPhoneForSmsOrFax
import ellevio.utils.openContentInputStream
import ellevio.utils.OnBackPressedListener
import ellevio.utils.senderAccount
import ellevio.utils.showWhenResumed
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.toColoredText
import ellevio.utils.truncate
import ellevio.utils.truncateWithEllipsis
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Not a Fragment itself: it is built with the host's view binding and a MessageEditDelegate that
 * supplies the chat, adapter, fragment and toolbar, and it receives attachment-picker and
 * back-press callbacks.
 */
class MessageEditFragment(
    fragmentView: FragmentChatBinding,
    private val delegate: MessageEditDelegate,
) : AttachmentPickListener, OnBackPressedListener {
    companion object {
        private const val TAG = "MessageEditFragment"
        /**
         * Shared limit for SMS drafts: the input length filter, the send-button check, the panel
         * counter colour and the truncation in doSaveDraft all compare against it.
         */
        const val SMS_MAX_LENGTH = 280
        /**
         * A single shared instance, so the contains and filter calls in updateUI find and remove
         * the same filter object they added.
         */
        private val smsLengthFilter = InputFilter.LengthFilter(SMS_MAX_LENGTH)
        /**
         * Matches any character outside letters, marks, currency, math and modifier symbols,
         * digits, punctuation, whitespace, the U+0000–U+00FF range and the U+2100–U+2138 range.
         * doSaveDraft deletes such characters from SMS drafts before saving.
         */
        private val emojiFilter = Pattern
            .compile(
                "[^\\p{L}\\p{M}\\p{Sc}\\p{Sm}\\p{Sk}\\p{Digit}\\p{Punct}\\p{Space}\\u0000-\\u00FF\\u2100-\\u2138]",
                Pattern.UNICODE_CASE
            )
            .toRegex()
    }

    /**
     * Services come from the Injekt registry when the object is built, so they must be registered
     * before this class is created.
     */
    private val chatting: Chatting = Injekt.get()
    private val vcardStorage: VcardStorage = Injekt.get()
    private val linker: LinkInfo = Injekt.get()
    private val historyStorage: HistoryStorage = Injekt.get()
    private val fileTransferService: FileTransferService = Injekt.get()

    /**
     * Reuses the input panel if it is already in the layout; otherwise it inflates the
     * inputPanelBlock stub. The field becomes null in onDestroyView, which is why later code
     * reaches it through ?. calls.
     */
    private var binding: InputPanelBlockBinding? = run {
        val inputPanel = fragmentView.root.findViewById<View>(R.id.input_panel)
        InputPanelBlockBinding.bind(inputPanel ?: fragmentView.inputPanelBlock.inflate())
    }
    /**
     * Nullable so onDestroyView can drop it. updateUI reaches it through ?. so a destroyed panel
     * is skipped.
     */
    private var linkedPanel: LinkedPanelFragment? = LinkedPanelFragment(fragmentView)
    /**
     * Gets the finished recording through onVoiceRecorded, which uploads it and resets the draft.
     */
    private var voiceRecordPanel: VoiceRecordFragment? =
        VoiceRecordFragment(fragmentView, this@MessageEditFragment.delegate, ::onVoiceRecorded)
    private val keyboardViewPresenter = KeyboardViewPresenter()
    /**
     * The anonymous delegate routes the preview's picks back to this object and refreshes the
     * toolbar action-mode title whenever the attachment set changes.
     */
    private val previewAttachment: PreviewAttachmentFragment =
        PreviewAttachmentFragment(fragmentView, object : AttachmentPreviewDelegate {
            override val fragment: Fragment
                get() = this@MessageEditFragment.delegate.fragment
            override val onPicked: AttachmentPickListener
                get() = this@MessageEditFragment

            override fun onAttachmentsChanged() {
                this@MessageEditFragment.draft.updatePreviewActionMode()
            }
        })

    /**
     * Uptime in milliseconds of the last startTyping notice, or 0 when none is outstanding.
     * afterTextChanged uses it to throttle notices, and performEndTyping uses it to decide whether
     * an endTyping is owed.
     */
    private var startTypingAt = 0L

    val draft: MessageDraft = MessageDraft()

    internal fun getEditText(): AttributedText {
        binding?.textInput?.text?.let { text ->
            val body = text.toString()
            val end = text.length
            val spans = text.getSpans(0, end, MentionSpan::class.java)
            val mentions = if (spans.isNotEmpty()) {
                val attributes: MutableList<MentionAttribute> = ArrayList()
                spans.forEach { span ->
                    val start = text.getSpanStart(span)
                    val len = text.getSpanEnd(span) - start
                    attributes.add(MentionAttribute(start, len, span.account))
                }
                attributes
            } else {
                null
            }
            return AttributedText(body, mentions)
        }
        return AttributedText("", null)
    }

    /**
     * Replaces the text only when it differs, so the same body leaves the cursor in place.
     * Clearing and then appending leaves the cursor at the end.
     */
    internal fun setEditText(value: AttributedText) {
        if (value.body != binding?.textInput?.text?.toString()) {
            binding?.textInput?.setText("")
            if (value.body.isNotEmpty()) {
                binding?.textInput?.text?.append(value.body)
            }
        }
        // Mention spans are rebuilt only for a non-empty body. Old spans are removed first so the
        // attributes in value become the only mentions.
        binding?.textInput?.text?.let { spannable ->
            if (value.body.isNotEmpty()) {
                val end = spannable.length
                val spans = spannable.getSpans(0, end, MentionSpan::class.java)
                spans.forEach {
                    spannable.removeSpan(it)
                }
                // Each mention runs from firstChar up to lastChar, clamped to the body length.
                // Mentions that end up empty get no span.
                value.mentions?.forEach { attribute ->
                    val mentionText = value.body
                        .substring(attribute.firstChar, attribute.lastChar.coerceAtMost(value.body.length))
                    if (mentionText.isNotEmpty()) {
                        spannable.setSpan(
                            MentionSpan(attribute.account, mentionText),
                            attribute.firstChar,
                            attribute.firstChar + mentionText.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns the edit text with leading and trailing whitespace removed, and keeps mentions
     * pointing at the same words. Text that is already trimmed is returned unchanged.
     */
    private fun getSendText(): AttributedText {
        val source = getEditText()
        if (source.body.trim() == source.body) {
            return source
        }
        val body = source.body.trimStart()
        // Number of leading whitespace characters removed. For "  hi @Ann" this is 2, so a mention
        // starting at 5 moves to 3.
        val first = source.body.length - body.length
        val left = body.trimEnd()
        val mentions = source.mentions?.map {
            val newFirstChar = it.firstChar - first
            val newLength = it.lastChar - first - newFirstChar
            // The length is clamped so a mention cannot run past the end of the trimmed body.
            MentionAttribute(newFirstChar, newLength.coerceAtMost(left.length - newFirstChar), it.account)
        }
        return AttributedText(left, mentions)
    }

    /**
     * Handles rich content the keyboard commits into the field. The content URI is copied into the
     * "Images" cache folder, then the copy is uploaded straight to the chat, with no reply or
     * comment and without going through the attachment preview.
     */
    private val attachmentDelegate = EditText.AttachmentDelegate { info ->
        try {
            val chat = delegate.chat
            val description = info.description
            // The first MIME type of the clip description, or null if it has none.
            // filenameFromLabel builds the file name from the description label and this type.
            val mimeType = description.filterMimeTypes("*/*")?.firstOrNull()
            val filename = description.label.filenameFromLabel(mimeType)
            val uri = info.contentUri
            Log.iP(TAG, "#AttachmentDelegate sending $filename, $uri")
            val copyPath = FileTransfer.buildCachePath("Images", filename, null, null)
            val copy = File(copyPath)
            uri.openContentInputStream().use { inStream ->
                copy.parentFile?.mkdirs()
                FileOutputStream(copy).use { outStream ->
                    outStream.copyFrom(inStream, 524288)
                }
            }
            // GIFs, and content of unknown type, go through the generic file upload. Other types
            // go through uploadImage.
            if (mimeType == null || mimeType == "image/gif") {
                fileTransferService.upload(
                    chat.chatId,
                    Uri.parse(copyPath),
                    filename,
                    null,
                    null
                )
            } else {
                fileTransferService.uploadImage(
                    chat.chatId,
                    Uri.parse(copyPath),
                    filename,
                    null,
                    null
                )
            }
            reportFileSent()
        } catch (e: Throwable) {
            Log.e(TAG, "#AttachmentDelegate", e)
        }
    }

    /**
     * The typed text becomes an attachment comment only when the server toggle allows comments and
     * the draft is a comment kind. Blank text yields null, and no link preview is attached.
     */
    private fun getComment(): TextMessage.Payload? {
        val comment = if (config.serverToggles.useMessageComment && MsgKind.isCommentDraft(draft.data.kind)) {
            getSendText()
        } else {
            null
        }
        return if (comment != null && comment.body.isNotEmpty()) {
            TextMessage.Payload(comment.body, comment.mentions, null)
        } else {
            null
        }
    }

    /**
     * Closes the video player before uploading, then sends each previewed item as its own message.
     */
    private fun sendAttachments() {
        previewAttachment.dismissVideoPlayer()
        previewAttachment.items.forEach(::sendAttachment)
    }

    /**
     * Skips the upload when the fragment is detached. The comment is read before the field is
     * cleared, so in sendAttachments only the first item carries the comment; later items read
     * empty text and get null. Kinds other than IMAGE, VIDEO and FILE are ignored.
     */
    private fun sendAttachment(item: AttachmentItem) {
        if (delegate.fragment.context == null) {
            return
        }
        val chat = delegate.chat
        val comment = getComment()
        setEditText(AttributedText.EMPTY)
        when (item.kind) {
            MsgKind.IMAGE -> {
                fileTransferService.uploadImage(
                    chat.chatId,
                    item.uri,
                    item.filename,
                    draft.replyTo,
                    comment
                )
                reportFileSent()
            }
            MsgKind.VIDEO -> {
                // Videos are not counted by reportFileSent, unlike images and files.
                fileTransferService.uploadVideo(
                    chat.chatId,
                    item.uri,
                    false,
                    draft.replyTo,
                    comment
                )
            }
            MsgKind.FILE -> {
                fileTransferService.upload(
                    delegate.chat.chatId,
                    item.uri,
                    item.filename,
                    draft.replyTo,
                    comment
                )
                reportFileSent()
            }
            else -> {

            }
        }
    }

    /**
     * Posted with a 100 ms delay on each selection change, so a fast run of selection changes
     * triggers one mention-menu check.
     */
    private val onSelectionChangeListener = Runnable {
        binding?.textInput?.let { textView ->
            MentionMenuFragment.showIfInMention(fragmentView, textView, delegate.chats, delegate.chat)
        }
    }

    init {
        // The binding was just assigned when this object was built, so it is non-null here.
        val binding = binding!!
        keyboardViewPresenter.attachToView(delegate.fragment.requireActivity(), binding, fragmentView)
        val textInput: EditText = binding.textInput

        textInput.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Runs on every edit. It first checks each MentionSpan that overlaps the changed
                // range, then adds emoji images to the inserted text.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val editable = textInput.text
                    if (editable != null) {
                        editable.getSpans(start, start + count, MentionSpan::class.java)?.forEach { span ->
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            val subSequence = editable.subSequence(spanStart, spanEnd).toString()
                            // A span is stale once the text under it no longer has the span's
                            // length or no longer equals its name.
                            if (span.length != spanEnd - spanStart || subSequence != span.name) {
                                // Worked case: a 4-character span "@Ann" has its 4 characters
                                // replaced by 5 (before=4, count=5), the span now covers exactly
                                // the changed range, and the text still starts with "@Ann". The
                                // span is then set back over its first 4 characters. Any other
                                // stale span is removed.
                                if (before == span.length &&
                                    count - before == 1 &&
                                    spanStart == spanEnd - count &&
                                    subSequence.startsWith(span.name)
                                ) {
                                    // если добавили один символ и он попал в текст метки,
                                    // то продолжаем помечать текст меткой
                                    editable.setSpan(span, spanStart, spanStart + span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                } else {
                                    editable.removeSpan(span)
                                }
                            }
                        }
                        // SMS drafts get no emoji images, and inserts of 300 or more characters,
                        // such as a large paste, are skipped. The emoji size is the text size
                        // times BaseMessageView.emojiScaleFactor.
                        if (draft.data.kind != MsgKind.SMS && count < 300) {
                            EmojiBuilder.addEmojis(
                                textInput.context,
                                editable as Spannable,
                                (textInput.textSize * BaseMessageView.emojiScaleFactor).toInt(),
                                0,
                                start,
                                min(300, count)
                            )
                        }
                    }
                }

                // After every change this refreshes the buttons, sends typing notices and
                // schedules a draft save. External chats and both channel types never get typing
                // notices.
                override fun afterTextChanged(s: Editable?) {
                    updateUI(false)
                    val chat: Chat = delegate.chat
                    if (chat.type != ChatType.EXTERNAL_CHAT &&
                        chat.type != ChatType.OPEN_CHANNEL &&
                        chat.type != ChatType.CLOSED_CHANNEL
                    ) {
                        // Each change removes any pending endTypingTask. Empty text runs it at
                        // once; otherwise it is reposted 5 s later.
                        textInput.removeCallbacks(endTypingTask)
                        if (textInput.length() == 0) {
                            endTypingTask.run()
                        } else if (settings.sendTyping) {
                            // Sends at most one startTyping every 5 s. Example: a keystroke at 0 s
                            // sends one; a keystroke at 2 s only moves endTypingTask to 7 s. At 7
                            // s the task clears startTypingAt, so the next keystroke sends a new
                            // notice.
                            if (SystemClock.elapsedRealtime() - startTypingAt > 5000) {
                                chatting.startTyping(chat.chatId, chat.type == ChatType.WEB_CHAT)
                                startTypingAt = SystemClock.elapsedRealtime()
                            }
                            textInput.postDelayed(endTypingTask, 5000)
                        }
                    }
                    // saveDraft only schedules the save; doSaveDraft writes it 3 s later.
                    draft.saveDraft()
                }
            }
        )
        // Restarts the 100 ms wait on each selection change, so the mention check runs only once
        // the selection has held still.
        textInput.selectionDelegate = { start: Int, end: Int ->
            textInput.removeCallbacks(onSelectionChangeListener)
            textInput.postDelayed(onSelectionChangeListener, 100)
        }

        binding.selectAttachButton.setOnClickListener {
            // The attachment picker is shown only after the keyboard has finished hiding.
            // showWhenResumed waits until the fragment is resumed.
            keyboardViewPresenter.hideKeyboardWithCompletion {
                val chat = delegate.chat
                val dialog = PickAttachmentFragment.new(chat.type, chat.chatId)
                val fragment = delegate.fragment
                dialog.showWhenResumed(fragment.lifecycle, fragment.childFragmentManager, dialog.javaClass.name)
            }
        }
        // ACTION_DOWN opens the recording panel and turns the text field off. Every event, the
        // first included, is then passed to the panel, and the touch is unhandled if the panel is
        // gone.
        binding.recordVoiceButton.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                voiceRecordPanel?.show()
                enableTextInput(false)
            }
            voiceRecordPanel?.onTouchEvent(event) ?: false
        }
        // Captures the text and the draft state before anything is cleared, because setEditText
        // and draft.reset below overwrite both.
        binding.sendButton.setOnClickListener {
            val text = getSendText()
            val editingMessage: Message? = draft.editingMessage
            val forwardList = draft.forwardList
            val replyTo = draft.replyTo
            val current = draft.data

            val chat = delegate.chat
            val isWebChat = chat.type == ChatType.WEB_CHAT
            // A new comment draft with previewed attachments sends the attachments (with the text
            // as comment) instead of a text message.
            if (!previewAttachment.isEmpty && current.kind == MsgKind.NEW_COMMENT && editingMessage == null) {
                sendAttachments()
                setEditText(AttributedText.EMPTY)
                draft.reset()
                return@setOnClickListener
            }

            // An SMS over 280 characters or without a phone number is not sent. The text stays in
            // the field so the user can fix it.
            if (current.kind == MsgKind.SMS) {
                val phone = current.payload?.phone
                if (text.body.length > SMS_MAX_LENGTH || phone.isNullOrEmpty()) {
                    Log.i(TAG, "Can't send SMS: ${text.body.length}, ${phone.isNullOrEmpty()}")
                    return@setOnClickListener
                }
            }
            // The field is cleared before dispatch. The text to send was already read into text.
            setEditText(AttributedText.EMPTY)
            when (current.kind) {
                MsgKind.SMS -> chatting.sendSms(
                    chat.chatId,
                    current.payload?.phone ?: "",
                    text.body
                )
                MsgKind.EDIT_COMMENT -> {
                    // A file-based message's comment is edited only if the text changed. Empty
                    // text sends a null comment.
                    if (editingMessage != null && editingMessage is FileBasedMessage && text.isChanged(editingMessage.data.comment)) {
                        val comment = if (text.body.isNotEmpty()) TextMessage.Payload(text.body, text.mentions, null) else null
                        chatting.editMessageComment(editingMessage, replyTo, comment, isWebChat)
                    }
                }
                MsgKind.TEXT -> {
                    if (editingMessage != null) {
                        val payload = (editingMessage as? TextMessage)?.parsePayload()
                        // Editing a text message down to empty text deletes it. Otherwise the
                        // message is resent with the new payload and its flags marked edited and
                        // pending.
                        if (text.isChanged(payload)) {
                            if (text.body.isEmpty()) {
                                chatting.removeMessages(listOf(editingMessage), true, isWebChat)
                            } else {
                                val newPayload = TextMessage.Payload(text.body, text.mentions, buildLink(text.body, isWebChat))
                                chatting.editMessage(
                                    editingMessage.copy(
                                        sid = editingMessage.sid,
                                        payload = json.encodeToString(newPayload),
                                        flags = TextMessage.payloadFlags(
                                            editingMessage.sid,
                                            editingMessage.flags.apply {
                                                edited = true
                                                pending = true
                                            }.intValue,
                                            newPayload
                                        )
                                    ),
                                    isWebChat
                                )
                            }
                        }
                    } else if (forwardList != null) {
                        chatting.forwardMessage(forwardList.toMessageList(), chat.chatId)
                        if (text.body.isNotEmpty()) {
                            chatting.sendText(chat.chatId, TextMessage.Payload(text.body, text.mentions, buildLink(text.body, isWebChat)), isWebChat, null)
                        }
                    } else {
                        chatting.sendText(chat.chatId, TextMessage.Payload(text.body, text.mentions, buildLink(text.body, isWebChat)), isWebChat, replyTo)
                    }
                }
                else -> {
                }
            }
            // Any non-edit send scrolls to the end after 500 ms. The typing notice is closed even
            // if nothing was sent.
            draft.reset()
            if (editingMessage == null) {
                fragmentView.container.postDelayed({ this@MessageEditFragment.delegate.adapter?.scrollToEnd() }, 500)
            }
            performEndTyping()
            when (current.kind) {
                MsgKind.SMS -> {
                    Metrica.reportEvent(Metrica.Events.SEND_SMS)
                }
                MsgKind.VOICE -> {
                    Metrica.reportEvent(Metrica.Events.VOICE_SENT)
                }
                else -> {
                    reportMessageSent()
                }
            }
        }
    }

    /**
     * Returns null for web chats and for text without a URL. Otherwise it takes the first URL
     * UriUtils.findUrl locates. If linker.get returns null, the Link still holds the URL, with
     * title, description and preview left null.
     */
    private fun buildLink(fromText: String, isWebChat: Boolean): Link? {
        if (isWebChat) {
            return null
        }
        val mayLinkRange = UriUtils.findUrl(fromText) ?: return null
        val mayLink = fromText.substring(mayLinkRange.start, mayLinkRange.end)
        val preview = linker.get(mayLink)
        return Link(mayLink, preview?.title, preview?.description, preview?.preview_url)
    }

    /**
     * The keyboard-content handler is attached only while resumed. resumeDraft(false) loads the
     * chat's stored draft without a layout refresh.
     */
    fun onResume() {
        binding?.textInput?.let { textInput ->
            textInput.attachmentDelegate = attachmentDelegate
        }
        draft.resumeDraft(false)
    }

    /**
     * The draft is written at once rather than on the 3 s timer, recording is stopped, and any
     * typing notice is closed before the handler is detached.
     */
    fun onPause() {
        draft.doSaveDraft(false)
        voiceRecordPanel?.stop()
        performEndTyping()
        binding?.textInput?.let { textInput ->
            textInput.attachmentDelegate = null
        }
    }

    fun onConfigurationChanged(configuration: Configuration) {
        keyboardViewPresenter.onConfigurationChanged()
    }

    /**
     * After this call the panels and binding are null, and methods that touch views return early.
     */
    fun onDestroyView() {
        keyboardViewPresenter.detachFromView()
        linkedPanel = null
        voiceRecordPanel = null
        binding = null
    }

    /**
     * Back first closes the keyboard, unless the press came from the toolbar. It then discards an
     * attachment-comment draft, and otherwise it is not consumed.
     */
    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        if (!toolbarAction && keyboardViewPresenter.hideKeyboard()) {
            return true
        }
        if (draft.data.kind == MsgKind.NEW_COMMENT) {
            draft.reset()
            return true
        }
        return false
    }

    /**
     * Holds the draft's kind and payload (data) along with the linked message objects. Only
     * setDraft and the switch methods change data, and setDraft accepts a new draft only if its
     * editTime is newer.
     */
    inner class MessageDraft {
        var editingMessage: Message? = null
            private set
        var forwardList: ForwardList? = null
            private set
        var replyTo: Message? = null
            private set
        var data: JsonDraft = JsonDraft.EMPTY
            private set

        /**
         * Last draft stored on or read from the server. doSaveDraft compares non-comment drafts
         * against it, so only real changes are sent.
         */
        private var serverDraft: JsonDraft? = null
        /**
         * One Runnable instance, so removeCallbacks in doSaveDraft cancels every queued copy of
         * it.
         */
        private val saveDraftTask = Runnable { doSaveDraft(false) }

        // Tracks the toolbar action mode shown while attachments are previewed
        private val attachmentPreviewActionModeDelegate = object : ActionMode.Callback {
            var actionMode: ActionMode? = null

            // Keeps the mode so stopPreviewActionMode can finish it and updatePreviewActionMode
            // can retitle it.
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                actionMode = mode
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

            // If the user closes the action mode while attachments are still shown, the whole
            // preview draft is discarded. During reset the preview is already cleared, so reset is
            // not entered again.
            override fun onDestroyActionMode(mode: ActionMode) {
                actionMode = null
                if (!previewAttachment.isEmpty) {
                    reset()
                }
            }
        }

        /**
         * Stamps the payload with the current time so setDraft accepts it as newer, refreshes the
         * layout, then schedules a server save.
         */
        fun setDraftNow(value: JsonDraft.Payload) {
            setDraft(JsonDraft(Clock.utc(), value), true)
            saveDraft()
        }

        /**
         * Rejects drafts not newer than the current one. The linked objects are never loaded here:
         * each is kept only while the new kind supports it and the payload still names it, and is
         * otherwise cleared. Callers must therefore assign replyTo, editingMessage or forwardList
         * before calling.
         */
        private fun setDraft(value: JsonDraft, updateUI: Boolean) {
            if (value.editTime <= data.editTime) {
                Log.w(TAG, "обновление UI на старый черновик невозможно")
                return
            }
            Log.w(TAG, "#setDraft ${data.kind} >> ${value.kind}")
            // Kinds that do not support drafts are replaced with JsonDraft.EMPTY.
            data = if (MsgKind.supportsDraft(value.kind)) value else JsonDraft.EMPTY
            replyTo = if (MsgKind.supportsReply(data.kind) && data.payload?.replyTo != null) {
                replyTo
            } else {
                null
            }
            editingMessage = if (MsgKind.supportsEdit(data.kind) && data.payload?.editingMessage != null) {
                editingMessage
            } else {
                null
            }
            forwardList = if (data.kind == MsgKind.TEXT && data.payload?.forwardList != null) {
                forwardList
            } else {
                null
            }
            // Any kind except NEW_COMMENT drops the attachment preview.
            if (data.kind != MsgKind.NEW_COMMENT) {
                previewAttachment.clear()
            }
            // The layout is refreshed only when the caller asks for it and the fragment is
            // resumed.
            if (updateUI && delegate.fragment.isResumed) {
                delegate.updateLayout()
            }
        }

        /**
         * Each call queues another save 3 s ahead without removing older ones. The first to run
         * removes the rest, so a burst of typing saves once, about 3 s after its first change.
         */
        fun saveDraft() {
            binding?.root?.let { current: View ->
                current.postDelayed(saveDraftTask, 3000)
            }
        }

        /**
         * Builds a draft from the current text and saves it when it has changed or force is set.
         * SMS text loses the characters matched by emojiFilter, is cut to 280 characters and drops
         * mentions. A null payload stays null.
         */
        fun doSaveDraft(force: Boolean) {
            val text = if (data.kind == MsgKind.SMS) {
                val emojiRemoved = emojiFilter.replace(getEditText().body, "")
                AttributedText(emojiRemoved.truncate(SMS_MAX_LENGTH), null)
            } else {
                getEditText()
            }
            val draft = JsonDraft(
                Clock.utc(),
                data.payload?.copy(
                    body = text.body,
                    attributes = text.attributes
                )
            )
            // Comment drafts are compared with the local draft. Others are compared with the
            // server copy when one is known.
            val compare = if (MsgKind.isCommentDraft(data.kind)) data else serverDraft ?: data
            if (force || draft.isChanged(compare)) {
                setDraft(draft, false)
                // Comment drafts stay local and clear serverDraft. Others are pushed to the
                // server, and the returned draft becomes the new comparison base.
                if (!MsgKind.isCommentDraft(data.kind)) {
                    val chat = delegate.chat
                    serverDraft = chatting.updateDraftMessage(chat.chatId, data, chat.type == ChatType.WEB_CHAT)
                } else {
                    serverDraft = null
                }
            }
            // Cancels any queued save, since the draft was just written or found unchanged.
            binding?.root?.let { current: View ->
                current.removeCallbacks(saveDraftTask)
            }
        }

        /**
         * Reloads only when the chat's stored draft is newer than the local one and differs from
         * it. A chat with no draft counts as editTime 0, so it never triggers a reload.
         */
        fun resumeIfChanged() {
            val serverDraft: JsonDraft = delegate.chat.draft ?: JsonDraft(0, null)
            if (serverDraft.editTime > draft.data.editTime && serverDraft.isChanged(draft.data)) {
                resumeDraft(true)
            }
        }

        /**
         * Skipped while the fragment is not resumed or a comment draft is open, so a stored draft
         * cannot replace an attachment-preview comment.
         */
        fun resumeDraft(updateUI: Boolean) {
            if (!delegate.fragment.isResumed || MsgKind.isCommentDraft(data.kind)) {
                return
            }
            val chat = delegate.chat
            try {
                val serverDraft: JsonDraft = chat.draft ?: JsonDraft(0, null)
                // Data is cleared before setDraft, so the stored draft is checked against the
                // empty draft rather than the current one.
                data = JsonDraft.EMPTY
                this.serverDraft = serverDraft
                setDraft(serverDraft, updateUI)
                // The text is restored only for TEXT or SMS drafts whose kind the delegate
                // supports. Other kinds leave the field empty.
                val text = data.payload?.body?.takeIf {
                    delegate.supportsMsgKind(data.kind) && (data.kind == MsgKind.TEXT || data.kind == MsgKind.SMS)
                } ?: ""
                val mentions = if (data.payload != null && text.isNotEmpty()) {
                    data.payload?.mentions
                } else {
                    null
                }
                setEditText(AttributedText(text, mentions))
                val history = delegate.adapter?.history ?: historyStorage
                val current = data

                // Reply and edit targets are stored only by sid, so the message is loaded from
                // history in the background. If it no longer exists, the draft is replaced by a
                // plain one without links; if it exists, the matching mode is entered.
                if (current.payload?.replyTo != replyTo?.sid) {
                    replyTo = null
                    current.payload?.replyTo?.let { replyToSid ->
                        history.getOne(chat.chatId, replyToSid) { msg ->
                            if (current.payload?.replyTo == replyToSid) {
                                if (msg == null) {
                                    setDraft(JsonDraft(Clock.utc(), current.payload?.copy(replyTo = null, editingMessage = null, forwardList = null)), true)
                                } else {
                                    switchToReplyMode(msg)
                                }
                            }
                        }
                    }
                }

                if (current.payload?.editingMessage != editingMessage?.sid) {
                    editingMessage = null
                    current.payload?.editingMessage?.let { cmnt ->
                        history.getOne(chat.chatId, cmnt) { msg ->
                            if (current.payload?.editingMessage == cmnt) {
                                if (msg == null) {
                                    setDraft(JsonDraft(Clock.utc(), current.payload?.copy(replyTo = null, editingMessage = null, forwardList = null)), true)
                                } else {
                                    // switchToEditMode overwrites the field with the message's own
                                    // text. The draft's text is saved first and put back, so
                                    // unsent edits survive.
                                    val saveEdit = getEditText()
                                    switchToEditMode(msg)
                                    setEditText(saveEdit)
                                }
                            }
                        }
                    }
                }

                // Forward mode is rebuilt only when the stored list differs from the one held now.
                if (current.payload != null && current.payload?.sameForwardList(forwardList) == false) {
                    forwardList = null
                    current.payload?.forwardList?.let {
                        switchToForwardMode(ForwardList.fromList(it))
                    }
                }
            } catch (e: UninitializedPropertyAccessException) {
                // state needed for resuming is not initialized yet; nothing to resume
            }
        }

        /**
         * Search and selection are cleared, and the typed text is kept. replyTo is set before
         * setDraftNow because setDraft only keeps an existing object.
         */
        fun switchToReplyMode(message: Message) {
            delegate.cancelSearchInChat()
            delegate.adapter?.clearSelection()
            replyTo = message.copyForReply()
            val text = getEditText()
            setDraftNow(JsonDraft.Payload(MsgKind.TEXT.value, text.body, text.attributes, replyTo = message.sid))
            keyboardViewPresenter.showKeyboard()
        }

        /**
         * File messages are edited as EDIT_COMMENT with their comment as text, and text messages
         * as TEXT with their parsed payload. For any other message type, only editingMessage
         * changes.
         */
        fun switchToEditMode(message: Message) {
            delegate.cancelSearchInChat()
            delegate.adapter?.clearSelection()
            editingMessage = message
            if (message is FileBasedMessage) {
                val text = AttributedText.build(message.data.comment)
                setEditText(text)
                setDraftNow(JsonDraft.Payload(MsgKind.EDIT_COMMENT.value, text.body, text.attributes, editingMessage = message.sid))
            } else if (message is TextMessage) {
                val text = AttributedText.build(message.parsePayload())
                setEditText(text)
                setDraftNow(JsonDraft.Payload(MsgKind.TEXT.value, text.body, text.attributes, editingMessage = message.sid))
            }
            keyboardViewPresenter.showKeyboard()
        }

        /**
         * An empty list becomes null through takeIfNotEmpty, so the draft carries no forward list.
         */
        private fun switchToForwardMode(list: ForwardList) {
            delegate.adapter?.clearSelection()
            forwardList = list.takeIfNotEmpty()
            val text = getEditText()
            draft.setDraftNow(JsonDraft.Payload(MsgKind.TEXT.value, text.body, text.attributes, forwardList = forwardList))
            keyboardViewPresenter.showKeyboard()
        }

        /**
         * With comments enabled, items join a NEW_COMMENT draft that keeps the typed text and
         * reply, and the toolbar counter appears. Without comments they are uploaded at once and
         * the draft is reset.
         */
        fun switchToAttachmentPreview(add: List<AttachmentItem>) {
            if (config.serverToggles.useMessageComment) {
                val text = getSendText()
                draft.setDraftNow(JsonDraft.Payload(MsgKind.NEW_COMMENT.value, text.body, text.attributes, replyTo = replyTo?.sid))
                previewAttachment.add(add)
                startPreviewActionMode()
            } else {
                previewAttachment.add(add)
                sendAttachments()
                setEditText(AttributedText.EMPTY)
                draft.reset()
            }
        }

        /**
         * Only the first matching branch runs. A linked reply or edit target that was removed
         * clears the link; otherwise it is refreshed. A forward-list entry with the same sid is
         * replaced, or dropped if removed. Web chats skip the delayed link check done for outgoing
         * messages.
         */
        fun handleMessageUpdate(message: Message) {
            when {
                data.payload?.replyTo != null &&
                    data.payload?.replyTo == message.sid -> {
                    if (message.kind == MsgKind.REMOVED) {
                        clearLinkedMessage()
                    } else {
                        replyTo = message.copyForReply()
                        updateUI(true)
                    }
                }
                data.payload?.editingMessage != null &&
                    data.payload?.editingMessage == message.sid -> {
                    if (message.kind == MsgKind.REMOVED) {
                        clearLinkedMessage()
                    } else {
                        editingMessage = message
                        updateUI(true)
                    }
                }
                data.payload?.forwardList != null &&
                        message.sid != null -> {
                    val it = data.payload?.forwardList?.toList()
                    val newList = arrayListOf<JsonMessage>()
                    it?.forEach { jsonMsg ->
                        if (jsonMsg.sid == message.sid) {
                            if (message.kind != MsgKind.REMOVED) {
                                newList.add(message.toJsonMessage())
                            }
                        } else {
                            newList.add(jsonMsg)
                        }
                    }
                    updateForwardList(newList)
                }
            }
            if (delegate.chat.type == ChatType.WEB_CHAT) {
                return
            }
            if (message.sid != null && message.flags.outgoing) {
                linker.checkDelayed()
            }
        }

        /**
         * Without an id range, a kindFilter that matches the draft kind clears the link only when
         * localId is null. With a range such as 10..20, a reply or edit target of 15 clears the
         * link; otherwise forwarded entries with sids in the range are dropped. A kindFilter that
         * does not match makes the range case return early.
         */
        fun handleMessagesRemove(kindFilter: MsgKind?, fromId: Long?, toId: Long?, localId: String?) {
            if (fromId == null || toId == null) {
                if (localId == null && kindFilter != null && data.kind == kindFilter) {
                    clearLinkedMessage()
                    return
                }
            } else {
                if (kindFilter != null && data.kind != kindFilter) {
                    return
                }
                if (data.payload?.replyTo != null &&
                    fromId <= data.payload?.replyTo!! && data.payload?.replyTo!! <= toId) {
                    clearLinkedMessage()
                } else if (data.payload?.editingMessage != null &&
                    fromId <= data.payload?.editingMessage!! && data.payload?.editingMessage!! <= toId
                ) {
                    clearLinkedMessage()
                } else {
                    if (data.payload?.forwardList != null) {
                        val it = data.payload?.forwardList?.toList()
                        val newList = arrayListOf<JsonMessage>()
                        it?.forEach { jsonMsg ->
                            if (jsonMsg.sid == null || jsonMsg.sid !in fromId..toId) {
                                newList.add(jsonMsg)
                            }
                        }
                        updateForwardList(newList)
                    }
                }
            }
        }

        /**
         * An emptied list leaves forward mode entirely. Otherwise a new TEXT draft keeps the typed
         * text and the reduced list.
         */
        private fun updateForwardList(list: List<JsonMessage>) {
            if (list.isEmpty()) {
                clearLinkedMessage()
                return
            }
            forwardList = ForwardList.fromList(list)
            val text = getEditText()
            setDraftNow(
                JsonDraft.Payload(
                    MsgKind.TEXT.value,
                    text.body,
                    text.attributes,
                    forwardList = forwardList
                )
            )
        }

        /**
         * The text is cleared only when a message was being edited, so its old content does not
         * turn into a new message. Reply and forward text is kept.
         */
        private fun clearLinkedMessage() {
            if (data.payload?.editingMessage != null) {
                setEditText(AttributedText.EMPTY)
            }
            val text = getEditText()
            setDraftNow(
                JsonDraft.Payload(
                    MsgKind.TEXT.value,
                    text.body,
                    text.attributes
                )
            )
        }

        /**
         * In chats that support SMS but not TEXT, the draft stays SMS with the same phone.
         * Otherwise it becomes an empty TEXT draft. The save is forced at once and the preview
         * action mode is closed.
         */
        fun reset() {
            if (data.kind == MsgKind.SMS && !delegate.supportsMsgKind(MsgKind.TEXT)) {
                setDraftNow(JsonDraft.Payload(MsgKind.SMS.value, phone = data.payload?.phone))
            } else {
                setDraftNow(JsonDraft.Payload(MsgKind.TEXT.value))
            }
            doSaveDraft(true)
            stopPreviewActionMode()
        }

        fun startPreviewActionMode() {
            // Only one action mode is started. A null toolbar starts none.
            if (attachmentPreviewActionModeDelegate.actionMode == null) {
                delegate.toolbar?.startActionMode(attachmentPreviewActionModeDelegate)
            }
            updatePreviewActionMode()
        }

        fun stopPreviewActionMode() {
            attachmentPreviewActionModeDelegate.actionMode?.finish()
        }

        /**
         * Zero attachments closes the action mode. Otherwise its title shows the count against
         * itemsMaxCount.
         */
        fun updatePreviewActionMode() {
            val selected = previewAttachment.items.size
            if (selected <= 0) {
                stopPreviewActionMode()
            } else {
                attachmentPreviewActionModeDelegate.actionMode?.title = App.resources.getString(
                    R.string.mediapicker_selected_count,
                    selected,
                    previewAttachment.itemsMaxCount)
            }
        }
    }

    /**
     * Does nothing unless a startTyping notice is outstanding. It cancels the pending reset, tells
     * the server typing ended and clears the timestamp.
     */
    private fun performEndTyping() {
        if (startTypingAt != 0L) {
            binding?.textInput?.let { textView ->
                textView.removeCallbacks(endTypingTask)
            }
            val chat = delegate.chat
            chatting.endTyping(chat.chatId, chat.type == ChatType.WEB_CHAT)
            startTypingAt = 0
        }
    }

    /**
     * Sends nothing. After 5 s without a new notice, it clears startTypingAt so the next keystroke
     * sends startTyping again.
     */
    private val endTypingTask = Runnable {
        if (SystemClock.elapsedRealtime() - startTypingAt > 5000) {
            startTypingAt = 0
        }
    }

    fun reportFileSent() {
        Metrica.reportEvent(Metrica.Events.SEND_FILE)
    }

    /**
     * Support tickets, external chats and web chats report no event. The other chat types report a
     * private, group or channel event.
     */
    private fun reportMessageSent() {
        when (delegate.chat.type) {
            ChatType.SUPPORT_TICKET,
            ChatType.EXTERNAL_CHAT,
            ChatType.WEB_CHAT,          -> return
            ChatType.PRIVATE_CHAT       -> Metrica.reportEvent(Metrica.Events.SEND_MSG_PRIVATE)
            ChatType.THREAD,
            ChatType.VKS_THREAD,
            ChatType.GROUP_CHAT         -> Metrica.reportEvent(Metrica.Events.SEND_MSG_GROUP)
            ChatType.OPEN_CHANNEL,
            ChatType.CLOSED_CHANNEL     -> Metrica.reportEvent(Metrica.Events.SEND_MSG_CHANNEL)
        }
    }

    /**
     * Shows the strip above the input for SMS, reply, edit or forward state. Its close button
     * resets the draft.
     */
    inner class LinkedPanelFragment(fragmentView: FragmentChatBinding) {
        private val binding: LinkedPanelBlockBinding =
            LinkedPanelBlockBinding.bind(
                fragmentView.root.findViewById<View>(R.id.linked_panel) ?: fragmentView.linkedPanelBlock.inflate()
            ).apply {
                linkedPanelClose.setOnClickOnceListener {
                    draft.reset()
                }
            }

        fun isVisible(): Boolean = binding.root.isVisible

        /**
         * For SMS the counter shows the text length, and turns to the failed colour above 280.
         * Other kinds only reset the colour.
         */
        fun updateCounter(draft: JsonDraft, text: String) {
            if (draft.kind == MsgKind.SMS) {
                binding.linkedPanelCounter.text = if (text.isEmpty()) "" else "${text.length}"
                setTextColor(
                    binding.linkedPanelCounter,
                    ContextCompat.getColor(
                        binding.linkedPanelCounter.context,
                        if (text.length > SMS_MAX_LENGTH) R.color.sms_status_failed else R.color.gray65
                    )
                )
            } else {
                setTextColor(
                    binding.linkedPanelCounter,
                    ContextCompat.getColor(binding.linkedPanelCounter.context, R.color.gray65)
                )
            }
        }

        private fun showLinkedMessagePanel(
            mediaUri: String?,
            title: CharSequence?,
            text: CharSequence?,
            hasCounter: Boolean
        ) {
            binding.root.isVisible = true
            val hasImage = !mediaUri.isNullOrEmpty()
            binding.linkedPanelMedia.isVisible = hasImage
            if (hasImage) {
                // The ImageViewAware wraps the panel's media view so ImageLoader can load the
                // preview into it.
                ImageLoader.getInstance().displayImage(mediaUri, ImageViewAware(binding.linkedPanelMedia, true))
            } else {
                binding.linkedPanelMedia.setImageDrawable(null)
            }
            binding.linkedPanelTitle.text = title
            binding.linkedPanelText.text = text
            binding.linkedPanelCounter.isGone = !hasCounter
        }

        /**
         * Drops the image and the texts so a hidden panel keeps no stale preview.
         */
        private fun hideLinkedMessagePanel() {
            binding.root.isGone = true
            binding.linkedPanelMedia.setImageDrawable(null)
            binding.linkedPanelTitle.text = ""
            binding.linkedPanelText.text = ""
            binding.linkedPanelCounter.text = ""
        }

        /**
         * Needs the adapter and returns without change if there is none. Precedence is: active
         * search hides, then SMS, then reply, then edit, then forward, else hidden.
         */
        fun updateUI() {
            val adapter = delegate.adapter ?: return
            val replyTo: Message? = draft.replyTo
            val editingMessage: Message? = draft.editingMessage
            val forwardList: ForwardList? = draft.forwardList
            val draft: JsonDraft = draft.data
            val chat = delegate.chat
            val resources = binding.root.resources
            val context = binding.root.context

            startProfiler("$TAG.updateLinkedMessagePanel")

            if (delegate.searchIsActive) {
                hideLinkedMessagePanel()
            } else if (draft.kind == MsgKind.SMS) {
                val title = resources.getString(R.string.sms_chat_title)
                // The SMS panel shows the formatted phone, or blank when no phone is set.
                val text = draft.payload?.phone?.let { phone ->
                    phone.getAsFormattedPhone()
                } ?: ""
                showLinkedMessagePanel(null, title, text, true)
            } else if (MsgKind.supportsReply(draft.kind) && replyTo != null) {
                val preview = ComplexMediaMessageView.getPreviewUrl(fileTransferService, replyTo)
                val chatType = chat.type
                val accountId = senderAccount(replyTo, chatType)
                // The title is the reply author's display name, or the unknown-contact name if no
                // vcard is found.
                val replyToVcard = adapter.vcardByAccount(accountId)?.displayName ?: Vcard.UNKNOWN.displayName
                val title = replyToVcard.toString()
                    .toColoredText(ContextCompat.getColor(context, R.color.colorPrimary))
                val text = replyTo.toText(FormatType.COMMENT_OR_KIND, chatType, vcardStorage)
                showLinkedMessagePanel(preview, title, text, false)
            } else if (MsgKind.supportsEdit(draft.kind) && editingMessage != null) {
                val preview = ComplexMediaMessageView.getPreviewUrl(fileTransferService, editingMessage)
                val title = resources.getString(R.string.edit_message)
                    .toColoredText(ContextCompat.getColor(context, R.color.colorPrimary))
                val text = editingMessage.toText(FormatType.COMMENT_OR_KIND, chat.type, vcardStorage)
                showLinkedMessagePanel(preview, title, text, false)
            } else if (draft.kind == MsgKind.TEXT && forwardList != null) {
                // A set of author names, so several messages from one author give one name. The
                // original author wins; a message with an empty chatId is attributed to the own
                // account; otherwise the sender is looked up, treating an unknown chat as private.
                val forwardAuthors: Set<String> =
                    forwardList.mapNotNull { jsonMessage: JsonMessage ->
                        val msg = jsonMessage.toMessage()
                        msg.originalAuthor?.name?.toString() ?: if (msg.chatId.isEmpty()) {
                            vcardStorage.vcard(myAccount).displayName.toString()
                        } else {
                            val chat =
                                delegate.chats[msg.chatId]
                            vcardStorage.vcard(senderAccount(msg, chat?.type ?: ChatType.PRIVATE_CHAT) ?: "")
                                .displayName.toString()
                        }
                    }.toSet()
                val title = forwardAuthors
                    .joinToString()
                    .toColoredText(ContextCompat.getColor(context, R.color.colorPrimary))
                var text: CharSequence? =
                    resources.getQuantityString(R.plurals.forward_messages_count, forwardList.size, forwardList.size)
                // The image preview and specific text appear only for a single forwarded message.
                // Otherwise the text is the pluralised count and there is no image.
                val preview =
                    if (forwardList.size == 1) {
                        val msg = forwardList.first().toMessage()
                        val chatType =
                            delegate.chats[msg.chatId]?.type ?: ChatType.PRIVATE_CHAT
                        ComplexMediaMessageView.getPreviewUrl(adapter.fileTransferService, msg).also {
                            when (msg.kind) {
                                MsgKind.TEXT, MsgKind.SMS -> text = msg.text(chatType, vcardStorage)
                                    .truncateWithEllipsis(300)
                                MsgKind.IMAGE -> text = resources.getString(R.string.message_image)
                                MsgKind.VOICE -> text = resources.getString(R.string.message_voice)
                                MsgKind.VIDEO -> text = resources.getString(R.string.message_video)
                                MsgKind.FILE -> text = resources.getString(R.string.message_file)
                                MsgKind.CALL -> text = (msg as? CallMessage)?.data?.callRecord?.type?.toText(App.instance)
                                    ?: resources.getString(R.string.call_record_title)
                                MsgKind.CALL_RECORD -> text = msg.text(chatType, vcardStorage)
                                MsgKind.GEO -> text = resources.getString(R.string.message_location)
                                MsgKind.FAX -> text = resources.getString(R.string.message_fax)
                                MsgKind.POLL -> text = resources.getString(R.string.attachments_poll)
                                MsgKind.VIDEO_CALL, MsgKind.VIDEO_SESSION -> text = resources.getString(R.string.message_videocall)
                                MsgKind.CONTACT -> text = resources.getString(R.string.message_contact)
                                else -> {
                                }
                            }
                        }
                    } else {
                        null
                    }
                showLinkedMessagePanel(preview, title, text, false)
            } else {
                hideLinkedMessagePanel()
            }

            stopProfiler("$TAG.updateLinkedMessagePanel")
        }
    }

    /**
     * Recomputes button visibility, the SMS limit and the mention menu from the current text and
     * draft. updateLinkedMessage also rebuilds the linked panel, which costs more than the
     * per-keystroke refresh.
     */
    fun updateUI(updateLinkedMessage: Boolean) {
        val fragmentView: FragmentChatBinding = delegate.fragmentView ?: return
        val binding = binding ?: return
        startProfiler("$TAG.updateTextInputState")
        val replyTo = draft.replyTo
        val draft = draft.data
        val chat: Chat = delegate.chat
        // Sending needs TEXT or SMS support and text that is not blank after trimming. Input of
        // only spaces leaves canSend false.
        val canSend: Boolean =
            !(
                !delegate.supportsMsgKind(MsgKind.TEXT) &&
                    !delegate.supportsMsgKind(MsgKind.SMS)
                ) &&
            !getSendText().body.isBlank()
        // Attaching is enabled when SMS, FAX or FILE is supported.
        val linkedMessageEnabled = !(!delegate.supportsMsgKind(MsgKind.SMS) &&
            !delegate.supportsMsgKind(MsgKind.FAX) &&
            !delegate.supportsMsgKind(MsgKind.FILE))
        val canTextNow = chat.type != ChatType.WEB_CHAT && draft.kind != MsgKind.EDIT_COMMENT &&
            (draft.kind == MsgKind.TEXT || delegate.supportsMsgKind(draft.kind))
        // The attach button shows only with an empty field and no preview, reply, edit or forward,
        // and only where text can be written now.
        val showAttachButton = previewAttachment.isEmpty && !canSend && canTextNow &&
            replyTo == null &&
            draft.payload?.editingMessage == null &&
            draft.payload?.forwardList == null
        val content = binding.textInput.text?.toString() ?: ""
        if (updateLinkedMessage) {
            linkedPanel?.updateUI()
        }
        linkedPanel?.updateCounter(draft, content)

        if (draft.kind == MsgKind.SMS) {
            if (content.length > SMS_MAX_LENGTH) {
                binding.sendButton.isEnabled = false
                binding.sendButton.alpha = 0.5f
            } else {
                binding.sendButton.isEnabled = true
                binding.sendButton.alpha = 1f
            }
            // Adds the SMS length filter once and removes it when leaving SMS, so other drafts can
            // exceed 280 characters.
            if (!binding.textInput.filters.contains(smsLengthFilter)) {
                binding.textInput.filters = binding.textInput.filters + smsLengthFilter
            }
        } else {
            if (binding.textInput.filters.contains(smsLengthFilter)) {
                binding.textInput.filters = binding.textInput.filters.filter { it != smsLengthFilter }.toTypedArray()
            }
        }
        binding.selectAttachButton.isGone = !showAttachButton
        binding.selectAttachButton.isEnabled = linkedMessageEnabled
        if (linkedMessageEnabled) {
            binding.selectAttachButton.clearColorFilter()
        } else {
            // Greys out the attach button while attaching is disabled.
            binding.selectAttachButton.setColorFilter(0xB0FFFFFF.toInt())
        }
        // The send button shows for pending attachments, sendable text, an edit or a forward. The
        // voice button takes its place otherwise, if voice is supported.
        val showSendButton = !(
            previewAttachment.isEmpty &&
                !canSend &&
                draft.payload?.editingMessage == null &&
                draft.payload?.forwardList == null
            )
        binding.sendButton.isGone = !showSendButton
        binding.recordVoiceButton.isGone = !delegate.supportsMsgKind(MsgKind.VOICE) || showSendButton
        // Drops the pending delayed mention check, since it runs right away below.
        binding.textInput.removeCallbacks(onSelectionChangeListener)
        MentionMenuFragment.showIfInMention(fragmentView, binding.textInput, delegate.chats, chat)
        stopProfiler("$TAG.updateTextInputState")
    }

    /**
     * Shows or hides the input panel and decides which keyboard is allowed.
     */
    fun updateKeyboardPanel(show: Boolean, autoHideKeyboard: Boolean = true) {
        val binding = binding ?: return
        val voiceRecordPanel = voiceRecordPanel ?: return
        startProfiler("$TAG.updateInputPanel")
        binding.root.isVisible = show
        val draft = draft.data
        // Typing is blocked while recording, when neither TEXT nor SMS is supported, when the
        // draft kind is unsupported, or when the kind is not TEXT, SMS or one of the two comment
        // kinds.
        val keyboardEnabled = !(!delegate.supportsMsgKind(MsgKind.TEXT) &&
                !delegate.supportsMsgKind(MsgKind.SMS) ||
                !delegate.supportsMsgKind(draft.kind) ||
                draft.kind !in arrayOf(
                MsgKind.TEXT,
                MsgKind.SMS,
                MsgKind.EDIT_COMMENT,
                MsgKind.NEW_COMMENT
            ) ||
                voiceRecordPanel.isActive)
        val autoHideBrokenKeyboard = voiceRecordPanel.isActive
        // Hiding without auto-hide closes only the emoji keyboard. A shown SMS draft swaps emoji
        // for the system keyboard. Any other disabled case closes the keyboards. All of this is
        // skipped while recording.
        if (!show && !autoHideKeyboard) {
            if (!autoHideBrokenKeyboard) {
                keyboardViewPresenter.hideEmoji()
            }
        } else if (show && keyboardEnabled) {
            if (draft.kind == MsgKind.SMS && keyboardViewPresenter.activeKeyboard == KeyboardView.EMOJI) {
                keyboardViewPresenter.activate(KeyboardView.SYSTEM)
            }
        } else if (!autoHideBrokenKeyboard) {
            keyboardViewPresenter.activate(KeyboardView.NONE)
        }

        // SMS drafts hide the emoji toggle as well.
        binding.emojiToggleButton.isGone = !keyboardEnabled || draft.kind == MsgKind.SMS

        enableTextInput(keyboardEnabled)
        stopProfiler("$TAG.updateInputPanel")
    }

    /**
     * TYPE_NULL and loss of focusability block typing. The hint then shows the unavailable
     * message.
     */
    private fun enableTextInput(canTextNow: Boolean) {
        val inputType = if (canTextNow) {
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                InputType.TYPE_TEXT_VARIATION_NORMAL
        } else {
            InputType.TYPE_NULL
        }
        val binding = binding ?: return
        // inputType is assigned only when it differs from the current value.
        if (binding.textInput.inputType != inputType) {
            binding.textInput.inputType = inputType
        }
        binding.textInput.setHint(if (canTextNow) R.string.chat_input_hint_message else R.string.chat_input_hint_unavailable)
        binding.textInput.isFocusable = canTextNow
        binding.textInput.isFocusableInTouchMode = canTextNow
    }

    fun isVisible(): Boolean {
        return binding?.root?.isVisible == true || linkedPanel?.isVisible() == true
    }

    fun updateFocus() {
        // Focuses the field only if it is focusable, so a disabled input stays unfocused.
        binding?.textInput.takeIf { it?.isFocusable == true }?.requestFocus()
    }

    /**
     * The recording is sent with the draft's reply and any allowed comment, then the draft resets.
     */
    internal fun onVoiceRecorded(file: File, duration: Long) {
        fileTransferService.uploadVoice(delegate.chat.chatId, file, duration, draft.replyTo, getComment())
        Metrica.reportEvent(Metrica.Events.VOICE_SENT)
        draft.reset()
    }

    fun onEmojiconClicked(emoji: Emoji) {
        val editText = binding?.textInput ?: return
        EmojiFragment.input(editText, emoji)
    }

    fun onEmojiconBackspaceClicked(v: View) {
        val editText = binding?.textInput ?: return
        EmojiFragment.backspace(editText)
    }

    /**
     * SMS keeps the typed text and switches to the system keyboard. FAX clears the text, since a
     * fax draft holds only the number. Other kinds are ignored.
     */
    override fun onSelectPhone(kind: MsgKind, phone: String) {
        when (kind) {
            MsgKind.SMS -> {
                draft.setDraftNow(
                    JsonDraft.Payload(
                        MsgKind.SMS.value,
                        getEditText().body,
                        phone = phone
                    )
                )
                keyboardViewPresenter.activate(KeyboardView.SYSTEM)
            }
            MsgKind.FAX -> {
                setEditText(AttributedText.EMPTY)
                draft.setDraftNow(
                    JsonDraft.Payload(
                        MsgKind.FAX.value,
                        phone = phone
                    )
                )
            }
            else -> {

            }
        }
    }

    fun onMediaCaptured(uri: Uri, filename: String, kind: MsgKind) {
        draft.switchToAttachmentPreview(listOf(AttachmentItem(kind, filename, uri)))
    }

    /**
     * Each URI's MIME type sets the kind: video, image, or file otherwise. Without a known name
     * the file is called "userfile." plus the type's extension.
     */
    override fun onSelectMedia(selected: List<Uri>) {
        if (selected.isEmpty()) {
            return
        }
        val context = delegate.fragment.context ?: return
        val attachmentKind: (mimeType: String) -> MsgKind = { mimeType: String ->
            when {
                mimeType.startsWith("video/") -> MsgKind.VIDEO
                mimeType.startsWith("image/") -> MsgKind.IMAGE
                else -> MsgKind.FILE
            }
        }
        val mapUriToAttachmentItem: (uri: Uri) -> AttachmentItem = { uri: Uri ->
            val mimeType = uri.getMimeType(context)
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            val kind = attachmentKind(mimeType)
            val filename = uri.getFileName(context) ?: "userfile.$extension"
            AttachmentItem(kind, filename, uri)
        }
        draft.switchToAttachmentPreview(selected.map(mapUriToAttachmentItem))
    }

    override fun onSelectFile(fileUri: Uri, fileName: String) {
        val list: List<AttachmentItem> = listOf(AttachmentItem(MsgKind.FILE, fileName, fileUri))
        draft.switchToAttachmentPreview(list)
    }

    /**
     * Sends only when the draft is FAX and its phone passes isPhoneForSmsOrFax. A time is passed
     * only when positive and the mode is the fax_schedule option; otherwise it is null.
     */
    override fun onSelectFax(scheduledMode: Int, scheduledTime: Long, fileUri: Uri, fileName: String) {
        val phone: String = draft.data.payload?.phone ?: ""
        if (phone.isPhoneForSmsOrFax() && draft.data.kind == MsgKind.FAX) {
            fileTransferService.uploadFax(
                delegate.chat.chatId,
                phone,
                fileUri,
                fileName,
                scheduledTime.takeIf { scheduledTime > 0 && scheduledMode == R.string.fax_schedule }
            )
            reportFileSent()
        }
    }

    override fun onCancelFax() {
        draft.reset()
    }

    /**
     * A missing name or address is sent as empty text.
     */
    override fun onSelectGeo(place: JsonPlace) {
        chatting.sendGeo(delegate.chat.chatId, place.name ?: "", place.address ?: "", place.latitude, place.longitude)
        reportMessageSent()
    }
}
