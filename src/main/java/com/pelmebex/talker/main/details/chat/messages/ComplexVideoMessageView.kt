/*
 * Shows a video attachment inside a chat message row: bindContent binds the optional comment text
 * and then the video block, and unbind releases the text, the media preview and the transfer state
 * before calling the base class. The video block sits in a view stub. getView inflates it once and
 * caches the result in videoBinding, wiring the click handlers and the timestamp layout in the
 * inflate listener. bindImage then fills in the duration or processing progress, the play button
 * and the preview from the attachment's transfer status.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import androidx.core.view.updatePadding
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageMediaTimestampIncomingBlockBinding
import com.pelmebex.talker.databinding.ChatMessageMediaTimestampOutgoingBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.databinding.ChatMessageVideoBlockBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import kotlin.math.roundToInt
import ellevio.messenger.FileTransferState
import ellevio.messenger.VideoMessage
import ellevio.singletons.Clock

class ComplexVideoMessageView(
	binding: ChatMessageTemplateBinding,
	adapter: MessagesAdapter
) : ComplexMediaMessageView<VideoMessage>(binding, adapter) {

	/**
	 * Null until the stub is inflated. Once it is set, getView returns it without touching the
	 * stub again.
	 */
	private var videoBinding: ChatMessageVideoBlockBinding? = null

	override fun bindContent() {
		val data = item?.data
		val commentPayload = data?.comment

		bindText(commentPayload)
		bindImage()
	}

	override fun unbind(recycle: Boolean) {
		unbindText(recycle)
		unbindMediaPreview(recycle)
		unbindTransferState()
		super.unbind(recycle)
	}

	private fun getView(): ChatMessageVideoBlockBinding? {
		if (videoBinding == null) {
			// ViewStub calls this listener from inside inflate() below, so videoBinding is already
			// set when the nested timestamp stub is looked up afterwards.
			binding.chatMessageVideoBlock.viewStub?.setOnInflateListener { _, v ->
				videoBinding = ChatMessageVideoBlockBinding.bind(v)
				videoBinding?.let {
					// The timestamp layout follows the message direction and is applied at once by
					// executePendingBindings, so the timestamp stub inflated below uses it.
					it.mediaTimestampLayout = if (outgoing) {
						R.layout.chat_message_media_timestamp_outgoing_block
					} else {
						R.layout.chat_message_media_timestamp_incoming_block
					}
					it.executePendingBindings()
					// Adds top spacing only when the message also carries a reply or forward
					// block.
					if (hasReply || hasForward) {
						it.root.updatePadding(
							top = it.root.resources.getDimensionPixelOffset(R.dimen.msg_block_vertical_spacing)
						)
					}
					it.root.setOnClickListener(onListItemClick)
					it.preview.setOnClickListener(onListItemClick)
					it.playBtn.setOnClickListener(onListItemClick)
					it.preview.setOnLongClickListener(onListItemLongClick)
					it.playBtn.setOnLongClickListener(onListItemLongClick)
					it.fileAction.setOnClickListener(onFileActionClick)
				}
			}
			binding.chatMessageVideoBlock.viewStub?.inflate()
			// When the timestamp is not drawn in the bubble, it is overlaid on the video block.
			// Its binding is stored in the field that matches the direction.
			if (!hasBubbleTimestamp) {
				videoBinding?.chatMessageMediaTimestampBlock?.viewStub?.inflate()?.let { view ->
					if (outgoing) {
						timestampMediaOutgoingBinding =
							ChatMessageMediaTimestampOutgoingBlockBinding.bind(view)
					} else {
						timestampMediaIncomingBinding =
							ChatMessageMediaTimestampIncomingBlockBinding.bind(view)
					}
				}
			}
		}
		return videoBinding
	}

	private fun bindImage() {
		item?.let {
			val binding = getView() ?: return
			val data = it.data!!
			val status = adapter.fileTransferService.statusForFileAttachment(it)
			// While a queued file is still being prepared, the duration slot shows a percentage
			// instead. For example, progress 0.427 gives 43.
			if (status.state == FileTransferState.QUEUED && status.preparing) {
				binding.videoDuration.text = itemView.resources.getString(R.string.chat_media_processing, (status.progress * 100).roundToInt())
			} else {
				binding.videoDuration.text = Clock.formatDurationMinutes(data.duration)
			}
			// Play is offered only once the transfer state is DONE.
			binding.playBtn.visibility = if (status.state == FileTransferState.DONE) {
				View.VISIBLE
			} else {
				View.GONE
			}
			bindMediaPreview(binding.preview, it)
			bindMediaTransferState(binding.fileAction, 0, it, status, data.size, false)
		}
	}

}
