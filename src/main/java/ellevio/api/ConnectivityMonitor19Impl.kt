/*
 * Tracks the device's network state and transport and tells listeners when connectivity changes.
 * The constructor registers a receiver for connectivity-change broadcasts and records the current
 * state and transport. Each broadcast, or a direct refreshConnectionState call, posts a debounced
 * task on the UI handler. That task re-reads both values, compares them with the recorded ones and
 * notifies. Only this task writes the recorded pair after construction. Other queries read the
 * connectivity manager afresh on every call.
 */
package ellevio.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.ProxyInfo
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.text.format.Formatter
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.classes.Listeners
import ellevio.messenger.ConnectivityMonitor
import ellevio.singletons.BriefLog
import ellevio.singletons.Log
import ellevio.utils.postDebounced
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler

/**
 * The initial state is recorded but not announced, so listeners hear only about later changes.
 */
class ConnectivityMonitor19Impl(val context: Context): ConnectivityMonitor {

    companion object {
        private val TAG = ConnectivityMonitor19Impl::class.java.simpleName
    }

    private val listeners = Listeners<ConnectivityMonitor.Listener>()
    /**
     * Last state seen by the change task; DISCONNECTED when there was no active network.
     */
    private var connectivityState: NetworkInfo.State
    /**
     * Last transport seen by the change task, compared with the new one to detect a switch between
     * networks.
     */
    private var connectivityTransport: ConnectivityMonitor.ConnectionTransport

    init {
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        // Each broadcast only schedules a refresh; the intent's contents are not read.
        ContextCompat.registerReceiver(context, Receiver(), filter, ContextCompat.RECEIVER_EXPORTED)
        val networkInfo = activeNetworkInfo
        connectivityState = networkInfo?.state ?: NetworkInfo.State.DISCONNECTED
        connectivityTransport = activeNetworkTransport
    }

    override fun addListener(listener: ConnectivityMonitor.Listener) {
        listeners.addListener(listener)
    }

    override fun removeListener(listener: ConnectivityMonitor.Listener) {
        listeners.removeListener(listener)
    }

    private fun getConnectivityManager(): ConnectivityManager {
        return context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val activeNetworkInfo: NetworkInfo?
        @Suppress("DEPRECATION")
        get() = getConnectivityManager().activeNetworkInfo

    /**
     * Transports are tested in a fixed order and the first match wins, so a network reporting both
     * Wi-Fi and VPN reads as WIFI. No active network or no capabilities gives UNKNOWN.
     */
    private val activeNetworkTransport: ConnectivityMonitor.ConnectionTransport
        get() {
            val connectivityManager = getConnectivityManager()
            val activeNetwork = connectivityManager.activeNetwork ?: return ConnectivityMonitor.ConnectionTransport.UNKNOWN
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return ConnectivityMonitor.ConnectionTransport.UNKNOWN
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return ConnectivityMonitor.ConnectionTransport.WIFI
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return ConnectivityMonitor.ConnectionTransport.VPN
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return ConnectivityMonitor.ConnectionTransport.ETHERNET
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) return ConnectivityMonitor.ConnectionTransport.BLUETOOTH
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return ConnectivityMonitor.ConnectionTransport.CELLULAR
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) return ConnectivityMonitor.ConnectionTransport.LOWPAN
            return if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) ConnectivityMonitor.ConnectionTransport.WIFI_AWARE else ConnectivityMonitor.ConnectionTransport.UNKNOWN
        }

    /**
     * Unlike activeNetworkTransport, this asks about one transport directly, so a network with
     * both Wi-Fi and VPN answers true for each. It returns false when there is no active network
     * or no capabilities.
     */
    override fun activeNetworkHasTransport(transport: ConnectivityMonitor.ConnectionTransport): Boolean {
        val connectivityManager = getConnectivityManager()
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(transport.value)
    }

    private val connectivityChangedTask = Runnable {
        val networkInfo = activeNetworkInfo
        val state = networkInfo?.state ?: NetworkInfo.State.DISCONNECTED
        val transport = activeNetworkTransport

        BriefLog.d(TAG, "#connectivity changed $connectivityState ($connectivityTransport) -> $state ($transport)")

        // A changed state always goes on to record and notify. With the same state, an unchanged
        // transport ends the task without notifying. With the same state, a new transport while
        // CONNECTED first sends false, so listeners see a drop and then a reconnect. For example,
        // CONNECTED over WIFI then CONNECTED over CELLULAR gives false, then true. A new transport
        // in any other state sends only the final notice.
        if (connectivityState != state) {

        } else if (connectivityTransport == transport) {
            return@Runnable
        } else if (state == NetworkInfo.State.CONNECTED) {
            listeners.notify { onConnectivityStateChanged(false) }
        }

        connectivityState = state
        connectivityTransport = transport
        // CONNECTING counts as connected here, unlike in isConnected.
        val nowIsConnected = state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING
        listeners.notify { onConnectivityStateChanged(nowIsConnected) }
    }

    override fun refreshConnectionState() {
        // The check runs later on the UI handler, through a 100 ms debounce, not within this call.
        uiHandler.postDebounced(connectivityChangedTask, 100L)
    }

    /**
     * Reads the live network rather than the recorded state, so the answer can differ from what
     * listeners were last told.
     */
    override fun isConnected(): Boolean {
            val networkInfo = activeNetworkInfo
            return networkInfo?.isConnected ?: false
        }

    /**
     * Slow means connected with a reported downstream bandwidth of 350 kbps or less, or with no
     * capabilities available.
     */
    override fun isConnectedSlow(): Boolean = isConnected() && !isConnectionFast

    /**
     * Joins BSSID, SSID, IP address as an integer and network id with '|', only once Wi-Fi
     * association is complete; otherwise, or on any error, it returns null.
     */
    override fun getBSSID(): String? {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.connectionInfo.supplicantState == SupplicantState.COMPLETED) {
                val wifiInfo = wifiManager.connectionInfo
                return "${wifiInfo.bssid}|${wifiInfo.ssid}|${wifiInfo.ipAddress}|${wifiInfo.networkId}"
            }
        } catch (t: Throwable) {
            Log.e(TAG, t)
        }
        return null
    }

    private fun format(httpProxy : ProxyInfo?) : String {
        if (httpProxy == null) return ""

        val proxy = StringBuilder()
        if (Uri.EMPTY != httpProxy.pacFileUrl) {
            proxy.append("[PAC Script]").append(httpProxy.pacFileUrl)
        }
        if (httpProxy.host != null) {
            proxy.append("[" + httpProxy.host + ":" + httpProxy.port + "]")
        }

        return if (proxy.isEmpty()) "" else "-proxy:$proxy"
    }

    private val wiFiName: String? get() {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.connectionInfo.supplicantState == SupplicantState.COMPLETED) {
                val wifiInfo = wifiManager.connectionInfo
                if (wifiInfo.ssid != "<unknown ssid>") {
                    return wifiInfo.ssid
                } else {
                    val locip = getConnectivityManager().getLinkProperties(getConnectivityManager().activeNetwork)
                    val ip = locip?.linkAddresses?.joinToString(", ", "(", ")") { it.address.hostAddress ?: "" }
                            ?.takeIfNotEmpty() ?:
                        Formatter.formatIpAddress(wifiInfo.ipAddress)
                    val proxy = format(locip?.httpProxy)
                    val interfaceName = locip?.interfaceName  ?: "WiFi"


                    return "$interfaceName$ip$proxy"
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, t)
        }
        return null
    }

    private val isConnectionFast: Boolean
        get() {
            val connectivityManager = getConnectivityManager()
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            return capabilities.linkDownstreamBandwidthKbps > 350
        }

    /**
     * Returns the no-connection string when there is no active network, or when that network is
     * neither connected nor connecting. Cellular gives the subtype name, or "MOBILE" if there is
     * none; Wi-Fi gives "Wi-Fi"; any other transport gives the type and subtype joined by a dash.
     */
    override fun getConnectionName(): String {
        val networkInfo = activeNetworkInfo ?: return context.getString(R.string.sip_keepalive_no_connection)

        val transport = activeNetworkTransport

        if (!networkInfo.isConnectedOrConnecting) return context.getString(R.string.sip_keepalive_no_connection)

        if (transport == ConnectivityMonitor.ConnectionTransport.CELLULAR) {
            return networkInfo.subtypeName ?: "MOBILE"
        } else if (transport == ConnectivityMonitor.ConnectionTransport.WIFI) {
            return "Wi-Fi"
        } else {
            return "${networkInfo.typeName}-${networkInfo.subtypeName}"
        }
    }

    /**
     * Declared inner so that it can call the monitor's refreshConnectionState.
     */
    inner class Receiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshConnectionState()
        }
    }
}
