/*
 * Plays one audio file at a time through a MediaPlayer and reports start, stop, progress and
 * errors to an optional listener. For a file that is already loaded, start only seeks the existing
 * player. Otherwise it stops any current player and builds a new one, which prepares
 * asynchronously and begins playback in its prepared callback. While audio runs, a task on
 * uiHandler polls the position and duration every 100 ms and reports them through onSeek.
 * Position, duration and stream type outlive each player, so a rebuilt player resumes from the
 * last known position.
 */
package com.pelmebex.talker.main.details.chat.media

import android.media.AudioAttributes
import android.media.AudioManager.STREAM_MUSIC
import android.media.AudioManager.STREAM_VOICE_CALL
import android.media.MediaPlayer
import android.os.Build
import ellevio.singletons.Log
import ellevio.utils.uiHandler

class VoicePlayer {

    companion object {
        private const val TAG = "VoicePlayer"
        private const val UPDATE_TRACKBAR_PERIOD = 100L
    }

    interface Listener {
        fun onStart(positionMs: Int, totalMs: Int)
        fun onStop(positionMs: Int, totalMs: Int)
        fun onSeek(positionMs: Int, totalMs: Int)
        fun onError(error: String)
    }

    private var dataSource: String = ""
    /**
     * Last known playback position. A negative position passed to start keeps this value, and stop
     * leaves it unchanged, so only reset or an explicit position moves it back.
     */
    var dataPositionMs: Int = 0
    var dataDurationMs: Int = 0
        private set

    // AudioManager.STREAM_MUSIC = 3
    // AudioManager.STREAM_VOICE_CALL = 0
    var dataStreamType: Int = STREAM_MUSIC
        private set

    var listener: Listener? = null

    /**
     * True whenever a player object exists, including during asynchronous preparation, and not
     * only while audio is audible.
     */
    val isPlaying: Boolean get() = internalPlayer != null

    private var internalPlayer: MediaPlayer? = null

    /**
     * Rebuilt on every read from the current dataStreamType. The voice-call stream maps to
     * voice-communication speech, and any other value maps to media music.
     */
    private val audioAttributes: AudioAttributes
        get() {
            val usage: Int = if (dataStreamType == STREAM_VOICE_CALL) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
            val contentType: Int = if (dataStreamType == STREAM_VOICE_CALL) AudioAttributes.CONTENT_TYPE_SPEECH else AudioAttributes.CONTENT_TYPE_MUSIC
            return AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()
        }

    /**
     * Reschedules itself only while the player reports it is playing. It therefore ends on its own
     * after a pause or a release; completion also removes any pending run.
     */
    private val updateTrackBarTask: Runnable = Runnable {
        val player = internalPlayer
        if (player != null && player.isPlaying) {
            dataPositionMs = player.currentPosition
            dataDurationMs = player.duration
            listener?.onSeek(dataPositionMs, dataDurationMs)
            uiHandler.postDelayed(updateTrackBarTask, UPDATE_TRACKBAR_PERIOD)
        }
    }

    /**
     * Acts only when the type really changes. Clearing dataSource forces start to build a new
     * player with the new attributes, and passing -1 resumes from the kept position: for example,
     * playing at 5000 ms and switching to voice call restarts at 5000 ms.
     */
    fun changeStreamType(file: String, streamType: Int, stop: Boolean = false) {
        if (dataStreamType != streamType) {
            stop()
            dataSource = ""
            dataStreamType = streamType
            if (file.isNotEmpty() && !stop) {
                start(file, -1, dataStreamType)
            }
        }
    }

    /**
     * A positionMs of -1 keeps the stored position, and Int.MIN_VALUE for streamType keeps the
     * current stream type.
     */
    fun start(file: String, positionMs: Int, streamType: Int) {
        // If the seek throws, the player is stopped and control falls through to build a new one.
        if (internalPlayer != null && dataSource == file) {   // player stays active, seek
            if (positionMs > -1) { dataPositionMs = positionMs }
            try {
                internalPlayer?.seekTo(dataPositionMs)
                return
            } catch (ex: Throwable) {
                Log.e(TAG, "#seek exception: ${ex.message}", ex)
                stop()
            }
        } else { stop() }   // prepare for start

        // Holds the new player before it becomes internalPlayer, so the catch can release it if
        // setup throws.
        var created: MediaPlayer? = null
        try { // start
            dataSource = file
            if (streamType != Int.MIN_VALUE) { dataStreamType = streamType }
            if (positionMs > -1) { dataPositionMs = positionMs }

            // Duration is only valid once preparation finishes, so it is read inside the prepared
            // callback before the polling task starts.
            val player = MediaPlayer().also { created = it }.apply {
                isLooping = false
                setOnPreparedListener { mp ->
                    mp.seekTo(dataPositionMs)
                    mp.start()

                    // update track bar
                    dataDurationMs = mp.duration
                    listener?.onSeek(dataPositionMs, dataDurationMs)
                    uiHandler.post(updateTrackBarTask)
                }
                setOnSeekCompleteListener { mp ->
                    dataPositionMs = mp.currentPosition
                    dataDurationMs = mp.duration

                    // update track bar
                    listener?.onSeek(dataPositionMs, dataDurationMs)
                }
                setOnCompletionListener { mp ->
                    uiHandler.removeCallbacks(updateTrackBarTask)
                    dataPositionMs = mp.currentPosition
                    dataDurationMs = mp.duration
                    stop()
                }
                // Returning false makes MediaPlayer also call the completion listener, which stops
                // and releases the player.
                setOnErrorListener { _, what, extra ->
                    val error = String.format("Error(%s%s)", what, extra)
                    Log.e(TAG, "error: $file $error")
                    listener?.onError(error)
                    false
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setAudioAttributes(audioAttributes)
                } else {
                    @Suppress("DEPRECATION")
                    setAudioStreamType(dataStreamType)
                }
                setDataSource(dataSource)
                prepareAsync()
            }
            // Assigned only after prepareAsync returns, so internalPlayer stays null when setup
            // throws.
            internalPlayer = player
        } catch (ex: Throwable) {
            Log.e(TAG, "#start exception: ${ex.message}", ex)
            if (internalPlayer == null) { created?.release() }
            listener?.onError(ex.message ?: "VoicePlayer error")
        } finally {
            // Runs whether setup succeeded or threw. Duration here may be the previous value until
            // the prepared callback updates it.
            listener?.onStart(dataPositionMs, dataDurationMs)
            listener?.onSeek(dataPositionMs, dataDurationMs)
        }
    }

    /**
     * Does nothing without a player. release is attempted even when stop or reset throws, and the
     * finally block always clears the player and fires onStop.
     */
    fun stop() {
        val player = internalPlayer
        if (player != null) {
            try {
                player.stop()
                player.reset()
            } catch (ex: Throwable) {
                Log.e(TAG, "#stop exception: ${ex.message}", ex)
                listener?.onError(ex.message ?: "MediaPlayer error")
            }
            try {
                player.release()
            } catch (ex: Throwable) {
                Log.e(TAG, "#stop exception: ${ex.message}", ex)
                listener?.onError(ex.message ?: "MediaPlayer error")
            } finally {
                internalPlayer = null
                listener?.onStop(dataPositionMs, dataDurationMs)
            }
        }
    }

    /**
     * If a player existed, the listener receives onStop from stop with the old position, then
     * again with 0.
     */
    fun reset() {
        stop()
        dataPositionMs = 0
        listener?.onStop(0, dataDurationMs)
    }

}
