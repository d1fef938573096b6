/*
 * Lets the user scrub a voice message with a SeekBar, acting only when the helper's playing
 * message is this activity's message. At drag start, touchPlaying records whether playback was on,
 * and the player is stopped. Each user move shows the new time and either restarts playback there
 * or stores it as dataPositionMs. On release, playback resumes from the stored position if it was
 * on before.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.widget.SeekBar
import ellevio.singletons.Clock

class LongTextMessageActivityVoiceHelperTrackbarListener(
        val voiceHelper: LongTextMessageActivity.VoiceHelper,
        val activity: LongTextMessageActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Another message's player state must not be touched by this bar.
        if (voiceHelper.playingMessage != activity.message) {
            return
        }

        voiceHelper.touchPlaying = voiceHelper.player.isPlaying
        voiceHelper.player.stop()
        // Applies the position under the finger at once; a null seekBar falls back to position 0.
        onProgressChanged(seekBar, seekBar?.progress ?: 0, true)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set by code rather than by the user is skipped, so redrawing the bar never
        // moves or restarts the player.
        if ((voiceHelper.playingMessage != activity.message) || !fromUser) {
            return
        }

        // The progress value is in milliseconds, the same unit stored in dataPositionMs below.
        voiceHelper.voiceBlock.trackTime.setText(Clock.formatDurationMinutes(progress.toLong()))
        if (voiceHelper.player.isPlaying) {
            voiceHelper.player.start(voiceHelper.playbackFile, progress, Int.MIN_VALUE)
        } else {
            // While dragging, the player is stopped, so the position is only stored for the
            // release to use.
            voiceHelper.player.dataPositionMs = progress
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (voiceHelper.playingMessage != activity.message) {
            return
        }

        // Resumes only if playback was running when the drag began.
        if (voiceHelper.touchPlaying) {
            voiceHelper.player.start(voiceHelper.playbackFile, voiceHelper.player.dataPositionMs, Int.MIN_VALUE)
        }
        // Cleared after every drag, so the player listener's stop and seek handlers update the
        // time again.
        voiceHelper.touchPlaying = false
    }
}
