/*
 * Copies a Call with isMuted set to the flag fixed at construction.
 */
package com.pelmebex.talker

import ellevio.messenger.Call

class HandleMuteCallCopy(private val mute: Boolean) : Function1<Call, Call> {
    override fun invoke(it: Call) = it.copy(isMuted = mute)
}
