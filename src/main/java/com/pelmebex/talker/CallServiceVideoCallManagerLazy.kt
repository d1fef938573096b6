/*
 * Supplier that resolves a VideoCallManager from Injekt each time it is invoked, keyed by its type
 * reference.
 */
package com.pelmebex.talker

import com.pelmebex.talker.main.details.call.VideoCallManager
import uy.kohesive.injekt.Injekt

object CallServiceVideoCallManagerLazy : Function0<VideoCallManager> {
    override fun invoke(): VideoCallManager {
        // The lookup runs on every invoke, so calling this is not free.
        return Injekt.getInstance(CallServiceVideoCallManagerType().type)
    }
}
