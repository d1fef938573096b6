/*
 * Maps an AudioUseCase onto the system audio mode and two separate focus holds, one for ringing
 * and one for calls. Setting useCase is the entry point. Its setter calls setMode, setRingingFocus
 * and setCallFocus. setMode compares against the mode the system reports now. The two focus
 * setters compare against their cached Boolean flags and return early when nothing changes. The
 * flags record what this object last requested or abandoned, not what the system reports. On API
 * 26 and later the prebuilt AudioFocusRequest objects are used; below that, the deprecated
 * listener-and-stream calls are used.
 */
package ellevio.audio2

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import ellevio.singletons.Log

class AudioFocus(
    private val context: Context
) {

    private val TAG = "audio." + javaClass.simpleName

    private var ringingFocus = false
    private var callFocus = false

    /**
     * Assigning the current value again is ignored, so no mode or focus call repeats. RINGING and
     * CALL switch the mode first and request the new focus before abandoning the other one.
     * DEFAULT abandons both focus holds before returning to MODE_NORMAL.
     */
    var useCase: AudioUseCase = AudioUseCase.DEFAULT
        set(value) {
            if (field == value)
                return
            Log.d(TAG, "#useCase changed from ${field} to ${value}")
            field = value
            when (value) {
                AudioUseCase.DEFAULT -> {
                    setRingingFocus(false)
                    setCallFocus(false)
                    setMode(AudioManager.MODE_NORMAL)
                }
                AudioUseCase.RINGING -> {
                    setMode(AudioManager.MODE_RINGTONE)
                    setRingingFocus(true)
                    setCallFocus(false)
                }
                AudioUseCase.CALL -> {
                    setMode(AudioManager.MODE_IN_COMMUNICATION)
                    setCallFocus(true)
                    setRingingFocus(false)
                }
            }
        }

    /**
     * Transient and permanent loss are only logged, and every other change, including gains, is
     * ignored. Nothing is paused or abandoned here, so ringingFocus stays true after a loss.
     */
    private val ringFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                Log.d(TAG, "#setAudioFocus ${focusChange} (do nothing)")
            AudioManager.AUDIOFOCUS_LOSS ->
                Log.d(TAG, "#setAudioFocus ${focusChange} (do nothing)")
        }
    }

    /**
     * Ignores every focus change. It gives the pre-API-26 request and abandon calls one shared
     * listener instance, which abandonAudioFocus matches on.
     */
    private val callFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }

    /**
     * Null below API 26, where setRingingFocus falls back to the stream-based calls. Delayed gain
     * is accepted, so a request may come back delayed rather than granted. willPauseWhenDucked
     * true means ducking events go to the listener instead of the system lowering this app's
     * output.
     */
    private val ringFocusRequest: AudioFocusRequest? =
        if (SDK_INT >= Build.VERSION_CODES.O)
            android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
                )
                .setOnAudioFocusChangeListener(ringFocusChangeListener)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .build()
        else
            null

    /**
     * Exclusive transient gain with voice-communication usage. With willPauseWhenDucked false, the
     * system lowers this app's own output by itself when another app ducks it.
     */
    private val callFocusRequest: AudioFocusRequest? =
        if (SDK_INT >= Build.VERSION_CODES.O)
            android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .build()
                )
                .setOnAudioFocusChangeListener(callFocusChangeListener)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(false)
                .build()
        else
            null

    /**
     * Looked up from the context on each access rather than kept in a field.
     */
    private val am: AudioManager
        get() =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Used only for log text; any unlisted value is printed as its number.
     */
    private fun modeName(mode: Int): String =
        when(mode) {
            AudioManager.MODE_INVALID -> "MODE_INVALID"
            AudioManager.MODE_CURRENT -> "MODE_CURRENT"
            AudioManager.MODE_NORMAL -> "MODE_NORMAL"
            AudioManager.MODE_RINGTONE -> "MODE_RINGTONE"
            AudioManager.MODE_IN_CALL -> "MODE_IN_CALL"
            AudioManager.MODE_IN_COMMUNICATION -> "MODE_IN_COMMUNICATION"
            else -> "$mode"
        }

    /**
     * Reads the live system mode rather than a cached one, so a mode changed by someone else is
     * overwritten whenever it differs from the requested one.
     */
    private fun setMode(mode: Int) {
        if (am.mode == mode)
            return
        Log.d(TAG, "#AudioManager.mode changed from ${modeName(am.mode)} to ${modeName(mode)}")
        am.mode = mode
    }

    /**
     * The flag is set before the system call, so it records the request even when
     * requestAudioFocus returns a failed or delayed result. The result is only logged.
     */
    private fun setRingingFocus(value: Boolean) {
        if (value == ringingFocus)
            return
        ringingFocus = value
        if (value) {
            val result =
                if (SDK_INT >= Build.VERSION_CODES.O && ringFocusRequest != null)
                    am.requestAudioFocus(ringFocusRequest)
                else
                    @Suppress("deprecation")
                    am.requestAudioFocus(ringFocusChangeListener,
                        AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            Log.d(TAG, "#ringingFocus result=$result")
        } else {
            // Any abandon failure, including a thrown exception, is logged and turned into
            // AUDIOFOCUS_REQUEST_FAILED, so the useCase setter never sees an exception from here.
            val result: Int = try {
                if (SDK_INT < Build.VERSION_CODES.O)
                    @Suppress("deprecation")
                    am.abandonAudioFocus(ringFocusChangeListener)
                else
                    if (ringFocusRequest != null)
                        am.abandonAudioFocusRequest(ringFocusRequest)
                    else
                        AudioManager.AUDIOFOCUS_REQUEST_FAILED
            } catch (e: Throwable) {
                Log.e(TAG, "#ringingFocus abandonAudioFocus $e")
                AudioManager.AUDIOFOCUS_REQUEST_FAILED
            }
            Log.d(TAG, "#ringingFocus result=$result")
        }
    }

    /**
     * Same scheme as setRingingFocus, using the call request, the STREAM_VOICE_CALL stream and
     * callFocusChangeListener. The flag again changes before the system call, whatever its result.
     */
    private fun setCallFocus(value: Boolean) {
        if (value == callFocus)
            return
        callFocus = value
        if (value) {
            val result =
                if (SDK_INT >= Build.VERSION_CODES.O && callFocusRequest != null)
                    am.requestAudioFocus(callFocusRequest)
                else
                    @Suppress("deprecation")
                    am.requestAudioFocus(
                        callFocusChangeListener,
                        AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                    )
            Log.d(TAG, "#callFocus result=$result")
        } else {
            val result: Int = try {
                if (SDK_INT >= Build.VERSION_CODES.O) {
                    if (callFocusRequest != null)
                        am.abandonAudioFocusRequest(callFocusRequest)
                    else
                        AudioManager.AUDIOFOCUS_REQUEST_FAILED
                } else {
                    @Suppress("deprecation")
                    am.abandonAudioFocus(callFocusChangeListener)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "#callFocus abandonAudioFocus $e")
                AudioManager.AUDIOFOCUS_REQUEST_FAILED
            }
            Log.d(TAG, "#callFocus result=$result")
        }
    }
}
