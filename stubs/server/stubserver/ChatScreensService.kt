/*
 * Stand-in (tests only): the chat screens' calls of URI_API_BASE — reactions to a message
 * poll votes, each member's draft of a chat, a group's join link, history visibility and a channel's type, kept in the stand-in's
 * state and told to the chat's members; the push that the push back-end hands a device for a new message (`messagePush`);
 * and video sessions held in a chat (`endedVideoSession`), seen in the members' calls history.
 */
package stubserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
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
    "/message/votePoll" -> {
        val chat = state.chatFor(a, c.str("account"), false) ?: return BackendServer.fail(404, 1005, "chat not found")
        val msg = chat.messages.firstOrNull { it.sid == c.long("sid") && it.type == "poll" }
            ?: return BackendServer.fail(404, 1001, "poll not found")
        val index = c.long("index") ?: return BackendServer.fail(400, 1002, "no index")
        msg.votes[a.id] = index.toInt()
        for (m in chat.members) state.account(m)?.let { v ->
            state.emit(v, 402, buildJsonObject { put("message", state.messageJson(msg, v)) })
        }
        ok()
    }
    "/chat/updateDraft" -> {
        val chat = state.chatFor(a, c.str("account"), false) ?: return BackendServer.fail(404, 1005, "chat not found")
        c.params["draft"]?.takeIf { it != JsonNull }?.let { chat.drafts[a.id] = it } ?: chat.drafts.remove(a.id)
        ok()
    }
    "/chat/newUrl" -> {
        val chat = state.chatFor(a, c.str("account"), false) ?: return BackendServer.fail(404, 1005, "chat not found")
        // a new link replaces the one revoked; the members hear of it (214)
        chat.joinLink = "$apiBase/join/${state.newToken()}"
        for (m in chat.members) state.account(m)?.let { v ->
            state.emit(v, 214, buildJsonObject { put("account", state.chatIdFor(chat, v)); put("joinLink", chat.joinLink) })
        }
        ok(buildJsonObject { put("joinLink", chat.joinLink) })
    }
    "/chat/setHistoryVisibility", "/chat/setChannelType" -> {
        val chat = state.chatFor(a, c.str("account"), false) ?: return BackendServer.fail(404, 1005, "chat not found")
        if (c.path.endsWith("Type")) chat.channelType = c.str("channelType")
        else chat.showPreviousHistory = c.str("showPreviousHistory") == "true"
        // the members hear of it as of a chat's update (206)
        for (m in chat.members) state.account(m)?.let { v ->
            state.emit(v, 206, buildJsonObject { put("account", state.chatIdFor(chat, v)); put("updated", buildJsonObject {
                if (c.path.endsWith("Type")) put("channelType", chat.channelType) else put("showPreviousHistory", chat.showPreviousHistory)
            }) })
        }
        ok()
    }
    else -> ok()
}

/** A video session held in a chat: its conference, its sid in the members' calls history, and when it ended. */
class VideoSession(val sid: Long, val chat: BackendState.Chat, val conference: BackendState.Conference, val topic: String, val endedAt: Long?) {
    /** Its records, each a stored file (`files`) whose id is the record's id. */
    val records = mutableListOf<String>()
}

/** A video session that [from] held in [chat] with its members, now ended: its "videocall" message in the chat. */
fun BackendState.endedVideoSession(chat: BackendState.Chat, from: Account, topic: String): VideoSession = locked {
    val conference = BackendState.Conference(newToken(), newToken(), System.currentTimeMillis() - 600_000)
    for (m in chat.members) account(m)?.let { conference.participants["u#${it.abonentId}#"] = "${it.firstName} ${it.lastName}" }
    conferences += conference
    val session = VideoSession(newSid(), chat, conference, topic, System.currentTimeMillis())
    videoSessions += session
    addMessage(chat, from, "videocall", buildJsonObject {
        put("joinUrl", "https://meet.example/meetings/${conference.accessKey}"); put("accessKey", conference.accessKey)
        put("sessionId", conference.sessionId); put("callSid", session.sid)
    }, null)
    session
}

/** [viewer]'s video sessions as `/calls/get` lists them ("video_session"): those of [sids], or those before [to]. */
fun BackendState.videoSessionsJson(viewer: Account, sids: List<Long>?, to: Long?): List<JsonObject> = videoSessions.filter {
    viewer.id in it.chat.members && (sids == null || it.sid in sids) && (to == null || it.sid < to)
}.map { s ->
    buildJsonObject {
        put("type", "video_session"); put("sid", s.sid); put("stime", s.conference.startedAt); put("account", chatIdFor(s.chat, viewer))
        put("payload", buildJsonObject { put("videocall", buildJsonObject {
            put("sessionId", s.conference.sessionId); put("accessKey", s.conference.accessKey)
            put("startedAt", s.conference.startedAt); s.endedAt?.let { put("endedAt", it) }; put("topic", s.topic)
            put("members", JsonArray(s.conference.participants.map { (id, name) ->
                buildJsonObject { put("type", "INTERNAL"); put("id", id); put("state", "DISCONNECTED"); put("name", name) }
            }))
            // each record an uploaded minute from the session's start, started by its first member
            put("records", JsonArray(s.records.map { id -> buildJsonObject {
                put("id", id); put("memberId", s.conference.participants.keys.first()); put("startTime", 60_000); put("endTime", 120_000)
                put("state", "ENDED"); put("processingStatus", "UPLOADED"); put("link", JsonNull); put("previewLink", JsonNull)
            } }))
        }) })
    }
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

/** A poll's payload as [viewer] sees it: each option's votes and whether one is the viewer's. */
fun BackendState.pollPayload(msg: BackendState.Msg, viewer: Account): JsonElement {
    val payload = msg.payload as? JsonObject ?: return msg.payload
    val options = (payload["options"] as? JsonArray).orEmpty().mapIndexed { i, o ->
        JsonObject((o as JsonObject) + mapOf("votes" to JsonPrimitive(msg.votes.values.count { it == i }),
            "isMyVote" to JsonPrimitive(msg.votes[viewer.id] == i)))
    }
    return JsonObject(payload + mapOf("options" to JsonArray(options), "isMyVote" to JsonPrimitive(viewer.id in msg.votes),
        "totalVoted" to JsonPrimitive(msg.votes.size)))
}
