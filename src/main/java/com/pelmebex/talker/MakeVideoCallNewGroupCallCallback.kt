/*
 * Callback that starts a group video call to the stored number.
 */
package com.pelmebex.talker

import com.pelmebex.talker.main.details.call.VideoCall

class MakeVideoCallNewGroupCallCallback(private val number: String) : Function1<VideoCall, Unit> {

    override fun invoke(call: VideoCall) {
        // A VideoCall with an empty internal_cid is ignored and not dialed.
        if (call.internal_cid.isNotEmpty()) {
            CallService.doVideoCall(number, call)
        }
    }
}
