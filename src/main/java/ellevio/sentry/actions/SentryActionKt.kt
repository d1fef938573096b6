/*
 * Turns SIP, connection and call states into the strings used as Sentry tag values, and gathers
 * SIP settings and network status into flat string maps for tagging. It also converts epoch
 * milliseconds to Sentry dates and copies a tag map onto a span. The last three declarations
 * expose the same helpers in a form callable with the receiver passed as an argument, and the
 * getter as a property.
 */
package ellevio.sentry.actions

import com.pelmebex.sip.IAccount
import com.pelmebex.sip.ICall
import io.sentry.ISpan
import io.sentry.SentryNanotimeDate
import java.util.Date
import ellevio.config
import ellevio.messenger.AppSettings
import ellevio.messenger.ConnectivityMonitor
import ellevio.settings
import uy.kohesive.injekt.api.getInstance
import uy.kohesive.injekt.injekt

fun sentryNameForSipState(state: IAccount.State): String = state.name

fun sentryNameForConnectionState(connected: Boolean) = if (connected) "CONNECTED" else "NO CONNECTION"

fun sentryNameForCallState(state: ICall.State): String = state.name

fun sentryNameForCallDirection(isOutgoing: Boolean) = if (isOutgoing) "OUTGOING" else "INCOMING"

fun saveSipConfig(currentConfig: AppSettings.ConnectionConfig?, onSave: (Map<String, String>) -> Unit) {
    val sipSettings = settings.appSettings.sip
    // When no connection config is passed, the default is built from the stored SIP settings, and
    // the sipShowTCP server toggle is passed into it.
    val connectionConfig = currentConfig ?: sipSettings.getDefaultConfig(config.serverToggles.sipShowTCP)

    onSave(
        mapOf(
            "sip.protocol" to if (connectionConfig.useTCP) "TCP" else "UDP",
            "sip.serverPort" to (if (connectionConfig.useAltPort) 60000 else 5060).toString(),
            "sip.localPort" to if (connectionConfig.localPort.isStatic) connectionConfig.localPort.portStart.toString() else "${connectionConfig.localPort.portStart}..${connectionConfig.localPort.portEnd}",
            "sip.autoConfig" to sipSettings.useAutoConfig.toString(),
            "sip.keepAlive" to sipSettings.keepAlive.toString(),
            "sip.srtp" to sipSettings.useSRTP.toString(),
            "sip.aec" to sipSettings.enableAec.toString(),
        )
    )
}

fun getConnectionTags(): Map<String, Any> {
    val connectivityMonitor = injekt.getInstance<ConnectivityMonitor>()

    return mapOf(
        "vpned" to (connectivityMonitor.isConnected() && connectivityMonitor.activeNetworkHasTransport(ConnectivityMonitor.ConnectionTransport.VPN)).toString(),
        "net.active" to connectivityMonitor.getConnectionName(),
        "net.slow" to connectivityMonitor.isConnectedSlow().toString(),
        "net.connected" to connectivityMonitor.isConnected().toString(),
    )
}

fun Long.toSentryDate() =
    SentryNanotimeDate(Date(this), System.nanoTime())

fun ISpan.setTags(tags: Map<String, Any>?) {
    // A null map adds no tags, and every value is stored through toString().
    tags?.forEach {
        setTag(it.key, it.value.toString())
    }
}

// The same under the forms that callers write: the receiver passed first, the getter as a property.

@JvmName("toSentryDateOf")
fun toSentryDate(ts: Long) = ts.toSentryDate()

@JvmName("setTagsOn")
fun setTags(span: ISpan, tags: Map<String, Any>?) = span.setTags(tags)

/**
 * The getter calls getConnectionTags() on each access, so it queries the connectivity monitor
 * again every time.
 */
val connectionTags: Map<String, Any> @JvmName("connectionTagsValue") get() = getConnectionTags()
