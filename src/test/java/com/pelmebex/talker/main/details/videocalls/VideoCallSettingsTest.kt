package com.pelmebex.talker.main.details.videocalls

import com.pelmebex.talker.R
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.vkcalls.VideoCalls
import ellevio.settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The call menu's settings open VideoCallSettingsActivity (the video calls page in its in-call form);
 * noise suppression turned off there is kept and applied to the running call.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallSettingsTest {
    @Test
    fun theCallMenuOpensSettingsThatTurnNoiseSuppressionOff() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        val videoCalls = Injekt.get<VideoCalls>()
        try {
            val app = RuntimeEnvironment.getApplication()
            val call = joinNewConference(main)
            tapCallMenu(call, R.id.settings)
            var intent: android.content.Intent? = null
            // Drains the application's started-activity queue, keeping the settings intent once
            // found.
            await { intent = intent ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == VideoCallSettingsActivity::class.java.name }; intent != null }
            val page = Robolectric.buildActivity(VideoCallSettingsActivity::class.java, intent).setup().get()
            val noise = page.getString(R.string.videocall_noise_suppression)
            // Waits until the row's text is shown before tapping it.
            await { shownText(page.window.decorView, noise) != null }

            tapRow(page, noise)
            // The tap updates the stored app settings straight away, with no separate save step.
            assertEquals(1, settings.appSettings.calls.noiseSuppression)
            // The active call's noise-suppression params no longer use the client-side platform
            // processing after the tap.
            assertFalse(videoCalls.activeCall!!.conversation.noiseSuppressionManager.params.isClientsidePlatform)
        } finally {
            videoCalls.activeCall?.hangup("test")
            standIn.stop()
            backend.stop()
        }
    }
}
