/*
 * Stand-in (tests only): the PBX's CTI side of a live SIP call. The PBX tells the account of the
 * call as event 608 (calls, CTI updated), whose session ("1:<sid>" in base64) and remote leg
 * (`call_id_right`, sid + 1) the app keeps to flip that call (`/call/transfer`, method "flip").
 */
package stubserver

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The PBX's answered call of [login] with [remote], told as 608; a SIP peer names it by switch id "1:<sid + 1>" and context "<sid>". */
fun BackendServer.ctiCall(login: String, remote: String, outgoing: Boolean): BackendState.Call = state.locked {
    val a = state.accounts.first { it.login == login }
    val call = BackendState.Call(state.newSid(), a.id, remote, remote, outgoing, System.currentTimeMillis(), 0, true)
    state.calls += call
    state.emit(a, 608, buildJsonObject { put("message", state.callJson(call, a)) })
    call
}
