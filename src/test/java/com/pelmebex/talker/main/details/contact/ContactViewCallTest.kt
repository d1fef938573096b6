/*
 * Checks that calling from a contact's view, for a coworker, a personal contact and an
 * address-book contact in turn, sends a SIP INVITE that carries the contact's number and ends with
 * the current call's id. For each contact, call() expands the section if needed, opens the row,
 * waits for an enabled call button and clears the peer's recorded activities. It clicks call,
 * pumps the peer until CallActivity is started, checks the INVITE, and has the peer send BYE until
 * ActiveCallStorage is empty. It then pops the details back stack, so each pass starts from the
 * list.
 */
package com.pelmebex.talker.main.details.contact

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.SipPeer
import ellevio.mango.await
import ellevio.mango.awaitListed
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.ActiveCallStorage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** A coworker's, a personal and an address-book contact's view, opened from the contacts tab: each call button calls over SIP. */
@RunWith(RobolectricTestRunner::class)
class ContactViewCallTest {
    @Test
    fun contactsAreCalledFromTheirViews() {
        // The server is not held in a variable, so only the first element of the pair and the peer
        // are stopped in finally.
        val (standIn, main) = openMainScreen(stubserver.BackendServer().seed().start())
        val peer = SipPeer()
        try {
            peer.start()
            val bottom = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            bottom.getChildAt(2).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)!!.requireView()
            val details = main.findViewById<View>(R.id.details_content)
            // a section's header shows its rows (they come below the others), a row opens the contact's view, whose call button calls
            fun call(header: Int, name: String, number: String) {
                awaitListed(::page, main.getString(header))
                val list = generateSequence(textView(page(), main.getString(header)) as View) { it.parent as? View }.first { it is RecyclerView } as RecyclerView
                // The header is tapped only when the row is not shown, so a section left open by
                // an earlier pass is not tapped again.
                if (textView(page(), name) == null) (textView(page(), main.getString(header))!!.parent as View).performClick()
                await { list.scrollToPosition(list.adapter!!.itemCount - 1); textView(page(), name) != null }
                generateSequence(textView(page(), name) as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
                // Waits for the contact's name in the details pane and for the call button to be
                // enabled.
                await { textView(details, name) != null && details.findViewById<View>(R.id.call)?.isEnabled == true }
                // Clearing the recorded activities means only this pass's CallActivity start is
                // counted.
                peer.activities.clear()
                details.findViewById<View>(R.id.call).performClick()
                await { peer.pump(); peer.activities.any { it.component?.className == CallActivity::class.java.name } }
                // The current call's id must come at the end of the INVITE, after a space.
                val callId = Injekt.get<ActiveCallStorage>().current!!.callId
                val invite = peer.receive()
                // The INVITE text is the failure message, so a mismatch shows what was sent.
                assertTrue(invite, invite.startsWith("INVITE sip:") && number in invite && invite.endsWith(" $callId"))
                // the other side hangs up
                peer.send("BYE")
                // The call counts as ended once ActiveCallStorage has no current call.
                await { peer.pump(); Injekt.get<ActiveCallStorage>().current == null }
                // Leaves the contact's view so the next pass starts from the list.
                main.supportFragmentManager.popBackStackImmediate()
            }
            call(R.string.contact_list_staff_header, "Bob Ivanov", "502")
            call(R.string.contact_list_personal, "Carol Petrova", "79990000003")
            call(R.string.contact_list_addressbook_vpbx, "Support line", "78000000000")
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
