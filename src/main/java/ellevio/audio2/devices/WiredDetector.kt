/*
 * Tracks whether a wired headset is plugged in by listening for headset-plug broadcasts and
 * telling the listener about either a wired-headset device or the no-device value. start registers
 * the receiver on the worker handler and sends the sticky intent it returns through the same
 * handling as later broadcasts, so the current state is reported right away. Every device update
 * is posted to the worker handler, which orders it with start and stop. stop unregisters the
 * receiver and forgets the remembered device.
 */
package ellevio.audio2.devices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.core.content.ContextCompat
import ellevio.singletons.Log

class WiredDetector(
    private val context: Context,
    private val worker: Handler,
    private val listener: AudioDevices.Detector.Listener
) : AudioDevices.Detector {

    /**
     * Last reported device; null before the first report and after stop.
     */
    private var device: AudioDevices.AudioDevice? = null

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_HEADSET_PLUG) {
                handleIntent(intent)
            }
        }
    }

    private fun handleIntent(intent: Intent?) {
        // A missing intent or extra reads as 0, and only state 1 counts as connected, so a null
        // sticky intent is treated as unplugged.
        val connected = (intent?.getIntExtra(EXTRA_STATE, 0) ?: 0) == 1
        val mic = (intent?.getIntExtra(EXTRA_MIC, 0) ?: 0) == 1
        // The name and mic values are only logged.
        val name = intent?.getStringExtra(EXTRA_NAME) ?: "headset"

        // When start calls this from its own worker block, the update is posted again and runs
        // after that block finishes.
        worker.post {
            Log.d(TAG, "#handleIntent $name[mic=$mic], connected=$connected")

            val devType = if (connected) {
                AudioDevices.AudioDeviceType.WIRED_HEADSET.toDevice(null)
            } else {
                AudioDevices.DEVICE_NONE
            }

            // notify only when the device type actually changes
            if (this.device?.type != devType.type) {
                Log.d(TAG, "#handleIntent device changed to $devType")
                this.device = devType
                listener.onStateChanged(devType)
            }
        }
    }

    override fun start() {
        worker.post {
            Log.d(TAG, "#start")
            val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            // Returns the current sticky headset intent, or null if none has been broadcast yet.
            val stickyIntent = ContextCompat.registerReceiver(
                context,
                broadcastReceiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED
            )
            handleIntent(stickyIntent)
        }
    }

    override fun stop() {
        worker.post {
            Log.d(TAG, "#stop")
            // start must have registered the receiver first, because unregistering a receiver that
            // is not registered throws IllegalArgumentException.
            context.unregisterReceiver(broadcastReceiver)
            // Reset so the sticky intent on the next start is reported even if the headset state
            // is the same.
            device = null
        }
    }

    companion object {
        private val TAG = "audio.WiredDetector"
        private const val EXTRA_STATE = "state"
        private const val EXTRA_MIC = "microphone"
        private const val EXTRA_NAME = "name"
    }
}
