package com.pelmebex.talker.login.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import com.pelmebex.talker.LaunchActivity
import com.pelmebex.talker.databinding.FragmentLogin2BySsoBinding
import com.pelmebex.talker.login.fragments.BySso
import com.pelmebex.talker.login.fragments.LoginFragment
import com.pelmebex.talker.main.MainActivity
import ellevio.messenger.AuthStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.BackendServer
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The SAML sign-in that a `mtalker://sso/<product>` link opens: the login screen lists the product's
 * identity providers, shows the one's sign-in page in its web view and polls for the tokens until the
 * user has signed in there.
 */
@RunWith(RobolectricTestRunner::class)
class LoginBySsoTest {
    private lateinit var backend: BackendServer

    /** This build sets PROD back on each login screen (see LoginActivityTest): point it at the stand-in again. */
    private val repoint = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "mangoLkValue" && ellevio.serverApi.MANGO_LK != backend.environment()["MANGO_LK"]) backend.pointApp(RuntimeEnvironment.getApplication())
    }

    @Before
    fun setUp() {
        backend = BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        RuntimeEnvironment.getApplication().getSharedPreferences("com.mangotele.mtalker_preferences", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(repoint)
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        }
        val network = ShadowNetwork.newInstance(1)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
    }

    @After
    fun tearDown() {
        Injekt.get<AuthStorage>().deauthorize(false)
        Injekt.get<AuthStorage>().setSsoUrl("")
        backend.stop()
    }

    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        var ok = false
        while (!ok && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
            ok = done()
            Thread.sleep(20)
        }
        assertTrue("no answer in time", ok)
    }

    /** The browser: posts the account's credentials to the sign-in page; answers where it sends it on. */
    private fun signIn(page: String, login: String, password: String): String {
        val conn = URL(page).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write("username=$login&password=$password".toByteArray()) }
        return if (conn.responseCode == 302) conn.getHeaderField("Location") else "${conn.responseCode}"
    }

    @Test
    fun ssoLinkThroughTheSignInPageReachesMainScreen() {
        // The link opens the launcher activity, as the manifest declares it, and it starts the login screen.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("mtalker://sso/100001")).addCategory(Intent.CATEGORY_BROWSABLE)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, link).setup().get()
        assertEquals(LaunchActivity::class.java.name, launch.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()

        // The product's one provider is taken at once: its sign-in page opens in the screen's web view.
        var page: String? = null
        await {
            val sso = activity.supportFragmentManager.fragments.findLast { it is LoginFragment } as? BySso
            page = sso?.view?.let { shadowOf(FragmentLogin2BySsoBinding.bind(it).webView).lastLoadedUrl }
            page != null
        }
        // Until the user signs in there, the tokens are not ready and the screen keeps waiting.
        val waited = System.currentTimeMillis() + 3_000
        await { System.currentTimeMillis() > waited }
        assertTrue(activity.supportFragmentManager.fragments.findLast { it is LoginFragment } is BySso)
        assertFalse(Injekt.get<AuthStorage>().mangoCredentials.hasCredentials())
        assertEquals("200", signIn(page!!, "alice", "wrong"))

        assertTrue(signIn(page!!, "alice", "alice-pass").endsWith("/auth-response"))
        await { generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name } }
        assertTrue(Injekt.get<AuthStorage>().mangoCredentials.hasCredentials())
        assertEquals("alice@sip.local.test", Injekt.get<AuthStorage>().sipCredentials.sip)
    }
}
