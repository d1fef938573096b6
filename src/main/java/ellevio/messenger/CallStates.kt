/*
 * Defines the app's call states with numeric codes and two ways to get one: byOrdinal looks a code
 * up in a value-keyed map, and fromSip collapses SIP states into fewer values. toString gives a
 * localized label only for ON_HOLD.
 */
package ellevio.messenger

import com.pelmebex.sip.ICall
import com.pelmebex.talker.App
import com.pelmebex.talker.R

enum class CallStates(val value: Int) {
    CONNECTED(0),
    RINGING(1),
    CONNECTING(2),
    HOLD(3),
    ON_HOLD(4),
    DISCONNECTED(20),
    UNKNOWN(21)
    ;

    companion object {
        private val lookup = values().associate { it.value to it }
        /**
         * Looks up by the value field, not the enum ordinal: byOrdinal(20) gives DISCONNECTED,
         * while null or an unmapped code such as 5 gives UNKNOWN.
         */
        fun byOrdinal(value: Int?): CallStates = lookup[value ?: UNKNOWN.value] ?: UNKNOWN
        fun fromSip(state: ICall.State): CallStates {
            return when (state) {
                ICall.State.CONNECTED -> CONNECTED
                ICall.State.OFFERED -> RINGING
                ICall.State.PROCEEDING -> RINGING
                ICall.State.ALERTING -> RINGING
                ICall.State.RINGING -> RINGING
                ICall.State.ONHOLD -> ON_HOLD
                ICall.State.HOLD -> HOLD
                ICall.State.CONNECTING -> CONNECTING
                ICall.State.ANSWERING -> CONNECTING
                ICall.State.DISCONNECTED -> DISCONNECTED
                else -> {
                    UNKNOWN
                }
            }
        }



    }

    override fun toString(): String {
        if (value == ON_HOLD.value)
            return App.resources.getString(R.string.call_status_onhold)
        return super.toString()
    }

}
