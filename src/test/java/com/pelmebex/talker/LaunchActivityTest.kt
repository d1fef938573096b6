/*
 * Checks where LaunchActivity sends the user. launch starts a seeded BackendServer, points the app
 * at it, builds LaunchActivity through setup and returns the first activity it started, stopping
 * the backend before it returns. The tests then build that activity from the returned intent to
 * follow the route. The authorised case first logs in with LoginAuthorizer in three awaited steps
 * (login, getSipList, register) and deauthorizes in finally. The onboarding swipe test drags the
 * pager by hand.
 */
package com.pelmebex.talker

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.pelmebex.talker.login.activity.LoginActivity
import com.pelmebex.talker.login.LoginAuthorizer
import com.pelmebex.talker.login.activity.OnboardingActivity
import com.pelmebex.talker.main.MainActivity
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** LaunchActivity's routing: an unauthorised user to onboarding, then login; an authorised one to the main screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    /**
     * Returns null when LaunchActivity started nothing. Only starts made during setup are seen,
     * because the backend is stopped right after the read.
     */
    private fun launch(intent: Intent): Intent? {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        try {
            val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
            return shadowOf(activity).nextStartedActivity
        } finally {
            backend.stop()
        }
    }

    @Test
    fun unauthorisedLaunchGoesToOnboardingThenLogin() {
        val next = launch(Intent(Intent.ACTION_MAIN))
        assertEquals(OnboardingActivity::class.java.name, next?.component?.className)
        // Built from the intent LaunchActivity made, so its extras reach the onboarding. The skip
        // click's work then runs when the main looper is idled.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, next).setup().get()
        onboarding.binding.skipButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val login = shadowOf(onboarding).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login?.component?.className)
        // Only checks that LoginActivity gets through setup. The backend started by launch is
        // already stopped here.
        Robolectric.buildActivity(LoginActivity::class.java, login).setup()
    }

    @Test
    fun onboardingSwipeThatSnapsBackFromLastPageKeepsOnboarding() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = onboarding.binding.pagerView
        // The last content page is the one before the last item: with five items it is index 3.
        val lastContent = pager.adapter!!.itemCount - 2
        pager.setCurrentItem(lastContent, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Released just short of halfway toward the placeholder, the pager snaps back
        pager.beginFakeDrag()
        // A negative offset drags toward the next page. 0.49 of the width, about 529 px on a 1080
        // px pager, stays under half.
        pager.fakeDragBy(-pager.width * 0.49f)
        pager.endFakeDrag()
        // Two seconds of looper clock let the settle animation finish before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(lastContent, pager.currentItem)
        assertFalse(onboarding.isFinishing)
    }

    @Test
    fun unauthorisedCallLinkFallsToRouting() {
        val next = launch(Intent(Intent.ACTION_VIEW, Uri.parse("mtalker://call?callto=200")))
        assertEquals(OnboardingActivity::class.java.name, next?.component?.className)
    }

    /**
     * The loop stops on done or at 15 s. done is asked once more after it, so a timeout fails with
     * the message instead of going on silently.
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
    fun authorisedLaunchGoesToMainScreen() {
        // This backend stays up through login, the launch and MainActivity's setup, unlike the one
        // launch starts and stops.
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        val authStorage = Injekt.get<AuthStorage>()
        try {
            val authorizer = LoginAuthorizer()
            var error: Throwable? = null
            var done = false
            authorizer.login("alice", "alice-pass", { error = it }) { done = true }
            // Ends on either callback. Errors are not asserted one by one; only isAuthorized is
            // checked after register.
            await { error != null || done }
            var sips: List<String>? = null
            authorizer.getSipList({ error = it }) { sips = it }
            await { error != null || sips != null }
            // The first entry is split at its first colon into account and password, so a@b:p
            // becomes a@b and p.
            val sip = sips!!.first()
            // Reset so that the next await waits for register's success, not login's.
            done = false
            authorizer.register(sip.substringBefore(":"), sip.substringAfter(":"), { error = it }) { done = true }
            await { error != null || done }
            assertTrue(authStorage.isAuthorized)

            val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
            val next = shadowOf(launch).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next?.component?.className)
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(!main.isFinishing)
            // The screen's own toolbar is its action bar: no action bar of the theme above it
            assertNull(main.findViewById<android.view.View>(androidx.appcompat.R.id.action_bar_container))
        } finally {
            authStorage.deauthorize(false)
            backend.stop()
        }
    }
}
