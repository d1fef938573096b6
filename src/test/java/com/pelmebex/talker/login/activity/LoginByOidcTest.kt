package com.pelmebex.talker.login.activity

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLoginByOidcBinding
import com.pelmebex.talker.login.fragments.ByOidc
import com.pelmebex.talker.login.fragments.LoginFragment
import com.pelmebex.talker.main.MainActivity
import ellevio.messenger.AuthStorage
import ellevio.ui.elements.ErrorBanner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The OIDC sign-in offered by the server's `use_mango_id` feature: the login screen hands the
 * authorization request to the browser, the browser's redirect comes back through the app's
 * `mtalker:` link, and the code is exchanged for tokens at the https auth base.
 */
@RunWith(RobolectricTestRunner::class)
class LoginByOidcTest {
    private lateinit var backend: BackendServer
    private lateinit var standIn: LoginStandIn


    @Before
    fun setUp() {
        backend = BackendServer().seed().start().startHttps()
        backend.state.locked { backend.state.globalFeatures += "use_mango_id" }
        // The device trusts the stand-in's certificate, as it would a CA its owner installed.
        System.setProperty("javax.net.ssl.trustStore", backend.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", BackendServer.TLS_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        standIn = LoginStandIn(backend)
    }

    @After
    fun tearDown() {
        standIn.stop()
    }

    private fun await(done: () -> Boolean) = awaitLogin(java.time.Duration.ofMillis(300), done)

    /** The browser: signs in on the authorization page and follows it to its redirect. */
    private fun browse(page: Uri, login: String, password: String): Uri {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { backend.trustStore.inputStream().use { load(it, BackendServer.TLS_PASSWORD.toCharArray()) } })
        }
        val conn = URL(page.buildUpon().appendQueryParameter("username", login).appendQueryParameter("password", password).build().toString())
            .openConnection() as HttpsURLConnection
        conn.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory
        conn.instanceFollowRedirects = false
        assertEquals(302, conn.responseCode)
        return Uri.parse(conn.getHeaderField("Location"))
    }

    /** The screen's next browser page: the authorization request it hands to the browser. */
    private fun LoginActivity.awaitBrowser(): Uri {
        var browser: Intent? = null
        await { browser = shadowOf(this).nextStartedActivity; browser?.action == Intent.ACTION_VIEW }
        return browser!!.data!!
    }

    /** The browser's redirect comes to the login screen, as the manifest declares it. */
    private fun ActivityController<LoginActivity>.redirect(uri: Uri) {
        val handed = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(LoginActivity::class.java.name, get().packageManager.resolveActivity(handed, 0)?.activityInfo?.name)
        newIntent(handed).resume()
    }

    @Test
    fun oidcThroughTheBrowserReachesMainScreen() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        await { activity.supportFragmentManager.fragments.findLast { it is LoginFragment } is ByOidc }

        // The screen opens the authorization page by itself, in the browser, over https.
        val page = activity.awaitBrowser()
        assertEquals("https", page.scheme)
        controller.pause()
        // Signed in there, the page redirects to the app with a code.
        val redirect = browse(page, "alice", "alice-pass")
        assertEquals("mtalker://oidc", "${redirect.scheme}://${redirect.host}")

        // A redirect whose state is not the request's is refused, and its code is not sent.
        controller.redirect(Uri.parse(redirect.toString().replace("state=", "state=x")))
        await { activity.findViewById<ErrorBanner>(R.id.errorBanner).errorText != null }
        assertEquals(activity.getString(R.string.login2_sso_error_any, 400), activity.findViewById<ErrorBanner>(R.id.errorBanner).errorText.toString())
        assertEquals(1, backend.state.locked { backend.state.oidcCodes.size })

        // Tried again (after the button's click-once timeout), the sign-in goes through to the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        FragmentLoginByOidcBinding.bind(activity.supportFragmentManager.fragments.last { it is ByOidc }.requireView()).proceed.performClick()
        val page2 = activity.awaitBrowser()
        controller.pause()
        controller.redirect(browse(page2, "alice", "alice-pass"))
        await { generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name } }
        assertTrue(Injekt.get<AuthStorage>().mangoCredentials.hasCredentials())
        assertEquals("alice@sip.local.test", Injekt.get<AuthStorage>().sipCredentials.sip)
    }
}
