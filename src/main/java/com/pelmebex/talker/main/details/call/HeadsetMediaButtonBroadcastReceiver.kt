/*
 * Receives headset media-button broadcasts and reads the KeyEvent from the intent extras in the
 * way the running Android version supports. Key-up events go to HeadsetButtonListener.onKeyDown,
 * posted through uiHandler. Broadcasts with any other action are only logged.
 */
package com.pelmebex.talker.main.details.call

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import androidx.media.session.MediaButtonReceiver
import ellevio.singletons.Log
import ellevio.utils.uiHandler

class HeadsetMediaButtonBroadcastReceiver : MediaButtonReceiver() {
    /**
     * Forwards media button key-up events to [HeadsetButtonListener] on the UI thread.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_MEDIA_BUTTON) {
            val event: KeyEvent? =
                intent?.extras?.let {
                    // The typed getParcelable overload exists only from API 33 (Tiramisu), so
                    // older releases must use the deprecated untyped call.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        @Suppress("DEPRECATION")
                        it.getParcelable(Intent.EXTRA_KEY_EVENT)
                    } else {
                        it.getParcelable(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                    }
                }
            Log.d(
                "HeadsetButtonListener",
                "#HeadsetMediaButtonBroadcastReceiver.onReceive $event"
            )
            // Key-down is ignored, so one press and release of a headset button makes exactly one
            // call.
            if (event?.action == KeyEvent.ACTION_UP) {
                val keyCode = event.keyCode
                uiHandler.post { HeadsetButtonListener.onKeyDown(keyCode, event) }
            }
        } else {
            Log.d(
                "HeadsetButtonListener",
                "#HeadsetMediaButtonBroadcastReceiver.onReceive $intent"
            )
        }
    }
}
