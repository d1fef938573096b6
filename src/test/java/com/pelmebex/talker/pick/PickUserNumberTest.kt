package com.pelmebex.talker.pick

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.SipPeer
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallStates
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import stubserver.ctiCall
import java.time.Duration

/**
 * The call screen's flip button opens PickUserNumber for the connected call; it lists Alice's own
 * SIP account and phone, and the tapped phone goes back to the call screen with the call's id, which
 * asks the stand-in to flip the call's session (named by the PBX's CTI event) to that phone.
 */
@RunWith(RobolectricTestRunner::class)
class PickUserNumberTest {
    @Test
    fun theFlipButtonPicksAnOwnNumberForTheCall() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        val peer = SipPeer()
        try {
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            val (callId, screen) = peer.call(main, "200")
            await { screen.findViewById<View>(R.id.flipButton) != null }
            // the PBX's CTI event and the 200 OK's headers name the same switch session
            val cti = backend.ctiCall("alice", "200", true)
            peer.answer(callId, cti)
            await { calls.current?.status?.state == CallStates.CONNECTED && screen.findViewById<View>(R.id.flipButton).isEnabled }

            screen.findViewById<View>(R.id.flipButton).performClick()
            await { peer.pump(); peer.activities.any { it.component?.className == PickUserNumber::class.java.name } }
            val pick = peer.activities.last { it.component?.className == PickUserNumber::class.java.name }
            assertEquals(callId, pick.getStringExtra(PickUserNumber.ARG_CALL))
            val picker = Robolectric.buildActivity(PickUserNumber::class.java, pick).setup().get()
            val list = picker.findViewById<RecyclerView>(R.id.contactList)
            fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
            val phone = { row: View -> texts(row).any { it.replace(Regex("[^0-9]"), "").endsWith("9990000001") } }
            await { rows().any(phone) }
            // the own SIP account shows by its label, first
            assertEquals(picker.getString(R.string.flip_my_sip), texts(rows().first()).first { it.isNotEmpty() })
            // the rows take one tap a second, and the flip button's was just now
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            rows().first(phone).performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
            val result = shadowOf(picker).resultIntent
            assertEquals(callId, result.getStringExtra(PickUserNumber.ARG_CALL))
            assertEquals("+79990000001", result.getStringExtra(PickUserNumber.RESULT_PHONE))
            val session = calls.current!!.sessionId
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result)
            await { backend.other.flips.isNotEmpty() }
            val (flipped, remoteCall, to) = backend.other.flips.single()
            assertEquals(session to "${cti.sid + 1}", flipped to remoteCall)
            assertEquals("79990000001", to.filter { it.isDigit() })
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
