/*
 * Shows one voice message in the chat list and plays it through the adapter's single shared
 * player. bind reads the file transfer status to pick the action icon and the progress ring. It
 * sets playbackFile only when the transfer is DONE, and updateTrackTime then draws the seek bar
 * and time. Those come from the player when this row's item is adapter.playingMessage, and from
 * the attachment duration otherwise. A click either passes the action to the adapter listener,
 * when no file is cached, or starts or toggles playback and turns on the screen lock and proximity
 * sensor. Player callbacks are attached to whichever row holds the playing message, so bind
 * reattaches them and unbind detaches them.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.media.AudioManager
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import com.pelmebex.talker.main.details.chat.media.VoicePlayer

import ellevio.audio2.sensors.ProximitySensor
import ellevio.audio2.sensors.ScreenLockSensor
import ellevio.messenger.FileTransferState
import ellevio.messenger.VoiceMessage
import ellevio.singletons.Clock
import ellevio.singletons.Metrica
import ellevio.ui.elements.CircularProgressButton
import ellevio.ui.elements.SmoothSeekBar

class VoiceMessageView(itemView: View, adapter: MessagesAdapter) : BaseMessageView<VoiceMessage>(itemView, adapter) {
    companion object {
        @JvmField
        val INCOMING_LAYOUT_ID = R.layout.view_chat_voice_message_incoming
        @JvmField
        val OUTGOING_LAYOUT_ID = R.layout.view_chat_voice_message_outgoing
        /**
         * Positions within this many ms of the end count as finished: with duration 10000 and
         * position 9800, 9800 + 300 >= 10000, so playback restarts at 0.
         */
        private const val TRACK_END_SPAN = 300
    }

    /**
     * elapsedRealtime of the last accepted click; clicks less than 500 ms after it are ignored.
     */
    private var lastClicked = 0L

    private val fileAction: ImageView = itemView.findViewById(R.id.actionIcon)
    private val progressIndicator: CircularProgressButton = itemView.findViewById(R.id.progressIndicator)

    internal val trackProgress: SmoothSeekBar = itemView.findViewById(R.id.trackProgress)
    internal val trackTime: TextView = itemView.findViewById(R.id.trackTime)
    /**
     * True only while the user drags the seek bar of a message that was playing when the drag
     * began; it mutes onStop and onSeek and blocks swiping.
     */
    internal var touchPlaying = false

    /**
     * True before the first bind and after each unbind; bind reads the old value so the progress
     * ring animates only within one continuous binding.
     */
    private var recycled = true
    /**
     * Drawable id on the action icon, -1 for none; it is also passed to onListItemActionClick as
     * the clicked action.
     */
    private var currentActionId = -1
    /**
     * Cached audio path; while empty, clicks go to the adapter listener instead of the player.
     */
    internal var playbackFile = ""

    /**
     * The image changes only when the id differs, and 0 or -1 are stored without touching the
     * image.
     */
    private fun setCurrentActionId(value: Int) {
        if (currentActionId != value) {
            if ((value != -1) && (value != 0)) {
                fileAction.setImageResource(value)
            }
            currentActionId = value
        }
    }

    /**
     * While this row's message plays, near switches the stream to STREAM_VOICE_CALL and far
     * switches back to STREAM_MUSIC. In any other state it turns off the screen lock and stops the
     * sensor itself on the next reading.
     */
    private val proximitySensorListener = ProximitySensor.Listener { isNear ->
        val player = adapter.player

        if ((adapter.playingMessage == item) && (player.isPlaying)) {
            if (isNear)
                player.changeStreamType(playbackFile, AudioManager.STREAM_VOICE_CALL)
            else
                player.changeStreamType(playbackFile, AudioManager.STREAM_MUSIC, true)
        } else {
            screenLock.enabled = false
            proximitySensor.stop()
        }
    }
    private val proximitySensor = ProximitySensor(itemView.context)
    private val screenLock = ScreenLockSensor(itemView.context)

    /**
     * Player callbacks for the row bound to the playing message; a seek animates the bar, while
     * start and stop redraw it directly.
     */
    private val playerListener = object : VoicePlayer.Listener {
        override fun onStart(positionMs: Int, totalMs: Int) {
            updateTrackTime(false)
        }

        override fun onStop(positionMs: Int, totalMs: Int) {
            // During a drag the player is stopped and restarted by the seek bar handlers, so these
            // events must not reset the UI.
            if (!touchPlaying) {
                screenLock.enabled = false
                updateTrackTime(false)
            }
        }

        override fun onSeek(positionMs: Int, totalMs: Int) {
            if (!touchPlaying) {
                updateTrackTime(true)
            }
        }

        override fun onError(error: String) {
        }
    }

    /**
     * Swiping is blocked while this row's message is actively playing or being dragged.
     */
    override fun canSwipe(): Boolean = (adapter.playingMessage != item || !adapter.player.isPlaying) && !touchPlaying

    private val actionClickListener = View.OnClickListener { view ->
        if (SystemClock.elapsedRealtime() - lastClicked >= 500) {
            lastClicked = SystemClock.elapsedRealtime()

            // Without an item, clicks do nothing.
            item?.let {
                if (playbackFile.isEmpty()) {
                    adapter.internalListener.onListItemActionClick(it, view, currentActionId)
                } else {
                    val player = adapter.player

                    if (adapter.playingMessage == it) { // switch play/pause
                        if (player.isPlaying) {
                            player.stop()

                            Metrica.reportEvent(Metrica.Events.VOICE_PAUSE)

                            screenLock.enabled = false
                            proximitySensor.stop()
                        } else {
                            // Resume from the stored position unless it lies within TRACK_END_SPAN
                            // of the end.
                            val startMs = if (player.dataPositionMs + TRACK_END_SPAN < player.dataDurationMs)
                                player.dataPositionMs
                            else
                                0

                            player.start(playbackFile, startMs, AudioManager.STREAM_MUSIC)

                            Metrica.reportEvent(Metrica.Events.VOICE_PLAY)

                            screenLock.enabled = true
                            proximitySensor.start(proximitySensorListener)
                        }
                    } else { // start from scratch
                        // Making this message the playing one before reset and listener assignment
                        // moves the shared player and its callbacks to this row.
                        adapter.playingMessage = it

                        if (player.isPlaying) {
                            // Reports a pause for the message that was playing before it is
                            // replaced.
                            Metrica.reportEvent(Metrica.Events.VOICE_PAUSE)
                        }

                        player.reset()
                        player.listener = playerListener
                        player.start(playbackFile, 0, AudioManager.STREAM_MUSIC)

                        Metrica.reportEvent(Metrica.Events.VOICE_PLAY)

                        screenLock.enabled = true
                        proximitySensor.start(proximitySensorListener)
                    }
                }
            }
        }
    }

    init {
        progressIndicator.setOnClickListener(actionClickListener)

        fileAction.isClickable = true
        fileAction.setOnClickListener(actionClickListener)

        trackProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags on the playing row act: while playing, the player restarts at
                // the new position, otherwise only the position is stored for the next start.
                if ((adapter.playingMessage == item) && fromUser) {
                    trackTime.text = Clock.formatDurationMinutes(progress.toLong())

                    if (adapter.player.isPlaying) {
                        adapter.player.start(playbackFile, progress, Int.MIN_VALUE)
                    } else {
                        adapter.player.dataPositionMs = progress
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (adapter.playingMessage != item) {
                    return
                }

                // Remember whether audio was running, stop it for the drag, and apply the current
                // thumb position at once.
                touchPlaying = adapter.player.isPlaying
                adapter.player.stop()
                onProgressChanged(trackProgress, trackProgress.progress, true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (adapter.playingMessage != item) {
                    return
                }

                val player = adapter.player

                if (touchPlaying) {
                    // Resume from the dragged position only if the drag interrupted playback.
                    player.start(playbackFile, player.dataPositionMs, Int.MIN_VALUE)
                }

                touchPlaying = false
            }
        })

        // Keeps drags on the seek bar from swiping the row.
        swipe?.setExcludeView(trackProgress)

        fileAction.setOnLongClickListener { v ->
            item?.let {
                return@setOnLongClickListener adapter.internalListener.onListItemLongClick(it, v)
            }

            // No item means the long click is not consumed.
            false
        }
    }

    override fun bind(item: VoiceMessage, position: Int) {
        // Read before super.bind, because the field is cleared only at the end of this method.
        val wasRecycled = recycled

        super.bind(item, position)

        val att = item.data

        if (adapter.playingMessage == item) {
            // A reused row may now hold the playing message, so it takes over the player
            // callbacks.
            adapter.player.listener = playerListener
        }

        val status = adapter.fileTransferService.statusForFileAttachment(item)

        when (status.state) {
            FileTransferState.PAUSED, FileTransferState.FAILED -> {
                progressIndicator.visibility = View.GONE
                setCurrentActionId(R.drawable.voice_message_reload)

                // A failed upload shows a failed delivery state, while a download is restarted
                // through post, outside the current bind pass.
                if (status.isUpload) {
                    showDeliveryStateAsFailed()
                } else {
                    itemView.post { adapter.internalListener.onAutostartFileTransfer(item) }
                }
            }

            FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                // An upload waiting only for the server's answer hides the ring and shows loading
                // instead.
                if (status.isUpload && status.waitingForServerResponse) {
                    progressIndicator.visibility = View.GONE
                    setCurrentActionId(R.drawable.voice_message_cancel)
                    showDeliveryStateAsLoading()
                } else {
                    // Animate only when the ring was already visible in this same binding, so
                    // reused rows jump straight to the value.
                    val animate = ((progressIndicator.visibility == View.VISIBLE) && !wasRecycled)

                    progressIndicator.visibility = View.VISIBLE
                    progressIndicator.setProgress(status.progress, animate)
                    setCurrentActionId(R.drawable.voice_message_cancel)

                    if (status.isUpload) {
                        hideDeliveryState()
                    }
                }
            }

            FileTransferState.UNKNOWN, FileTransferState.DONE -> {
                setCurrentActionId(R.drawable.voice_message_play)
                progressIndicator.visibility = View.GONE
            }
        }

        // Attachment duration as a default maximum; updateTrackTime replaces it with the player
        // duration for the playing row.
        trackProgress.max = att.duration.toInt()

        when (status.state) {
            // UNKNOWN leaves playbackFile as it was; DONE with no cached path yields an empty,
            // unplayable file.
            FileTransferState.UNKNOWN -> {
            }
            FileTransferState.DONE -> {
                playbackFile = status.cachedPathName ?: ""
            }
            else -> {
                playbackFile = ""
            }
        }

        updateTrackTime(false)

        recycled = false
    }

    override fun unbind(recycle: Boolean) {
        // Player callbacks and sensors are released only if this row held the playing message;
        // playback itself is not stopped here.
        if (adapter.playingMessage == item) {
            adapter.player.listener = null
            screenLock.enabled = false
            proximitySensor.stop()
        }

        playbackFile = ""
        super.unbind(recycle)
        recycled = true
    }

    private fun updateTrackTime(animated: Boolean) {
        val player = adapter.player
        val item = item ?: return
        val att = item.data
        var time = 0

        if (adapter.playingMessage == item) { // we're playing this file
            // Near the end, time stays 0: stopped at 9800 of 10000, the label shows the full
            // duration and the bar sits at 0.
            if (player.dataPositionMs + TRACK_END_SPAN < player.dataDurationMs) {
                time = player.dataPositionMs
            }

            trackTime.text = Clock.formatDurationMinutes(if (player.isPlaying || (time != 0)) {
                time.toLong()
            } else {
                att.duration
            })

            // Enables the bar and shows a thumb matching the message direction only when switching
            // from the idle state.
            if (!trackProgress.isEnabled) {
                trackProgress.isEnabled = true

                trackProgress.thumb = ContextCompat.getDrawable(itemView.context, if (item.flags.outgoing) {
                    R.drawable.progress_thumb_outgoing
                } else {
                    R.drawable.progress_thumb_incoming
                })
            }

            trackProgress.max = player.dataDurationMs

            if (animated) {
                trackProgress.animateProgressTo(time)
            } else {
                trackProgress.progress = time
            }

            // The icon follows the player state, pause while playing and play otherwise.
            setCurrentActionId(if (player.isPlaying) {
                R.drawable.voice_message_pause
            } else {
                R.drawable.voice_message_play
            })
        } else { // we're not
            trackTime.text = Clock.formatDurationMinutes(att.duration)

            // The idle row gets a disabled bar with an invisible thumb.
            if (trackProgress.isEnabled) {
                trackProgress.isEnabled = false
                trackProgress.thumb = ContextCompat.getDrawable(itemView.context, R.drawable.progress_thumb_invisible)
            }

            trackProgress.progress = 0

            // The play icon is set only when a file is cached, so reload or cancel icons from bind
            // remain during a transfer.
            if (playbackFile.isNotEmpty()) {
                setCurrentActionId(R.drawable.voice_message_play)
            }
        }
    }
}
