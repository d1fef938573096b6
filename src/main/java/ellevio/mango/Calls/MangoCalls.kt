/*
 * Declares the calls contract: operations for flip transfers, callbacks, group calls and adding
 * conference members, plus entry points for active-call and CTI events. Outcomes come back through
 * Listener. The companion normalizes member addresses, and GroupCall tracks a conference's
 * readiness from which ids are known.
 */
package ellevio.mango.Calls

import ellevio.http.QueueEndpoint
import ellevio.messenger.Call
import ellevio.messenger.CallMessage

interface MangoCalls {
  companion object {
    const val  GROUP_CALL_MAX_MEMBERS = 7

    /**
     * Addresses with @ get a sip: prefix unless they already have one, e.g. "user@host" becomes
     * "sip:user@host", while "12345" is unchanged.
     */
    fun normalizeMember(number: String) =
      if (number.contains("@") && !number.startsWith("sip:")) "sip:$number" else number

    /**
     * Compiled, this extension has the same JVM signature as normalizeMember(String), so it needs
     * its own JVM name.
     */
    @JvmName("normalizeMemberOf")
    fun String.normalizeMember() = normalizeMember(this)
  }

  class GroupCall(val commandId: String, val conferenceId: Long?, val callId: String?, val sessionId: String?, val members: MutableMap<String, Boolean>) {
    /**
     * A conference id with no session id means waiting for SIP, both ids mean ready, and a null
     * conference id means neither.
     */
    fun isReady() = conferenceId != null && sessionId != null
    fun isWaitingForSip() = conferenceId != null && sessionId == null
  }

  interface Listener {
    fun onError(action: QueueEndpoint, error: Throwable)
    fun onCallback(action: QueueEndpoint, commandId: String)
    fun onConferenceUpdated(groupCall: GroupCall)
    fun onConferenceMemberAdded(groupCall: GroupCall, member: String)

    /**
     * Empty default, so implementers that do not handle flips need not override it.
     */
    fun onFlipSuccess(number: String) { }
  }

  fun isReadyForFlip(sessionId: String, callback: (ready: Boolean) -> Unit)
  fun transferFlip(sessionId: String, to: String): String

  fun makeGroupCall(ownerNumber: String, numbers: List<String>): MangoCalls.GroupCall
  fun callback(from: String, to: String): String
  fun addCallMember(sessionId: String, conferenceId: Long, number: String)
  fun addCallMember(callId: String, xcommCallId: String, sessionId: String, number: String): MangoCalls.GroupCall?

  fun handleActiveCall(call: Call)
  fun handleCtiEvent(call: CallMessage)

  fun addListener(listener: MangoCalls.Listener)
  fun removeListener(listener: MangoCalls.Listener)
  fun eraseAll()
}
