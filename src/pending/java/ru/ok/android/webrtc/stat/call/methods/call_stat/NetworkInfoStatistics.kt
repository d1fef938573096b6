/*
 * Writes network_type as returned by MiscHelper.getNetworkType for the given managers, read again
 * on each call. A null result is skipped by FilteredStatMap.
 */
package ru.ok.android.webrtc.stat.call.methods.call_stat

import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import ru.ok.android.webrtc.utils.MiscHelper

class NetworkInfoStatistics(
    private val connectivityManager: ConnectivityManager,
    private val telephonyManager: TelephonyManager,
) {
    fun addStats(custom: FilteredStatMap) {
        custom["network_type"] = MiscHelper.getNetworkType(
            connectivityManager,
            telephonyManager,
        )
    }
}
