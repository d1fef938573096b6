/*
 * Displays a fax message in a chat, combining the fax number, file name and size, the fax delivery
 * state and the file transfer state into one row. On each bind it asks the adapter's file transfer
 * service for the transfer status and picks an action icon and a progress display from it. It
 * remembers that icon id, so a tap on the icon or on the progress button tells the listener which
 * action was shown. The recycled flag, set by unbind and cleared at the end of bind, limits the
 * static text setup and the progress animation to the right binds; canSwipe depends on the last
 * known transfer state.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import ellevio.settings
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferState
import ellevio.singletons.Clock
import ellevio.ui.elements.CircularProgressButton
import ellevio.utils.colorById
import ellevio.utils.getAsFormattedPhone

class FaxMessageView(itemView: View, adapter: MessagesAdapter) :
    BaseMessageView<FaxMessage>(
        itemView, adapter
    ) {

    companion object {
        const val INCOMING_LAYOUT_ID = R.layout.view_chat_fax_message_incoming
        const val OUTGOING_LAYOUT_ID = R.layout.view_chat_fax_message_outgoing
    }

    private val fileAction: ImageView = itemView.findViewById(R.id.file_type_icon)
    private val faxTitle: TextView = itemView.findViewById(R.id.fax_title)
    private val faxName: TextView = itemView.findViewById(R.id.file_name)
    private val faxStatus: TextView = itemView.findViewById(R.id.fax_status)
    private val progressIndicator: CircularProgressButton =
        itemView.findViewById(R.id.progress_indicator)

    /**
     * True after creation or unbind until a bind completes; bind reads it to decide whether the
     * title, name and status must be refilled.
     */
    private var recycled = true

    /**
     * Drawable id of the current action icon, also passed to the action listener; it starts at -1
     * so the first bind always sets an image.
     */
    private var currentActionId = -1

    private val fileIconId = R.drawable.cloud_fax

    private var fileTransferState = FileTransferState.UNKNOWN

    private var lastClicked = 0L

    /**
     * A tap arriving less than 500 ms after the last accepted tap is dropped: a second tap at 300
     * ms is ignored, while one at 600 ms goes through.
     */
    private val actionClickListener: View.OnClickListener = View.OnClickListener { view ->
        if (SystemClock.elapsedRealtime() - lastClicked < 500) {
            return@OnClickListener
        }
        lastClicked = SystemClock.elapsedRealtime()
        item?.let {
            adapter.internalListener.onListItemActionClick(it, view, currentActionId)
        }
    }

    init {
        progressIndicator.setOnClickListener(actionClickListener)
        fileAction.isClickable = true
        fileAction.setOnClickListener(actionClickListener)
    }

    /**
     * Sets the status line from the fax state and returns an icon override. Only a failed outgoing
     * fax returns the reload icon, and it also shows the progress button at zero. Every other
     * state returns 0, meaning the caller keeps its own icon, and states with no text hide the
     * line.
     */
    private fun updateStatusText(faxMessage: FaxMessage.Payload): Int {
        var messageTextId = 0
        var iconId = 0
        when (faxMessage.fax.faxState) {
            FaxMessage.FaxState.POSTPONED -> messageTextId = R.string.fax_status_scheduled
            FaxMessage.FaxState.PROCESSING -> messageTextId = R.string.fax_status_processing
            FaxMessage.FaxState.IN_WORK -> messageTextId = R.string.fax_status_transmitting
            FaxMessage.FaxState.SENT -> messageTextId = R.string.fax_status_delivered
            FaxMessage.FaxState.FAILED -> {
                messageTextId = R.string.fax_status_failed
                if (item?.flags?.outgoing == true) {
                    iconId = R.drawable.cloud_reload
                    progressIndicator.setProgress(0f, false)
                    progressIndicator.visibility = View.VISIBLE
                }
            }
            else -> {}
        }
        val statusColor =
            if (faxMessage.fax.faxState == FaxMessage.FaxState.FAILED) R.color.fax_status_failed else R.color.fax_status_normal
        val statusText = if (messageTextId == 0) "" else itemView.resources.getString(
            messageTextId,
            Clock.formatCallTime(faxMessage.fax.startTime ?: 0)
        )
        faxStatus.text = statusText
        faxStatus.setTextColor(faxStatus.colorById(statusColor))
        faxStatus.visibility = if (messageTextId == 0) View.GONE else View.VISIBLE
        return iconId
    }

    override fun bind(item: FaxMessage, position: Int) {
        // Captured first, because recycled is cleared only at the end of this method.
        val isNewItem = recycled
        super.bind(item, position)
        val faxMessage = item.data
        if (isNewItem) {
            var primaryNumber = faxMessage.fax.number
            if (primaryNumber != null) {
                primaryNumber = primaryNumber.getAsFormattedPhone()
            }
            val fax = itemView.resources.getString(R.string.message_fax)
            faxTitle.text =
                if (primaryNumber != null) itemView.resources.getString(
                    R.string.fax_title_fmt,
                    fax,
                    primaryNumber
                ) else fax
            faxName.text = itemView.resources.getString(
                R.string.fax_filename_fmt,
                faxMessage.name,
                Formatter.formatFileSize(itemView.context, faxMessage.size)
            )
            faxStatus.text = ""
        }
        val fi = adapter.fileTransferService.statusForFileAttachment(item)
        fileTransferState = fi.state
        val iconId = when (fi.state) {
            // In the download case, updateStatusText runs before the indicator is hidden. So even
            // a failed outgoing fax ends with the indicator hidden here, while its reload icon
            // still wins over cloud_download.
            FileTransferState.PAUSED, FileTransferState.FAILED -> {
                if (fi.isUpload) {
                    showDeliveryStateAsFailed()
                    progressIndicator.visibility = View.GONE
                    R.drawable.cloud_upload
                } else {
                    updateStatusText(faxMessage).let {
                        progressIndicator.visibility = View.GONE
                        if (it != 0) it else R.drawable.cloud_download
                    }.also {
                        if (settings.allowAutoDownload(
                                item.kind,
                                faxMessage.size,
                                adapter.connectivityMonitor
                            )
                        ) {
                            // The automatic download is posted so that it runs after bind returns
                            // rather than from inside it.
                            itemView.post {
                                adapter.internalListener.onAutostartFileTransfer(
                                    item
                                )
                            }
                        }
                    }
                }
            }
            // Here the indicator is hidden before updateStatusText runs, so a failed outgoing fax
            // still shows the progress button at zero with the reload icon.
            FileTransferState.UNKNOWN, FileTransferState.DONE -> {
                progressIndicator.visibility = View.GONE
                updateStatusText(faxMessage).let { if (it != 0) it else fileIconId }
            }
            FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                // Only the status text matters in this branch; the returned icon is ignored.
                updateStatusText(faxMessage)
                // An upload that is waiting for a server response shows the loading delivery state
                // instead of progress.
                if (fi.isUpload && fi.waitingForServerResponse) {
                    progressIndicator.visibility = View.GONE
                    showDeliveryStateAsLoading()
                    fileIconId
                } else {
                    // Animates only when the indicator was already visible and this is not the
                    // first bind after recycling. Moving from 0.4 to 0.6 on the same view
                    // animates, while a freshly recycled view jumps straight to the value.
                    val animate = progressIndicator.visibility == View.VISIBLE && !isNewItem
                    progressIndicator.visibility = View.VISIBLE
                    progressIndicator.setProgress(fi.progress, animate)
                    if (fi.isUpload) {
                        hideDeliveryState()
                    }
                    R.drawable.cloud_cancel_download
                }
            }
        }
        // The image is touched only when the action changes.
        if (iconId != currentActionId) {
            currentActionId = iconId
            if (iconId != 0) {
                fileAction.setImageResource(iconId)
            } else {
                fileAction.setImageDrawable(null)
            }
        }
        recycled = false
    }

    override fun unbind(recycle: Boolean) {
        super.unbind(recycle)
        // Reset so that a recycled view cannot be swiped before its next bind reports DONE.
        fileTransferState = FileTransferState.UNKNOWN
        recycled = true
    }

    /**
     * Swiping is allowed only once the file transfer is DONE.
     */
    override fun canSwipe(): Boolean {
        return (fileTransferState==FileTransferState.DONE)
    }


}
