/*
 * Renders a fax message: a title built from the fax number, a line with the file name and
 * formatted size, a status line taken from the fax state, and a progress button. The button's icon
 * and visibility follow the file-transfer state reported by the adapter's transfer service. The
 * fax block is inflated lazily from a view stub on the first bind. Binding runs bindContent, then
 * bindFax, then bindFaxTransferState, which calls updateStatusText in every case except a paused
 * or failed upload. The chosen icon is cached in the inherited fileActionId, which
 * onFileActionClick passes to the adapter. unbind resets the text and the transfer state so a
 * reused view starts fresh.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.text.format.Formatter
import android.view.View
import androidx.core.view.isVisible
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageFaxBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferState
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.ui.elements.CircularProgressButton
import ellevio.utils.colorById
import ellevio.utils.getAsFormattedPhone

class ComplexFaxMessageView(
    binding: ChatMessageTemplateBinding,
    adapter: MessagesAdapter
) : ComplexFileBasedMessageView<FaxMessage>(binding, adapter) {

    /**
     * Null until the first inflation and kept afterwards, so the stub is inflated and the
     * listeners are attached only once.
     */
    private var faxBinding: ChatMessageFaxBlockBinding? = null

    override fun bindContent() {
        item?.data?.comment.also { text ->
            bindText(text)
        }
        bindFax()
    }

    override fun unbind(recycle: Boolean) {
        unbindText(recycle)
        unbindTransferState()
        super.unbind(recycle)
    }

    private fun getView(): ChatMessageFaxBlockBinding? {
        if (faxBinding == null) {
            // Registered before inflate() because the listener runs during inflation, so
            // faxBinding is already set by the return below.
            binding.chatMessageFaxBlock.viewStub?.setOnInflateListener { _, inflated ->
                faxBinding = ChatMessageFaxBlockBinding.bind(inflated)
                faxBinding?.progressIndicator?.setOnClickListener(onFileActionClick)
                faxBinding?.fileTypeIcon?.setOnClickListener(onFileActionClick)
                faxBinding?.frame?.setOnLongClickListener(onListItemLongClick)
            }
            // If the stub proxy no longer holds a stub, nothing is inflated and null comes back,
            // and bindFax then draws nothing.
            binding.chatMessageFaxBlock.viewStub?.inflate()
            return faxBinding
        }
        return faxBinding
    }

    /**
     * Sets the status line from the fax state and returns an extra action icon id, or 0. Only an
     * outgoing FAILED fax returns a non-zero icon (cloud_reload), and it also shows the progress
     * button at zero progress. If the block is not inflated, the method returns 0 without touching
     * the UI.
     */
    private fun updateStatusText(message: FaxMessage.Payload): Int {
        val binding = faxBinding ?: return 0

        var statusResId = 0
        var actionResId = 0

        when (message.fax.faxState) {
            FaxMessage.FaxState.POSTPONED ->
                statusResId = R.string.fax_status_scheduled
            FaxMessage.FaxState.PROCESSING ->
                statusResId = R.string.fax_status_processing
            FaxMessage.FaxState.IN_WORK ->
                statusResId = R.string.fax_status_transmitting
            FaxMessage.FaxState.SENT ->
                statusResId = R.string.fax_status_delivered
            FaxMessage.FaxState.FAILED -> {
                item?.flags?.let {
                    if (it.outgoing) {
                        binding.progressIndicator.setProgress(0f, false)
                        binding.progressIndicator.visibility = View.VISIBLE
                        actionResId = R.drawable.cloud_reload
                    }
                }
                statusResId = R.string.fax_status_failed
            }
            else -> {}
        }

        // Only FAILED uses the failure color; every other state gets the normal color, including
        // states with no status text.
        val faxStatusColor = if (message.fax.faxState == FaxMessage.FaxState.FAILED) {
            R.color.fax_status_failed
        } else {
            R.color.fax_status_normal
        }

        // Each status string is formatted with the fax start time, and a missing start time is
        // passed as 0L. States outside the when branches leave statusResId at 0, which gives
        // empty, hidden text.
        binding.faxStatus.text =
            if (statusResId == 0) ""
            else itemView.resources.getString(
                statusResId,
                Clock.formatCallTime(message.fax.startTime ?: 0L)
            )

        binding.faxStatus.setTextColor(binding.faxStatus.colorById(faxStatusColor))
        binding.faxStatus.isVisible = statusResId != 0

        return actionResId
    }

    private fun bindFax() {
        item?.let { message ->
            getView()?.let { view ->
                val faxMessage = message.data
                var fileStatus: FileTransferInfo = adapter.fileTransferService.statusForFileAttachment(message)

                val formattedNumber = message.data.fax.number?.getAsFormattedPhone()
                val faxTypeDefault = itemView.resources.getString(R.string.message_fax)

                // With no fax number the title is just the generic fax label; otherwise
                // fax_title_fmt combines the label with the formatted number.
                view.faxTitle.text = if (formattedNumber != null) {
                    itemView.resources.getString(
                        R.string.fax_title_fmt,
                        faxTypeDefault,
                        formattedNumber
                    )
                } else {
                    faxTypeDefault
                }

                itemView.resources.getString(
                    R.string.fax_filename_fmt,
                    faxMessage.name,
                    Formatter.formatFileSize(itemView.context, faxMessage.size)
                ).also {
                    view.faxName.text = it
                }

                // Cleared first because a paused or failed upload never reaches updateStatusText,
                // so without this a reused view would keep the previous message's status.
                view.faxStatus.text = ""

                bindFaxTransferState(
                    view.progressIndicator,
                    R.drawable.cloud_fax,
                    message,
                    fileStatus,
                    faxMessage.size
                )
            }
        }
    }

    /**
     * Follows the same pattern as the inherited bindFileTransferState but folds in the fax status.
     * In the unknown, done and failed-download cases, a non-zero icon from updateStatusText
     * replaces the default. Example: an outgoing fax in FaxState.FAILED with transfer DONE shows
     * cloud_reload instead of cloud_fax.
     */
    private fun bindFaxTransferState(
        fileAction: CircularProgressButton,
        fileIconId: Int,
        message: FaxMessage,
        fileStatus: FileTransferInfo,
        originalContentSize: Long
    ) {
        val faxMessage = message.data
        // Captured before recycled is cleared at the end, so the first bind after unbind never
        // animates the progress.
        val wasRecycled = recycled
        var fileActionId = fileIconId
        fileTransferState = fileStatus.state

        when (fileStatus.state) {
            FileTransferState.UNKNOWN -> {
                // The button is hidden before updateStatusText runs so that the outgoing-failed
                // case inside it can show it again; in the reverse order the button would stay
                // hidden.
                fileAction.visibility = View.GONE
                val statusIconId = updateStatusText(faxMessage)
                if (statusIconId != 0) {
                    fileActionId = statusIconId
                }
            }
            FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                updateStatusText(faxMessage)
                // While an upload waits for the server, the button is hidden and only the delivery
                // indicator shows loading.
                if (fileStatus.isUpload && fileStatus.waitingForServerResponse) {
                    fileAction.visibility = View.GONE
                    setDeliveryState(DeliveryState.LOADING)
                } else {
                    // Progress animates only if the button was already showing for this binding.
                    // After unbind, recycled is true and the progress jumps straight to its value.
                    val wasVisible = fileAction.visibility == View.VISIBLE && !wasRecycled
                    fileAction.visibility = View.VISIBLE
                    fileAction.setProgress(fileStatus.progress, wasVisible)
                    if (fileStatus.isUpload) {
                        setDeliveryState(DeliveryState.NONE)
                    }
                    fileActionId = R.drawable.cloud_cancel_download
                }
            }
            FileTransferState.PAUSED, FileTransferState.FAILED -> {
                if (fileStatus.isUpload) {
                    setDeliveryState(DeliveryState.FAILED)
                    fileAction.visibility = View.GONE
                    fileActionId = R.drawable.cloud_upload
                } else {
                    fileAction.visibility = View.GONE
                    val statusIconId = updateStatusText(faxMessage)
                    fileActionId =
                        if (statusIconId != 0) statusIconId else R.drawable.cloud_download
                    // Downloads the settings allow for this kind, size and connectivity are
                    // started automatically. The call is posted so it runs after this bind
                    // returns.
                    if (settings.allowAutoDownload(
                            message.kind,
                            originalContentSize,
                            adapter.connectivityMonitor
                        )
                    ) {
                        itemView.post {
                            adapter.internalListener.onAutostartFileTransfer(message)
                        }
                    }
                }
            }
            FileTransferState.DONE -> {
                fileAction.visibility = View.GONE
                val statusIconId = updateStatusText(faxMessage)
                fileActionId =
                    if (statusIconId != 0) statusIconId else fileActionId
            }
        }

        // The image is replaced only when the icon changes. The cached field starts at -1, so the
        // first bind always sets an image, and an id of 0 clears it.
        if (fileActionId != this.fileActionId) {
            this.fileActionId = fileActionId
            if (this.fileActionId != 0) {
                fileAction.setImageResource(this.fileActionId)
            } else {
                fileAction.setImageDrawable(null)
            }
        }

        recycled = false
    }
}
