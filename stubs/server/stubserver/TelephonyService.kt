/*
 * Stand-in (tests only): the back-end's telephony settings of an account (dispatched from MessengerService):
 * the outgoing line it picks (`/setOutgoingLine`, then the line its vcard names) and the call settings it
 * saves (`/calls/saveSettings`: its numbers with their schedules), kept on the account and sent back in its vcard.
 */
package stubserver

import stubserver.BackendServer.Companion.ok

fun BackendState.telephony(c: BackendServer.Call, a: BackendState.Account): BackendServer.Reply {
    when (c.path) {
        "/setOutgoingLine" -> a.outgoingLine = c.str("outgoingLine")
        else -> a.callSettings = c.params["settings"]
    }
    return ok()
}
