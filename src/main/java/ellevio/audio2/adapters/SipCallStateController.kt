/*
 * Reacts to audio mediator notifications. When the phone use case becomes CALL, it walks every
 * call in ActiveCallStorage. Outgoing calls that are still ringing are ended, and calls that are
 * on hold, connecting or connected are put on hold through CallService. Device-change
 * notifications are ignored.
 */
package ellevio.audio2.adapters

import com.pelmebex.talker.CallService
import ellevio.audio2.AudioMediator
import ellevio.audio2.AudioUseCase
import ellevio.audio2.devices.AudioDevices
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallStates
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class SipCallStateController : AudioMediator.Listener {

    override fun onPhoneCallStateChanged(state: AudioUseCase) {
        if (state == AudioUseCase.CALL) {
            val storage = injekt.get<ActiveCallStorage>()
            for (call in storage.items()) {
                when (call.status.state) {
                    CallStates.RINGING -> {
                        // Incoming ringing calls are left untouched; only outgoing ones are ended.
                        if (call.isOutgoing()) {
                            CallService.endCall(call.callId)
                        }
                    }
                    CallStates.ON_HOLD, CallStates.CONNECTING, CallStates.CONNECTED -> {
                        CallService.hold(call.callId)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onActiveDeviceChanged(device: AudioDevices.AudioDevice) {
    }

    override fun onDeviceListChanged(list: List<AudioDevices.AudioDevice>) {
    }
}
