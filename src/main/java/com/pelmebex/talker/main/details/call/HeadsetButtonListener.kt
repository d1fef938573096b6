/*
 * Turns headset and media buttons into actions on the current call: answering a ringing incoming
 * call, ending a connected or connecting one, or toggling mute. Presses arrive two ways: through a
 * MediaSessionCompat that start creates and stop releases, whose callback sends play, pause and
 * stop to onAnswerOrDrop, and through onKeyDown, which a caller feeds raw key events. Both routes
 * go through doAction, which drops presses that come too close together, so a quick double press
 * cannot answer and then immediately end the call. Session setup and teardown are posted to
 * uiHandler, and start always queues a teardown of any previous session first.
 */
package com.pelmebex.talker.main.details.call

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Parcelable
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.content.ContextCompat

import com.pelmebex.talker.CallService

import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.Call
import ellevio.messenger.CallStates
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.nameTag
import ellevio.utils.uiHandler
import ellevio.utils.withActions

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

private const val TAG = "HeadsetButtonListener"
/**
 * Minimum gap, in Clock.system() units, that must pass since the previous press for a new press to
 * act.
 */
private const val MULTICLICK_TIMEOUT = 300L


object HeadsetButtonListener {

    /**
     * Non-null only between a start whose posted block has run and the next stop.
     */
    private var mediaSession: MediaSessionCompat? = null

    private val mediaButtonCallback = object : MediaSessionCompat.Callback() {

        override fun onPlay() {
            Log.d(TAG, "#onPlay")
            onAnswerOrDrop()
        }

        override fun onStop() {
            Log.d(TAG, "#onStop")
            onAnswerOrDrop()
        }

        override fun onPause() {
            Log.d(TAG, "#onPause")
            onAnswerOrDrop()
        }

        // The key event is only logged; the base implementation then turns it into onPlay, onPause
        // or onStop according to the actions enabled in the playback state set in start.
        override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
            val event = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                mediaButtonEvent?.extras?.getParcelable<Parcelable>(Intent.EXTRA_KEY_EVENT)
            } else {
                mediaButtonEvent?.extras?.getParcelable(
                    Intent.EXTRA_KEY_EVENT,
                    KeyEvent::class.java
                )
            } as KeyEvent?
            Log.d(TAG, "#onMediaButtonEvent ${event}")
            return super.onMediaButtonEvent(mediaButtonEvent)
        }
    }
    private val internalBroadcastReceiver: HeadsetMediaButtonBroadcastReceiver =
        HeadsetMediaButtonBroadcastReceiver()

    fun start(ctx: Context) {
        // stop posts its teardown to the same handler ahead of this block, so an earlier session
        // and receiver are released before the new ones are created.
        stop(ctx)
        uiHandler.post {
            Log.d(TAG, "#start")
            try {
                val intentFilter = IntentFilter().withActions(
                    Intent.ACTION_VOICE_COMMAND, Intent.ACTION_CALL_BUTTON
                )
                // A registration failure is only logged, and the media session is still set up.
                ContextCompat.registerReceiver(ctx, internalBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED)
            } catch (e: Throwable) {
                Log.e(this::class.nameTag, e)
            }

            mediaSession = MediaSessionCompat(
                ctx, TAG, ComponentName(ctx, HeadsetMediaButtonBroadcastReceiver::class.java), null
            ).apply {
                setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS)
                setCallback(mediaButtonCallback)
                setPlaybackToLocal(AudioManager.STREAM_VOICE_CALL)
                // A paused state with play and play-pause enabled lets a single headset press
                // arrive as onPlay, which still ends up in onAnswerOrDrop.
                setPlaybackState(
                    PlaybackStateCompat.Builder()
                        .setActions(
                            PlaybackStateCompat.ACTION_PAUSE.toLong()
                                or PlaybackStateCompat.ACTION_PLAY.toLong()
                                or PlaybackStateCompat.ACTION_STOP.toLong()
                                or PlaybackStateCompat.ACTION_PLAY_PAUSE.toLong()
                        )
                        .setState(
                            PlaybackStateCompat.STATE_PAUSED,
                            0L,
                            1f
                        )
                        .build()
                )
                isActive = true // activate is AFTER setPlaybackState
            }
        }
    }

    fun stop(ctx: Context) {
        uiHandler.post {
            mediaSession
                .apply {
                    // With no session the whole block is skipped, including unregistering the
                    // receiver.
                    if (this == null) return@post // else fun on non-null session

                    Log.d(TAG, "#stop")
                    isActive = false
                    release()
                    this@HeadsetButtonListener.mediaSession = null
                    try {
                        ctx.unregisterReceiver(internalBroadcastReceiver)
                    } catch (e: Throwable) {
                        Log.e(this@HeadsetButtonListener::class.nameTag, e)
                    }


                }
        }
    }

    /**
     * Acts only on ACTION_UP, so a press is handled once, on release; returns true when the key
     * was consumed and false for any other key or action.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (event.action == KeyEvent.ACTION_UP) {
            when (keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STOP -> {
                    onAnswerOrDrop()
                    true
                }

                KeyEvent.KEYCODE_MUTE -> {
                    onMute()
                    true
                }

                KeyEvent.KEYCODE_CALL,
                KeyEvent.KEYCODE_ENDCALL -> {
                    onAnswerOrDrop()
                    true
                }

                else -> false
            }
        } else {
            false
        }
    }

    private var lastAction: String = ""
    private var lastActionTS: Long = Clock.system()

    /**
     * lastActionTS is updated on every press, whether it acted or not, so presses keep being
     * ignored while each follows the previous by at most MULTICLICK_TIMEOUT: presses at 0, 200 and
     * 450 run only the first, since the gaps of 200 and 250 are not above 300, and a press at 800
     * runs again.
     */
    private fun doAction(action: String, call: Call, onAction: (Call) -> Unit) {
        val now = Clock.system()
        if (now - lastActionTS > MULTICLICK_TIMEOUT) {
            lastAction = action
            Log.d(TAG, "#doAction $action ${call.callId}")
            onAction(call)
        } else {
            Log.d(TAG, "#doAction ignored $action ${call.callId}")
        }
        lastActionTS = now
    }

    private fun onAnswerOrDrop() {

        val activeCalls: ActiveCallStorage = Injekt.get()

        val call: Call = activeCalls.current ?: return

        // With no current call nothing happens; a ringing incoming call is checked first and
        // answered, connected and connecting calls are ended, and any other state does nothing.
        when {
            call.isRingingIncoming() -> doAction("answer", call) {
                CallService.answer(it.callId)
            }

            call.status.state == CallStates.CONNECTED -> doAction("endCall", call) {
                CallService.endCall(it.callId)
            }

            call.isCallConnecting() -> doAction("endCall", call) {
                CallService.endCall(it.callId)
            }
        }
    }

    private fun onMute() {

        val activeCalls: ActiveCallStorage = Injekt.get()

        val call: Call? = activeCalls.current

        // Mute toggles from the call's current isMuted value and applies only to a connected call;
        // in other states the press is dropped here, though onKeyDown still reports it as
        // consumed.
        if (call != null && call.status.state == CallStates.CONNECTED) {
            doAction("mute", call) {
                CallService.mute(it.callId, !it.isMuted)
            }
        }
    }
}
