package com.pelmebex.talker.settings.details

import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The work time page: switched on, it is saved with the settings at the stand-in and the settings list shows it on. */
@RunWith(RobolectricTestRunner::class)
class WorktimeSettingsTest {
    @Test
    fun worktimeSwitchedOnIsSavedAndShown() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.navigation_worktime))
            assertTrue(settings.navigation.detailsFragment is WorktimeFragment)
            settings.findViewById<View>(R.id.worktimeEnabled).performClick()
            idle()
            await {
                backend.state.locked { backend.state.accountByUser("alice")!!.appSettings }
                    ?.jsonObject?.get("worktime")?.jsonObject?.get("enabled")?.jsonPrimitive?.content == "true"
            }

            val again = openSettings(main)
            assertNotNull(shownText(again.window.decorView, again.getString(R.string.worktime_on)))
        } finally {
            standIn.stop()
        }
    }
}
