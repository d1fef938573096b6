/*
 * Stand-in (stubs/): URI_API_BASE of the back-end stand-in (see BackendServer.kt), the messenger
 * API: /register, /startSession, /execute, /pollEvents, /offlineEvents, the message and history
 * calls, the roster, personal contacts, settings, calls history. Answers in the API's envelope
 * `{statusCode, status, data}`; events carry their numeric `type` as the app's Events read them.
 */
package stubserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubserver.BackendServer.Companion.arr
import stubserver.BackendServer.Companion.ok
import stubserver.BackendState.Account
import stubserver.BackendState.Chat
import stubserver.BackendState.Companion.str

class MessengerService(private val server: BackendServer) {
    private val state = server.state

    fun handle(c: BackendServer.Call): BackendServer.Reply {
        // Calls that need no signed-in messenger account.
        when (c.path) {
            "/time" -> return ok(JsonPrimitive(System.currentTimeMillis()))
            "/feature/getGlobal" -> return ok(buildJsonObject {
                put("features", arr(state.locked { state.globalFeatures.map { f -> buildJsonObject { put("name", f) } } }))
            })
            "/feature/getForProduct" -> return ok(buildJsonObject {
                put("features", arr(state.locked { state.productFeatures.map { f -> buildJsonObject { put("name", f) } } }))
            })
            "/product/getPasswordSettings" -> return ok(buildJsonObject {
                put("settings", buildJsonObject {
                    put("min_length", 8); put("max_length", 128); put("prohibited_characters", "")
                    put("history_check_depth", 0); put("weak_password_usage", false)
                })
            })
            // Monitoring goes to this server's Sentry endpoint: sign-ins and video calls, every one of them.
            "/config/get/sentry" -> return ok(buildJsonObject {
                val dsn = server.root.replace("://", "://stand-in@") + "/sentry/1"
                put("android", Json.parseToJsonElement("""{"dsn":"$dsn","dsnCrash":"$dsn","default":{"onlyFails":true,"percentRate":0},
                    "transactions":{"Login":{"onlyFails":false},"VkVideoCall":{"onlyFails":false}}}"""))
            })
            // Usage statistics are taken and dropped.
            "/stats/appLaunch", "/stats/notifyPushDelivered", "/stats/send" -> return ok()
            "/register" -> return state.locked { register(c) }
            "/vks/v1/config/get" -> return ok(buildJsonObject { put("appKey", "stand-in"); put("appEnv", "local"); put("appHost", server.vksBase) })
        }
        // A video conference call is known by its caller's auth token (Authorization: Bearer); a guest's is not.
        if (c.path.startsWith("/vks/v1/"))
            return state.locked { vks(c, c.tokens.firstNotNullOfOrNull { state.accountByToken(it) }) }
        val a = state.locked { c.tokens.firstNotNullOfOrNull { state.accountByToken(it) } }
            ?: return BackendServer.fail(401, 3001, "not authorized")
        if (c.path == "/pollEvents") {
            val since = c.long("lastSid") ?: 0L
            val wait = if (c.str("nowait") == "1") 0L else server.pollWaitMs
            val found = state.awaitEvents(a, since, wait)
            return ok(buildJsonObject {
                put("history", arr(found.map { it.body }))
                put("lastSid", (found.lastOrNull()?.sid ?: since).toString())
            })
        }
        return state.locked { session(c, a) }
    }

    /** The messenger account for a signed-in user: by its sign-in token, login and password, or SIP account and password. */
    private fun register(c: BackendServer.Call): BackendServer.Reply {
        val sip = c.str("sip")
        val a = c.tokens.firstNotNullOfOrNull { state.accountByToken(it) }
            ?: c.basic?.let { (user, pass) ->
                state.accountByUser(user)?.takeIf { it.password == pass } ?: state.accounts.firstOrNull { "$user:$pass" in it.sips }
            }
            ?: return BackendServer.fail(401, 3001, "bad username or password")
        a.sip = sip
        c.str("deviceId")?.let { a.deviceId = it }
        val hash = state.newToken()
        state.hashes[hash] = a
        server.deviceSignedIn(c, a, hash)
        return ok(buildJsonObject { put("account", a.id); put("hash", hash); put("productId", a.productId) })
    }

    private fun session(c: BackendServer.Call, a: Account): BackendServer.Reply = when (c.path) {
        "/startSession" -> {
            a.status = c.str("status") ?: "3"
            a.textStatus = c.str("textStatus").orEmpty()
            a.lastSeen = System.currentTimeMillis()
            val lastSid = state.lastSid
            for (peer in state.rosterOf(a)) state.emit(peer, 101, buildJsonObject {
                put("ts", a.lastSeen); put("from", a.id); put("status", state.statusJson(a))
            })
            ok(buildJsonObject {
                put("lastSid", lastSid.toString())
                put("externalAccountHost", EXTERNAL_HOST)
                put("user", state.userJson(a))
                put("features", arr(state.globalFeatures.map { JsonPrimitive(it) }))
            })
        }
        "/offlineEvents" -> ok(buildJsonObject { put("history", arr(offlineEvents(a, c.long("sid") ?: 0L))) })
        "/execute" -> ok(execute(c, a))
        "/settings/get" -> ok(buildJsonObject {
            a.appSettings?.let { put("appSettings", it) }
            a.pushSettings?.let { put("pushSettings", it) }
        })
        "/settings/save" -> {
            c.params["appSettings"]?.let { a.appSettings = it }
            c.params["pushSettings"]?.let { a.pushSettings = it }
            ok()
        }
        "/chat/getVks" -> ok(buildJsonObject { put("sessions", JsonArray(emptyList())) })
        "/roster/getList" -> ok(buildJsonObject {
            put("roster", arr(state.rosterOf(a).map { rosterItem(it) }))
            put("vcards", arr(state.rosterOf(a).map { vcardItem(it) }))
        })
        "/devicesInfo", "/removeDevice", "/product/getGroups", "/product/getMelodies", "/product/addMelody", "/product/delMelody",
        "/autosecretary/getFile" -> server.settingsPages(c, a)
        "/message/history", "/history/latest", "/history/frame" -> ok(history(c, a, false))
        "/history/sync" -> ok(history(c, a, true))
        "/webchat/history/get", "/webchat/history/sync" -> ok(state.webchatHistory(c, a))
        "/webchat/takeover" -> state.webchatTakeover(c, a)
        "/message/pinned" -> ok(buildJsonObject {
            val chat = state.chatFor(a, c.str("account"), false)
            put("history", arr(chat?.messages.orEmpty().filter { it.pinned }.map { state.messageJson(it, a) }))
        })
        "/message/search" -> search(c, a)
        "/calls/recent", "/calls/sync", "/history/calls" -> ok(calls(c, a))
        "/calls/resetMissedCount" -> {
            a.missedCallsCount = 0
            state.emit(a, 605, buildJsonObject { put("missedCallsCount", 0) })
            ok()
        }
        "/calls/isCallEnded" -> ok(buildJsonObject { put("isCallEnded", true) })
        "/calls/getRecordLink" -> ok(buildJsonObject {
            val file = state.calls.firstOrNull { it.owner == a.id && it.sid == c.long("sid") }?.recordFile
            if (file != null) put("url", "${server.filesBase}/download/$file") else put("info", "no record of this call")
        })
        "/message/send", "/webchat/history/send" -> send(c, a)
        "/message/pin" -> edit(c, a)
        "/message/startTyping", "/message/endTyping" -> {
            val chat = state.chatFor(a, c.str("account"), false)
            for (m in chat?.members.orEmpty()) if (m != a.id) state.account(m)?.let { v ->
                state.emit(v, if (c.path.endsWith("startTyping")) 407 else 408,
                    buildJsonObject { put("account", state.chatIdFor(chat!!, v)); put("from", a.id) })
            }
            ok()
        }
        "/message/reaction/get" -> ok(buildJsonObject { put("reactions", JsonArray(emptyList())) })
        "/changeStatus" -> {
            a.status = c.str("status") ?: a.status
            a.textStatus = c.str("textStatus").orEmpty()
            a.lastSeen = System.currentTimeMillis()
            for (peer in state.rosterOf(a) + a) state.emit(peer, 101, buildJsonObject {
                put("ts", a.lastSeen); put("from", a.id); put("status", state.statusJson(a))
            })
            ok()
        }
        "/changeName" -> {
            c.str("firstName")?.let { a.firstName = it }
            c.str("lastName")?.let { a.lastName = it }
            for (v in state.rosterOf(a) + a) state.emit(v, 102, buildJsonObject {
                put("account", a.id); put("firstName", a.firstName); put("lastName", a.lastName)
            })
            ok()
        }
        "/getOutgoingLines" -> ok(buildJsonObject {
            put("outgoinglinesRaw", arr(state.accounts.filter { it.productId == a.productId }.map { u ->
                buildJsonObject { put("abonent_id", u.abonentId); put("number", u.phone); put("name", "${u.firstName} ${u.lastName}") }
            }))
            put("regions", JsonArray(emptyList()))
        })
        "/changeAvatar", "/removeAvatar" -> {
            val image = c.parts.values.firstOrNull()
            a.avatarId = image?.let { bytes -> state.newToken().also { state.files[it] = bytes; state.fileNames[it] = "avatar" } }
            for (v in state.rosterOf(a) + a) state.emit(v, 103, buildJsonObject {
                put("account", a.id); a.avatarId?.let { put("avatarId", it) }; a.deviceId?.let { put("fromDeviceId", it) }
            })
            ok()
        }
        "/chat/public/search" -> ok(buildJsonObject { put("chats", JsonArray(emptyList())) })
        "/chat/newVksLink" -> ok(buildJsonObject {
            val created = BackendState.Conference(state.newToken(), state.newToken(), System.currentTimeMillis())
            state.conferences += created
            put("joinLink", "https://meet.example/meetings/${created.accessKey}")
        })
        "/chat/mute", "/chat/pin" -> {
            val chat = state.chatFor(a, c.str("account"), false)
            if (c.path == "/chat/pin") chat?.pinned?.let { if (c.str("pinned") == "true") it += a.id else it -= a.id }
            else chat?.muted?.let { if (c.str("muteMessages") == "true") it += a.id else it -= a.id }
            ok()
        }
        "/chat/folder/create", "/chat/folder/createPredefined", "/chat/folder/update", "/chat/folder/delete",
        "/chat/folder/reorder", "/chat/folder/read" -> state.chatFolders(c, a)
        "/setOutgoingLine", "/calls/saveSettings" -> state.telephony(c, a)
        "/calls/remove", "/calls/removeAll" -> {
            val sid = c.long("sid")
            val to = c.long("toId")
            val gone = state.calls.filter { it.owner == a.id && (if (sid != null) it.sid == sid else to == null || it.sid <= to) }
            state.calls.removeAll(gone)
            if (sid != null) state.emit(a, 603, buildJsonObject { put("deleted", sid) })
            else state.emit(a, 604, buildJsonObject { put("toId", to ?: state.lastSid) })
            ok()
        }
        // The account's history only: its chats and their messages so far are gone for it, not for the other members.
        "/chats/removeHistory" -> {
            for (chat in state.chatsOf(a)) chat.clearedTo[a.id] = state.lastSid
            state.emit(a, 208, buildJsonObject { put("from", a.id) })
            ok()
        }
        "/message/edit" -> edit(c, a)
        "/message/remove" -> remove(c, a)
        "/message/forward" -> forward(c, a)
        "/message/notifyDelivered", "/webchat/history/notifyDelivered" -> mark(c, a, 405)
        "/message/notifyRead", "/webchat/history/notifyRead" -> mark(c, a, 406)
        "/personal/getList" -> ok(buildJsonObject { put("personal", arr(a.personal)) })
        "/personal/add", "/personal/save", "/personal/update" -> savePersonal(c, a)
        "/personal/remove" -> removePersonal(c, a)
        "/chat/get" -> {
            val chat = state.chatFor(a, c.str("account"), false)
            if (chat == null) BackendServer.fail(404, 1005, "chat not found")
            else ok(buildJsonObject { put("chat", state.chatJson(chat, a)) })
        }
        "/chat/create" -> createChat(c, a)
        "/calls/get" -> ok(callsPage(c, a))
        "/getContactByPhone", "/getCompanyByPhone" -> ok(buildJsonObject {
            val book = state.addressBook[a.productId].orEmpty()
            for (phone in (c.params["query"] as? JsonArray).orEmpty().mapNotNull { it.str() }) {
                val digits = phone.filter { it.isDigit() }.takeLast(10)
                put(phone, arr(book.filter { digits.isNotEmpty() && it.toString().filter { ch -> ch.isDigit() }.contains(digits) }))
            }
        })
        // The stand-in's company has every PBX service it is asked about.
        "/isServiceEnabled" -> ok(buildJsonObject {
            for (code in (c.params["serviceCodes"] as? JsonArray).orEmpty().mapNotNull { it.str() }) put(code, code !in state.servicesOff)
        })
        "/autosecretary/get" -> ok(buildJsonObject { put("rules", arr(a.rules)) })
        "/autosecretary/add", "/autosecretary/update" -> {
            // A rule is saved with its name.
            val rule = (c.params["rule"] as? JsonObject)?.takeIf { !it["name"].str().isNullOrBlank() }
                ?: return BackendServer.fail(400, 2004, "rule required")
            // The app's rules carry their id as "rule_id" (AARuleSerializer).
            val id = rule["rule_id"].str()?.toIntOrNull() ?: ((a.rules.maxOfOrNull { it["rule_id"].str()?.toIntOrNull() ?: 0 } ?: 0) + 1)
            val saved = JsonObject(rule + ("rule_id" to JsonPrimitive(id)))
            val at = a.rules.indexOfFirst { it["rule_id"].str() == id.toString() }
            if (at >= 0) a.rules[at] = saved else a.rules += saved
            ok()
        }
        "/autosecretary/del" -> {
            val ids = (c.params["rules"] as? JsonArray).orEmpty().mapNotNull { it.str() }
            a.rules.removeAll { it["rule_id"].str() in ids }
            ok()
        }
        "/bpm/getTickets", "/bpm/getTicketInfo", "/bpm/sendMessage", "/bpm/addTicketComment", "/bpm/setTicketViewed" -> tickets(c, a)
        "/message/reaction/add", "/message/reaction/remove", "/message/votePoll", "/chat/updateDraft", "/chat/newUrl" -> server.chatScreens(c, a)
        "/chat/setHistoryVisibility", "/chat/setChannelType" -> server.chatScreens(c, a)
        "/chat/invite", "/chat/kick", "/chat/leave", "/channel/leave", "/chat/remove", "/chat/setTopic" -> changeChat(c, a)
        else -> ok()
    }

    /**
     * What changed since [since], in the offline events' own codes: each chat touched by a message
     * once (501, with the chat), marks (504), invitations (201), removed chats (502), tickets.
     */
    private fun offlineEvents(a: Account, since: Long): List<JsonElement> {
        val out = mutableListOf<JsonElement>()
        val seen = mutableSetOf<Pair<Int, String>>()
        for (e in state.eventsAfter(a, since).reversed()) {
            val type = e.body["type"].str()?.toIntOrNull() ?: continue
            val chatId = ((e.body["message"] as? JsonObject)?.get("account") ?: e.body["account"]
                ?: (e.body["chat"] as? JsonObject)?.get("account")).str() ?: ""
            val chat = state.chatFor(a, chatId, false)
            val item: JsonObject? = when (type) {
                401, 402, 403 -> chat?.takeIf { seen.add(501 to chatId) }?.let {
                    buildJsonObject { put("type", 501); put("chat", state.chatJson(it, a)); put("sid", e.sid) }
                }
                405, 406 -> chat?.takeIf { seen.add(504 to chatId) }?.let {
                    val json = state.chatJson(it, a)
                    buildJsonObject {
                        put("type", 504); put("account", chatId)
                        for (k in listOf("markDelivered", "markRead", "markRemoteRead")) put(k, json[k]!!)
                        put("sid", e.sid)
                    }
                }
                201 -> chat?.takeIf { seen.add(201 to chatId) }?.let {
                    buildJsonObject { put("type", 201); put("from", e.body["from"]!!); put("chat", state.chatJson(it, a)); put("sid", e.sid) }
                }
                207 -> buildJsonObject { put("type", 502); put("account", chatId); put("sid", e.sid) }.takeIf { seen.add(502 to chatId) }
                1300, 1301 -> e.body
                else -> null
            }
            item?.let { out.add(0, it) }
        }
        return out
    }

    // flag 1 (can chat): colleagues of one product may write to each other
    private fun rosterItem(u: Account) = buildJsonObject { put("account", u.id); put("flags", 1) }

    private fun vcardItem(u: Account) = buildJsonObject { put("account", u.id); put("vcard", state.vcardJson(u)) }

    private fun execute(c: BackendServer.Call, a: Account): JsonObject {
        val wanted = (c.params["get-data"] as? JsonArray)?.mapNotNull { it.str() }
            ?: listOf("roster", "devices", "vcards", "personal", "chats", "confrooms", "webchats", "onlineAnonyms")
        val roster = state.rosterOf(a)
        return buildJsonObject {
            for (section in wanted) when (section) {
                "roster" -> {
                    put("roster", arr(roster.map { rosterItem(it) }))
                    put("statuses", arr(roster.map { u -> buildJsonObject { put("account", u.id); put("status", state.statusJson(u)) } }))
                }
                "vcards" -> put("vcards", arr((roster + a).map { vcardItem(it) }))
                "personal" -> put("personal", arr(a.personal))
                "chats" -> put("chats", arr(state.chatsOf(a).map { state.chatJson(it, a) }))
                "confrooms" -> put("confrooms", arr(state.rooms[a.productId].orEmpty()))
                "webchats" -> put("webchats", state.webchatsOf(a))
                "devices" -> put("devices", state.devicesOf(a))
                "onlineAnonyms" -> put("onlineAnonyms", JsonArray(emptyList()))
            }
        }
    }

    /** Messages of the asked chats ("talkers", or all with "allChats"), by sid range, anchor or latest. */
    private fun history(c: BackendServer.Call, a: Account, sync: Boolean): JsonObject {
        val talkers = (c.params["talkers"] as? JsonArray)?.mapNotNull { it as? JsonObject }
        val selected = if (talkers != null && c.str("allChats") != "true") {
            talkers.mapNotNull { t ->
                state.chatFor(a, t["account"].str(), false)?.let { Triple(it, t["sinceId"].str()?.toLongOrNull(), t["toId"].str()?.toLongOrNull()) }
            }
        } else state.chatsOf(a).map { Triple(it, null, null) }
        val since = c.long("sinceId")
        val to = c.long("toId")
        val types = (c.params["types"] as? JsonArray)?.mapNotNull { it.str() }
        val limit = c.long("limit")?.toInt() ?: 50
        val perChat = selected.map { (chat, s, t) ->
            chat.messages.filter {
                (s == null || it.sid > s) && (t == null || it.sid < t) && it.sid > (chat.clearedTo[a.id] ?: 0L) &&
                    (since == null || it.sid > since) && (to == null || it.sid < to) &&
                    (types == null || it.type in types)
            }
        }
        val all = perChat.flatten().sortedBy { it.sid }
        val anchor = c.long("anchorId")
        val latest = c.str("latest") == "1" || to != null
        val result = when {
            anchor != null -> all.filter { it.sid < anchor }.takeLast(c.long("limitBefore")?.toInt() ?: limit) +
                all.filter { it.sid >= anchor }.take(c.long("limitAfter")?.toInt() ?: limit)
            sync -> all.take(limit)
            latest && selected.size > 1 -> perChat.flatMap { it.takeLast(limit) }.sortedBy { it.sid }
            latest -> all.takeLast(limit)
            else -> all.take(limit)
        }
        return buildJsonObject {
            put("history", arr(result.map { state.messageJson(it, a) }))
            put("partial", if (result.size < all.size) 1 else 0)
            put("unreadChatsMarks", buildJsonObject {
                for ((chat, _, _) in selected) put(state.chatIdFor(chat, a), chat.read[a.id] ?: 0L)
            })
        }
    }

    private fun search(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val text = c.str("text").orEmpty()
        val chatId = c.str("account")
        val chats = if (chatId == null || chatId == "all") state.chatsOf(a) else listOfNotNull(state.chatFor(a, chatId, false))
        val to = c.long("toId")
        val found = chats.flatMap { it.messages }
            .filter { (to == null || it.sid < to) && it.payload.toString().contains(text, ignoreCase = true) }
            .sortedByDescending { it.sid }
        val page = found.take(c.long("limit")?.toInt() ?: 50).map { state.messageJson(it, a) }
        return if (c.str("returnTotalCount") == "true")
            ok(buildJsonObject { put("messages", arr(page)); put("totalCount", found.size) })
        else ok(arr(page))
    }

    private fun calls(c: BackendServer.Call, a: Account): JsonObject {
        val since = c.long("sinceId")
        val mine = state.calls.filter { it.owner == a.id && (since == null || it.sid > since) }.sortedBy { it.sid }
        val limit = c.long("limit")?.toInt() ?: 50
        val page = if (since == null) mine.takeLast(limit) else mine.take(limit)
        return buildJsonObject {
            put("history", arr(page.map { state.callJson(it, a) }))
            put("partial", if (page.size < mine.size) 1 else 0)
        }
    }

    /** `/calls/get`: the calls asked by sid, or a page before "toId" narrowed by "filter". */
    private fun callsPage(c: BackendServer.Call, a: Account): JsonObject {
        val sids = (c.params["sids"] as? JsonArray)?.mapNotNull { it.str()?.toLongOrNull() }
        val filter = c.params["filter"] as? JsonObject
        val type = filter?.get("type").str() ?: "any"
        val query = filter?.get("query").str()
        val numbers = (filter?.get("numbers") as? JsonArray)?.mapNotNull { it.str() }
        val period = filter?.get("timestamp") as? JsonObject
        val to = c.long("toId")
        val mine = state.calls.filter { call ->
            call.owner == a.id && (sids == null || call.sid in sids) && (to == null || call.sid < to) &&
                when (type) {
                    "any" -> true
                    "missed" -> !call.answered && !call.outgoing
                    else -> false // the stand-in's filter lists no records or voice mails
                } &&
                (query == null || "${call.remote} ${call.remoteName} ${state.account(call.remote)?.phone}".contains(query, true)) &&
                (numbers == null || numbers.any { n -> call.remote == n || state.account(call.remote)?.phone == n }) &&
                (period == null || call.start / 1000 in (period["from"].str()?.toLongOrNull() ?: 0L)..(period["to"].str()?.toLongOrNull() ?: Long.MAX_VALUE))
        }.sortedBy { it.sid }
        val page = if (sids != null) mine else mine.takeLast(c.long("limit")?.toInt() ?: 50)
        return buildJsonObject {
            put("partial", if (page.size < mine.size) 1 else 0)
            put("history", arr(page.map { state.callJson(it, a) } + (if (type == "any") state.videoSessionsJson(a, sids, to) else emptyList())))
        }
    }

    /** A user's participant id in a video conference: the abonent id between '#', as the app's VksAccount reads it. */
    private fun vksId(abonentId: Long) = "u#$abonentId#"

    /** VK_SUVKS_BASE: video conferences, created, joined and left; [a] is null when the caller is not known. */
    private fun vks(c: BackendServer.Call, a: Account?): BackendServer.Reply {
        val key = c.str("accessKey")
        val conf = state.conferences.firstOrNull { it.accessKey == key }
        fun connect(conf: BackendState.Conference, id: String, name: String): JsonObject {
            conf.participants[id] = name
            return buildJsonObject {
                put("sessionId", conf.sessionId)
                put("vkJoinLink", "${server.vksBase}/join/${conf.accessKey}")
                put("participantId", id)
                put("startedAt", conf.startedAt)
                put("records", JsonArray(emptyList()))
            }
        }
        return when (c.path) {
            "/vks/v1/token/get" -> ok(buildJsonObject { put("vkToken", state.newToken()) })
            "/vks/v1/conference/create" -> {
                val created = BackendState.Conference(state.newToken(), state.newToken(), System.currentTimeMillis())
                state.conferences += created
                ok(buildJsonObject { put("joinUrl", "https://meet.example/meetings/${created.accessKey}") })
            }
            "/vks/v1/conference/connect" -> if (conf == null) BackendServer.fail(404, 1001, "conference not found")
                else ok(connect(conf, a?.let { vksId(it.abonentId) } ?: "user${state.newSid()}", a?.let { "${it.firstName} ${it.lastName}" } ?: "Participant"))
            "/vks/v1/conference/guest/connect" -> if (conf == null) BackendServer.fail(404, 1001, "conference not found")
                else ok(JsonObject(connect(conf, "guest${state.newSid()}", c.str("name") ?: "Guest") +
                    mapOf("guestJwt" to JsonPrimitive(state.newToken()), "vkToken" to JsonPrimitive(state.newToken()))))
            "/vks/v1/conference/disconnect", "/vks/v1/conference/guest/disconnect" -> {
                a?.let { conf?.participants?.remove(vksId(it.abonentId)) }
                ok()
            }
            "/vks/v1/conference/members/get", "/vks/v1/conference/members/guest/get" -> {
                val ids = (c.params["ids"] as? JsonArray)?.mapNotNull { it.str() }
                ok(arr(conf?.participants.orEmpty().filterKeys { ids == null || it in ids }
                    .map { (id, name) -> buildJsonObject { put("id", id); put("name", name) } }))
            }
            "/vks/v1/conference/invite" -> ok(buildJsonObject {
                put("participants", buildJsonObject {
                    for (id in (c.params["ids"] as? JsonArray).orEmpty().mapNotNull { it.str() }) put(id, vksId(id.toLong()))
                })
            }).also { invite(conf, a, c) }
            "/vks/v1/record/get" -> ok(buildJsonObject {
                put("processing", false); put("previewLink", JsonNull); put("linkHls", JsonNull)
                // a stored record is downloaded from the file service
                put("link", if (state.files[c.str("id").orEmpty()] != null) JsonPrimitive("${server.filesBase}/download/${c.str("id")}") else JsonNull)
            })
            else -> ok()
        }
    }

    /** An invite to a conference: each invited account that has the messenger hears of it (1401, Events.VksEvent). */
    private fun invite(conf: BackendState.Conference?, from: Account?, c: BackendServer.Call) {
        if (conf == null || from == null) return
        for (id in (c.params["ids"] as? JsonArray).orEmpty().mapNotNull { it.str()?.toLongOrNull() })
            state.accounts.firstOrNull { it.abonentId == id }?.let { to ->
                state.emit(to, 1401, buildJsonObject {
                    put("ts", System.currentTimeMillis()); put("accessKey", conf.accessKey); put("sessionId", conf.sessionId); put("from", from.id)
                })
            }
    }

    /** `/bpm/...`: the support tickets an account writes, with their comments. */
    private fun tickets(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val now = System.currentTimeMillis() / 1000 // the app reads ticket dates in seconds
        val ticket = a.tickets.firstOrNull { it["ticketId"].str() == c.str("ticketId") }
        fun short(t: Map<String, JsonElement>) = JsonObject(t.filterKeys {
            it in setOf("ticketId", "createdDate", "updatedDate", "closeDate", "categoryId", "subject", "status", "viewed", "number")
        })
        return when (c.path) {
            "/bpm/getTickets" -> ok(buildJsonObject { put("tickets", arr(a.tickets.map { short(it) })); put("partial", false) })
            "/bpm/getTicketInfo" -> if (ticket == null) BackendServer.fail(404, 1001, "ticket not found") else ok(JsonObject(ticket))
            "/bpm/sendMessage" -> {
                val id = "t${state.newSid()}"
                val created = linkedMapOf<String, JsonElement>(
                    "ticketId" to JsonPrimitive(id), "createdDate" to JsonPrimitive(now), "updatedDate" to JsonPrimitive(now),
                    "closeDate" to JsonPrimitive(0), "categoryId" to JsonPrimitive(c.str("categoryId").orEmpty()),
                    "serviceName" to JsonPrimitive(""), "serviceOwner" to JsonPrimitive(""),
                    "subject" to JsonPrimitive(c.str("subject").orEmpty()), "message" to JsonPrimitive(c.str("message").orEmpty()),
                    "source" to JsonPrimitive("mobile"), "account" to JsonPrimitive(a.id),
                    "status" to JsonPrimitive("ae5f2f10-f46b-1410-fd9a-0050ba5d6c38"), "viewed" to JsonPrimitive(true),
                    "number" to JsonPrimitive(id.drop(1)), "satisfactionLevel" to JsonPrimitive(0),
                    "satisfactionLevelComment" to JsonPrimitive(""), "abonentId" to JsonPrimitive(a.abonentId.toString()),
                    "attachments" to server.ticketAttachments(c), "comments" to JsonArray(emptyList()))
                a.tickets += created
                state.emit(a, 1300, buildJsonObject { put("ticket", JsonObject(created)) })
                ok(buildJsonObject { put("ticketId", id); put("number", id.drop(1)) })
            }
            "/bpm/addTicketComment" -> {
                if (ticket == null) return BackendServer.fail(404, 1001, "ticket not found")
                val id = "c${state.newSid()}"
                val files = server.ticketAttachments(c)
                ticket["comments"] = JsonArray((ticket["comments"] as? JsonArray).orEmpty() + buildJsonObject {
                    put("commentId", id); put("createdDate", now)
                    put("createdBy", buildJsonObject { put("memberId", a.abonentId) })
                    put("message", c.str("message").orEmpty()); put("attachments", files)
                })
                ticket["updatedDate"] = JsonPrimitive(now)
                state.emit(a, 1301, buildJsonObject { put("ticket", JsonObject(ticket)) })
                ok(buildJsonObject { put("commentId", id); files.firstOrNull()?.let { put("fileId", (it as JsonObject)["fileId"]!!) } })
            }
            else -> { ticket?.set("viewed", JsonPrimitive(true)); ok() }
        }
    }

    /** The message the app sends ("message", a JsonMessage), or its parts given alone. */
    private fun messageOf(c: BackendServer.Call): JsonObject = c.params["message"] as? JsonObject ?: JsonObject(c.params)

    private fun payloadOf(c: BackendServer.Call): JsonElement {
        val p = messageOf(c)["payload"]
        if (p is JsonPrimitive && p.isString) return runCatching { Json.parseToJsonElement(p.content) }.getOrDefault(p)
        if (p != null && p !is JsonNull) return p
        return state.text(c.str("body") ?: c.str("text").orEmpty())
    }

    private fun send(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val chatId = c.str("account") ?: c.str("to") ?: c.str("chatId")
        val chat = state.chatFor(a, chatId) ?: return BackendServer.fail(404, 1005, "chat not found")
        val localId = c.str("localId")
        // A message sent again (the same localId) is answered with the one already stored.
        val msg = chat.messages.firstOrNull { localId != null && it.localId == localId && it.sender == a.id }
            ?: state.addMessage(chat, a, messageOf(c)["type"].str() ?: "text", payloadOf(c), localId,
                reply = replyOf(c)?.let { r -> chat.messages.firstOrNull { it.sid == r } },
                fromDeviceId = a.deviceId)
        return ok(buildJsonObject {
            put("status", "sent"); put("account", state.chatIdFor(chat, a))
            msg.localId?.let { put("localId", it) }
            put("sid", msg.sid); put("utc", msg.stime)
        })
    }

    private fun replyOf(c: BackendServer.Call): Long? = c.long("replyTo") ?: when (val r = messageOf(c)["reply"]) {
        is JsonObject -> r["sid"].str()?.toLongOrNull()
        is JsonPrimitive -> r.content.toLongOrNull() ?: runCatching { Json.parseToJsonElement(r.content) as? JsonObject }.getOrNull()?.get("sid").str()?.toLongOrNull()
        else -> null
    }

    private fun sidsOf(c: BackendServer.Call): List<Long> =
        listOf("sids", "messages", "sid").flatMap { name ->
            when (val v = c.params[name] ?: (c.params["message"] as? JsonObject)?.get(name)) {
                is JsonArray -> v.mapNotNull { e -> (if (e is JsonObject) e["sid"] else e).str()?.toLongOrNull() }
                null, is JsonNull -> emptyList()
                else -> listOfNotNull(v.str()?.toLongOrNull())
            }
        }

    private fun edit(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val chat = state.chatFor(a, c.str("account"), false) ?: return BackendServer.fail(404, 1005, "chat not found")
        val msg = chat.messages.firstOrNull { it.sid in sidsOf(c) && (it.sender == a.id || c.path == "/message/pin") }
            ?: return BackendServer.fail(404, 1001, "message not found")
        if (c.path == "/message/pin") msg.pinned = c.str("pin") == "true"
        else if (c.params["message"] != null || c.params["payload"] != null) { msg.payload = payloadOf(c); msg.edited = true }
        for (m in chat.members) state.account(m)?.let { v ->
            state.emit(v, 402, buildJsonObject { put("message", state.messageJson(msg, v)) })
        }
        return ok()
    }

    private fun remove(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val chat = state.chatFor(a, c.str("account"), false) ?: return BackendServer.fail(404, 1005, "chat not found")
        val sids = sidsOf(c)
        val localIds = (c.params["localIds"] as? JsonArray)?.mapNotNull { it.str() }.orEmpty()
        val removed = chat.messages.filter { it.sid in sids || (it.localId != null && it.localId in localIds) }
        chat.messages.removeAll(removed)
        for (m in chat.members) state.account(m)?.let { v ->
            state.emit(v, 403, buildJsonObject {
                put("account", state.chatIdFor(chat, v))
                put("deleted", arr(removed.map { r -> buildJsonObject { put("sid", r.sid.toString()); r.localId?.let { put("localId", it) } } }))
            })
        }
        return ok(buildJsonObject {
            put("deleted", arr(removed.map { r -> buildJsonObject {
                put("account", state.chatIdFor(chat, a)); r.localId?.let { put("localId", it) }; put("sid", r.sid)
            } }))
        })
    }

    private fun forward(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val from = state.chatFor(a, c.str("from") ?: c.str("fromAccount") ?: c.str("source"), false)
        val targets = (c.params["to"] as? JsonArray ?: c.params["accounts"] as? JsonArray)?.mapNotNull { it.str() }
            ?: listOfNotNull(c.str("to") ?: c.str("account"))
        // The app names each copy by its localId: {"localId": sid of the original}.
        val copies = (c.params["messages"] as? JsonObject)?.mapNotNull { (localId, sid) -> sid.str()?.toLongOrNull()?.let { localId to it } }
            ?: sidsOf(c).map { null to it }
        val all = (from?.let { listOf(it) } ?: state.chatsOf(a)).flatMap { it.messages }
        val sent = mutableListOf<JsonElement>()
        for (target in targets) {
            val chat = state.chatFor(a, target) ?: continue
            for ((localId, sid) in copies) {
                val o = all.firstOrNull { it.sid == sid } ?: continue
                val msg = state.addMessage(chat, a, o.type, o.payload, localId, originalAuthor = o.originalAuthor ?: o.sender)
                sent += buildJsonObject { put("account", state.chatIdFor(chat, a)); put("sid", msg.sid); put("utc", msg.stime) }
            }
        }
        return ok(buildJsonObject { put("messages", arr(sent)) })
    }

    /** Delivery (405) and read (406) marks: stored, and told to the chat's other members. */
    private fun mark(c: BackendServer.Call, a: Account, type: Int): BackendServer.Reply {
        // Delivery comes for several chats at once: {"sids": {chat: sid}}.
        (c.params["sids"] as? JsonObject)?.let { marks ->
            for ((chatId, sid) in marks) state.chatFor(a, chatId, false)?.let { mark(it, a, type, sid.str()?.toLongOrNull() ?: 0L) }
            return ok()
        }
        val chat = state.chatFor(a, c.str("account"), false) ?: return BackendServer.fail(404, 1005, "chat not found")
        mark(chat, a, type, c.long("till") ?: sidsOf(c).maxOrNull() ?: chat.messages.lastOrNull()?.sid ?: 0L)
        return ok()
    }

    private fun mark(chat: Chat, a: Account, type: Int, till: Long) {
        val marks = if (type == 406) chat.read else chat.delivered
        marks[a.id] = maxOf(marks[a.id] ?: 0L, till)
        if (type == 406) chat.delivered[a.id] = maxOf(chat.delivered[a.id] ?: 0L, till)
        for (m in chat.members) state.account(m)?.let { v ->
            // a web chat's marks are the app's WebChatMessageRead (806) and WebChatMessageDelivered (807)
            state.emit(v, if (chat.type != WEB_CHAT) type else if (type == 406) 806 else 807, buildJsonObject {
                put("account", state.chatIdFor(chat, v)); put("from", a.id); put("till", till)
                a.deviceId?.let { put("fromDeviceId", it) }
            })
        }
    }

    private fun savePersonal(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val given = (c.params["contact"] as? JsonObject) ?: JsonObject(c.params)
        // A contact the server doesn't know yet comes without an id (and an update of one with its
        // device id as forceDeviceId); the device's own id for it comes as localId.
        val localId = c.str("forceDeviceId") ?: c.str("localId")
        val at = a.personal.indexOfFirst { it["id"].str() == given["id"].str() || (localId != null && it["localId"].str() == localId) }
        val id = given["id"].str()?.takeIf { it.isNotEmpty() } ?: a.personal.getOrNull(at)?.get("id").str() ?: "${state.newSid()}"
        // A photo comes as the multipart file; it is served under files/personalAvatars/.
        val avatar = c.parts.values.firstOrNull()?.let { bytes -> state.newToken().also { state.files[it] = bytes; state.fileNames[it] = "avatar" } }
        val contact = JsonObject(given + ("id" to JsonPrimitive(id)) + (localId?.let { mapOf("localId" to JsonPrimitive(it)) } ?: emptyMap()) +
            (avatar?.let { mapOf("avatarId" to JsonPrimitive(it)) } ?: emptyMap()))
        if (at >= 0) a.personal[at] = contact else a.personal += contact
        state.emit(a, 311, buildJsonObject { put("contact", contact); put("avatarUpdated", avatar != null); a.deviceId?.let { put("fromDeviceId", it) } })
        return ok(buildJsonObject { put("contact", contact); put("id", id) })
    }

    private fun removePersonal(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val given = (c.params["contact"] as? JsonObject) ?: JsonObject(c.params)
        val ids = ((given["ids"] as? JsonArray)?.mapNotNull { it.str() } ?: emptyList()) + listOfNotNull(given["id"].str())
        val localId = given["localId"].str() ?: c.str("forceDeviceId")
        val removed = a.personal.filter { it["id"].str() in ids || (localId != null && it["localId"].str() == localId) }
        a.personal.removeAll(removed)
        for (r in removed) state.emit(a, 310, buildJsonObject {
            put("contact", buildJsonObject { put("id", r["id"].str()); r["localId"].str()?.let { put("localId", it) } })
        })
        return ok()
    }

    private fun membersOf(c: BackendServer.Call): List<String> =
        (c.params["members"] as? JsonArray)?.mapNotNull { e -> (if (e is JsonObject) e["account"] else e).str() }.orEmpty()

    private fun createChat(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val members = (listOf(a.id) + membersOf(c).filter { state.account(it) != null }).distinct().toMutableList()
        val chat = Chat("g${state.newSid()}@conference.messenger.example", BackendState.GROUP, c.str("topic").orEmpty(), a.id,
            System.currentTimeMillis(), members)
        state.chats += chat
        for (m in members) state.account(m)?.let { v ->
            state.emit(v, 201, buildJsonObject {
                put("chat", state.chatJson(chat, v)); put("from", a.id); c.str("localId")?.let { put("localId", it) }
            })
        }
        return ok(buildJsonObject { put("account", chat.id) })
    }

    private fun changeChat(c: BackendServer.Call, a: Account): BackendServer.Reply {
        val chat = state.chatFor(a, c.str("account"), false) ?: return BackendServer.fail(404, 1005, "chat not found")
        val before = chat.members.toList()
        when (c.path) {
            "/chat/invite" -> {
                val added = membersOf(c).filter { state.account(it) != null && it !in chat.members }
                chat.members += added
                for (m in chat.members) state.account(m)?.let { v ->
                    if (m in added) state.emit(v, 201, buildJsonObject { put("chat", state.chatJson(chat, v)); put("from", a.id) })
                    else state.emit(v, 202, buildJsonObject {
                        put("account", chat.id); put("from", a.id)
                        put("members", arr(added.map { n -> buildJsonObject { put("account", n) } }))
                    })
                }
            }
            "/chat/kick", "/chat/leave", "/channel/leave" -> {
                val gone = if (c.path == "/chat/kick") membersOf(c) else listOf(a.id)
                chat.members.removeAll(gone)
                for (m in before) state.account(m)?.let { v ->
                    if (m in gone) state.emit(v, 207, buildJsonObject { put("account", chat.id) })
                    else state.emit(v, 203, buildJsonObject { put("account", chat.id); put("from", a.id); put("members", arr(gone.map(::JsonPrimitive))) })
                }
            }
            "/chat/remove" -> {
                state.chats.remove(chat)
                for (m in before) state.account(m)?.let { v -> state.emit(v, 207, buildJsonObject { put("account", state.chatIdFor(chat, v)) }) }
            }
            "/chat/setTopic" -> {
                chat.topic = c.str("topic").orEmpty()
                for (m in before) state.account(m)?.let { v ->
                    state.emit(v, 206, buildJsonObject { put("account", chat.id); put("updated", buildJsonObject { put("topic", chat.topic) }) })
                }
            }
        }
        return ok()
    }
}
