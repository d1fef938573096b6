/*
 * Follows the Bluetooth headset connection through a broadcast receiver. At start it also asks the
 * headset profile proxy for an already connected headset. Both paths feed handleIntent, which
 * reads the intent on the calling thread and posts the state change to the worker. The listener is
 * told only when the device type differs from the last one reported. start registers the receiver
 * on the worker, and stop unregisters it there and resets the state, so the next start reports
 * again.
 */
package ellevio.audio2.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.core.content.ContextCompat
import ellevio.singletons.Log

/**
 * Reports Bluetooth headset connection state from BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
 * and keeps the connected headset's name; read and written only on worker.
 */
class BluetoothDetector(
    private val context: Context,
    private val worker: Handler,
    private val listener: AudioDevices.Detector.Listener
) : AudioDevices.Detector {

    var deviceName: String? = null
        private set

    private var device: AudioDevices.AudioDevice? = null

    /**
     * Other actions are ignored, so only connection-state broadcasts reach handleIntent.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED) {
                handleIntent(intent)
            }
        }
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent or a missing EXTRA_STATE both count as disconnected.
        val connected = (intent?.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
            ?: BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED
        @Suppress("DEPRECATION")
        val btDevice = intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // без разрешения BLUETOOTH_CONNECT имя не читается
        val name = try { btDevice?.name } catch (e: SecurityException) { null }

        // The extras are read on the caller's thread, but deviceName and device change only on the
        // worker.
        worker.post {
            Log.d(TAG, "#handleIntent $name, connected=$connected")
            deviceName = if (connected) name else null
            val devType = if (connected) {
                AudioDevices.AudioDeviceType.BLUETOOTH.toDevice(name)
            } else {
                AudioDevices.DEVICE_NONE
            }
            // Only the type is compared. When one headset replaces another without a disconnect in
            // between, deviceName changes but the listener is not called.
            if (this.device?.type != devType.type) {
                this.device = devType
                listener.onStateChanged(devType)
            }
        }
    }

    override fun start() {
        worker.post {
            Log.d(TAG, "#start")
            // The returned sticky intent may be null. handleIntent(null) then reports DEVICE_NONE,
            // and right after start this notifies the listener because device is still null.
            val stickyIntent = ContextCompat.registerReceiver(
                context,
                broadcastReceiver,
                IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED
            )
            handleIntent(stickyIntent)
            // The proxy query catches a headset that connected before the receiver was registered.
            queryConnectedHeadset()
        }
    }

    private fun queryConnectedHeadset() {
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        adapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                // Only the first connected device is used. Without permission the
                // SecurityException yields null, which is treated as no headset.
                val connected = try { proxy.connectedDevices.firstOrNull() } catch (e: SecurityException) { null }
                // The proxy is released as soon as the list has been read.
                adapter.closeProfileProxy(profile, proxy)
                if (connected != null) {
                    // A made-up connected intent sends the result through the same path and the
                    // same type check as a real broadcast.
                    handleIntent(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                        .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, connected))
                }
            }

            override fun onServiceDisconnected(profile: Int) {}
        }, BluetoothProfile.HEADSET)
    }

    override fun stop() {
        worker.post {
            Log.d(TAG, "#stop")
            context.unregisterReceiver(broadcastReceiver)
            // device and deviceName are reset so that the next start notifies the listener again.
            device = null
            deviceName = null
        }
    }

    companion object {
        private val TAG = "audio.BluetoothDetector"
    }
}
