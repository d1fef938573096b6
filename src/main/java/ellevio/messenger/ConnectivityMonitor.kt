/*
 * Contract for watching network connectivity, with listeners for connected-state changes and
 * queries about the active network's transport and identity. Only getConnectionFingerprint has a
 * body, built from getBSSID and the device's network interface addresses.
 */
package ellevio.messenger

import java.net.NetworkInterface
import ellevio.singletons.Log

interface ConnectivityMonitor {
    interface Listener {
        fun onConnectivityStateChanged(connected: Boolean)
    }

    enum class ConnectionTransport(val value: Int) {
        UNKNOWN(-1), LOWPAN(6), WIFI_AWARE(5), VPN(4),
        ETHERNET(3), WIFI(1), BLUETOOTH(2), CELLULAR(0)
    }

    fun isConnected(): Boolean
    fun isConnectedSlow(): Boolean
    fun activeNetworkHasTransport(transport: ConnectionTransport): Boolean
    fun getConnectionName(): String
    /**
     * Appends the BSSID, or an empty string, and then each non-loopback address, each followed by
     * "|". Any exception is logged and the partial string is still returned.
     */
    fun getConnectionFingerprint(): String = StringBuilder().apply {
        try {
            append(getBSSID() ?: "").append("|")
            NetworkInterface.getNetworkInterfaces().asSequence().forEach { iFace ->
                iFace.inetAddresses.asSequence().forEach { address ->
                    if (address != null && !address.isLoopbackAddress)
                        append(address.hostAddress).append("|")
                }
            }
        } catch (e: Throwable) {
            Log.e(javaClass.simpleName, e.toString())
        }
    }.toString()
    fun getBSSID(): String?
    fun refreshConnectionState()
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
