/*
 * Stand-in (tests only): support's side of the support tickets (`/bpm/...`, in MessengerService) —
 * the files attached to a ticket or comment, kept for download, and a support agent's reply, which
 * the writer has not viewed yet until the app marks the ticket viewed.
 */
package stubserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubserver.BackendState.Companion.str

/** The support agent's member id in comments: nobody's abonent id, so the app shows them as incoming. */
const val SUPPORT_MEMBER_ID = 900L

/** The multipart files of [c], stored for `/files/download/<id>`, as a ticket's `attachments`. */
fun BackendServer.ticketAttachments(c: BackendServer.Call): JsonArray = JsonArray(c.parts.map { (name, bytes) ->
    val id = "f${state.newSid()}"
    val filename = c.str("$name:filename") ?: name
    state.files[id] = bytes
    state.fileNames[id] = filename
    buildJsonObject {
        put("fileId", id); put("type", "file"); put("filename", filename)
        put("sourceUrl", "$filesBase/download/$id"); put("size", bytes.size.toLong())
    }
})

/** Support answers [login]'s ticket [ticketId]: a comment from support, the ticket in work and not viewed, told as 1301. */
fun BackendServer.supportReply(login: String, ticketId: String, text: String) = state.locked {
    val a = state.accounts.first { it.login == login }
    val ticket = a.tickets.first { it["ticketId"].str() == ticketId }
    val now = System.currentTimeMillis() / 1000
    ticket["comments"] = JsonArray((ticket["comments"] as? JsonArray).orEmpty() + buildJsonObject {
        put("commentId", "c${state.newSid()}"); put("createdDate", now)
        put("createdBy", buildJsonObject { put("memberId", SUPPORT_MEMBER_ID) })
        put("message", text); put("attachments", JsonArray(emptyList()))
    })
    ticket["updatedDate"] = JsonPrimitive(now)
    ticket["status"] = JsonPrimitive("7e9f1204-f46b-1410-fb9a-0050ba5d6c38") // in work
    ticket["viewed"] = JsonPrimitive(false)
    state.emit(a, 1301, buildJsonObject { put("ticket", kotlinx.serialization.json.JsonObject(ticket)) })
}
