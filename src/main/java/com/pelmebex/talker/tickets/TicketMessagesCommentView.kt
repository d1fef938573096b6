/*
 * Binds comment and bugreport ticket messages into a bubble: text is cut to 300 characters with an
 * expander that opens the full comment. Each attachment becomes a file row inserted right after
 * the delimiter view. Rows show download state read at bind time and then updated by a listener
 * that matches callbacks to rows by source URL. The listener is re-registered on each bind and
 * removed only on recycle. Downloads and attachment clicks are enabled only when the first
 * attachment's URL starts with the server files base.
 */
package com.pelmebex.talker.tickets

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isVisible
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewChatFileBlockBinding
import com.pelmebex.talker.main.details.chat.messages.LongTextMessageActivity
import java.util.concurrent.CancellationException
import ellevio.api.tickets.TicketAttachment
import ellevio.api.tickets.cachedUid
import ellevio.config.BuildType
import ellevio.errors.uiString
import ellevio.http.HttpFileDownload
import ellevio.messenger.TextMessage
import ellevio.serverApi
import ellevio.singletons.Log
import ellevio.ui.elements.AutoLinksTextView
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.getStringValue
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToast
import ellevio.utils.truncateWithEllipsis

class TicketMessagesCommentView(itemView: View, adapter: SupportTicketMessagesAdapter) :
    TicketMessagesBubbledView<TicketMessage>(itemView, adapter) {

    companion object {
        const val INCOMING_LAYOUT_ID = R.layout.view_ticket_text_message_incoming
        const val OUTGOING_LAYOUT_ID = R.layout.view_ticket_text_message_outgoing
    }

    private val httpFileDownload: HttpFileDownload = adapter.httpFileDownload
    private val expander: View = itemView.findViewById(R.id.message_expander)
    private val content: AutoLinksTextView = itemView.findViewById(R.id.message_text)
    private var contentText: String? = null
    private val attachmentsDelimiter: View = itemView.findViewById(R.id.attachments_delimiter)
    /**
     * Rows go at the position after the delimiter; if the delimiter is not a direct child of
     * bubble, indexOfChild gives -1, this becomes 0 and bind adds no rows.
     */
    private val attachmentsViewIndex = bubble.indexOfChild(attachmentsDelimiter) + 1
    private var attachmentViews: List<ViewChatFileBlockBinding>? = null
    private var canDownloadFiles: Boolean = false

    init {
        content.rippleDelegateView = itemView
        // Returns false when no item is bound, so the long press is not consumed.
        content.setOnLongClickListener { item?.let { item -> adapter.listener.onMessagesItemLongClick(item) } ?: false }
        expander.setOnClickListener {
            // Only comments open the full text; bugreports have no full text to show.
            val comment = item as? TicketMessage.Comment ?: return@setOnClickListener
            LongTextMessageActivity.showFullMessage(itemView.context, TextMessage.Payload(comment.text))
        }
    }

    /**
     * Gets updates for every download, so it ignores URLs that match none of the current comment's
     * attachments.
     */
    private val downloadListener = object : HttpFileDownload.Listener {
        override fun onDownloadState(state: HttpFileDownload.State) {
            val comment = item as? TicketMessage.Comment ?: return
            val downloadUri = state.uri
            // This index also works for attachmentViews because rows are built by mapping
            // attachments in order: a URL matching the third attachment updates the third row.
            val index = comment.attachments?.indexOfFirst { it.sourceUrl == downloadUri } ?: -1
            if (index == -1) return
            val views = attachmentViews ?: return
            val view = views.getOrNull(index) ?: return
            configureAttachmentView(view, state)
            // Cancellation counts as no failure, so cancelling a download shows no toast.
            val failure = state.failure.let { if (it is CancellationException) null else it }
            if (state.status == HttpFileDownload.Status.FAILED && failure != null) {
                itemView.context.showToast(failure.uiString())
            }
        }
    }

    override fun bind(item: TicketMessage) {
        super.bind(item)
        val comment = item as? TicketMessage.Comment
        val attachments = comment?.attachments ?: emptyList()
        // Only the first attachment is checked; no attachments or a null URL give false.
        canDownloadFiles = attachments.firstOrNull()?.sourceUrl?.startsWith(serverApi.URI_FILES_BASE) == true
        val messageText = when {
            comment != null -> comment.text
            item is TicketMessage.Bugreport -> getStringValue(R.string.support_tickets_bugreport_message)
            else -> try {
                throw IllegalArgumentException(item.toString())
            } catch (e: Exception) {
                // Unsupported item types are logged and shown without text
                Log.w(String::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                ""
            }
        }
        val messageIcon = when (item) {
            is TicketMessage.Bugreport -> R.drawable.cloud_bugreport
            else -> 0
        }
        // For example, a 450-character comment is shortened, so the lengths differ below and the
        // expander is shown.
        val truncatedText = messageText.truncateWithEllipsis(300)
        // contentText caches the shown text, so setTextWithEmoji runs only when it changes.
        if (truncatedText != contentText) {
            contentText = truncatedText
            content.setTextWithEmoji(truncatedText)
            content.visibility = if (contentText.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        content.setCompoundDrawablesWithIntrinsicBounds(messageIcon, 0, 0, 0)
        expander.visibility = if (messageText.length != truncatedText.length) View.VISIBLE else View.GONE
        // Hugging is off only when the expander is shown and there are attachments.
        bubble.enableHugging = (expander.visibility != View.VISIBLE || attachments.isEmpty())
        // Rows from the previous bind are removed first, since this holder may now show a
        // different message.
        attachmentViews?.forEach { bubble.removeView(it.root) }
        val layoutInflater = LayoutInflater.from(attachmentsDelimiter.context)
        var nextIndex = attachmentsViewIndex
        attachmentViews = if (nextIndex > 0) {
            attachments.map { attachment ->
                val view = createAttachmentView(layoutInflater, attachment)
                view.fileSize.text = formatFileSizeFloat(attachment.size)
                val sourceUrl = attachment.sourceUrl
                // Without download support or a URL, the row shows no download state.
                if (canDownloadFiles && sourceUrl != null) {
                    val state = httpFileDownload.status(sourceUrl, attachment.filename, attachment.cachedUid)
                    configureAttachmentView(view, state)
                }
                view
            }.also { list ->
                list.forEach { view -> bubble.addView(view.root, nextIndex++) }
            }
        } else {
            emptyList()
        }
        attachmentsDelimiter.visibility = if (attachmentViews.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Removing first keeps repeated binds from registering the listener twice.
        httpFileDownload.removeListener(downloadListener)
        httpFileDownload.addListener(downloadListener)
    }

    override fun unbind(recycle: Boolean) {
        super.unbind(recycle)
        // Without recycling, the listener stays registered.
        if (recycle) {
            httpFileDownload.removeListener(downloadListener)
        }
    }

    private fun createAttachmentView(inflater: LayoutInflater, attachment: TicketAttachment): ViewChatFileBlockBinding {
        val binding = ViewChatFileBlockBinding.inflate(inflater, bubble, false)
        binding.fileName.text = attachment.filename
        binding.fileSize.text = formatFileSizeFloat(attachment.size)
        // Starts full without animation; configureAttachmentView later shows it only while a
        // download is active.
        binding.progressIndicator.setProgress(1f, false)
        // canDownloadFiles is read at click time, so the value from the latest bind applies.
        val clickListener: (View) -> Unit = {
            if (canDownloadFiles) item?.let { item -> adapter.listener.onMessagesItemAttachmentClick(item, attachment) }
        }
        binding.root.setOnClickOnceListener(clickListener)
        binding.progressIndicator.setOnClickOnceListener(clickListener)
        return binding
    }

    private fun configureAttachmentView(view: ViewChatFileBlockBinding, state: HttpFileDownload.State) {
        // A known download size replaces the attachment's stated size.
        if (state.totalBytes > 0) {
            view.fileSize.text = formatFileSizeFloat(state.totalBytes)
        }
        val icon = when (state.status) {
            HttpFileDownload.Status.DONE -> R.drawable.cloud_file
            HttpFileDownload.Status.ACTIVE -> R.drawable.cloud_cancel_download
            else ->  R.drawable.cloud_download
        }
        val fileTypeIcon = view.fileTypeIcon
        // The icon id is kept in the tag so the same drawable is not set again on every progress
        // update.
        if (fileTypeIcon.tag != icon) {
            fileTypeIcon.tag = icon
            fileTypeIcon.setImageResource(icon)
        }
        val isProgressActive = state.status == HttpFileDownload.Status.ACTIVE
        val progressIndicator = view.progressIndicator
        progressIndicator.isVisible = isProgressActive
        if (!isProgressActive) return
        if (state.totalBytes > 0) {
            progressIndicator.floatingProgress = false
            // For example, 250 of 1000 bytes gives 0.25; the change animates only when progress
            // grows.
            val progress = state.progressBytes.toFloat() / state.totalBytes
            progressIndicator.setProgress(progress, progress > progressIndicator.progress)
        } else {
            // With an unknown total, it shows floating progress at a fixed 0.1.
            progressIndicator.floatingProgress = true
            progressIndicator.setProgress(0.1f, false)
        }
    }
}
