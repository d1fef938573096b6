/*
 * Passes the given maximum sid to the injected Calling storage's resetMissedCallsCount. A null sid
 * is ignored, and no storage is fetched.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.Calling
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

internal object MissedCallsCountResetter : (Long?) -> Unit {
    override fun invoke(maxSid: Long?) {
        if (maxSid != null) {
            val callsStorage: Calling = Injekt.get()
            callsStorage.resetMissedCallsCount(maxSid)
        }
    }
}
