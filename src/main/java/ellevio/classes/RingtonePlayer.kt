/*
 * Plays one looping ringtone at a time through a single shared MediaPlayer held in internalPlayer.
 * start replaces any current player and prepares the new one asynchronously. Playback begins once
 * preparation finishes, unless stop or an error has cleared the field by then.
 */
package ellevio.classes

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import ellevio.singletons.Log

object RingtonePlayer {
    private const val TAG = "RingtonePlayer"
    private var internalPlayer: MediaPlayer? = null

    /**
     * True while a player is held, including while it is still preparing, not only while sound is
     * playing.
     */
    val isPlaying
        get() = internalPlayer != null

    fun start(appContext: Context, uri: String) {
        if (isPlaying) {
            stop()
        }
        try {
            Log.d(TAG, "#start $uri")
            internalPlayer = MediaPlayer().apply {
                // Set inside apply so that if a later setup step throws, the catch block below can
                // still release this player.
                internalPlayer = this
                isLooping = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                else setAudioStreamType(AudioManager.STREAM_RING)

                setDataSource(appContext, Uri.parse(uri))

                // Skips starting if stop() cleared the field before preparation finished.
                setOnPreparedListener {
                    if (internalPlayer != null) {
                        try {
                            it.start()
                            Log.d(TAG, "#start started")
                        } catch (e: Throwable) {
                            Log.e(TAG, "#start is not started", e)
                        }
                    }
                }

                // On an error the player releases itself and is forgotten; returning false marks
                // the error as not handled.
                setOnErrorListener { mp, what, extra ->
                    mp.release()
                    internalPlayer = null
                    Log.e(TAG, String.format("Error(%s %s)", what, extra))

                    false
                }

                prepareAsync()
            }
        } catch (e: Throwable) {
            internalPlayer?.release()
            internalPlayer = null
            Log.e(TAG, "#start ${e.message}", e)
        }
    }

    fun stop() {
        // Clears the field before releasing, so isPlaying turns false at once and a pending
        // prepared callback finds no player; MediaPlayer.stop is called only while playing, and
        // release always runs.
        val player = internalPlayer ?: return
        internalPlayer = null

        try {
            Log.d(TAG, "#stop isPlaying: ${player.isPlaying}")
            if (player.isPlaying) player.stop()
            player.release()
        } catch (e: Throwable) {
            Log.e(TAG, "#stop  ${e.message}", e)
        }
    }
}
