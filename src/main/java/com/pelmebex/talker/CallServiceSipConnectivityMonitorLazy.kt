/*
 * Supplier that resolves a SipConnectivityMonitor from Injekt each time it is invoked, keyed by
 * its type reference.
 */
package com.pelmebex.talker

import ellevio.messenger.SipConnectivityMonitor
import uy.kohesive.injekt.Injekt

object CallServiceSipConnectivityMonitorLazy : Function0<SipConnectivityMonitor> {
    override fun invoke(): SipConnectivityMonitor {
        // The lookup runs on every invoke, so calling this is not free.
        return Injekt.getInstance(CallServiceSipConnectivityMonitorType().type)
    }
}
