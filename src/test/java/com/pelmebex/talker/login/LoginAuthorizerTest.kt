/*
 * Runs LoginAuthorizer's three steps against a seeded BackendServer. A wrong password must store
 * nothing, and the right one stores mangoCredentials. Then getSipList and register follow, after
 * which AuthStorage reports authorised. Each step's callbacks set local flags that await polls
 * while idling the main looper.
 */
package com.pelmebex.talker.login

import android.os.Looper
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Password login through LoginAuthorizer against the back-end stand-in, as LoginActivity runs it. */
@RunWith(RobolectricTestRunner::class)
class LoginAuthorizerTest {
    /**
     * Waits up to 15 s in 20 ms steps. The final assertTrue turns a timeout into a failure with a
     * message.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("no answer in time", done())
    }

    @Test
    fun loginStoresTokensAndRegisters() {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        // Fetched before the try, so that finally can deauthorize it.
        val authStorage = Injekt.get<AuthStorage>()
        try {
            val authorizer = LoginAuthorizer()
            var error: Throwable? = null
            var done = false
            authorizer.login("alice", "wrong-pass", { error = it }) { done = true }
            await { error != null || done }
            // The wrong password calls only the error callback and leaves no credentials behind.
            assertFalse(done)
            assertNotNull(error)
            assertFalse(authStorage.mangoCredentials.hasCredentials())

            // done is still false after the failed login, so only error needs clearing.
            error = null
            authorizer.login("alice", "alice-pass", { error = it }) { done = true }
            await { error != null || done }
            assertNull(error)
            assertTrue(authStorage.mangoCredentials.hasCredentials())

            var sips: List<String>? = null
            authorizer.getSipList({ error = it }) { sips = it }
            await { error != null || sips != null }
            assertNull(error)
            // "account:password", split as PickSip splits it
            val sip = sips!!.first()
            var registered = false
            // register gets the account and password split at the first colon.
            authorizer.register(sip.substringBefore(":"), sip.substringAfter(":"), { error = it }) { registered = true }
            await { error != null || registered }
            assertNull(error)
            assertTrue(authStorage.isAuthorized)
        } finally {
            // Injekt's singletons outlive the test's application: log out for the tests after
            authStorage.deauthorize(false)
            backend.stop()
        }
    }
}
