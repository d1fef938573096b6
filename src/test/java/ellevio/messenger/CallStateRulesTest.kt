/*
 * Checks the Call rules the call screen relies on, using calls built by one helper. It covers
 * statusDescription for each state and direction, the ringing, connected and missed checks, and
 * which party is remote. It also covers the duration format of Clock and the sessionId built from
 * switch and context. The helper puts the local number 100 as caller on outgoing calls and as
 * callee on incoming ones, so the remote number is 200 either way.
 */
package ellevio.messenger

import com.pelmebex.sip.ICall.Direction
import com.pelmebex.talker.R
import ellevio.singletons.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The call state rules the call screen shows: its status line, the ringing and missed checks, and the session id a group call needs. */
@RunWith(RobolectricTestRunner::class)
class CallStateRulesTest {
    private val res = RuntimeEnvironment.getApplication().resources
    private val me = CallContact("sip:100@sip.local.test", "100", null, "100")
    private val them = CallContact("sip:200@sip.local.test", "200", null, "200")

    /**
     * Builds call c1 from the given state, direction, answered flag, context and switch. The
     * caller and callee slots swap with the direction, and every other field holds a fixed value.
     */
    private fun call(state: CallStates, direction: Direction, answered: Boolean = false, context: String? = null, switch: String? = null) =
        Call("c1", null, context, switch, direction, CallStatus(state, null), "", 0, 0,
            if (direction == Direction.OUTBOUND) me else them, if (direction == Direction.OUTBOUND) them else me,
            false, answered, false, CallRecordingStatus.UNKNOWN, false, null, null)

    @Test
    fun statusLineFollowsStateAndDirection() {
        assertEquals(res.getString(R.string.call_service_incoming), call(CallStates.RINGING, Direction.INBOUND).statusDescription())
        assertEquals(res.getString(R.string.call_service_dialing), call(CallStates.RINGING, Direction.OUTBOUND).statusDescription())
        // HOLD and ON_HOLD map to different strings.
        assertEquals(res.getString(R.string.call_status_hold), call(CallStates.HOLD, Direction.OUTBOUND).statusDescription())
        assertEquals(res.getString(R.string.call_status_onhold), call(CallStates.ON_HOLD, Direction.INBOUND).statusDescription())
        assertEquals(res.getString(R.string.call_status_ended), call(CallStates.DISCONNECTED, Direction.INBOUND).statusDescription())
        // a connected call shows its duration instead
        assertNull(call(CallStates.CONNECTED, Direction.INBOUND).statusDescription())
    }

    @Test
    fun ringingConnectedAndMissed() {
        assertTrue(call(CallStates.RINGING, Direction.INBOUND).isRingingIncoming())
        assertFalse(call(CallStates.RINGING, Direction.OUTBOUND).isRingingIncoming())
        // A call on hold still counts as connected.
        assertTrue(call(CallStates.ON_HOLD, Direction.INBOUND).isConnected())
        // An incoming call that ended without being answered is missed. Once answered, or on the
        // outgoing side, it is not missed.
        assertTrue(call(CallStates.DISCONNECTED, Direction.INBOUND).isMissed())
        assertFalse(call(CallStates.DISCONNECTED, Direction.INBOUND, answered = true).isMissed())
        assertFalse(call(CallStates.DISCONNECTED, Direction.OUTBOUND).isMissed())
        // the remote party is the callee of an outgoing call and the caller of an incoming one
        assertEquals("200", call(CallStates.RINGING, Direction.OUTBOUND).remoteContact.number)
        assertEquals("200", call(CallStates.RINGING, Direction.INBOUND).remoteContact.number)
    }

    @Test
    fun aDurationOfAnHourShowsTheHour() {
        // the duration a call shows, as the call screen and the calls list format it
        assertEquals("59:59", Clock.formatDuration(3599))
        // Worked example: 3599 seconds is 59 minutes 59 seconds, shown without an hour. 3600 adds
        // the hour field, and minutes and seconds are padded to two digits.
        assertEquals("1:00:00", Clock.formatDuration(3600))
    }

    @Test
    fun sessionIdNeedsSwitchAndContext() {
        // With only the context or only the switch, sessionId is the empty string.
        assertEquals("", call(CallStates.CONNECTED, Direction.OUTBOUND, context = "77").sessionId)
        assertEquals("", call(CallStates.CONNECTED, Direction.OUTBOUND, switch = "5:9").sessionId)
        val id = call(CallStates.CONNECTED, Direction.OUTBOUND, context = "77", switch = "5:9").sessionId
        // With switch "5:9" and context "77", the id decodes from NO_WRAP Base64 to "5:77". The 5
        // before the switch's colon is kept, and the part after it is replaced by the context.
        assertEquals("5:77", String(android.util.Base64.decode(id, android.util.Base64.NO_WRAP)))
    }
}
