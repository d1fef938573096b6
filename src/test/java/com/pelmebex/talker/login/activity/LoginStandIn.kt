package com.pelmebex.talker.login.activity

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import ellevio.messenger.AuthStorage
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.BackendServer
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The login screens' tests: the app pointed at the back-end stand-in, and the host's network up. */
class LoginStandIn(val backend: BackendServer) {
    /**
     * This build has no environment editor on its login screens, and each of them sets the PROD
     * environment back (LoginActivity.updateUI, EditEnvironmentActivity.applyConfig, which sets
     * MANGO_LK last): once it has, the setting is pointed at the stand-in again. Held here, as the
     * preferences hold their listeners weakly.
     */
    private val repoint = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "mangoLkValue" && ellevio.serverApi.MANGO_LK != backend.environment()["MANGO_LK"]) backend.pointApp(RuntimeEnvironment.getApplication())
    }

    init {
        backend.pointApp(RuntimeEnvironment.getApplication())
        RuntimeEnvironment.getApplication().getSharedPreferences("com.mangotele.mtalker_preferences", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(repoint)
        // The host's network comes up as a device reports it: the app's monitor hears its default network
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(1)
        val caps = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        }
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
    }

    fun stop() {
        // Injekt's singletons outlive the test's application: log out for the tests after
        Injekt.get<AuthStorage>().deauthorize(false)
        backend.stop()
    }
}

/** Idles the main looper (moving its clock on by step, if given) until done holds; done is asked once a round. */
fun awaitLogin(step: Duration?, done: () -> Boolean) {
    val until = System.currentTimeMillis() + 15_000
    var ok = false
    while (!ok && System.currentTimeMillis() < until) {
        if (step == null) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(step)
        ok = done()
        Thread.sleep(20)
    }
    assertTrue("no answer in time", ok)
}
