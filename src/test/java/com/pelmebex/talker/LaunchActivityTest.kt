package com.pelmebex.talker

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.pelmebex.talker.login.activity.LoginActivity
import com.pelmebex.talker.login.activity.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** LaunchActivity's routing of an unauthorised user: onboarding first, then login. */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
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
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, next).setup().get()
        onboarding.binding.skipButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val login = shadowOf(onboarding).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login?.component?.className)
        Robolectric.buildActivity(LoginActivity::class.java, login).setup()
    }

    @Test
    fun unauthorisedCallLinkFallsToRouting() {
        val next = launch(Intent(Intent.ACTION_VIEW, Uri.parse("mtalker://call?callto=200")))
        assertEquals(OnboardingActivity::class.java.name, next?.component?.className)
    }
}
