/*
 * Stand-in (tests only): the chat screens' calls of URI_API_BASE (issue 19) — reactions to a message
 * and each member's draft of a chat, kept in the stand-in's state and told to the chat's members;
 * and the push that the push back-end hands a device for a new message (`messagePush`).
 */
package stubserver

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubserver.BackendServer.Companion.ok
import stubserver.BackendState.Account

fun BackendServer.chatScreens(c: BackendServer.Call, a: Account): BackendServer.Reply = when (c.path) {
    "/message/reaction/add", "/message/reaction/remove" -> {
        val sid = c.long("sid")
        val msg = state.chatsOf(a).flatMap { it.messages }.firstOrNull { it.sid == sid }
            ?: return BackendServer.fail(404, 1001, "message not found")
        val reaction = c.str("reaction").orEmpty()
        val who = msg.reactions.getOrPut(reaction) { linkedSetOf() }
        if (c.path.endsWith("add")) who += a.id else who -= a.id
        if (who.isEmpty()) msg.reactions -= reaction
        // the members hear of the message's new counters as of an edit (402)
        for (m in msg.chat.members) state.account(m)?.let { v ->
            state.emit(v, 402, buildJsonObject { put("message", state.messageJson(msg, v)) })
        }
        ok()
    }
    "/chat/updateDraft" -> {
        val chat = state.chatFor(a, c.str("account"), false) ?: return BackendServer.fail(404, 1005, "chat not found")
        c.params["draft"]?.takeIf { it != JsonNull }?.let { chat.drafts[a.id] = it } ?: chat.drafts.remove(a.id)
        ok()
    }
    else -> ok()
}

/** The data ("message") of the push that [to]'s device gets for the newest message of [from] to it: action "msg". */
fun BackendServer.messagePush(to: String, from: String): String = state.locked {
    val v = state.account(to)!!
    val msg = state.chatsOf(v).flatMap { it.messages }.filter { it.sender == from }.maxBy { it.sid }
    buildJsonObject {
        put("action", "msg"); put("to", to); put("pushEventId", "push${msg.sid}")
        put("nick", state.account(from)?.let { "${it.firstName} ${it.lastName}" } ?: from)
        put("my", false)
        put("badge", state.chatsOf(v).sumOf { c -> c.messages.count { it.sid > (c.read[to] ?: 0L) } })
        put("badgeWebChat", 0)
        put("channelType", JsonNull)
        put("message", state.messageJson(msg, v))
    }.toString()
}
