package com.pelmebex.talker.main.details.call

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.CallListFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.texts
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallStates
import ellevio.messenger.CallsTechInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ctiCall
import stubserver.ctiCallEnded
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A call whose 200 OK names its switch context ends; the PBX tells the ended call (CTI event 608)
 * under that context, so the call's details on the calls page offer its technical info, which
 * opens CallTechInfoActivity with the codec and the end code the app kept for the call.
 */
@RunWith(RobolectricTestRunner::class)
class CallTechInfoTest {
    @Test
    fun anEndedCallsTechInfoOpensFromItsDetails() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        val peer = SipPeer()
        try {
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            val (callId, screen) = peer.call(main, "200")
            val cti = backend.ctiCall("alice", "200", true)
            peer.answer(callId, cti)
            await { calls.current?.status?.state == CallStates.CONNECTED }
            screen.findViewById<View>(R.id.callEndButton).performClick()
            peer.pump()
            assertEquals("BYE $callId", peer.receive())
            await { peer.pump(); calls.current == null }
            // the app keeps the call's end code under its context
            var kept: CallsTechInfo.CallTechInfo? = null
            await { Injekt.get<CallsTechInfo>().get(cti.sid.toString(), 0) { kept = it }; kept?.endingCode != null }
            backend.ctiCallEnded(cti, 7)

            // the calls page: the call's row, its info button, the details' technical info row
            val page = main.supportFragmentManager.findFragmentById(R.id.main_content) as CallListFragment
            val list = { page.getTabViewByNameId(page.selectedTabItem.nameId)!!.findViewById<RecyclerView>(R.id.list) }
            await { textView(list(), "200") != null }
            list().findContainingItemView(textView(list(), "200")!!)!!.findViewById<View>(R.id.info_button).performClick()
            val details = main.findViewById<ViewGroup>(R.id.details_content)
            val info = main.getString(R.string.call_info_technical_info)
            // the row sits low in the sheet (below the duration, once the ended call is told): scrolled to, as a user does
            await { details.findViewById<RecyclerView>(R.id.list)?.run { scrollToPosition((adapter?.itemCount ?: 1) - 1) }; textView(details, info) != null }
            val rows = details.findViewById<RecyclerView>(R.id.list)
            rows.findContainingItemView(textView(rows, info)!!)!!.performClick()
            val intent = shadowOf(main).nextStartedActivity ?: shadowOf(main.application).nextStartedActivity
            assertEquals(CallTechInfoActivity::class.java.name, intent.component?.className)
            assertEquals(cti.sid.toString(), intent.getStringExtra(CallTechInfoActivity.EXTRA_CONTEXT_ID))

            val techInfo = Robolectric.buildActivity(CallTechInfoActivity::class.java, intent).setup().visible().get()
            val sheet = techInfo.findViewById<RecyclerView>(R.id.list)
            await { textView(sheet, techInfo.getString(R.string.call_info_codec)) != null }
            val shown = texts(sheet)
            assertTrue(shown.toString(), techInfo.getString(R.string.call_info_end_code) in shown)
            assertTrue(shown.toString(), techInfo.getString(R.string.call_info_duration) in shown)
            assertTrue(!techInfo.isFinishing)
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
