/*
 * Checks MangoCalls callback ordering against a seeded local BackendServer after a telephony
 * sign-in. A listener keeps the command id from onCallback and the error from onError, and each
 * request is followed by an await on either. The first case plants a key the server refuses and
 * still expects the callback to arrive with a different key stored. The second expects validation
 * code 3101. Cleanup in finally unregisters, deauthorizes and stops the server.
 */
package ellevio.mango.Calls

import ellevio.errors.WebCallApiException
import ellevio.http.BaseCredentialsProvider
import ellevio.http.QueueEndpoint
import ellevio.mango.await
import ellevio.mango.signInMango
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** A callback call ordered through the app's MangoCalls against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallsApiTest {
    @Test
    fun callbackRenewsRefusedKeyAndReportsRefusal() {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        val authStorage = Injekt.get<AuthStorage>()
        val calls = Injekt.get<MangoCalls>()
        var ordered: String? = null
        var error: Throwable? = null
        val listener = object : MangoCalls.Listener {
            override fun onError(action: QueueEndpoint, e: Throwable) { error = e }
            override fun onCallback(action: QueueEndpoint, commandId: String) { ordered = commandId }
            override fun onConferenceUpdated(groupCall: MangoCalls.GroupCall) {}
            override fun onConferenceMemberAdded(groupCall: MangoCalls.GroupCall, member: String) {}
        }
        try {
            signInMango()
            calls.addListener(listener)
            // a key the service no longer knows: refused, replaced by a new one, and the callback sent again
            authStorage.updateCallsApiKey("stale-key")
            // callback returns the command id at once, and the listener reports it later; equality
            // ties that report to this request.
            val commandId = calls.callback("+79990000001", "+79990000003")
            await { ordered != null || error != null }
            assertEquals(commandId, ordered)
            // The stored API token is read back by TokenName.API; differing from the planted value
            // shows it was replaced.
            assertNotEquals("stale-key", authStorage.callsApiCredentials.getByName(BaseCredentialsProvider.TokenName.API))

            // a callback without the number to call is refused with the service's validation code
            calls.callback("+79990000001", "")
            // ordered keeps its earlier value, so only error can signal this request.
            await { error != null }
            assertTrue(error is WebCallApiException.ParamValidationError)
            // apiCode is read through the base WebCallApiException type.
            assertEquals(3101, (error as WebCallApiException).apiCode)
        } finally {
            calls.removeListener(listener)
            authStorage.deauthorize(false)
            backend.stop()
        }
    }
}
