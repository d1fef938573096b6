package com.pelmebex.talker.main.details.call

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.CallService
import ellevio.mango.await
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AuthStorage
import ellevio.messenger.MutableAppSettings
import ellevio.messenger.SipConnectivityMonitor
import ellevio.settings
import ellevio.ui.dialogs.CallOptionsDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * The remote SIP party for the call-screen tests: the outbound proxy the account points at and the
 * sender to the engine stand-in's local port, both on ephemeral ports. It runs the app's CallService
 * (signed in as alice's SIP account) and hands it each intent the app starts it with; the
 * activities the app starts meanwhile are kept in [activities].
 */
class SipPeer {
    private val app = RuntimeEnvironment.getApplication()
    private val loopback = InetAddress.getLoopbackAddress()
    val socket = DatagramSocket(0, loopback).apply { soTimeout = 5000 }
    private val localPort = DatagramSocket(0, loopback).use { it.localPort }
    var service: ServiceController<CallService>? = null
        private set
    private var startId = 0
    val activities = mutableListOf<Intent>()

    /** Starts SIP after [ellevio.mango.openMainScreen] has signed in. */
    fun start() {
        // a fast network (as on Wi-Fi), so the app calls over SIP without asking how
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            shadowOf(this).setLinkDownstreamBandwidthKbps(10_000)
        }
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }
        // the proxy's host as the setting names it; the resolver takes the port after the first colon
        ellevio.serverApi.SIP_PROXY = "127.0.0.1:${socket.localPort}"
        Injekt.get<AuthStorage>().setSipCredentials("alice@sip.local.test", "sip-alice-1")
        settings.appSettings = settings.appSettings.modifySip {
            it.useAutoConfig = false
            it.userConfig.localPort = MutableAppSettings.Port(localPort, localPort)
        }
        CallService.start(false)
        await { pump(); Injekt.get<SipConnectivityMonitor>().status == SipConnectivityMonitor.OnlineStatus.ONLINE }
    }

    /** Runs each intent the app has started CallService with; keeps the started activities. */
    fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != CallService::class.java.name) continue
            val s = service ?: Robolectric.buildService(CallService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) activities += shadowOf(app).nextStartedActivity ?: break
    }

    /** Calls [number] from [main] as the app does; takes the INVITE and returns the call's id and its open call screen. */
    fun call(main: AppCompatActivity, number: String): Pair<String, CallActivity> {
        CallOptionsDialog.call(main, number)
        await { pump(); activities.any { it.component?.className == CallActivity::class.java.name } }
        val callId = Injekt.get<ActiveCallStorage>().current!!.callId
        receive()
        return callId to Robolectric.buildActivity(CallActivity::class.java, activities.last()).setup().visible().get()
    }

    /** Answers [callId] naming the switch session of the PBX's CTI [call], as `ctiCall` sets it: switch id "1:<sid + 1>", context "<sid>". */
    fun answer(callId: String, call: stubserver.BackendState.Call) =
        send("ANSWER $callId\r\nSwitch-Call-ID: 1:${call.sid + 1}\r\nSwitch-Call-Context: ${call.sid}")

    fun send(text: String) {
        val bytes = text.toByteArray()
        socket.send(DatagramPacket(bytes, bytes.size, loopback, localPort))
    }

    /** The next datagram the engine sends this party. */
    fun receive(): String {
        val packet = DatagramPacket(ByteArray(512), 512)
        socket.receive(packet)
        return String(packet.data, 0, packet.length)
    }

    fun stop() {
        service?.destroy()
        settings.appSettings = settings.appSettings.modifySip { it.useAutoConfig = true }
        socket.close()
    }
}
