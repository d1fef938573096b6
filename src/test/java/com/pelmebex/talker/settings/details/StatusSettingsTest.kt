package com.pelmebex.talker.settings.details

import androidx.fragment.app.Fragment
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.StatusType
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The status page: "away" picked there reaches the stand-in, and the settings list shows it on going back and when opened again. */
@RunWith(RobolectricTestRunner::class)
class StatusSettingsTest {
    @Test
    fun awayStatusReachesTheBackendAndIsShown() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            val online = settings.getString(R.string.status_online)
            // The row shows the connection state until the session is up
            await { shownText(settings.window.decorView, online) != null }
            tapRow(settings, online)
            assertTrue(settings.navigation.detailsFragment is StatusFragment)
            tapRow(settings, settings.getString(R.string.status_away))
            await { backend.state.locked { backend.state.accountByUser("alice")!!.status } == StatusType.AWAY.value.toString() }
            // Back on the list, its status row reads the picked status
            settings.onBackPressedDispatcher.onBackPressed()
            idle()
            val list = (settings.navigation.mainFragment as Fragment).requireView()
            await { shownText(list, settings.getString(R.string.status_away)) != null }

            val again = openSettings(main)
            await { shownText(again.window.decorView, again.getString(R.string.status_away)) != null }
        } finally {
            standIn.stop()
        }
    }
}
