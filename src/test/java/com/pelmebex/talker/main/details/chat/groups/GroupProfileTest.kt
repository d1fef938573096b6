/*
 * Opens the seeded team chat and taps the details toolbar to start the group profile. Each
 * follow-up activity is built by hand from the Intent that the previous one recorded under
 * Robolectric. Renaming sets the topic field and triggers the OK item, and leaving triggers the
 * leave item and confirms the AlertDialog. Each step is verified by polling the backend's own chat
 * object rather than the UI.
 */
package com.pelmebex.talker.main.details.chat.groups

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.ChatFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice opens the team chat's profile from the chat's toolbar: she renames the group through
 * GroupNameActivity and then leaves it, both reaching the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GroupProfileTest {
    private val alice = "501@users.messenger.example"
    private val teamId = "team@conference.messenger.example"

    @Test
    fun renameAndLeave() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // Waits until the team chat has reached ChatStorage before opening it by id.
            await { Injekt.get<ChatStorage>()[teamId] != null }
            main.openChat(teamId, null)
            await { main.supportFragmentManager.fragments.any { it is ChatFragment && it.view != null } }
            main.detailsToolbar.performClick()
            // GroupProfileActivity is built from the very Intent that the toolbar tap started.
            val profile = Robolectric.buildActivity(GroupProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // team is the backend's live chat object, so the awaits below see the changes the app
            // sends.
            val team = backend.state.chats.first { it.id == teamId }

            // rename
            profile.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
            val rename = Robolectric.buildActivity(GroupNameActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
            rename.findViewById<EditText>(R.id.group_topic).setText("Team North")
            rename.invalidateOptionsMenu()
            rename.onOptionsItemSelected(RoboMenuItem(R.id.action_ok))
            await { team.topic == "Team North" }

            // leave, confirmed
            profile.onOptionsItemSelected(RoboMenuItem(R.id.action_leave))
            // The dialog is polled for as the latest shown one before its positive button is
            // pressed.
            await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Membership is checked in the backend's member list, not on screen.
            await { alice !in team.members }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
