/*
 * Logs out from the profile page's toolbar menu and confirms the dialog, then waits until
 * AuthStorage reports not authorized. It then checks four results: a LoginActivity was started,
 * the settings activity is finishing, ChatStorage is empty, and no backend session hash belongs to
 * alice.
 */
package com.pelmebex.talker.settings.details

import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.login.activity.LoginActivity
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.tapRow
import ellevio.api.myAccount
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.messenger.VcardStorage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Log out from the profile page's menu: the device is removed at the stand-in, the account's data goes and the login screen opens. */
@RunWith(RobolectricTestRunner::class)
class ProfileLogoutTest {
    @Test
    fun logoutFromProfileOpensLoginWithDataCleared() {
        // The session's next poll, answered within a second, finds the sign-in gone
        val backend = stubserver.BackendServer().seed().start().apply { pollWaitMs = 1000 }
        val (standIn, main) = openMainScreen(backend)
        try {
            // Captured before logout so the same storage instance is polled afterwards.
            val auth = Injekt.get<AuthStorage>()
            // Waits for chats to load, so the later empty check shows they were cleared rather
            // than never loaded.
            await { Injekt.get<ChatStorage>().items().isNotEmpty() }
            val settings = openSettings(main)
            // The profile row is labelled with the account's own display name from VcardStorage.
            tapRow(settings, Injekt.get<VcardStorage>().vcard(myAccount).displayName.toString())
            assertTrue(settings.navigation.detailsFragment is ProfileFragment)

            // Fires the menu item directly, without opening the toolbar's overflow.
            settings.navigation.detailsToolbar.menu.performIdentifierAction(R.id.action_logout, 0)
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            await { !auth.isAuthorized }

            val app = RuntimeEnvironment.getApplication()
            // Drains the queue of started activities until it returns null, passing if any of them
            // targets LoginActivity.
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name })
            assertTrue(settings.isFinishing)
            assertTrue(Injekt.get<ChatStorage>().items().isEmpty())
            // Passes only when no stored session hash has login "alice".
            assertTrue(backend.state.locked { backend.state.hashes.values.none { it.login == "alice" } })
        } finally {
            standIn.stop()
        }
    }
}
