package com.pelmebex.talker.main.details.contact

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.SipPeer
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.ActiveCallStorage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** A coworker's view, opened from the contacts tab: its call button calls him over SIP. */
@RunWith(RobolectricTestRunner::class)
class ContactViewCallTest {
    @Test
    fun aCoworkerIsCalledFromHisView() {
        val (standIn, main) = openMainScreen(stubserver.BackendServer().seed().start())
        val peer = SipPeer()
        try {
            peer.start()
            val bottom = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            bottom.getChildAt(2).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)!!.requireView()
            val header = main.getString(R.string.contact_list_staff_header)
            await { textView(page(), header) != null }
            if (textView(page(), "Bob Ivanov") == null) (textView(page(), header)!!.parent as View).performClick()
            await { textView(page(), "Bob Ivanov") != null }
            generateSequence(textView(page(), "Bob Ivanov") as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()

            val details = main.findViewById<View>(R.id.details_content)
            await { details.findViewById<View>(R.id.call)?.isEnabled == true }
            details.findViewById<View>(R.id.call).performClick()
            await { peer.pump(); peer.activities.any { it.component?.className == CallActivity::class.java.name } }
            val callId = Injekt.get<ActiveCallStorage>().current!!.callId
            val invite = peer.receive()
            assertTrue(invite, invite.startsWith("INVITE sip:") && invite.endsWith(" $callId"))
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
