/*
 * Coordinates call state, audio routing, audio focus, screen locking and telephony state, and
 * republishes their events to registered AudioMediator listeners. When CallsHandlerImpl reports a
 * real use-case change, the mediator acts in this order: route devices, update AudioFocus, update
 * the screen lock, then tell listeners the new volume stream. The device backend is chosen by API
 * level and reports route and list changes. A newly attached Bluetooth or wired headset may be
 * activated automatically.
 */
package ellevio.audio2

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import ellevio.audio2.adapters.SipCallStateController
import ellevio.audio2.devices.Api24AudioDevicesImpl
import ellevio.audio2.devices.Api31AudioDevicesImpl
import ellevio.audio2.devices.AudioDevices
import ellevio.audio2.devices.AudioDevices.AudioDeviceType
import ellevio.audio2.sensors.ScreenLockSensor
import ellevio.audio2.sensors.TelephonyStateSensor
import ellevio.classes.Storage
import ellevio.messenger.ActiveCallStorage
import ellevio.singletons.Log

class AudioMediatorImpl(
    private val context: Context,
    sipCalls: ActiveCallStorage
): Storage<AudioMediator.Listener, AudioMediator.Notifier>(AudioMediator.Notifier()), AudioMediator {

    private val TAG = "audio." + this.javaClass.simpleName
    /**
     * Main-looper Handler handed to the device backend.
     */
    private val worker = Handler(Looper.getMainLooper())

    /**
     * Registered in init, so it receives the same events as external listeners.
     */
    private val internalSipListener = SipCallStateController()

    /**
     * focus.useCase is the last state applied, so repeated callbacks with an unchanged use case do
     * nothing. Example: going from RINGING to CALL calls activateDefault, switches focus to
     * MODE_IN_COMMUNICATION with call focus, re-evaluates the lock, and sends STREAM_VOICE_CALL to
     * listeners.
     */
    override val callsHandler: CallsHandler = CallsHandlerImpl(sipCalls) { handler ->
        val currentUseCase = handler.currentUseCase
        Log.d(TAG, "#CallsHandler.onChanged $currentUseCase")
        if (focus.useCase != currentUseCase) {
            applyUseCaseToDevices(currentUseCase)
            focus.useCase = currentUseCase
            updateLockScreen(devices.active)
            for (l in notifier.__listeners)
                l.onVolumeControlStreamChanged(volumeControlStream)
        }
    }

    /**
     * lastDeviceList keeps the previous list keyed by id, so each change can be diffed against it.
     */
    private val devicesListener = object : AudioDevices.Listener {
        private var lastDeviceList: Map<Int, AudioDevices.AudioDevice> = emptyMap()

        override fun onActiveDeviceChanged(device: AudioDevices.AudioDevice) {
            Log.d(TAG, "#onActiveDeviceChanged $device")
            updateLockScreen(device)
            for (l in notifier.__listeners)
                l.onActiveDeviceChanged(device)
        }

        // A device counts as new when its id was absent from the previous list, and a new
        // Bluetooth device wins over a new wired headset. Bluetooth is activated when the active
        // type is NONE, EARPIECE or WIRED_HEADSET. A wired headset is activated only over NONE or
        // EARPIECE, so it never displaces an active Bluetooth route. Example: previous ids {1,2},
        // new ids {1,2,3 wired,4 Bluetooth}, earpiece active: device 4 is activated.
        private fun detectNewDevice(list: List<AudioDevices.AudioDevice>) {
            // detect new device
            val newDevices = list.filter {
                !lastDeviceList.containsKey(it.id)
            }
            // Updated before choosing, so a device that was not activated is not treated as new on
            // the next change.
            lastDeviceList = list.associateBy { it.id }
            val active = devices.active
            val mostWanted = newDevices.firstOrNull {
                it.type == AudioDeviceType.BLUETOOTH
            } ?: newDevices.firstOrNull {
                it.type == AudioDeviceType.WIRED_HEADSET
            }
            Log.d(TAG, "#detectNewDevice mostWanted: $mostWanted")
            when (mostWanted?.type) {
                AudioDeviceType.BLUETOOTH -> {
                    if (active.type in setOf(
                            AudioDeviceType.NONE,
                            AudioDeviceType.EARPIECE,
                            AudioDeviceType.WIRED_HEADSET,
                        )) {
                        Log.d(TAG, "#detectNewDevice activate: $mostWanted")
                        devices.activate(mostWanted)
                    }
                }

                AudioDeviceType.WIRED_HEADSET -> {
                    if (active.type in setOf(
                            AudioDeviceType.NONE,
                            AudioDeviceType.EARPIECE,
                        )) {
                        Log.d(TAG, "#detectNewDevice activate: $mostWanted")
                        devices.activate(mostWanted)
                    }
                }
                else -> Unit
            }
        }

        // Auto-activation runs before listeners hear about the new list.
        override fun onDeviceListChanged(list: List<AudioDevices.AudioDevice>) {
            Log.d(TAG, "#onDeviceListChanged count=${list.size}")
            detectNewDevice(list)
            for (l in notifier.__listeners)
                l.onDeviceListChanged(list)
        }
    }

    /**
     * Both backends get the same worker handler and devicesListener.
     */
    override val devices: AudioDevices =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            Api31AudioDevicesImpl(context, worker, devicesListener)
        else
            Api24AudioDevicesImpl(context, worker, devicesListener)

    /**
     * Telephony call state goes straight to listeners; it does not change focus or routing here.
     */
    private val telephonySensor = TelephonyStateSensor(context) { useCase ->
        for (l in notifier.__listeners)
            l.onPhoneCallStateChanged(useCase)
    }

    private val screenLock = ScreenLockSensor(context)

    private val focus = AudioFocus(context)

    /**
     * Telephony monitoring begins as soon as the mediator is constructed.
     */
    init {
        telephonySensor.start()
        addListener(internalSipListener)
    }

    /**
     * Locks only outside DEFAULT and only for device types flagged autoLockScreen. It is called
     * after focus.useCase is updated and on each active-device change.
     */
    private fun updateLockScreen(activeDevice: AudioDevices.AudioDevice) {
        screenLock.enabled =
            activeDevice.type.autoLockScreen && focus.useCase != AudioUseCase.DEFAULT
        Log.d(TAG, "#updateLockScreen ${screenLock.enabled}")
    }

    /**
     * True when AudioManager is in either call mode, whoever set it, or when the telephony sensor
     * reports a call. If no AudioManager is returned, only the telephony check remains.
     */
    override val inVoiceCommunication: Boolean
        get() {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val mode = audio?.mode
            return mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION
                || TelephonyStateSensor.isDeviceInCall(context)
        }

    /**
     * Follows the calls handler's current use case rather than focus. For example, RINGING gives
     * STREAM_RING and DEFAULT gives USE_DEFAULT_STREAM_TYPE.
     */
    override val volumeControlStream: Int
        get() {
            val currentUseCase = callsHandler.currentUseCase
            return when (currentUseCase) {
                AudioUseCase.CALL -> AudioManager.STREAM_VOICE_CALL
                AudioUseCase.RINGING -> AudioManager.STREAM_RING
                AudioUseCase.DEFAULT -> AudioManager.USE_DEFAULT_STREAM_TYPE
            }
        }

    /**
     * Releases the audio route before clearing calls.
     */
    override fun eraseAll() {
        Log.d(TAG, "#eraseAll")
        devices.deactivate()
        callsHandler.eraseAll()
    }

    /**
     * For CALL, the active call's video flag picks the default device; it is false when there is
     * no active call or call type. RINGING keeps the current route during any voice communication
     * and otherwise switches to the ringing device.
     */
    private fun applyUseCaseToDevices(useCase: AudioUseCase) {
        Log.d(TAG, "#applyUseCaseToDevices $useCase")
        when (useCase) {
            AudioUseCase.CALL -> devices.activateDefault(callsHandler.activeCall?.callType?.isVideo ?: false)
            AudioUseCase.RINGING ->
                if (AudioMediator.DO_NOT_CHANGE_ON_COMMUNICATION && inVoiceCommunication)
                    Unit
                else
                    devices.activate(devices.ringingDevice)
            AudioUseCase.DEFAULT -> devices.deactivate()
        }
    }
}
