/*
 * Drives the conferences page against a seeded back-end stub. It creates a link, checks that
 * exactly one conference with its access key exists at the stub, and copies the link. It then
 * opens "join by link", checks that the dialog is prefilled from the clipboard, joins, and builds
 * the call screen from the started intent. Local helpers find the page, tap a list row by its
 * label and find a showing dialog of a given type. The steps depend on one another: the copy must
 * happen before the use-link dialog so that its prefill can be checked, and permissions are
 * granted before the join button is awaited.
 */
package com.pelmebex.talker.main.details.videocalls

import android.Manifest
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.conferences.ConferencesFragment
import ellevio.config
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.vkcalls.VideoCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Video-call links on the conferences page: a new link is made at the back-end stand-in and copied;
 * "join by link" takes it from the clipboard, and its join opens the call screen in that conference,
 * whose menu opens its participants list.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallLinksTest {
    @Test
    fun aLinkIsCreatedCopiedAndJoined() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val app = RuntimeEnvironment.getApplication()
            // Waits for the server toggle enabling VK calls before opening the page.
            await { config.serverToggles.useVkCalls }
            // Taps the icon of the bottom navigation's child at index 5. The page it opens is read
            // back as a ConferencesFragment below.
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(5).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content) as? ConferencesFragment
            // Waits until the page is resumed and shows the label. It then walks up from the
            // label's text view to the view whose parent is the RecyclerView, and clicks that row
            // rather than the label itself.
            fun action(text: Int) {
                await { page()?.isResumed == true && textView(page()!!.requireView(), main.getString(text)) != null }
                generateSequence(textView(page()!!.requireView(), main.getString(text)) as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            }
            // Only a dialog that is currently showing counts, so a dismissed one still held by the
            // fragment manager is skipped.
            fun <T : DialogFragment> dialog(type: Class<T>): T? = page()?.childFragmentManager?.fragments?.filterIsInstance(type)?.firstOrNull { it.dialog?.isShowing == true }

            action(R.string.conferences_create_link)
            await { dialog(CreateLinkDialog::class.java)?.requireDialog()?.findViewById<TextView>(R.id.link)?.text?.isNotEmpty() == true }
            val create = dialog(CreateLinkDialog::class.java)!!.requireDialog()
            val link = create.findViewById<TextView>(R.id.link).text.toString()
            val key = VideoCalls.accessKeyFromJoinUrl(link)!!
            // Stub state is read inside locked so that the server's threads do not change it
            // during the count.
            assertEquals(1, backend.state.locked { backend.state.conferences.count { it.accessKey == key } })
            create.findViewById<View>(R.id.copyLink).performClick()
            assertEquals(link, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
            // Dismissed so that the next dialog lookup cannot find it showing.
            create.dismiss()

            action(R.string.conferences_use_link)
            await { dialog(UseLinkDialog::class.java) != null }
            val use = dialog(UseLinkDialog::class.java)!!.requireDialog()
            // The use-link dialog is expected to be prefilled with the link copied above.
            assertEquals(link, use.findViewById<TextView>(R.id.link).text.toString())
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
            await { use.findViewById<View>(R.id.join).isEnabled }
            use.findViewById<View>(R.id.join).performClick()
            var screen: android.content.Intent? = null
            // Drains the application's started-activity queue until the call screen's intent
            // appears, and keeps it once found.
            await { screen = screen ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == VideoCallActivity::class.java.name }; screen != null }
            val call = Robolectric.buildActivity(VideoCallActivity::class.java, screen).setup().get()
            val videoCalls = Injekt.get<VideoCalls>()
            await { videoCalls.activeCall != null }
            // The active call runs under the access key of the link that was created.
            assertEquals(key, videoCalls.activeCall!!.parameters.callId.accessKey)
            // Exactly one participant is at the stub after joining: this user.
            assertEquals(1, backend.state.locked { backend.state.conferences.single { it.accessKey == key }.participants.size })

            // the call menu's participants list, with the call's link
            call.findViewById<View>(R.id.menu).performClick()
            // The call menu opens as a VideoCallMenuDialog, and its participants item opens the
            // fragment tagged VideoCallParticipantsFragment.TAG.
            await { call.supportFragmentManager.fragments.any { it is VideoCallMenuDialog } }
            (call.supportFragmentManager.fragments.first { it is VideoCallMenuDialog } as VideoCallMenuDialog).requireDialog().findViewById<View>(R.id.show_participants).performClick()
            await { call.supportFragmentManager.findFragmentByTag(VideoCallParticipantsFragment.TAG)?.view != null }
            val participants = call.supportFragmentManager.findFragmentByTag(VideoCallParticipantsFragment.TAG)!!.requireView()
            // The participants list shows the call's link, which is checked to contain the access
            // key.
            assertTrue(participants.findViewById<TextView>(R.id.link).text.contains(key))
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
