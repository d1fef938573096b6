/*
 * Answers an outgoing call with Switch-Call-ID and Switch-Call-Context headers and waits until the
 * stored call has a sessionId. The call screen's bottom sheet then leads through its first item to
 * PickContactGroupcallActivity, where a number typed into the search is chosen from its
 * add-by-number row. The started GroupCallInviteDialog is built and confirmed, and BackendServer's
 * conferences must then hold exactly one member list: the call's session id followed by 202.
 */
package com.pelmebex.talker.main.details.call

import android.os.Looper
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import com.pelmebex.talker.pick.PickContactGroupcallActivity
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import ellevio.messenger.ActiveCallStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.time.Duration

/**
 * A call whose 200 OK names its switch session adds a member: the call screen's menu item opens
 * PickContactGroupcallActivity, the picked number's GroupCallInviteDialog converts the call to a
 * conference at the stand-in and adds the number to it.
 */
@RunWith(RobolectricTestRunner::class)
class GroupCallInviteTest {
    @Test
    fun addMemberFromCallScreen() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        val peer = SipPeer()
        try {
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            val (callId, screen) = peer.call(main, "200")
            // The extra CRLF lines after ANSWER carry the headers; a non-empty sessionId is what
            // the wait below takes as proof that they were read.
            peer.send("ANSWER $callId\r\nSwitch-Call-ID: 5:9\r\nSwitch-Call-Context: 77")
            await { calls.current?.sessionId?.isNotEmpty() == true }

            screen.findViewById<View>(R.id.moreButton).performClick()
            await { (ShadowDialog.getLatestDialog() as? BottomSheet)?.isShowing == true }
            // The sheet's items live in the library's own grid view; position 0 is the item this
            // test expects to add a member.
            val list = ShadowDialog.getLatestDialog().findViewById<AdapterView<*>>(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview)
            list.performItemClick(list, 0, 0)
            await { peer.pump(); peer.activities.any { it.component?.className == PickContactGroupcallActivity::class.java.name } }
            val pickIntent = peer.activities.last { it.component?.className == PickContactGroupcallActivity::class.java.name }
            val pick = Robolectric.buildActivity(PickContactGroupcallActivity::class.java, pickIntent).setup().visible().get()
            // Drains queued main-thread work so the picker's toolbar menu exists before its search
            // item is looked up.
            shadowOf(Looper.getMainLooper()).idle()
            // a number typed into the picker's search, picked from its "add by number" row
            val search = pick.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).apply { expandActionView() }
            (search.actionView as SearchView).setQuery("202", false)
            val contacts = pick.findViewById<RecyclerView>(R.id.contactList)
            // A lambda, so each use rechecks the laid-out rows; the row can only appear after the
            // query is applied.
            val byNumber = { (0 until contacts.childCount).map { contacts.getChildAt(it) }
                .firstOrNull { pick.getString(R.string.groupcall_add_by_number) in texts(it) } }
            await { byNumber() != null }
            // Advances the main looper's clock two seconds so posted work due in that time runs
            // before the click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            byNumber()!!.performClick()
            val invite = shadowOf(pick).nextStartedActivity
            assertEquals(GroupCallInviteDialog::class.java.name, invite.component?.className)
            // setup runs the activity's lifecycle; the confirmation appears as a dialog, found
            // through ShadowDialog rather than the activity.
            Robolectric.buildActivity(GroupCallInviteDialog::class.java, invite).setup()
            await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.button2) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.button2).performClick()
            // Waits for any conference with two members; the next line then requires it to be the
            // only one, with the call's session first and 202 second.
            await { backend.other.conferences.values.any { it.size == 2 } }
            assertEquals(listOf(calls.current!!.sessionId, "202"), backend.other.conferences.values.single())
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
