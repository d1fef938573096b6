package com.pelmebex.talker.login.activity

import android.content.Intent
import android.net.Uri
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
import org.robolectric.Shadows.shadowOf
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
    private lateinit var standIn: LoginStandIn


    @Before
    fun setUp() {
        backend = BackendServer().seed().start()
        standIn = LoginStandIn(backend)
    }

    @After
    fun tearDown() {
        Injekt.get<AuthStorage>().setSsoUrl("")
        standIn.stop()
    }

    private fun await(done: () -> Boolean) = awaitLogin(java.time.Duration.ofMillis(300), done)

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
