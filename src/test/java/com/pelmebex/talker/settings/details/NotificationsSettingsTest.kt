/*
 * Toggles the full-screen incoming-call switch on the notifications page and leaves the page. It
 * then waits for the stub backend to hold notifications.useFullscreenActivity as "false" in
 * alice's appSettings. Last, it reopens the page in a new SettingsActivity and checks the switch
 * is off.
 */
package com.pelmebex.talker.settings.details

import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.SettingsPageName
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.ui.dsl.SwitchOption
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notifications page: full-screen call notifications switched off are saved with the settings at the stand-in and shown so again. */
@RunWith(RobolectricTestRunner::class)
class NotificationsSettingsTest {
    @Test
    fun fullscreenSwitchIsSavedToTheBackendAndKept() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            // Resolved up front because the same label finds the row on both visits.
            val title = settings.getString(R.string.settings_notify_incoming_old)
            tapRow(settings, settings.getString(R.string.settings_notifications))
            // One tap must turn the switch off, since the awaited value is "false"; a setting that
            // started off would be turned on instead.
            tapRow(settings, title)
            settings.onBackPressedDispatcher.onBackPressed()
            idle()
            await {
                backend.state.locked { backend.state.accountByUser("alice")!!.appSettings }
                    ?.jsonObject?.get("notifications")?.jsonObject?.get("useFullscreenActivity")?.jsonPrimitive?.content == "false"
            }

            // A fresh activity opened straight on NOTIFICATIONS, so the switch state is loaded
            // again rather than left over from the first page.
            val again = openSettings(main, SettingsPageName.NOTIFICATIONS)
            var row: View = shownText(again.window.decorView, title)!!
            // Climbs from the label to its enclosing SwitchOption; if no ancestor is one, the cast
            // fails at the root.
            while (row !is SwitchOption) row = row.parent as View
            assertFalse(row.state)
        } finally {
            standIn.stop()
        }
    }
}
