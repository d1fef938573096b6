/*
 * Exercises the auto-attendant's rule lifecycle against a seeded local BackendServer after a
 * messenger sign-in. A listener keeps the last AAData it is sent and any error. Each step clears
 * `last`, calls saveRule or removeRule, then polls with await until the listener hears back, so
 * the assertions read a fresh reload. The finally block unregisters the listener, deauthorizes and
 * stops the server.
 */
package ellevio.mango.AutoAttendant

import ellevio.errors.ApiException
import ellevio.mango.await
import ellevio.mango.signInMessenger
import ellevio.messenger.AuthStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Auto-attendant rules saved, read back, changed and removed through the app's AutoAttendant against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class AutoAttendantImplTest {
    @Test
    fun rulesSavedAndReadBack() {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        val authStorage = Injekt.get<AuthStorage>()
        val attendant = Injekt.get<AutoAttendant>()
        // Written by the listener callbacks and read by the await conditions between main-looper
        // idles.
        var last: AAData? = null
        var error: Throwable? = null
        val listener = object : AutoAttendant.Listener {
            override fun onUpdate(data: AAData) { last = data }
            override fun onUpdateMelodies(data: AAData) {}
            override fun onGotFile(melody: AAData.Melody, file: File?) {}
            override fun onError(e: Throwable) { error = e }
        }
        try {
            signInMessenger(backend)
            attendant.addListener(listener)
            val redirect = AAData.Action(AAData.ActionType.REDIRECT_TO_NUMBER, "+79990000003", 30)
            // A null id makes this an add; the rule carries one REDIRECT_TO_NUMBER action for the
            // given number.
            attendant.saveRule(AAData.Rule(null, "Night", true, setOf(AAData.CallType.INCOMING), null, 20, null, listOf(redirect)))
            // the add is followed by a reload of the rules
            await { last != null || error != null }
            // single() fails unless exactly one rule came back after the add.
            val rule = last!!.rules.single()
            assertNotNull(rule.id)
            assertEquals("Night", rule.name)
            // The data-wide enabled flag is checked here; the update below saves false and expects
            // it to turn off.
            assertTrue(last!!.enabled)
            assertEquals(setOf(AAData.CallType.INCOMING), rule.directions)
            assertEquals("+79990000003", rule.actions!!.single().param)

            // a rule with an id is updated in place, at once and on the server
            last = null
            attendant.saveRule(AAData.Rule(rule.id, "Night shift", false, rule.directions, null, 20, null, rule.actions))
            // get() already shows the new name before any callback, so the local copy changes at
            // once.
            assertEquals("Night shift", attendant.get().rules.single().name)
            await { last != null || error != null }
            // Comparing id-name pairs shows the rule kept its id and was replaced, not duplicated.
            assertEquals(listOf(rule.id to "Night shift"), last!!.rules.map { it.id to it.name })
            assertTrue(!last!!.enabled)

            last = null
            attendant.removeRule(rule.id!!)
            assertTrue(attendant.get().rules.isEmpty())
            await { last != null || error != null }
            assertTrue(last!!.rules.isEmpty())

            // a rule without a name is refused by the server: the listener hears the mapped error
            attendant.saveRule(AAData.Rule(null, "", true, setOf(AAData.CallType.INCOMING), null, 20, null, listOf(redirect)))
            // error is not cleared beforehand, so this wait relies on no earlier step having
            // reported one.
            await { error != null }
            assertTrue(error is ApiException.MissingRequiredParam)
        } finally {
            attendant.removeListener(listener)
            authStorage.deauthorize(false)
            backend.stop()
        }
    }
}
