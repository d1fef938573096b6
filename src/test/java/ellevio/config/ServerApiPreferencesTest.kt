/*
 * Starts a stub backend and saves a custom BaseUriConfig through
 * EditEnvironmentActivity.applyConfig. It then checks that a ServerApiPreferences built afterwards
 * returns every URL, and that it still does so after config.eraseAll. The URLs include the avatar
 * and chat-link addresses derived from the files and API bases.
 */
package ellevio.config

import com.pelmebex.talker.login.activity.EditEnvironmentActivity
import ellevio.BaseUriConfig
import ellevio.config
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A custom server environment, set as the environment screen saves it, outlives a restart. */
@RunWith(RobolectricTestRunner::class)
class ServerApiPreferencesTest {

    @Test
    fun customEnvironmentIsReadBackByANewInstance() {
        // The stub server supplies the base URLs. The finally block stops it even when an
        // assertion fails.
        val backend = stubserver.BackendServer().start()
        try {
            EditEnvironmentActivity.applyConfig(BaseUriConfig(
                NAME = BaseUriConfig.CUSTOM_CONFIG.NAME, OVERRIDE_SIP_ACCOUNT = "",
                MANGO_AUTH_BASE = backend.authBase, URI_API_BASE = backend.apiBase, URI_FILES_BASE = backend.filesBase,
                SIP_PROXY = "127.0.0.1", SIP_PROXY_IP = "127.0.0.1", VK_SUVKS_BASE = backend.vksBase,
                MANGO_CALLBACK_BASE = backend.callbackBase, MANGO_AB_BASE = backend.abBase, MANGO_LK = backend.lkBase))
            // Erasing the app's settings keeps the server ones.
            config.eraseAll()

            // A fresh instance can only see what applyConfig persisted.
            val restarted = ServerApiPreferences(RuntimeEnvironment.getApplication())
            assertEquals("CUSTOM", restarted.NAME)
            assertEquals(backend.authBase, restarted.MANGO_AUTH_BASE)
            assertEquals(backend.apiBase, restarted.URI_API_BASE)
            assertEquals(backend.filesBase, restarted.URI_FILES_BASE)
            assertEquals("127.0.0.1", restarted.SIP_PROXY_IP)
            assertEquals(backend.vksBase, restarted.VK_SUVKS_BASE)
            assertEquals(backend.callbackBase, restarted.MANGO_CALLBACK_BASE)
            assertEquals(backend.abBase, restarted.MANGO_AB_BASE)
            assertEquals(backend.lkBase, restarted.MANGO_LK)
            assertEquals("${backend.filesBase}/avatars/", restarted.URI_AVATAR_BASE)
            assertEquals("${backend.apiBase}/join/", restarted.CHAT_LINK_URL)
        } finally {
            backend.stop()
        }
    }
}
