/*
 * Defines what callers get from the audio layer: a call handler, the device set, whether voice
 * communication is active, and the stream volume keys should control. It also declares a listener
 * registry whose four events Notifier fans out to each registered listener in turn.
 */
package ellevio.audio2

import ellevio.audio2.devices.AudioDevices
import ellevio.classes.Listeners

interface AudioMediator {
    /**
     * Each method has an empty default, so a listener overrides only the events it needs.
     */
    interface Listener {
        fun onPhoneCallStateChanged(state: AudioUseCase) {}
        fun onActiveDeviceChanged(device: AudioDevices.AudioDevice) {}
        fun onDeviceListChanged(list: List<AudioDevices.AudioDevice>) {}
        fun onVolumeControlStreamChanged(stream: Int) {}
    }

    /**
     * Compile-time switches; DO_NOT_CHANGE_ON_COMMUNICATION is read when ringing starts, to decide
     * whether an ongoing voice communication keeps its current route.
     */
    companion object {
        const val AUTO_ACTIVATE_WIRED_ON_CONNECTED = true
        const val AUTO_ACTIVATE_BT_ON_CONNECTED = true
        const val DO_NOT_CHANGE_ON_COMMUNICATION = true
    }

    val callsHandler: CallsHandler

    val devices: AudioDevices

    val inVoiceCommunication: Boolean
    val volumeControlStream: Int

    fun addListener(l: Listener)
    fun removeListener(l: Listener)

    /**
     * Forwards each event unchanged to every listener in __listeners.
     */
    class Notifier: Listeners<Listener>(), Listener {
        override fun onPhoneCallStateChanged(state: AudioUseCase) {
            for (l in __listeners)
                l.onPhoneCallStateChanged(state)
        }
        override fun onActiveDeviceChanged(device: AudioDevices.AudioDevice) {
            for (l in __listeners)
                l.onActiveDeviceChanged(device)
        }
        override fun onDeviceListChanged(list: List<AudioDevices.AudioDevice>) {
            for (l in __listeners)
                l.onDeviceListChanged(list)
        }
        override fun onVolumeControlStreamChanged(stream: Int) {
            for (l in __listeners)
                l.onVolumeControlStreamChanged(stream)
        }
    }

}
