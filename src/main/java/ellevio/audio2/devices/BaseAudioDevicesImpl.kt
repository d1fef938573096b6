/*
 * Shared base for the audio device implementations: it picks a device by scanning the AudioDevices
 * priority arrays against the current `available` list. Its AudioDeviceCallback asks the subclass
 * to rebuild that list whenever a device is added or removed. runOnWorker keeps work on the worker
 * handler's thread. `available` and `activate` are not defined here. activateDefault combines the
 * priority lookups with fallbacks, so it ends with a concrete device whenever the speaker fallback
 * is reached.
 */
package ellevio.audio2.devices

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * Common part of Api24AudioDevicesImpl and Api31AudioDevicesImpl: the AudioManager, the worker
 * handler, the device callback and the choice of a device by the priority lists in AudioDevices.
 */
abstract class BaseAudioDevicesImpl(
    protected val context: Context,
    protected val worker: Handler,
    protected val listener: AudioDevices.Listener
) : AudioDevices {

    protected val TAG = "audio." + javaClass.simpleName

    protected val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // список устройств обновляется при подключении и отключении любого из них
    protected val devicesListener = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            updateDeviceList()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            updateDeviceList()
        }
    }

    abstract fun updateDeviceList()

    protected fun runOnWorker(block: () -> Unit) {
        // The block runs inline when the caller is already on the worker looper; otherwise it is
        // posted and runs later.
        if (Looper.myLooper() == worker.looper) block() else worker.post(block)
    }

    /** The first available device by the order of [priority] */
    protected fun byPriority(priority: Array<Int>): AudioDevices.AudioDevice? {
        // The list is taken once so that one scan sees a single snapshot.
        val available = this.available
        // The outer loop runs over the priority array, so priority order wins over list order.
        // With priority [A, B] and available [B, A], the result is A.
        for (systemType in priority) {
            available.firstOrNull { it.systemType == systemType }?.let { return it }
        }
        return null
    }

    override fun getSpeakerDevice(): AudioDevices.AudioDevice =
        byPriority(AudioDevices.DEVICE_SPEAKER_PRIORITY)
            ?: AudioDevices.AudioDeviceType.SPEAKER.toDevice(null)

    override fun getNotSpeakerDevice(): AudioDevices.AudioDevice? =
        byPriority(AudioDevices.DEVICE_VOICE_PRIORITY.filter { it !in AudioDevices.DEVICE_SPEAKER_PRIORITY }.toTypedArray())

    override val ringingDevice: AudioDevices.AudioDevice
        get() = byPriority(AudioDevices.DEVICE_RINGING_PRIORITY) ?: getSpeakerDevice()

    override fun activateDefault(video: Boolean) {
        // For video the order is video priority, then speaker. For voice it is voice priority,
        // then a non-speaker device, then speaker.
        val device = byPriority(if (video) AudioDevices.DEVICE_VIDEO_PRIORITY else AudioDevices.DEVICE_VOICE_PRIORITY)
            ?: if (video) getSpeakerDevice() else (getNotSpeakerDevice() ?: getSpeakerDevice())
        activate(device)
    }
}
