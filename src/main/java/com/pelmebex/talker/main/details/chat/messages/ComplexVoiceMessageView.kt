/*
 * Renders a voice message row with an action icon, a seek bar and a track time, and drives the
 * player that is shared through the adapter. Only the row whose item equals adapter.playingMessage
 * controls the player; every other row shows the full duration and a disabled track. Tapping the
 * action starts, pauses or switches playback and turns on the screen lock and proximity sensors.
 * Player callbacks and seek-bar drags both lead to updateTrackTime, which derives the time,
 * progress and icon from the player's state. bindVoice sets playbackFile only for a DONE transfer;
 * until then, a tap is passed on to the adapter's listener.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock
import android.view.View
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.databinding.ChatMessageVoiceBlockBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import com.pelmebex.talker.main.details.chat.media.VoicePlayer
import ellevio.audio2.sensors.ProximitySensor
import ellevio.audio2.sensors.ScreenLockSensor
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferState
import ellevio.messenger.VoiceMessage
import ellevio.singletons.Clock
import ellevio.singletons.Metrica
import ellevio.ui.elements.CircularProgressButton

class ComplexVoiceMessageView(
	binding: ChatMessageTemplateBinding,
	adapter: MessagesAdapter
) : ComplexFileBasedMessageView<VoiceMessage>(binding, adapter) {

	var voiceBinding: ChatMessageVoiceBlockBinding? = null
	/**
	 * True while a seek drag interrupted running playback. While it is set, stop and seek
	 * callbacks leave the UI alone and swiping is blocked, and playback resumes when the drag
	 * ends.
	 */
	var touchPlaying = false
	/**
	 * elapsedRealtime of the last accepted tap, used for the 500 ms debounce.
	 */
	private var lastClicked = 0L

	private val proximitySensor = ProximitySensor(itemView.context)
	private val screenLock = ScreenLockSensor(itemView.context)

	/**
	 * Drawable resource currently shown on the action icon. It doubles as the action id sent to
	 * the adapter listener while no file is playable, and it stays -1 until first set.
	 */
	private var currentActionId = -1

	private fun setCurrentActionId(value: Int) {
		// Skips redundant image updates and ignores -1 and 0.
		if (currentActionId != value && value != -1 && value != 0) {
			currentActionId = value
			voiceBinding?.actionIcon?.setImageResource(value)
		}
	}

	private val trackbarListener = object : SeekBar.OnSeekBarChangeListener {

		override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
			// Acts only on user drags in the row that owns the player, so progress set from code
			// returns here.
			if (adapter.playingMessage != item || !fromUser) return
			voiceBinding?.trackTime?.text = Clock.formatDurationMinutes(progress.toLong())
			// While playing, playback restarts at the dragged position; otherwise the position is
			// only stored for the next start.
			if (adapter.player.isPlaying) {
				adapter.player.start(playbackFile, progress, Int.MIN_VALUE)
			} else {
				adapter.player.dataPositionMs = progress
			}
		}

		override fun onStartTrackingTouch(seekBar: SeekBar?) {
			if (adapter.playingMessage != item) return
			// Playback is stopped for the drag. The progress call below stores the current
			// position in dataPositionMs, which onStopTrackingTouch resumes from if playback had
			// been running.
			touchPlaying = adapter.player.isPlaying
			adapter.player.stop()
			onProgressChanged(seekBar, seekBar?.progress ?: 0, true)
		}

		override fun onStopTrackingTouch(seekBar: SeekBar?) {
			if (adapter.playingMessage != item) return
			adapter.player.apply {
				if (touchPlaying) {
					start(playbackFile, dataPositionMs, Int.MIN_VALUE)
				}
			}
			touchPlaying = false
		}

	}

	private val proximitySensorListener = ProximitySensor.Listener { near ->
		if (adapter.playingMessage == item && adapter.player.isPlaying) {
			if (near) {
				adapter.player.changeStreamType(playbackFile, 0)
			} else {
				adapter.player.changeStreamType(playbackFile, 3, true)
			}
		} else {
			screenLock.enabled = false
			proximitySensor.stop()
		}
	}

	private val playerListener = object : VoicePlayer.Listener {

		override fun onStart(positionMs: Int, totalMs: Int) {
			updateTrackTime(false)
		}

		override fun onStop(positionMs: Int, totalMs: Int) {
			// A stop issued by onStartTrackingTouch during a drag keeps the screen lock on and
			// leaves the track time unchanged.
			if (touchPlaying == false) {
				screenLock.enabled = false
				updateTrackTime(false)
			}
		}

		override fun onSeek(positionMs: Int, totalMs: Int) {
			if (!touchPlaying) {
				updateTrackTime(true)
			}
		}

		override fun onError(error: String) {}

	}

	private val actionClickListener = View.OnClickListener { view ->
		if (SystemClock.elapsedRealtime() - lastClicked < 500)
			return@OnClickListener
		lastClicked = SystemClock.elapsedRealtime()
		item?.let { msg ->
			if (playbackFile.isEmpty()) {
				adapter.internalListener.onListItemActionClick(msg, view, currentActionId)
				return@let
			}

			val player = adapter.player
			if (adapter.playingMessage == msg) {
				if (player.isPlaying) {
					player.stop()
					Metrica.reportEvent(Metrica.Events.VOICE_PAUSE)
					screenLock.enabled = false
					proximitySensor.stop()
				} else {
					// Playback resumes from the stored position unless it is within TRACK_END_SPAN
					// of the end. For example, 9800 of 10000 ms gives 10100, which is not below
					// 10000, so playback restarts at 0.
					val pos = if (player.dataPositionMs + TRACK_END_SPAN < player.dataDurationMs) {
						player.dataPositionMs
					} else {
						0
					}
					player.start(playbackFile, pos, 3)
					Metrica.reportEvent(Metrica.Events.VOICE_PLAY)
					screenLock.enabled = true
					proximitySensor.start(proximitySensorListener)
				}
			} else {
				// Taking over from another message: this row becomes the owner, resets the player,
				// attaches its own listener and starts from 0.
				adapter.playingMessage = msg
				if (player.isPlaying) {
					Metrica.reportEvent(Metrica.Events.VOICE_PAUSE)
				}
				player.reset()
				player.listener = playerListener
				player.start(playbackFile, 0, 3)
				Metrica.reportEvent(Metrica.Events.VOICE_PLAY)
				screenLock.enabled = true
				proximitySensor.start(proximitySensorListener)
			}
		}
	}

	override fun bindContent() {
		val data = item?.data
		val commentPayload = data?.comment
		bindText(commentPayload)
		bindVoice()
	}

	override fun unbind(recycle: Boolean) {
		// Only the owning row detaches the listener and sensors; the player is not stopped here.
		if (adapter.playingMessage == item) {
			adapter.player.listener = null
			screenLock.enabled = false
			proximitySensor.stop()
		}
		// Cleared so that a recycled row cannot play the previous message's file.
		playbackFile = ""
		unbindText(recycle)
		unbindTransferState()
		super.unbind(recycle)
	}

	override fun canSwipe(): Boolean =
		(adapter.playingMessage != item || !adapter.player.isPlaying) && !touchPlaying

	private fun updateTrackTime(animated: Boolean) {
		val binding = this.voiceBinding ?: return
		val msg = this.item ?: return
		val data = msg.data!!

		val player = adapter.player
		if (adapter.playingMessage == msg) {
			// Uses the same end-of-track rule as a tap. A stopped player at 0 shows the message's
			// full duration instead of 0:00.
			val voiceTime = if (player.dataPositionMs + TRACK_END_SPAN < player.dataDurationMs) {
				player.dataPositionMs
			} else 0
			binding.trackTime.text = Clock.formatDurationMinutes(
				if (!player.isPlaying && voiceTime == 0) data.duration else voiceTime.toLong()
			)
			// The seek bar is enabled and given a direction-specific thumb only when the row gains
			// ownership. The other branch reverses this once.
			if (!binding.trackProgress.isEnabled) {
				binding.trackProgress.isEnabled = true
				binding.trackProgress.thumb = ContextCompat.getDrawable(
					itemView.context,
					if (msg.flags.outgoing) R.drawable.progress_thumb_outgoing else R.drawable.progress_thumb_incoming
				)
			}
			// Replaces the max set from data.duration in bindVoice with the player's own duration.
			binding.trackProgress.max = player.dataDurationMs
			if (animated) {
				binding.trackProgress.animateProgressTo(voiceTime)
			} else {
				binding.trackProgress.progress = voiceTime
			}
			setCurrentActionId(if (player.isPlaying) R.drawable.voice_message_pause else R.drawable.voice_message_play)
		} else {
			binding.trackTime.text = Clock.formatDurationMinutes(data.duration)
			if (binding.trackProgress.isEnabled) {
				binding.trackProgress.isEnabled = false
				binding.trackProgress.thumb = ContextCompat.getDrawable(
					itemView.context, R.drawable.progress_thumb_invisible
				)
			}
			binding.trackProgress.progress = 0
			setCurrentActionId(R.drawable.voice_message_play)
		}
	}

	private fun getView(): ChatMessageVoiceBlockBinding? {
		if (voiceBinding == null) {
			binding.chatMessageVoiceBlock.viewStub?.setOnInflateListener { _, v ->
				voiceBinding = ChatMessageVoiceBlockBinding.bind(v)
				voiceBinding?.let {
					it.progressIndicator.setOnClickListener(actionClickListener)
					it.actionIcon.setOnClickListener(actionClickListener)
					it.actionIcon.setOnLongClickListener(onListItemLongClick)
					it.trackProgress.setOnSeekBarChangeListener(trackbarListener)
					it.root.setOnLongClickListener(onListItemLongClick)
					binding.swipeLayout.setExcludeView(it.trackProgress)
				}
			}
			binding.chatMessageVoiceBlock.viewStub?.inflate()
		}
		return voiceBinding
	}

	private var playbackFile = ""

	private fun bindVoice() {
		item?.let {
			val binding = getView() ?: return
			val data = it.data!!
			val status = adapter.fileTransferService.statusForFileAttachment(it)
			// Fixes the bubble width to msg_geo_fixed_width plus the bubble's horizontal padding.
			val width = binding.root.resources.getDimensionPixelSize(R.dimen.msg_geo_fixed_width)
			val bubble = this.binding.bubble
			bubble.updateLayoutParams {
				this.width = width + bubble.paddingStart + bubble.paddingEnd
			}
			// Reattaches the listener when a recycled row is bound again to the message that is
			// playing.
			if (adapter.playingMessage == it) {
				adapter.player.listener = playerListener
			}
			binding.trackProgress.max = data.duration.toInt()
			when (status.state) {
				// UNKNOWN keeps whatever path playbackFile already holds.
				FileTransferState.UNKNOWN -> {}
				FileTransferState.DONE -> playbackFile = status.cachedPathName ?: ""
				else -> playbackFile = ""
			}
			updateTrackTime(false)
			bindVoiceTransferState(binding.progressIndicator, it, status)
		}
	}

	private fun bindVoiceTransferState(progress: CircularProgressButton, item: VoiceMessage,
									   status: FileTransferInfo) {
		// Freshly recycled rows jump straight to the progress value; the flag is cleared at the
		// end so later updates animate.
		val noAnimation = recycled
		when (status.state) {
			FileTransferState.UNKNOWN, FileTransferState.DONE -> {
				setCurrentActionId(R.drawable.voice_message_play)
				progress.visibility = View.GONE
			}
			FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
				// An upload that is only waiting for the server hides the ring and shows a loading
				// delivery state.
				if (status.isUpload && status.waitingForServerResponse) {
					progress.visibility = View.GONE
					setCurrentActionId(R.drawable.voice_message_cancel)
					setDeliveryState(DeliveryState.LOADING)
				} else {
					// Animates only if the ring was already visible, so the first display jumps
					// straight to the value.
					val animate = progress.visibility == View.VISIBLE && !noAnimation
					progress.visibility = View.VISIBLE
					progress.setProgress(status.progress, animate)
					setCurrentActionId(R.drawable.voice_message_cancel)
					if (status.isUpload) {
						setDeliveryState(DeliveryState.NONE)
					}
				}
			}
			FileTransferState.PAUSED, FileTransferState.FAILED -> {
				progress.visibility = View.GONE
				setCurrentActionId(R.drawable.voice_message_reload)
				if (status.isUpload) {
					setDeliveryState(DeliveryState.FAILED)
				} else {
					// A paused or failed download is restarted automatically, posted so that it
					// runs after the current bind.
					itemView.post { adapter.internalListener.onAutostartFileTransfer(item) }
				}
			}
		}
		recycled = false
	}

	companion object {
		/**
		 * Margin before the end within which a position counts as finished, which sends the next
		 * start back to 0.
		 */
		const val TRACK_END_SPAN = 300 // ms
	}

}
