/*
 * Returns a copy of the given Call with its pending DTMF set to null.
 */
package com.pelmebex.talker

import ellevio.messenger.Call

object DialPendingDtmfCallCopy : Function1<Call, Call> {

    override fun invoke(it: Call): Call {
        return it.copy(
            pendingDTMF = null
        )
    }

}
