/*
 * Tracks the device's default network through a ConnectivityManager callback that runs on a
 * dedicated worker thread, and keeps a snapshot of it (network, capabilities, link properties,
 * blocked flag) that is replaced under a lock on the listener set. Each change schedules a
 * debounced task on the main thread. That task compares the new snapshot with the last reported
 * one and tells listeners about connected or disconnected transitions, sending false before true
 * when the details of a still-connected network change. A background-restriction broadcast feeds
 * the same blocked-status path. Query methods read the snapshot under the same lock to answer
 * connected, slow, transport and name questions.
 */
package ellevio.api

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT
import android.telephony.TelephonyManager.NETWORK_TYPE_CDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_EDGE
import android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B
import android.telephony.TelephonyManager.NETWORK_TYPE_GPRS
import android.telephony.TelephonyManager.NETWORK_TYPE_GSM
import android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP
import android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA
import android.telephony.TelephonyManager.NETWORK_TYPE_IDEN
import android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_NR
import android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_UMTS
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import java.util.StringJoiner
import ellevio.classes.Listeners
import ellevio.messenger.ConnectivityMonitor
import ellevio.singletons.BriefLog
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.hasPermission
import ellevio.utils.postDebounced

/**
 * api 26 connectivity implementation
 */
class ConnectivityMonitor26Impl(val context: Context) : ConnectivityMonitor {

    /**
     * Besides holding listeners, this object is the lock that guards activeNetwork; every read and
     * every replacement of the snapshot synchronizes on it.
     */
    private val listeners = Listeners<ConnectivityMonitor.Listener>()
    /**
     * Main-thread handler that runs the debounced connectivity task and the callback
     * re-registration.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Handler on the worker thread started in init; the network callback and the restriction
     * receiver are delivered on it.
     */
    private val workHandler: Handler

    /**
     * Current default-network snapshot. It is replaced via copy and never mutated, so a reader
     * that grabs the reference under the lock sees a consistent set of fields; an empty
     * description means no network.
     */
    private var activeNetwork = NetworkDescription()

    /**
     * Each override only changes the snapshot when the event refers to the network already held
     * (onAvailable excepted), then schedules notifyChanged while still holding the lock.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            BriefLog.d(TAG, "#onAvailable $network")
            synchronized(listeners) {
                // A new default network drops the old capabilities and link properties, so
                // isConnected reports false until onCapabilitiesChanged fills them in again.
                if (activeNetwork.network != network) {
                    activeNetwork = activeNetwork.copy(
                        network = network,
                        capabilities = null,
                        linkProperties = null
                    )
                    notifyChanged()
                }
            }
        }

        // Only logs; the snapshot is left as it was.
        override fun onUnavailable() {
            synchronized(listeners) {
                Log.w(TAG, "#onUnavailable $activeNetwork")
            }
        }

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            BriefLog.d(TAG, "#onBlockedStatusChanged $blocked, $network")
            synchronized(listeners) {
                // An event for a network other than the current one is logged as unexpected and
                // otherwise ignored by the next check.
                if (activeNetwork.network != network) {
                    Log.wtf("check", "#onBlockedStatusChanged error\n${getCurrentStackTrace()}")
                }
                // Only a real flip of the flag on the current network schedules a notification.
                if (activeNetwork.blocked != blocked && activeNetwork.network == network) {
                    activeNetwork = activeNetwork.copy(blocked = blocked)
                    notifyChanged()
                }
            }
        }

        /**
         * Called when the network the framework connected to for this request
         * changes capabilities but still satisfies the stated need.
         */
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            Log.d(TAG, "#onCapabilitiesChanged $network, $networkCapabilities")

            synchronized(listeners) {
                if (activeNetwork.network != network) {
                    Log.wtf("check", "#onCapabilitiesChanged error\n${getCurrentStackTrace()}")
                }
                // Capabilities are stored and a notification scheduled even if nothing relevant
                // changed; the debounced task filters such no-op updates out by comparing
                // usableDataHash values.
                if (activeNetwork.network == network) {
                    activeNetwork =
                        activeNetwork.copy(capabilities = networkCapabilities)
                    notifyChanged()
                }
            }
        }

        /**
         * Called when the network the framework connected to for this request
         * changes [LinkProperties].
         */
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            Log.d(TAG, "#onLinkPropertiesChanged $network, $linkProperties")
            synchronized(listeners) {
                if (activeNetwork.network != network) {
                    Log.wtf("check", "#onLinkPropertiesChanged error\n${getCurrentStackTrace()}")
                }
                if (activeNetwork.network == network) {
                    // Link properties feed usableDataHash, so a change of addresses, DNS, routes
                    // or proxy on the same network can produce a reconnect notification.
                    activeNetwork = activeNetwork.copy(linkProperties = linkProperties)
                    notifyChanged()
                }
            }
        }

        /**
         * Called when the framework losing the network previously connected to
         * for this request.
         */
        override fun onLost(network: Network) {
            BriefLog.d(TAG, "#onLost $network")

            synchronized(listeners) {
                // ignore onLost for a network that is not the active one
                if (activeNetwork.network == network) {
                    // Resetting to an empty description makes isConnected false for the next
                    // debounced run.
                    activeNetwork = NetworkDescription()
                    notifyChanged()
                }
            }
        }
    }

    /**
     * Snapshot last reported to listeners; only connectivityChangedTask reads or writes it, always
     * on the main thread.
     */
    private var lastConnectivity = NetworkDescription()

    /**
     * The snapshot is read when the task runs, not when it was scheduled. Example: last was
     * connected Wi-Fi and now is connected cellular, so the connected states match and the hashes
     * differ, and listeners get false then true. From disconnected to connected the states differ
     * and only true is sent. With equal states and equal hashes nothing is sent and
     * lastConnectivity stays as it was.
     */
    private val connectivityChangedTask = Runnable {
        val network = synchronized(listeners) { activeNetwork }
        val connected = isConnected(network)
        if (isConnected(lastConnectivity) == connected) {
            // Two disconnected snapshots both hash to an empty string, so a change between them
            // returns here silently.
            if (usableDataHash(network) == usableDataHash(lastConnectivity)) {
                Log.d(
                    TAG, "#connectivity not changed: $connected, ${asHumanReadableString(
                        lastConnectivity
                    )} -> ${asHumanReadableString(network)}"
                )
                return@Runnable
            }
            if (connected) {
                // the connected network itself changed: report a disconnect first
                listeners.notify {
                    onConnectivityStateChanged(false)
                }
            }
        }
        BriefLog.d(
            TAG, "#connectivity changed: $connected, ${asHumanReadableString(
                lastConnectivity
            )} -> ${asHumanReadableString(network)}"
        )
        // Updated before notifying, so a listener that triggers another change is compared against
        // the state just reported.
        lastConnectivity = network
        listeners.notify {
            onConnectivityStateChanged(connected)
        }
    }

    /**
     * The worker thread must be started before its looper is taken for the handler; callbacks and
     * the receiver both run on that one thread, so they are handled one at a time.
     */
    init {
        val workThread = HandlerThread(TAG)
        workThread.start()
        workHandler = Handler(workThread.looper)
        getConnectivityManager().registerDefaultNetworkCallback(networkCallback, workHandler)
        // The background-data restriction broadcast is registered with an explicit exported flag
        // through ContextCompat; it lets a restriction change update the blocked flag even without
        // a network callback.
        val filter = IntentFilter("android.net.conn.RESTRICT_BACKGROUND_CHANGED")
        ContextCompat.registerReceiver(
            context,
            RestrictBackgroundStatusReceiver(),
            filter,
            null,
            workHandler,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    override fun addListener(listener: ConnectivityMonitor.Listener) {
        listeners.addListener(listener)
    }

    override fun removeListener(listener: ConnectivityMonitor.Listener) {
        listeners.removeListener(listener)
    }

    private fun getConnectivityManager(): ConnectivityManager {
        return context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
    }

    /**
     * Returns false when capabilities are not known yet, for example right after onAvailable has
     * cleared them.
     */
    override fun activeNetworkHasTransport(transport: ConnectivityMonitor.ConnectionTransport)
    : Boolean {
        val activeNetwork = synchronized(listeners) { activeNetwork }

        val target = activeNetwork.capabilities ?: return false

        return target.hasTransport(transport.value)
    }

    /**
     * Callers hold the listener lock; postDebounced with MINIMUM_EVENTS_DEBOUNCE_MS schedules
     * connectivityChangedTask on the main thread, and the task reads whatever snapshot is current
     * when it finally runs.
     */
    private fun notifyChanged() {
        uiHandler.postDebounced(connectivityChangedTask, MINIMUM_EVENTS_DEBOUNCE_MS)
    }

    /**
     * Unregistering and registering again on the main thread asks the framework to report the
     * current default network anew, which flows through the same callback methods.
     */
    override fun refreshConnectionState() {
        Log.i(TAG, "#refreshConnectionState")
        uiHandler.post {
            val connectivityManager = getConnectivityManager()
            connectivityManager.unregisterNetworkCallback(networkCallback)
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }
    }

    override fun isConnected(): Boolean {
            val network = synchronized(listeners) { activeNetwork }
            return isConnected(network)
        }

    /**
     * Slow means connected but with a downstream bandwidth of 350 kbps or less; for example 300
     * kbps gives true and 1000 kbps gives false.
     */
    override fun isConnectedSlow(): Boolean {
            val network = synchronized(listeners) { activeNetwork }
            return isConnected(network) && !isConnectionFast(network)
        }

    private fun isConnectionFast(network: NetworkDescription): Boolean {
        // Missing capabilities count as not fast, but isConnected is already false in that case,
        // so isConnectedSlow still returns false.
        val capabilities = network.capabilities ?: return false
        val linkDownstreamBandwidthKbps =
            capabilities.linkDownstreamBandwidthKbps
        // The comparison is strict: exactly 350 kbps counts as slow.
        return linkDownstreamBandwidthKbps > NETWORK_BANDWIDTH_FAST
    }

    /**
     * Returns bssid, ssid, ipAddress and networkId joined with '|' only when the Wi-Fi supplicant
     * reports COMPLETED; otherwise, or if any call throws, the result is null after logging.
     */
    override fun getBSSID(): String? {
            try {
                val wifiManager: WifiManager =
                    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (wifiManager.connectionInfo.supplicantState == SupplicantState.COMPLETED) {
                    val info: WifiInfo = wifiManager.connectionInfo
                    return info.bssid + "|" + info.ssid + "|" + info.ipAddress + "|" + info.networkId
                }
            } catch (th: Throwable) {
                Log.e(TAG, th)
            }
            return null
        }

    /**
     * @return A String describing the current state of connectivity.
     */
    override fun getConnectionName(): String {
            val network = synchronized(listeners) { activeNetwork }
            return asHumanReadableString(network)
        }

    /**
     * Builds a fingerprint of the connection details that matter to listeners; snapshots with
     * equal strings count as the same connection. Disconnected snapshots, or those without a
     * recognised transport, return an empty string so they all compare equal. Non-empty output
     * looks like handle - transports - optional blocked - {capability ids} - interface - addresses
     * - DNS - routes - proxy.
     */
    private fun usableDataHash(description: NetworkDescription): String {
        val network = description.network
        val capabilities = description.capabilities
        if (!isConnected(description) || network == null || capabilities == null) {
            return ""
        }
        val transports = getNetworkTransports(description)
        if (transports.isEmpty()) return ""

        val joiner = StringJoiner(" - ", "", "")

        // The network handle separates two distinct networks that otherwise share transports and
        // capabilities.
        joiner.add(network.networkHandle.toString())
        joiner.add(transports.joinToString("|"))

        if (description.blocked) {
            joiner.add("blocked")
        }

        // capability -> minimum SDK level at which it is compared
        val capabilitiesThatCanBeCompared = mapOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET to Build.VERSION_CODES.LOLLIPOP,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED to Build.VERSION_CODES.LOLLIPOP,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED to Build.VERSION_CODES.LOLLIPOP,
            NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL to Build.VERSION_CODES.M,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING to Build.VERSION_CODES.P,
            NetworkCapabilities.NET_CAPABILITY_FOREGROUND to Build.VERSION_CODES.P,
            NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED to Build.VERSION_CODES.P,
            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED to Build.VERSION_CODES.P,
        )
        // mapOf keeps insertion order, so the ids always appear in the same order; entries above
        // the running SDK level are skipped, so on API 26 only the first four capabilities can
        // appear.
        val capabilitiesHash = capabilitiesThatCanBeCompared
            .mapNotNull { entry: Map.Entry<Int, Int> ->
                if (Build.VERSION.SDK_INT >= entry.value
                    && capabilities.hasCapability(entry.key)
                ) {
                    entry.key
                } else {
                    null
                }
            }
        joiner.add(capabilitiesHash.joinToString(" ", "{", "}"))

        // If link properties are still null, as right after onAvailable, these segments are
        // absent, so their later arrival changes the fingerprint.
        description.linkProperties?.apply {
            joiner.add("$interfaceName")
            joiner.add(linkAddresses.joinToString(","))
            joiner.add(dnsServers.joinToString(","))
            joiner.add(routes.joinToString(","))
            joiner.add("$httpProxy")
        }

        return joiner.toString()
    }

    /**
     * Returns the no-connection string when disconnected or when no transport is recognised;
     * otherwise the transports' toString values joined with '|'. A network whose only transport is
     * cellular is instead named by its radio type when READ_PHONE_STATE is granted, with "MOBILE"
     * for an unmapped type; if the lookup throws, the transport string is kept.
     */
    private fun asHumanReadableString(description: NetworkDescription): String {
        if (!isConnected(description)) {
            return context.getString(R.string.sip_keepalive_no_connection)
        }

        val transports = getNetworkTransports(description)
        if (transports.isEmpty()) return context.getString(R.string.sip_keepalive_no_connection)

        var str = transports.joinToString("|") { s -> s.toString() }

        if (transports.size == 1 &&
            transports.contains(
                ConnectivityMonitor.ConnectionTransport.CELLULAR
            )
        ) {
            try {
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE)
                        as TelephonyManager
                if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    val subType: Int = manager.dataNetworkType
                    str = asNetworkTypeName(subType) ?: "MOBILE"
                }
            } catch (th: Throwable) {
                Log.e(TAG, "#getConnectionName " + th.message)
            }
        }
        return str
    }

    /**
     * Connected requires a network, no block, and known capabilities with INTERNET; on API 28 and
     * above NOT_SUSPENDED is required too. Because onAvailable clears capabilities, a newly
     * available network is disconnected until its capabilities arrive.
     */
    private fun isConnected(network: NetworkDescription): Boolean {

        if (network.network == null || network.blocked || network.capabilities == null) return false

        val hasInternet = network.capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        )
        return if (hasInternet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            hasInternet && network.capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
            )
        } else hasInternet
    }

    private fun isConnectionBusy(network: NetworkDescription): Boolean {
        return network.blocked ||
                (network.capabilities == null) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        !(network.capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED
                        )))
    }

    private fun isConnectionMetered(network: NetworkDescription): Boolean {
        return !network.blocked && network.capabilities != null &&
                !network.capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED
                )
    }

    /**
     * Immutable snapshot of one default network; all defaults describe the no-network state used
     * after onLost.
     */
    data class NetworkDescription(
        val network: Network? = null,
        val capabilities: NetworkCapabilities? = null,
        val linkProperties: LinkProperties? = null,
        val blocked: Boolean = false
    )

    /**
     * Turns a restriction broadcast into a blocked-status update for the current network and does
     * nothing if there is none. Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as blocked; the
     * other statuses set blocked to false.
     */
    inner class RestrictBackgroundStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val network = synchronized(listeners) { activeNetwork }.network
            networkCallback.onBlockedStatusChanged(
                network = network ?: return,
                blocked = getConnectivityManager().restrictBackgroundStatus ==
                        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
            )
        }
    }

    /**
     * Maps a TelephonyManager data network type to a display name; any other value returns null,
     * which the caller replaces with "MOBILE".
     */
    private fun asNetworkTypeName(networkType: Int): String? {
        return when (networkType) {
            NETWORK_TYPE_CDMA -> "CDMA"
            NETWORK_TYPE_EDGE -> "EDGE"
            NETWORK_TYPE_EVDO_0 -> "CDMA - EvDo rev. 0"
            NETWORK_TYPE_EVDO_A -> "CDMA - EvDo rev. A"
            NETWORK_TYPE_GPRS -> "GPRS"
            NETWORK_TYPE_HSDPA -> "HSDPA"
            NETWORK_TYPE_HSPA -> "HSPA"
            NETWORK_TYPE_HSUPA -> "HSUPA"
            NETWORK_TYPE_UMTS -> "UMTS"
            NETWORK_TYPE_EHRPD -> "CDMA - eHRPD"
            NETWORK_TYPE_EVDO_B -> "CDMA - EvDo rev. B"
            NETWORK_TYPE_HSPAP -> "HSPA+"
            NETWORK_TYPE_IDEN -> "iDEN"
            NETWORK_TYPE_LTE -> "LTE"
            NETWORK_TYPE_1xRTT -> "CDMA - 1xRTT"
            NETWORK_TYPE_IWLAN -> "IWLAN"
            NETWORK_TYPE_NR -> "NR"
            NETWORK_TYPE_GSM -> "GSM"
            NETWORK_TYPE_TD_SCDMA -> "TD_SCDMA"
            else -> null
        }
    }

    /**
     * Checks a fixed list of transport constants in a set order, with LOWPAN added only from API
     * 27, so the result keeps that order; null capabilities give an empty list, which callers
     * treat as no connection.
     */
    private fun getNetworkTransports(
        network: NetworkDescription
    ): List<ConnectivityMonitor.ConnectionTransport> {
        val transportsToCheck = mutableListOf<Int>().also {

            it.add(NetworkCapabilities.TRANSPORT_CELLULAR)
            it.add(NetworkCapabilities.TRANSPORT_WIFI)
            it.add(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            it.add(NetworkCapabilities.TRANSPORT_ETHERNET)
            it.add(NetworkCapabilities.TRANSPORT_VPN)
            it.add(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                it.add(NetworkCapabilities.TRANSPORT_LOWPAN)
            }
        }

        val transports = mutableListOf<ConnectivityMonitor.ConnectionTransport>()

        for (it in transportsToCheck) {
            if (network.capabilities?.hasTransport(it) == true) {
                transports.add(
                    when (it) {
                        NetworkCapabilities.TRANSPORT_CELLULAR ->
                            ConnectivityMonitor.ConnectionTransport.CELLULAR
                        NetworkCapabilities.TRANSPORT_WIFI ->
                            ConnectivityMonitor.ConnectionTransport.WIFI
                        NetworkCapabilities.TRANSPORT_BLUETOOTH ->
                            ConnectivityMonitor.ConnectionTransport.BLUETOOTH
                        NetworkCapabilities.TRANSPORT_ETHERNET ->
                            ConnectivityMonitor.ConnectionTransport.ETHERNET
                        NetworkCapabilities.TRANSPORT_VPN ->
                            ConnectivityMonitor.ConnectionTransport.VPN
                        NetworkCapabilities.TRANSPORT_WIFI_AWARE ->
                            ConnectivityMonitor.ConnectionTransport.WIFI_AWARE
                        NetworkCapabilities.TRANSPORT_LOWPAN ->
                            ConnectivityMonitor.ConnectionTransport.LOWPAN
                        else ->
                            ConnectivityMonitor.ConnectionTransport.UNKNOWN
                    }
                )
            }
        }

        return transports
    }

    companion object {
        private const val TAG = "ConnectivityMonitor26Impl"
        /**
         * Debounce window in milliseconds passed to postDebounced for connectivityChangedTask.
         */
        private const val MINIMUM_EVENTS_DEBOUNCE_MS = 100L
        /**
         * Threshold in kbps compared with linkDownstreamBandwidthKbps; only values above it count
         * as fast.
         */
        private const val NETWORK_BANDWIDTH_FAST = 350
    }
}
