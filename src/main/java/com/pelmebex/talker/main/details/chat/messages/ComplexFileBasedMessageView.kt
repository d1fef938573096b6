/*
 * Base for message views that carry a file. It provides shared click handlers, a swipe rule and
 * two routines that map a FileTransferInfo onto a CircularProgressButton and the delivery
 * indicator. Subclasses call bindMediaTransferState or bindFileTransferState while binding and
 * unbindTransferState on unbind, and three protected fields link these calls. fileTransferState
 * drives canSwipe. fileActionId remembers the icon shown, so unchanged binds skip setting it and
 * onFileActionClick can tell the adapter which action was tapped. recycled suppresses progress
 * animation on the first bind after unbind.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock
import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferState
import ellevio.settings
import ellevio.ui.elements.CircularProgressButton
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.ONCE_CLICK_TIMEOUT

abstract class ComplexFileBasedMessageView<T : FileBasedMessage>(
    binding: ChatMessageTemplateBinding,
    adapter: MessagesAdapter
) : ComplexMessageView<T>(binding, adapter) {

    /**
     * Shared by both click listeners, so a tap on the item and a tap on the file action debounce
     * each other.
     */
    private var lastClicked = 0L

    protected var fileTransferState = FileTransferState.UNKNOWN
    /**
     * -1 matches no icon id, so the first bind always sets the image, even when the chosen id is
     * 0.
     */
    protected var fileActionId = -1
    /**
     * Starts true so the very first progress update is applied without animation.
     */
    protected var recycled = true

    protected val onListItemClick = View.OnClickListener { view ->
        if (SystemClock.elapsedRealtime() - lastClicked >= ONCE_CLICK_TIMEOUT) {
            lastClicked = SystemClock.elapsedRealtime()
            item?.let {
                adapter.internalListener.onListItemClick(it, view)
            }
        }
    }

    protected val onListItemLongClick = View.OnLongClickListener { view ->
        item?.let {
            adapter.internalListener.onListItemLongClick(it, view)
        } ?: false
    }

    /**
     * Swiping is allowed only once the transfer is DONE; unbindTransferState resets the state to
     * UNKNOWN, so an unbound view cannot be swiped.
     */
    override fun canSwipe(): Boolean {
        return fileTransferState == FileTransferState.DONE
    }

    protected val onFileActionClick = View.OnClickListener { view ->
        if (SystemClock.elapsedRealtime() - lastClicked >= ONCE_CLICK_SHORT_TIMEOUT) {
            lastClicked = SystemClock.elapsedRealtime()
            item?.let {
                adapter.internalListener.onListItemActionClick(it, view, fileActionId)
            }
        }
    }

    /**
     * Called from unbind so the next bind starts from UNKNOWN and does not animate the progress.
     */
    protected fun unbindTransferState() {
        fileTransferState = FileTransferState.UNKNOWN
        recycled = true
    }

    /**
     * Media variant. Both unknown and done show the reload icon, and a preparing transfer shows a
     * fixed progress of 0.01f instead of the reported value. A paused or failed download keeps the
     * button visible at zero, and with useOriginalAsPreview it restarts regardless of the
     * settings.
     */
    protected fun bindMediaTransferState(
        progress: CircularProgressButton,
        fileIconId: Int,
        item: FileBasedMessage,
        status: FileTransferInfo,
        fileSize: Long,
        useOriginalAsPreview: Boolean
    ) {
        val wasRecycled = recycled
        var fileActionId = fileIconId
        fileTransferState = status.state

        when (status.state) {
            FileTransferState.UNKNOWN -> {
                progress.visibility = View.GONE
                fileActionId = R.drawable.cloud_media_reload
            }
            FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                // Unlike bindFileTransferState, waiting for the server here only hides the button,
                // and an active upload shows LOADING rather than NONE.
                if (status.isUpload && status.waitingForServerResponse) {
                    progress.visibility = View.GONE
                } else {
                    // Example: unbind sets recycled to true, so the next IN_PROGRESS bind gets
                    // wasVisible false and the progress jumps. A later bind on the same view, with
                    // the button still visible, animates.
                    val wasVisible = progress.visibility == View.VISIBLE && !wasRecycled
                    val animate = if (status.preparing) 0.01f else status.progress
                    progress.visibility = View.VISIBLE
                    progress.setProgress(animate, wasVisible)
                    if (status.isUpload) {
                        setDeliveryState(ComplexMessageView.DeliveryState.LOADING)
                    }
                    fileActionId = R.drawable.cloud_media_cancel_download
                }
            }
            FileTransferState.PAUSED, FileTransferState.FAILED -> {
                if (status.isUpload) {
                    setDeliveryState(ComplexMessageView.DeliveryState.FAILED)
                    progress.visibility = View.GONE
                } else {
                    progress.visibility = View.VISIBLE
                    progress.setProgress(0f, false)
                    if (useOriginalAsPreview ||
                        settings.allowAutoDownload(
                            item.kind,
                            fileSize,
                            adapter.connectivityMonitor
                        )
                    ) {
                        // Posted so the listener runs after this bind returns.
                        itemView.post {
                            adapter.internalListener.onAutostartFileTransfer(item)
                        }
                    }
                    fileActionId = R.drawable.cloud_media_download
                }
            }
            FileTransferState.DONE -> {
                progress.visibility = View.GONE
                fileActionId = R.drawable.cloud_media_reload
            }
        }

        // Skips redundant image updates; an id of 0 clears the image.
        if (fileActionId != this.fileActionId) {
            this.fileActionId = fileActionId
            if (fileActionId != 0) {
                progress.setImageResource(fileActionId)
            } else {
                progress.setImageDrawable(null)
            }
        }
        recycled = false
    }

    /**
     * Generic-file variant. Unknown and done hide the button and keep fileIconId as the cached
     * icon. Uploads map to the cancel or upload icon with LOADING, NONE or FAILED delivery states,
     * and downloads map to the cancel or download icon.
     */
    protected fun bindFileTransferState(
        progress: CircularProgressButton,
        fileIconId: Int,
        item: FileBasedMessage,
        status: FileTransferInfo,
        fileSize: Long
    ) {
        val wasRecycled = recycled
        var fileActionId = fileIconId
        fileTransferState = status.state

        when (status.state) {
            FileTransferState.UNKNOWN, FileTransferState.DONE -> {
                progress.visibility = View.GONE
            }
            FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                if (status.isUpload && status.waitingForServerResponse) {
                    progress.visibility = View.GONE
                    setDeliveryState(ComplexMessageView.DeliveryState.LOADING)
                } else {
                    val wasVisible = progress.visibility == View.VISIBLE && !wasRecycled
                    progress.visibility = View.VISIBLE
                    progress.setProgress(status.progress, wasVisible)
                    if (status.isUpload) {
                        setDeliveryState(ComplexMessageView.DeliveryState.NONE)
                    }
                    fileActionId = R.drawable.cloud_cancel_download
                }
            }
            FileTransferState.PAUSED, FileTransferState.FAILED -> {
                if (status.isUpload) {
                    setDeliveryState(ComplexMessageView.DeliveryState.FAILED)
                    progress.visibility = View.GONE
                    fileActionId = R.drawable.cloud_upload
                } else {
                    progress.visibility = View.GONE
                    // A paused or failed download hides the button and is restarted automatically
                    // only when the settings allow it for this kind and size on the current
                    // connectivity.
                    if (settings.allowAutoDownload(
                            item.kind,
                            fileSize,
                            adapter.connectivityMonitor
                        )
                    ) {
                        itemView.post {
                            adapter.internalListener.onAutostartFileTransfer(item)
                        }
                    }
                    fileActionId = R.drawable.cloud_download
                }
            }
        }

        if (fileActionId != this.fileActionId) {
            this.fileActionId = fileActionId
            if (fileActionId != 0) {
                progress.setImageResource(fileActionId)
            } else {
                progress.setImageDrawable(null)
            }
        }
        recycled = false
    }
}
