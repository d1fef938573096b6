/*
 * Opens settings from the signed-in main screen through the shared helpers, checks that each
 * page's row text is shown, then taps the calls row and expects the calls page as the details
 * fragment, showing its codecs text.
 */
package com.pelmebex.talker.settings

import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.CallsFragment
import ellevio.mango.openMainScreen
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen opened from the signed-in main screen lists its pages' rows, and a row opens its page. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun listShowsThePagesAndARowOpensItsPage() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            for (row in listOf(R.string.navigation_telephony, R.string.settings_calls, R.string.settings_notifications,
                    R.string.settings_chats_folders, R.string.navigation_support, R.string.navigation_about))
                // The row's own text is the assertion message, so a failure names the missing row.
                assertNotNull(settings.getString(row), shownText(settings.window.decorView, settings.getString(row)))

            tapRow(settings, settings.getString(R.string.settings_calls))
            // The tap must swap the details fragment, not just start another screen.
            assertTrue(settings.navigation.detailsFragment is CallsFragment)
            assertNotNull(shownText(settings.window.decorView, settings.getString(R.string.telephony_codecs)))
        } finally {
            standIn.stop()
        }
    }
}
