/*
 * Chooses and switches the Android communication output route with AudioManager. The first
 * activate saves the speakerphone and SCO flags, registers the device callback and starts the
 * wired and Bluetooth detectors. It then sets the flags for the requested device type and reports
 * the resulting active device. Deactivate restores the saved flags and stops all monitoring.
 * Detector events refresh the device list on the worker thread 500 ms later. The active device is
 * inferred from the outputs present plus the speakerphone and SCO flags.
 */
package ellevio.audio2.devices

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import ellevio.singletons.Log
import ellevio.utils.getNameTag

class Api24AudioDevicesImpl(
    context: Context,
    worker: Handler,
    listener: AudioDevices.Listener
) : BaseAudioDevicesImpl(context, worker, listener) {

    private val detectorListener: AudioDevices.Detector.Listener =
        AudioDevices.Detector.Listener {
            worker.postDelayed({ updateDeviceList() }, 500)
        }

    private val wired =
        WiredDetector(context, worker, detectorListener)
    private val btHeadset =
        BluetoothDetector(context, worker, detectorListener)

    private var lastActive: AudioDevices.AudioDevice? = null

    private data class State(
        val isSpeakerphoneOn: Boolean,
        val isBluetoothScoOn: Boolean
    )

    /**
     * This is non-null only between the first activate and deactivate. It holds the flags to
     * restore, and it also marks that the callback and detectors are registered.
     */
    private var savedState: State? = null

    override fun updateDeviceList() {
        worker.post {
            val available = this.available
            Log.d(TAG, "#updateDeviceList $available")
            listener.onDeviceListChanged(available)
            // Active-device changes are reported only after activate has set lastActive. After
            // deactivate it is null, so refreshes report just the list.
            if (lastActive != null) {
                val active = active
                if (lastActive!!.type != active.type) {
                    lastActive = active
                    listener.onActiveDeviceChanged(active)
                }
            }
        }
    }

    override fun deactivate() {
        if (savedState != null) {
            Log.d(TAG, "#deactivate")
            am.unregisterAudioDeviceCallback(devicesListener)
            btHeadset.stop()
            wired.stop()
            savedState?.let {
                am.isSpeakerphoneOn = it.isSpeakerphoneOn
                setScoConnected(it.isBluetoothScoOn)
            }
            savedState = null
        }
        // The listener gets the current route even when nothing was saved.
        lastActive = null
        listener.onActiveDeviceChanged(active)
    }

    private fun setScoConnected(connected: Boolean) {
        try {
            if (connected) {
                am.isBluetoothScoOn = true
                am.startBluetoothSco()
            } else {
                // The SCO flag is cleared only if it is set, but stopBluetoothSco runs either way.
                // Any throwable is logged and swallowed, so the caller still applies the
                // speakerphone setting.
                if (am.isBluetoothScoOn) {
                    am.isBluetoothScoOn = false
                }
                am.stopBluetoothSco()
            }
        } catch (t: Throwable) {
            Log.e(this::class.getNameTag(), t)
        }
    }

    override fun activate(device: AudioDevices.AudioDevice) {
        Log.d(TAG, "#activate $device")
        if (savedState == null) {
            savedState = State(am.isSpeakerphoneOn, am.isBluetoothScoOn)
            Log.d(
                TAG,
                "#activate ${savedState?.isSpeakerphoneOn}, ${savedState?.isBluetoothScoOn}"
            )
            am.registerAudioDeviceCallback(devicesListener, worker)
            wired.start()
            btHeadset.start()
        }

        val active: AudioDevices.AudioDevice = active

        // For example, requesting SPEAKER while speakerphone is already on returns here without
        // touching AudioManager. It reports only if the type differs from the last one reported.
        if (active.type == device.type) {
            if (lastActive != null && lastActive!!.type != active.type) {
                lastActive = active
                listener.onActiveDeviceChanged(lastActive!!)
            }
            return
        } else {
            lastActive = active
        }

        when (device.type) {
            AudioDevices.AudioDeviceType.NONE -> {
                // no-op
            }
            AudioDevices.AudioDeviceType.EARPIECE -> {
                setScoConnected(false)
                am.isSpeakerphoneOn = false
            }
            AudioDevices.AudioDeviceType.WIRED_HEADSET -> {
                setScoConnected(false)
                am.isSpeakerphoneOn = false
            }
            AudioDevices.AudioDeviceType.SPEAKER -> {
                setScoConnected(false)
                am.isSpeakerphoneOn = true
            }
            AudioDevices.AudioDeviceType.BLUETOOTH -> {
                setScoConnected(true)
                am.isSpeakerphoneOn = false
            }
        }

        // The active device is re-read after the flags change, so the reported device can differ
        // from the requested one. For example, requesting BLUETOOTH with no Bluetooth output
        // listed yields the wired headset or the earpiece.
        lastActive = this.active
        listener.onActiveDeviceChanged(lastActive!!)
    }

    override val active: AudioDevices.AudioDevice get() {
        val map = mutableMapOf<AudioDevices.AudioDeviceType, AudioDevices.AudioDevice>()
        getAvailableCommunicationDevices(am).forEach {
            val device = it.toAudioDevice(btHeadset)
            map[device.type] = device
        }

        // The priority is Bluetooth with SCO on, then the speaker with speakerphone on, then a
        // wired headset, then the earpiece. For example, with a wired headset present and
        // speakerphone off, the result is WIRED_HEADSET even though a speaker exists.
        val type =
            if (map.containsKey(AudioDevices.AudioDeviceType.BLUETOOTH) && am.isBluetoothScoOn) AudioDevices.AudioDeviceType.BLUETOOTH
            else if (map.containsKey(AudioDevices.AudioDeviceType.SPEAKER) && am.isSpeakerphoneOn) AudioDevices.AudioDeviceType.SPEAKER
            else if (map.containsKey(AudioDevices.AudioDeviceType.WIRED_HEADSET)) AudioDevices.AudioDeviceType.WIRED_HEADSET
            else if (map.containsKey(AudioDevices.AudioDeviceType.EARPIECE)) AudioDevices.AudioDeviceType.EARPIECE
            else AudioDevices.AudioDeviceType.NONE

        Log.d(TAG, "#getActive $type")

        return map[type] ?: AudioDevices.DEVICE_NONE
    }

    override val available: List<AudioDevices.AudioDevice> get() {
        val list = getAvailableCommunicationDevices(am).map { deviceInfo ->
            deviceInfo.toAudioDevice(btHeadset)
        }

        // When a wired headset is present, the earpiece is left out of the list
        return if (list.firstOrNull { it.type == AudioDevices.AudioDeviceType.WIRED_HEADSET } != null) {
            list.filter { it.type != AudioDevices.AudioDeviceType.EARPIECE }
        } else {
            list
        }
    }

    companion object {
        /**
         * Both active and available consider only output devices whose system type is in the
         * accepted list.
         */
        private fun getAvailableCommunicationDevices(am: AudioManager) =
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter {
                VALID_COMMUNICATION_DEVICE_TYPES.contains(it.type)
            }

        // AudioDeviceInfo.TYPE_* values accepted as communication devices
        private val VALID_COMMUNICATION_DEVICE_TYPES = intArrayOf(
            2, 7, 3, 22, 1, 4, 23, 26, 11, 27, 5, 9, 19
        )

        private fun AudioDeviceInfo.toAudioDevice(btHeadset: BluetoothDetector): AudioDevices.AudioDevice {

            val type = AudioDevices.AudioDeviceType.fromSystemType(type)
            // For Bluetooth, the detector's device name is preferred, falling back to the system
            // product name when it is null.
            val name = if (type == AudioDevices.AudioDeviceType.BLUETOOTH) {
                (btHeadset.deviceName ?: productName)
            } else {
                productName
            }

            // A name equal to Build.MODEL shows only the type's display name. Any other name is
            // followed by the display name in parentheses.
            val deviceName = (if (name == Build.MODEL) {
                type.displayName()
            } else {
                "$name (${type.displayName()})"
            })
            // The id is the raw system type (as in AudioDeviceType.toDevice).
            return AudioDevices.AudioDevice(
                id = this.type,
                name = deviceName,
                type = AudioDevices.AudioDeviceType.fromSystemType(this.type),
                systemType = this.type
            )
        }
    }
}
