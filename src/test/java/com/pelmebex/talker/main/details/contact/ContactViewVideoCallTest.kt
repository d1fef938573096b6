package com.pelmebex.talker.main.details.contact

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.videocalls.VideoCallActivity
import com.pelmebex.talker.main.details.videocalls.VideoCallInChatDialog
import ellevio.config
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.vkcalls.VideoCalls
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** A video call from a coworker's view: its video button opens the make-call sheet, whose start invites him and opens the call screen. */
@RunWith(RobolectricTestRunner::class)
class ContactViewVideoCallTest {
    @Test
    fun aCoworkerIsVideoCalledFromHisView() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val app = RuntimeEnvironment.getApplication()
            // The server toggle is awaited before any navigation, so the screens opened afterwards
            // are built with video calls already switched on.
            await { config.serverToggles.useVkCalls }
            // Index 2 of the bottom navigation is the tab whose page shows the staff header
            // awaited below; the tap goes to its icon view.
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(2).findViewById<View>(R.id.icon).performClick()
            // page() looks up the fragment in main_content again on each call, so lookups always
            // go to the current page rather than one captured before the tab switched.
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)!!.requireView()
            val header = main.getString(R.string.contact_list_staff_header)
            await { textView(page(), header) != null }
            // Climbs from the header's text view through its parents to the first RecyclerView
            // ancestor, which is the list that holds the contact rows.
            val list = generateSequence(textView(page(), header) as View) { it.parent as? View }.first { it is RecyclerView } as RecyclerView
            // The header's parent is tapped only when Bob's row is not yet present, so a section
            // that already shows him is left alone.
            if (textView(page(), "Bob Ivanov") == null) (textView(page(), header)!!.parent as View).performClick()
            // Each poll scrolls to the adapter's last position so that rows near the end get
            // bound, and it stops once Bob's name is bound.
            await { list.scrollToPosition(list.adapter!!.itemCount - 1); textView(page(), "Bob Ivanov") != null }
            // The click goes to the row view, the ancestor whose parent is the RecyclerView, not
            // to the inner text view.
            generateSequence(textView(page(), "Bob Ivanov") as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            val details = main.findViewById<View>(R.id.details_content)
            await { details.findViewById<View>(R.id.videoCall)?.isShown == true }
            details.findViewById<View>(R.id.videoCall).performClick()

            // The dialog lives in the child fragment manager of the fragment in details_content,
            // so that is where the test looks for it.
            val contact = main.supportFragmentManager.findFragmentById(R.id.details_content)!!
            await { contact.childFragmentManager.fragments.any { it is VideoCallInChatDialog } }
            val dialog = contact.childFragmentManager.fragments.first { it is VideoCallInChatDialog } as VideoCallInChatDialog
            dialog.requireDialog().findViewById<View>(R.id.join).performClick()
            var screen: android.content.Intent? = null
            // screen keeps the first match it finds. Each poll drains Robolectric's queue of
            // started activities and discards intents for other screens until VideoCallActivity's
            // intent appears.
            await { screen = screen ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == VideoCallActivity::class.java.name }; screen != null }
            // The call screen is built with camera, microphone and Bluetooth-connect permissions
            // already granted.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
            Robolectric.buildActivity(VideoCallActivity::class.java, screen).setup().get()
            // VideoCalls is taken from the Injekt registry, the same source the app uses, so its
            // activeCall reflects the call the screen joined.
            val videoCalls = Injekt.get<VideoCalls>()
            await { videoCalls.activeCall != null }
            // bob (abonent 502) is invited to the call's new link
            assertEquals(listOf("u#502#"), videoCalls.getInvited(videoCalls.activeCall!!.parameters.callId.accessKey).keys.map { it.vkId })
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
