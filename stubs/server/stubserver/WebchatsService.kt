/*
 * Stand-in (tests only): the company's web chats, a site visitor's chats kept among the
 * state's chats as type 4 with the visitor as their member until an operator takes one:
 * /execute lists them under "webchats" ("my": those the account is in, "all": the others), and
 * /webchat/history/get and /webchat/history/sync give their messages as /message/history does;
 * /webchat/takeover makes the account the chat's operator.
 */
package stubserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubserver.BackendServer.Companion.arr
import stubserver.BackendServer.Companion.ok
import stubserver.BackendState.Account
import stubserver.BackendState.Chat
import stubserver.BackendState.Companion.str

const val WEB_CHAT = 4

/** A visitor's new web chat named [name], with the visitor's first message [body] and the [phone] the visitor left. */
fun BackendState.addWebchat(visitor: String, name: String, body: String, phone: String? = null): Chat = locked {
    val now = System.currentTimeMillis()
    Chat("w${newSid()}@webchat.messenger.example", WEB_CHAT, name, visitor, now, mutableListOf(visitor)).also { chat ->
        chats += chat
        chat.anonymousInfo = buildJsonObject {
            put("id", visitor); put("source", "site"); put("firstName", name)
            if (phone != null) put("phones", arr(listOf(buildJsonObject { put("type", "mobile"); put("phone", phone) })))
        }
        chat.messages += BackendState.Msg(newSid(), chat, visitor, "text", text(body), null, now)
    }
}

fun BackendState.webchatsOf(a: Account): JsonObject = locked {
    val web = chats.filter { it.type == WEB_CHAT }
    buildJsonObject {
        put("my", arr(web.filter { a.id in it.members }.map { chatJson(it, a) }))
        put("all", arr(web.filter { a.id !in it.members }.map { chatJson(it, a) }))
    }
}

/** The asked web chats' messages ("talkers" with their sinceId and toId), oldest first. */
fun BackendState.webchatHistory(c: BackendServer.Call, a: Account): JsonObject = locked {
    val talkers = (c.params["talkers"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
    val found = talkers.flatMap { t ->
        val since = t["sinceId"].str()?.toLongOrNull() ?: c.long("sinceId")
        val to = t["toId"].str()?.toLongOrNull() ?: c.long("toId")
        chats.filter { it.type == WEB_CHAT && it.id == t["account"].str() }.flatMap { it.messages }
            .filter { (since == null || it.sid > since) && (to == null || it.sid < to) }
    }.sortedBy { it.sid }
    buildJsonObject {
        put("history", arr(found.map { messageJson(it, a) }))
        put("partial", 0)
    }
}

/** The account takes the web chat "account": it joins it and is told with a web chat added (802) as its own ("my"). */
fun BackendState.webchatTakeover(c: BackendServer.Call, a: Account): BackendServer.Reply = locked {
    val chat = chats.firstOrNull { it.type == WEB_CHAT && it.id == c.str("account") }
        ?: return@locked BackendServer.fail(404, 1005, "chat not found")
    if (a.id !in chat.members) chat.members += a.id
    emit(a, 802, buildJsonObject { put("chat", chatJson(chat, a)); put("my", true) })
    ok()
}
