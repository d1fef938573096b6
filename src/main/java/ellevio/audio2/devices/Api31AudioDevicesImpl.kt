/*
 * Wraps the Android 12+ communication-device API of AudioManager to list, select and release call
 * audio routes, converting each AudioDeviceInfo into the app's AudioDevice. A selection goes
 * through activate(device), which resolves a matching available device and passes its id to
 * activate(id). activate(id) registers the device, mode and communication-device callbacks once
 * and then sets the system communication device. Those callbacks are delivered on the worker
 * Handler, and listener notifications go through runOnWorker. deactivate() removes the
 * registrations and clears the selected device, and isListenerActive keeps adding and removing
 * paired.
 */
package ellevio.audio2.devices

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import java.util.concurrent.Executor
import ellevio.audio2.devices.AudioDevices.AudioDevice
import ellevio.audio2.devices.AudioDevices.AudioDeviceType
import ellevio.singletons.Log

@RequiresApi(Build.VERSION_CODES.S)
class Api31AudioDevicesImpl(
    context: Context,
    worker: Handler,
    listener: AudioDevices.Listener
) : BaseAudioDevicesImpl(context, worker, listener) {

    companion object {

        /**
         * When the product name equals Build.MODEL, the label is only the localized type name;
         * otherwise it is "name (type)", so a TYPE_BLUETOOTH_SCO device named Buds becomes "Buds
         * (" plus the Bluetooth headset string plus ")".
         */
        private fun toAudioDevice(info: AudioDeviceInfo): AudioDevice {
            val name = info.productName
            return AudioDevice(
                id = info.id,
                name = if (name == android.os.Build.MODEL)
                    AudioDevices.deviceTypeName(info.type)
                else
                    "$name (${AudioDevices.deviceTypeName(info.type)})",
                type = AudioDeviceType.fromSystemType(info.type),
                systemType = info.type
            )
        }
    }

    /**
     * Adapts the worker Handler to the Executor that the AudioManager listener APIs require, so
     * their callbacks run on the worker thread.
     */
    private val workerExecutor = Executor { runnable ->
        worker.post(runnable)
    }

    /**
     * A null device from the system is reported as DEVICE_NONE, as the Listener contract asks; the
     * comparison uses AudioDevice data-class equality over id, name, type and systemType.
     */
    private val activeDeviceListener =
        AudioManager.OnCommunicationDeviceChangedListener { info ->
            val active = info?.let { toAudioDevice(it) } ?: AudioDevices.DEVICE_NONE
            Log.d(TAG, "#onCommunicationDeviceChanged $active")
            if (active != lastActive) {
                runOnWorker {
                    listener.onActiveDeviceChanged(active)
                }
            }
        }

    private val modeListener = AudioManager.OnModeChangedListener { mode ->
        Log.d(TAG, "#OnModeChangedListener mode=$mode")
    }

    /**
     * Guards against adding the callbacks twice, or removing ones that were never added.
     */
    private var isListenerActive = false
    private var lastActive: AudioDevice? = null

    @get:SuppressLint("MissingPermission")
    override val active: AudioDevice get() {
        // Falls back in order: the current communication device, then an available built-in
        // earpiece, then getSpeakerDevice().
        return am.communicationDevice?.let { toAudioDevice(it) }
            ?: am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                ?.let { toAudioDevice(it) }
            ?: getSpeakerDevice()
    }

    override fun deactivate() {
        Log.d(TAG, "#deactivate")
        if (isListenerActive) {
            isListenerActive = false
            am.unregisterAudioDeviceCallback(devicesListener)
            am.removeOnModeChangedListener(modeListener)
            am.removeOnCommunicationDeviceChangedListener(activeDeviceListener)
        }
        // Runs even when no listeners were registered, so every call resets the system route.
        am.clearCommunicationDevice()
    }

    @SuppressLint("MissingPermission")
    private fun activate(id: Int) {
        Log.d(TAG, "#activate $id")
        if (!isListenerActive) {
            isListenerActive = true
            am.registerAudioDeviceCallback(devicesListener, worker)
            am.addOnCommunicationDeviceChangedListener(workerExecutor, activeDeviceListener)
            am.addOnModeChangedListener(workerExecutor, modeListener)
        }

        (am.communicationDevice?.takeIf { it.id == id }
            ?: am.availableCommunicationDevices.firstOrNull { it.id == id })
            ?.let {
                // This is reached only when the id matches the current communication device or an
                // available one; an unknown id sets nothing.
                am.setCommunicationDevice(it)
            }
    }

    @SuppressLint("MissingPermission")
    override fun activate(device: AudioDevice) {
        Log.d(TAG, "#activate $device")
        // The list is read once, so all three searches see the same snapshot. Each let returns
        // Unit, which is non-null, so the elvis chain stops at the first match, and activate(id)
        // then looks the id up again in the system list.
        val available = this.available
        // сначала ищем по id, затем по системному типу, затем по типу
        available.firstOrNull { it.id == device.id }
            ?.let { activate(device.id) }
            ?: available.firstOrNull { it.systemType == device.systemType }
                ?.let { activate(it.id) }
            ?: available.firstOrNull { it.type == device.type }
                ?.let { activate(it.id) }
    }

    @get:SuppressLint("MissingPermission")
    override val available: List<AudioDevice> get() {
        return am.availableCommunicationDevices.map { toAudioDevice(it) }
    }

    override fun updateDeviceList() {
        // Builds the list on the worker thread and hands it to listener.onDeviceListChanged there.
        runOnWorker {
            Log.d(TAG, "#updateDeviceList")
            val available = this.available
            Log.d(TAG, "#updateDeviceList $available")
            listener.onDeviceListChanged(available)
        }
    }

}
