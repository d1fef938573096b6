/*
 * Checks that EncryptedPreferences hides both the key name and the value in the Dev shared
 * preferences file. It also checks that a new instance configured with the same secret reads the
 * value back, while one with another secret finds nothing.
 */
package ellevio.config

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EncryptedPreferencesTest {

    /** Configured the way DevPreferences configures itself: a secret, then encrypted properties. */
    private class Secrets(context: Context, secret: String) : EncryptedPreferences(context, SharedPreferenceNames.Dev) {
        /**
         * configure runs in init, so the secret is set before the test ever reads or writes token.
         */
        init { configure(secret.toCharArray()) }
        var token by EncryptedStringPreference()
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun valueIsStoredEncryptedAndReadBackByANewInstance() {
        Secrets(context, "key").token = "s3cret-token"

        val raw = SharedPreferenceNames.Dev.asSharedPreferences(context).all
        assertFalse(raw.keys.contains("token"))
        assertFalse(raw.values.contains("s3cret-token"))

        assertEquals("s3cret-token", Secrets(context, "key").token)
        // Under another secret the key name encrypts differently, so nothing is found.
        assertEquals("", Secrets(context, "other").token)
    }
}
