/*
 * Shows an image message: an optional comment, then an image preview block with a file-action
 * control that reflects the transfer state. The preview block is inflated once from a view stub.
 * During inflation it picks the incoming or outgoing timestamp layout. If the bubble shows no
 * timestamp of its own, the nested timestamp stub is then inflated and its binding stored.
 * bindImage passes the preview and the transfer status to inherited helpers, and unbind releases
 * text, preview and transfer state before the superclass.
 */
package com.pelmebex.talker.main.details.chat.messages

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageImageBlockBinding
import com.pelmebex.talker.databinding.ChatMessageMediaTimestampIncomingBlockBinding
import com.pelmebex.talker.databinding.ChatMessageMediaTimestampOutgoingBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.ImageMessage
import ellevio.singletons.PreviewBuilder

class ComplexImageMessageView(
    binding: ChatMessageTemplateBinding,
    adapter: MessagesAdapter
) : ComplexMediaMessageView<ImageMessage>(binding, adapter) {

    private var imageBinding: ChatMessageImageBlockBinding? = null

    override fun bindContent() {
        val message = item?.data
        bindText(message?.comment)
        bindImage()
    }

    override fun unbind(recycle: Boolean) {
        unbindText(recycle)
        unbindMediaPreview(recycle)
        unbindTransferState()
        super.unbind(recycle)
    }

    private fun getView(): ChatMessageImageBlockBinding? {
        return imageBinding ?: run {
            binding.chatMessageImageBlock.viewStub?.setOnInflateListener { _, inflated ->
                imageBinding = ChatMessageImageBlockBinding.bind(inflated).apply {
                    setMediaTimestampLayout(
                        if (outgoing) R.layout.chat_message_media_timestamp_outgoing_block
                        else R.layout.chat_message_media_timestamp_incoming_block
                    )
                    // Forces the data-binding variable set just above to apply now rather than on
                    // a later frame, so it takes effect before the nested stub is inflated below.
                    executePendingBindings()
                    // With a reply or forward present, only the top padding is replaced by the
                    // block spacing dimension. The other three sides keep their values.
                    if (hasReply || hasForward) {
                        root.setPadding(
                            root.paddingLeft,
                            root.resources.getDimensionPixelOffset(R.dimen.msg_block_vertical_spacing),
                            root.paddingRight,
                            root.paddingBottom
                        )
                    }
                    root.setOnClickListener(onListItemClick)
                    preview.setOnClickListener(onListItemClick)
                    preview.setOnLongClickListener(onListItemLongClick)
                    fileAction.setOnClickListener(onFileActionClick)
                }
            }

            binding.chatMessageImageBlock.viewStub?.inflate()

            // The outgoing or incoming binding is filled to match the layout chosen during
            // inflation. If the nested stub was already inflated, viewStub is null and neither
            // binding is set here.
            if (!hasBubbleTimestamp) {
                imageBinding?.chatMessageMediaTimestampBlock?.viewStub?.run {
                    inflate()?.let {
                        if (outgoing) {
                            timestampMediaOutgoingBinding = ChatMessageMediaTimestampOutgoingBlockBinding.bind(it)
                        } else {
                            timestampMediaIncomingBinding = ChatMessageMediaTimestampIncomingBlockBinding.bind(it)
                        }
                    }
                }
            }

            imageBinding
        }
    }

    private fun bindImage() {
        val message = item ?: return
        val view = getView() ?: return
        val image = message.data
        val status = adapter.fileTransferService.statusForFileAttachment(message)
        // The size check for whether a preview is worth showing depends on the message kind. Its
        // result goes to bindMediaTransferState together with the status and size.
        val isMeaningless = PreviewBuilder.isPreviewMeaningless(message.kind, image.size)

        bindMediaPreview(view.preview, message)
        bindMediaTransferState(view.fileAction, 0, message, status, image.size, isMeaningless)
    }
}
