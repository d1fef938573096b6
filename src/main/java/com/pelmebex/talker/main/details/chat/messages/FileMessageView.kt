/*
 * Displays a generic file message with its name, its size and a single action button whose icon
 * follows the file transfer status reported by the adapter's service. It uses the same bind cycle
 * as the fax view: static text is set only on the first bind after recycling, and the chosen icon
 * id is kept and passed to the action listener. Swiping is allowed only after the transfer is
 * DONE.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import ellevio.settings
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferState
import ellevio.ui.elements.CircularProgressButton
import ellevio.utils.formatFileSizeFloat

class FileMessageView(itemView: View, adapter: MessagesAdapter) :
    BaseMessageView<FileBasedMessage>(
        itemView, adapter
    ) {

    companion object {
        const val INCOMING_LAYOUT_ID = R.layout.view_chat_file_message_incoming
        const val OUTGOING_LAYOUT_ID = R.layout.view_chat_file_message_outgoing

        private val fileIconId = R.drawable.cloud_file
    }

    private val fileAction: ImageView = itemView.findViewById(R.id.file_type_icon)
    private val fileName: TextView = itemView.findViewById(R.id.file_name)
    private val fileSize: TextView = itemView.findViewById(R.id.file_size)

    private val progressIndicator: CircularProgressButton =
        itemView.findViewById(R.id.progress_indicator)

    /**
     * Set by creation and by unbind, and cleared at the end of bind; it decides whether the name
     * and size are rewritten.
     */
    private var recycled = true

    private var currentActionId = -1

    private var fileTransferState = FileTransferState.UNKNOWN

    private var lastClicked = 0L

    /**
     * Taps within 500 ms of the last accepted tap are ignored.
     */
    private val actionClickListener: View.OnClickListener = View.OnClickListener { view ->
        if (SystemClock.elapsedRealtime() - lastClicked < 500) {
            return@OnClickListener
        }
        lastClicked = SystemClock.elapsedRealtime()
        item?.let { adapter.internalListener.onListItemActionClick(it, view, currentActionId) }
    }

    init {
        progressIndicator.setOnClickListener(actionClickListener)
        fileAction.isClickable = true
        fileAction.setOnClickListener(actionClickListener)
    }

    override fun bind(item: FileBasedMessage, position: Int) {
        val isNewItem = recycled
        super.bind(item, position)
        val fileMessage = item.data
        if (isNewItem) {
            fileName.text = fileMessage.name
            fileSize.text = formatFileSizeFloat(fileMessage.size)
            // A zero or negative size keeps its space in the layout but hides the text.
            fileSize.visibility = if (fileMessage.size > 0) View.VISIBLE else View.INVISIBLE
        }
        val fi = adapter.fileTransferService.statusForFileAttachment(item)
        fileTransferState = fi.state
        val iconId = when (fi.state) {
            // A paused or failed upload is shown as a failed delivery with an upload action. A
            // paused or failed download may be restarted automatically, posted to run after bind,
            // when settings allow it for this kind, size and connectivity.
            FileTransferState.PAUSED, FileTransferState.FAILED -> {
                if(fi.isUpload) {
                    showDeliveryStateAsFailed()
                    progressIndicator.visibility = View.GONE
                    R.drawable.cloud_upload
                } else {
                    progressIndicator.visibility = View.GONE
                    if (settings.allowAutoDownload(item.kind, fileMessage.size, adapter.connectivityMonitor)) {
                        itemView.post { adapter.internalListener.onAutostartFileTransfer(item) }
                    }
                    R.drawable.cloud_download
                }
            }
            FileTransferState.UNKNOWN, FileTransferState.DONE -> {
                progressIndicator.visibility = View.GONE
                fileIconId
            }
            FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                if(fi.isUpload && fi.waitingForServerResponse) {
                    progressIndicator.visibility = View.GONE
                    showDeliveryStateAsLoading()
                    fileIconId
                } else {
                    // Progress animates only between binds of the same item while the indicator is
                    // already showing; after recycling it jumps straight to the value.
                    val animate = progressIndicator.visibility == View.VISIBLE && !isNewItem
                    progressIndicator.visibility = View.VISIBLE
                    progressIndicator.setProgress(fi.progress, animate)
                    if(fi.isUpload) {
                        hideDeliveryState()
                    }
                    R.drawable.cloud_cancel_download
                }
            }
        }
        // currentActionId starts at -1, so the first bind always sets the icon, and later binds
        // skip icons that have not changed.
        if (iconId != currentActionId) {
            currentActionId = iconId
            fileAction.setImageResource(iconId)
        }
        recycled = false
    }

    override fun unbind(recycle: Boolean) {
        super.unbind(recycle)
        // Cleared so that canSwipe stays false until the next bind.
        fileTransferState = FileTransferState.UNKNOWN
        recycled = true
    }

    override fun canSwipe(): Boolean {
        return (fileTransferState==FileTransferState.DONE)
    }


}
