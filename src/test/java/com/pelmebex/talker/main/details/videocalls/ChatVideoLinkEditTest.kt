package com.pelmebex.talker.main.details.videocalls

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.groups.GroupProfileActivity
import ellevio.config
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The team chat's profile row "video conference link" opens ChatEditVksLinkDialog, which takes a link
 * from the back-end stand-in; its owner replaces the link, confirmed, with a new conference's.
 */
@RunWith(RobolectricTestRunner::class)
class ChatVideoLinkEditTest {
    @Test
    fun theTeamChatsVideoLinkIsMadeAndReplaced() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // video calls are on (the product's features have come) before the profile is built
            await { config.serverToggles.useVkCalls }
            openChatScreen(main, "team@conference.messenger.example")
            main.detailsToolbar.performClick()
            // The profile activity is built from the intent that the toolbar tap started.
            val profile = Robolectric.buildActivity(GroupProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val header = profile.getString(R.string.conferences_create_link_header)
            await { textView(profile.window.decorView, header) != null }
            // The click goes to the header's first ancestor that has a click listener, which is
            // the row itself.
            generateSequence(textView(profile.window.decorView, header) as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

            // Returns the Dialog of the first ChatEditVksLinkDialog that is showing, or null when
            // none is shown.
            fun dialog() = profile.supportFragmentManager.fragments.filterIsInstance<ChatEditVksLinkDialog>().firstOrNull { it.dialog?.isShowing == true }?.requireDialog()
            // link() yields an empty string while there is no dialog or no text, so an emptiness
            // check can stand for "not shown yet".
            fun link() = dialog()?.findViewById<TextView>(R.id.link)?.text?.toString().orEmpty()
            // A link is known when the access key taken from it matches a conference's accessKey;
            // the back-end state is read under its lock.
            fun known(link: String) = backend.state.locked { backend.state.conferences.any { it.accessKey == VideoCalls.accessKeyFromJoinUrl(link) } }
            await { link().isNotEmpty() }
            val first = link()
            await { known(first) }

            // Renewing asks for confirmation first, in an AlertDialog.
            dialog()!!.findViewById<View>(R.id.renewLink).performClick()
            await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The wait ends only when a non-empty link different from the first is shown.
            await { link().isNotEmpty() && link() != first }
            assertNotEquals(first, link())
            await { known(link()) }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
