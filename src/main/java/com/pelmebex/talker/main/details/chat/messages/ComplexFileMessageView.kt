/*
 * Shows a chat message that carries a file attachment: an optional comment, then a block with the
 * file name, the formatted size and a transfer-progress control. The file block is inflated from a
 * view stub on the first bind, and its binding is kept in fileBinding so later binds reuse it.
 * unbind clears the text and the transfer state before handing off to the superclass.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageFileBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.FileMessage
import ellevio.utils.formatFileSizeFloat

class ComplexFileMessageView(
    binding: ChatMessageTemplateBinding,
    adapter: MessagesAdapter
) : ComplexFileBasedMessageView<FileMessage>(binding, adapter) {

    private var fileBinding: ChatMessageFileBlockBinding? = null

    override fun bindContent() {
        val message = item?.data
        bindText(message?.comment)
        bindFile()
    }

    override fun unbind(recycle: Boolean) {
        unbindText(recycle)
        unbindTransferState()
        super.unbind(recycle)
    }

    private fun getView(): ChatMessageFileBlockBinding? {
        return fileBinding ?: run {
            // The listener is registered before inflate() so that fileBinding is assigned and the
            // click handlers are wired during inflation. If the stub is already gone, fileBinding
            // stays null and bindFile returns early.
            binding.chatMessageFileBlock.viewStub?.setOnInflateListener { _, inflated ->
                fileBinding = ChatMessageFileBlockBinding.bind(inflated)
                fileBinding?.run {
                    progressIndicator.setOnClickListener(onFileActionClick)
                    fileTypeIcon.setOnClickListener(onFileActionClick)
                    fileTypeIcon.setOnLongClickListener(onListItemLongClick)
                    frame.setOnLongClickListener(onListItemLongClick)
                }
            }
            binding.chatMessageFileBlock.viewStub?.inflate()
            fileBinding
        }
    }

    private fun bindFile() {
        val message = item ?: return
        val view = getView() ?: return
        val file = message.data
        val status = adapter.fileTransferService.statusForFileAttachment(message)

        view.fileName.text = file.name
        view.fileSize.text = formatFileSizeFloat(file.size)
        // A zero size is hidden with INVISIBLE, not GONE, so the row keeps its layout space.
        view.fileSize.visibility = if (file.size == 0L) View.INVISIBLE else View.VISIBLE

        bindFileTransferState(view.progressIndicator, R.drawable.cloud_file, message, status, file.size)
    }
}
