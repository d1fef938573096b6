/*
 * Keeps the voice helper's track time in step with player events, and stays out of the way while a
 * trackbar drag has touchPlaying set.
 */
package com.pelmebex.talker.main.details.chat.messages

import com.pelmebex.talker.main.details.chat.media.VoicePlayer

class LongTextMessageActivityVoiceHelperPlayerListener(
        val voiceHelper: LongTextMessageActivity.VoiceHelper
) : VoicePlayer.Listener {
    /**
     * Errors from the player are ignored here.
     */
    override fun onError(error: String) {}

    override fun onStart(positionMs: Int, totalMs: Int) {
        voiceHelper.updateTrackTime(false)
    }

    override fun onStop(positionMs: Int, totalMs: Int) {
        // The trackbar listener stops the player when a drag begins; skipping this case keeps that
        // stop from turning off the screen lock or changing the time shown during the drag.
        if (!voiceHelper.touchPlaying) {
            voiceHelper.screenLock.enabled = false

            voiceHelper.updateTrackTime(false)
        }
    }

    override fun onSeek(positionMs: Int, totalMs: Int) {
        // During a drag, the trackbar listener writes the time itself.
        if (!voiceHelper.touchPlaying) {
            voiceHelper.updateTrackTime(true)
        }
    }
}
