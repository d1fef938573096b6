/*
 * Fetches the ConnectivityMonitor instance from Injekt on each call; the object keeps no field, so
 * every call repeats the lookup.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.ConnectivityMonitor
import uy.kohesive.injekt.Injekt

object LongTextMessageActivityConnectivityMonitorLazy : () -> ConnectivityMonitor {
    override fun invoke(): ConnectivityMonitor = Injekt.getInstance(LongTextMessageActivityConnectivityMonitorType().type)
}
