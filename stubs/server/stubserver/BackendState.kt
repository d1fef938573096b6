/*
 * Stand-in (stubs/): the in-memory state of the stand-in for the app's back-end servers (see
 * BackendServer.kt). Accounts, sign-in tokens, chats with their messages, the per-account event
 * log that /pollEvents reads, personal contacts, the company address book and call history.
 * Nothing is kept on disk; what one call stores, the next one reads.
 */
package stubserver

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class BackendState {

    /** One sign-in account of the PBX and its messenger user. */
    class Account(
        val login: String,
        var password: String,
        val phone: String,
        var firstName: String,
        var lastName: String,
        val productId: String,
        val abonentId: Long,
        /** The messenger account, as the app's vcards expect it: `<abonentId>@users.messenger.example`. */
        val id: String,
        /** SIP accounts as `/credentials/sip` lists them: `account:password`. */
        val sips: List<String>,
    ) {
        var status: String = "1"
        var textStatus: String = ""
        var lastSeen: Long = 0L
        var appSettings: JsonElement? = null
        /** The outgoing line and the call settings the account saved (TelephonyService.kt). */
        var outgoingLine: String? = null
        var callSettings: JsonElement? = null
        /** Chat folders in the account's order (ChatFoldersService.kt). */
        val folders = mutableListOf<JsonObject>()
        var pushSettings: JsonElement? = null
        var missedCallsCount = 0
        var sip: String? = null
        var deviceId: String? = null
        /** Its signed-in devices by device id (SettingsPagesService.kt). */
        val devices = linkedMapOf<String, Device>()
        /** The avatar's file id under URI_FILES_BASE/avatars/. */
        var avatarId: String? = null
        val personal = mutableListOf<JsonObject>()
        /** Auto-attendant rules (`/autosecretary/...`) and support tickets (`/bpm/...`). */
        val rules = mutableListOf<JsonObject>()
        val tickets = mutableListOf<MutableMap<String, JsonElement>>()
    }

    /** A video conference of VK_SUVKS_BASE: its access key, session and participants (id to name). */
    class Conference(val accessKey: String, val sessionId: String, val startedAt: Long) {
        val participants = linkedMapOf<String, String>()
    }

    class Chat(
        val id: String,
        val type: Int,
        var topic: String,
        val creator: String,
        val created: Long,
        val members: MutableList<String>,
    ) {
        val messages = mutableListOf<Msg>()
        val read = mutableMapOf<String, Long>()
        val delivered = mutableMapOf<String, Long>()
        val muted = mutableSetOf<String>()
        val pinned = mutableSetOf<String>()
        /** Each member's removed history (`/chats/removeHistory`): the sid up to which its messages are gone for that member. */
        val clearedTo = mutableMapOf<String, Long>()
        /** Each member's draft, as the app sends it to `/chat/updateDraft`. */
        val drafts = mutableMapOf<String, JsonElement>()
        /** The group's join link (`/chat/newUrl`), or null before one is made. */
        var joinLink: String? = null
        /** History visibility (`/chat/setHistoryVisibility`) and, for a channel, its type "open"/"closed" (`/chat/setChannelType`). */
        var showPreviousHistory = false
        var channelType: String? = null
        /** A web chat's visitor as the site's form gave it (WebchatsService.kt). */
        var anonymousInfo: JsonObject? = null
        val isPrivate get() = type == PRIVATE
    }

    class Msg(
        val sid: Long,
        val chat: Chat,
        val sender: String,
        val type: String,
        var payload: JsonElement,
        val localId: String?,
        val stime: Long,
        val reply: Msg? = null,
        /** A forwarded copy's original sender. */
        val originalAuthor: String? = null,
    ) {
        var edited = false
        var pinned = false
        /** The reactions (`/message/reaction/add`), each with the accounts that gave it. */
        val reactions = linkedMapOf<String, MutableSet<String>>()
        /** A poll's votes (`/message/votePoll`): each voter's option. */
        val votes = mutableMapOf<String, Int>()
    }

    /** A call in an account's history; the remote is a messenger account or a phone number. */
    class Call(
        val sid: Long,
        val owner: String,
        val remote: String,
        val remoteName: String,
        val outgoing: Boolean,
        val start: Long,
        var durationSec: Long,
        val answered: Boolean,
        /** False while the call goes on (CtiService.kt): its history entry has no end yet. */
        var ended: Boolean = true,
        /** The PBX's recording of the call: its file id in [files], or null. */
        var recordFile: String? = null,
    )

    class Event(val sid: Long, val recipient: String, val body: JsonObject)

    private val lock = Object()
    private var nextSid = 1000L

    val accounts = mutableListOf<Account>()
    /** Sign-in tokens (auth_token, refresh_token, register hash, web tickets) to their account. */
    val authTokens = mutableMapOf<String, Account>()
    val refreshTokens = mutableMapOf<String, Account>()
    val hashes = mutableMapOf<String, Account>()
    /** Pincodes sent by `/auth/code/vpbx/step1`, by the user that asked. */
    val sentCodes = mutableMapOf<String, String>()
    /** Logins whose password has expired: `/auth/vpbx` refuses them with 1140 (a new password must be set first). */
    val expiredPasswords = mutableSetOf<String>()
    val chats = mutableListOf<Chat>()
    val events = mutableListOf<Event>()
    val calls = mutableListOf<Call>()
    /** The service codes (/isServiceEnabled) that the companies have not turned on, e.g. the rooms' CONF_ROOM_1. */
    val servicesOff = mutableSetOf<String>()
    /** Conference rooms of each company (product id), as the messenger's /execute lists them under "confrooms". */
    val rooms = mutableMapOf<String, MutableList<JsonObject>>()
    /** The company address book (MANGO_AB_BASE), by product. */
    val addressBook = mutableMapOf<String, MutableList<JsonObject>>()
    val files = mutableMapOf<String, ByteArray>()
    /** Bug reports sent to `/upload_bugreps.php`, by ticket id: the sender's e-mail and the report file. */
    val bugReports = mutableMapOf<String, Pair<String?, ByteArray?>>()
    val conferences = mutableListOf<Conference>()
    /** Video sessions held in chats (ChatScreensService.kt). */
    val videoSessions = mutableListOf<VideoSession>()
    val fileNames = mutableMapOf<String, String>()
    /** The company's PBX groups and voice messages, by product (SettingsPagesService.kt). */
    val pbx = mutableMapOf<String, Pbx>()

    fun <T> locked(block: () -> T): T = synchronized(lock) { block() }

    fun newSid(): Long = synchronized(lock) { ++nextSid }

    val lastSid: Long get() = synchronized(lock) { nextSid }

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    fun account(id: String?): Account? = accounts.firstOrNull { it.id == id }

    /** An account by the name a user signs in with: login, phone, or messenger account. */
    fun accountByUser(user: String?): Account? {
        if (user.isNullOrEmpty()) return null
        val digits = user.filter { it.isDigit() }
        return accounts.firstOrNull {
            it.login.equals(user, true) || it.id == user ||
                (digits.length >= 10 && it.phone.filter { c -> c.isDigit() }.endsWith(digits.takeLast(10)))
        }
    }

    fun accountByToken(token: String?): Account? {
        if (token.isNullOrEmpty()) return null
        return authTokens[token] ?: hashes[token] ?: refreshTokens[token]
    }

    fun issueTokens(account: Account): Pair<String, String> {
        val auth = newToken()
        val refresh = newToken()
        authTokens[auth] = account
        refreshTokens[refresh] = account
        return auth to refresh
    }

    // ---- chats and messages ----

    /** The account's chats; one whose history it removed comes back with a newer message. */
    fun chatsOf(account: Account): List<Chat> =
        chats.filter { account.id in it.members && (it.messages.lastOrNull()?.sid ?: 0L) > (it.clearedTo[account.id] ?: -1L) }

    /** The chat's account as the given member sees it: the other member for a private chat. */
    fun chatIdFor(chat: Chat, viewer: Account): String =
        if (chat.isPrivate) chat.members.firstOrNull { it != viewer.id } ?: viewer.id else chat.id

    /** The chat that [chatId], as [viewer] names it, stands for; a private one is made on first use. */
    fun chatFor(viewer: Account, chatId: String?, create: Boolean = true): Chat? {
        if (chatId.isNullOrEmpty()) return null
        chats.firstOrNull { !it.isPrivate && it.id == chatId && viewer.id in it.members }?.let { return it }
        chats.firstOrNull { it.isPrivate && viewer.id in it.members && chatIdFor(it, viewer) == chatId }?.let { return it }
        if (!create) return null
        newExternalChat(viewer, chatId)?.let { return it }
        val peer = account(chatId) ?: return null
        return Chat("p${newSid()}", PRIVATE, "", viewer.id, System.currentTimeMillis(), mutableListOf(viewer.id, peer.id))
            .also { chats.add(it) }
    }

    fun addMessage(chat: Chat, sender: Account, type: String, payload: JsonElement, localId: String?,
                   reply: Msg? = null, stime: Long = System.currentTimeMillis(), fromDeviceId: String? = null, originalAuthor: String? = null): Msg {
        val msg = Msg(newSid(), chat, sender.id, type, payload, localId, stime, reply, originalAuthor)
        chat.messages.add(msg)
        chat.read[sender.id] = msg.sid
        chat.delivered[sender.id] = msg.sid
        for (member in chat.members) {
            val viewer = account(member) ?: continue
            // a web chat's message is the app's WebChatMessageAdded (808), another chat's MessageAdded (401)
            emit(viewer, if (chat.type == WEB_CHAT) 808 else 401, buildJsonObject {
                fromDeviceId?.let { put("fromDeviceId", it) }
                put("message", messageJson(msg, viewer))
            })
        }
        return msg
    }

    fun messageJson(msg: Msg, viewer: Account): JsonObject = buildJsonObject {
        put("type", msg.type)
        put("sid", msg.sid)
        msg.localId?.let { put("localId", it) }
        put("stime", msg.stime)
        put("account", chatIdFor(msg.chat, viewer))
        put("sender", msg.sender)
        put("outgoing", msg.sender == viewer.id)
        put("edited", msg.edited)
        put("pinned", msg.pinned)
        put("payload", if (msg.votes.isEmpty()) msg.payload else pollPayload(msg, viewer))
        if (msg.reactions.isNotEmpty()) put("reactionsCounters", buildJsonArray {
            for ((r, who) in msg.reactions) add(buildJsonObject { put("reaction", r); put("count", who.size); put("isMy", viewer.id in who) })
        })
        msg.originalAuthor?.let { id ->
            put("originalAuthor", buildJsonObject {
                put("account", id)
                account(id)?.let { put("name", buildJsonObject { put("firstName", it.firstName); put("lastName", it.lastName) }) }
            })
        }
        msg.reply?.let { r ->
            put("reply", buildJsonObject {
                put("sid", r.sid)
                put("sender", r.sender)
                put("type", r.type)
                put("stime", r.stime)
                put("payload", r.payload)
            })
        }
    }

    fun chatJson(chat: Chat, viewer: Account): JsonObject = buildJsonObject {
        put("account", chatIdFor(chat, viewer))
        put("type", chat.type)
        if (chat.type == EXTERNAL) put("number", chat.id.substringBefore('@'))
        put("topic", chat.topic)
        put("creator", chat.creator)
        put("created", chat.created)
        put("markRead", chat.read[viewer.id] ?: 0L)
        put("markDelivered", chat.delivered[viewer.id] ?: 0L)
        put("markRemoteRead", chat.members.filter { it != viewer.id }.maxOfOrNull { chat.read[it] ?: 0L } ?: 0L)
        // a member's chat is active (1); the forwarding list offers only active group chats
        put("chatStatus", if (viewer.id in chat.members) 1 else 0)
        put("mute", viewer.id in chat.muted)
        put("pinned", viewer.id in chat.pinned)
        chat.drafts[viewer.id]?.let { put("draft", it) }
        chat.joinLink?.let { put("joinLink", it) }
        chat.anonymousInfo?.let { put("anonymousInfo", it) }
        put("showPreviousHistory", chat.showPreviousHistory)
        chat.channelType?.let { put("isChannel", true); put("channelType", it) }
        chat.messages.lastOrNull()?.let { put("lastMessage", messageJson(it, viewer)) }
        put("members", buildJsonArray {
            for (m in chat.members) add(buildJsonObject {
                put("account", m)
                put("chatRole", if (m == chat.creator && !chat.isPrivate) "owner" else "member")
                put("markRead", chat.read[m] ?: 0L)
                put("markDelivered", chat.delivered[m] ?: 0L)
                account(m)?.let { put("vcard", vcardJson(it)) }
            })
        })
    }

    // ---- users ----

    fun vcardJson(a: Account): JsonObject = buildJsonObject {
        put("type", "ordinary")
        put("firstName", a.firstName)
        put("lastName", a.lastName)
        a.avatarId?.let { put("avatarId", it) }
        // The PBX card, as the app's MangoUserInfo reads it; the extension is the abonent id's last digits.
        put("mangoExtra", buildJsonObject {
            put("general", buildJsonObject {
                put("abonent_id", a.abonentId); put("access_role", "user"); put("name", "${a.firstName} ${a.lastName}")
                put("email", "${a.login}@company.test")
                put("sip_ids", JsonArray(a.sips.map { JsonPrimitive(it.substringBefore(':')) }))
            })
            put("telephony", buildJsonObject {
                put("extension", (a.abonentId % 1000).toString()); put("outgoingline", a.outgoingLine ?: a.phone)
                // The numbers the account saved (TelephonyService.kt), with their schedules, wait and on/off; else its phone and SIP lines.
                val saved = (a.callSettings as? JsonObject)?.takeIf { it["numbers"] is JsonArray }
                saved?.get("dial_alg")?.let { put("dial_alg", it) }
                put("numbers", saved?.let { s -> JsonArray(s["numbers"]!!.jsonArray.mapIndexed { i, n -> JsonObject(n.jsonObject + ("order" to JsonPrimitive(i + 1))) }) } ?: buildJsonArray {
                    add(buildJsonObject { put("number_id", 1); put("number", a.phone); put("order", 1); put("protocol", "tel"); put("status", "on") })
                    a.sips.forEachIndexed { i, sip ->
                        add(buildJsonObject { put("number_id", i + 2); put("number", "sip:" + sip.substringBefore(':')); put("order", i + 2); put("protocol", "sip"); put("status", "on") })
                    }
                })
            })
        })
    }

    fun statusJson(a: Account): JsonObject = buildJsonObject {
        put("type", a.status)
        put("lastSeen", a.lastSeen)
        put("text", a.textStatus)
        put("platform", "2")
    }

    /** The other users of the same company, the messenger's roster. */
    fun rosterOf(a: Account): List<Account> = accounts.filter { it.productId == a.productId && it !== a }

    fun userJson(a: Account): JsonObject = buildJsonObject {
        put("vcard", vcardJson(a))
        put("productId", a.productId)
        put("status", statusJson(a))
        put("missedCallsCount", a.missedCallsCount)
        put("diskSpaceLimit", 10L * 1024 * 1024 * 1024)
        put("maxFileSize", 2L * 1024 * 1024 * 1024)
        put("permissions", buildJsonObject {
            for (p in listOf("telephonyModify", "callRecordsStatus", "callRecordsListen", "addressbookAccess",
                "addressbookCanCreate", "addressbookCanDelete", "conferenceRoomsAccess", "mtPublicChannel",
                "mtPublicGroupchat", "mtSeachPublicChannel", "mtSeachPublicGroupchat", "mangoTalkerChat", "outgoingLineModify", "webchatOperatorActions", "paidServicesAccess",
                "abracadabra", "voiceMessagesSettingsAccess")) put(p, true)
            // Users of the stand-in manage their own auto-attendant rules.
            put("memberscardAutosecretaryManage", true)
        })
    }

    // ---- events ----

    /** Appends an event for one account; a waiting /pollEvents of that account wakes. */
    fun emit(recipient: Account, type: Int, body: JsonObject) = synchronized(lock) {
        val sid = ++nextSid
        events.add(Event(sid, recipient.id, JsonObject(body + mapOf("type" to JsonPrimitive(type), "sid" to JsonPrimitive(sid)))))
        lock.notifyAll()
    }

    fun eventsAfter(account: Account, sid: Long): List<Event> = synchronized(lock) {
        events.filter { it.recipient == account.id && it.sid > sid }
    }

    /** Waits up to [waitMs] for an event of [account] after [sid]. */
    fun awaitEvents(account: Account, sid: Long, waitMs: Long): List<Event> = synchronized(lock) {
        val end = System.currentTimeMillis() + waitMs
        var found = eventsAfter(account, sid)
        while (found.isEmpty()) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
            found = eventsAfter(account, sid)
        }
        found
    }

    // ---- calls ----

    fun callJson(call: Call, viewer: Account): JsonObject {
        val session = java.util.Base64.getEncoder().encodeToString("1:${call.sid}".toByteArray())
        val local = buildJsonObject {
            put("subaddress", viewer.phone); put("number", viewer.phone)
            put("display_name", "${viewer.firstName} ${viewer.lastName}"); put("abonent_id", viewer.abonentId)
        }
        val remote = buildJsonObject {
            put("subaddress", account(call.remote)?.phone ?: call.remote); put("number", account(call.remote)?.phone ?: call.remote)
            put("display_name", call.remoteName)
        }
        val start = call.start / 1000
        val events = buildJsonArray {
            add(cti("on_call_create", 1, start, session, call, local, remote))
            if (call.answered) add(cti("on_link_create", 2, start + 1, session, call, local, remote))
            if (call.ended) add(cti("on_call_destroy", 3, start + 1 + call.durationSec, session, call, local, remote))
        }
        return buildJsonObject {
            put("type", "call")
            put("sid", call.sid)
            put("stime", call.start)
            put("account", call.remote)
            put("sender", if (call.outgoing) viewer.id else call.remote)
            put("outgoing", call.outgoing)
            put("payload", buildJsonObject { put("confEvents", events); if (call.recordFile != null) put("callRecordType", "Record") })
        }
    }

    private fun cti(name: String, seq: Int, tm: Long, session: String, call: Call, local: JsonObject, remote: JsonObject) =
        buildJsonObject {
            put("Event-Name", name)
            put("Content-Version", "1")
            put("Data", buildJsonObject {
                put("seq", seq); put("tm", tm); put("session_id", session)
                when (name) {
                    // The PBX names directions from its own side: "in" is a call the user places.
                    "on_call_create" -> {
                        put("call_id", call.sid); put("direction", if (call.outgoing) "in" else "out")
                        put("local_party", local); put("remote_party", remote)
                    }
                    "on_link_create" -> { put("call_id_left", call.sid); put("call_id_right", call.sid + 1) }
                    "on_call_destroy" -> put("destroy_reason", buildJsonObject { put("code", if (call.answered) 200 else 487) })
                }
            })
        }

    // ---- seed ----

    /**
     * Two accounts of one company, with contacts, two chats with a few messages and some calls,
     * so that a login reaches a main screen with content. Accounts (login / password):
     * `alice` / `alice-pass` and `bob` / `bob-pass`.
     */
    fun seedDemo(): BackendState = locked {
        val alice = Account("alice", "alice-pass", "+79990000001", "Alice", "Smirnova", "100001", 501,
            "501@users.messenger.example", listOf("alice@sip.local.test:sip-alice-1"))
        val bob = Account("bob", "bob-pass", "+79990000002", "Bob", "Ivanov", "100001", 502,
            "502@users.messenger.example", listOf("bob@sip.local.test:sip-bob-1"))
        accounts += listOf(alice, bob)
        seedPbx()
        alice.personal += personalContact("Carol", "Petrova", "+79990000003")
        alice.personal += personalContact("Dave", "Orlov", "+79990000004")
        bob.personal += personalContact("Erin", "Kuznetsova", "+79990000005")
        addressBook["100001"] = mutableListOf(
            abContact("Carol Petrova", "+79990000003", "carol@company.test"),
            abContact("Dave Orlov", "+79990000004", "dave@company.test"),
            abContact("Support line", "+78000000000", null),
        )
        val now = System.currentTimeMillis()
        val private = Chat("p${newSid()}", PRIVATE, "", alice.id, now - 86_400_000, mutableListOf(alice.id, bob.id))
        val team = Chat("team@conference.messenger.example", GROUP, "Team", alice.id, now - 86_400_000, mutableListOf(alice.id, bob.id))
        chats += listOf(private, team)
        addMessage(private, bob, "text", text("Hi Alice, are we meeting today?"), null, stime = now - 3_600_000)
        addMessage(private, alice, "text", text("Yes, at three."), null, stime = now - 3_500_000)
        addMessage(private, bob, "text", text("Great, see you then."), null, stime = now - 3_400_000)
        addMessage(team, alice, "text", text("Welcome to the team chat!"), null, stime = now - 7_200_000)
        addMessage(team, bob, "text", text("Thanks!"), null, stime = now - 7_100_000)
        private.read[alice.id] = private.messages[1].sid
        calls += Call(newSid(), alice.id, bob.id, "Bob Ivanov", false, now - 5_400_000, 95, true)
        calls += Call(newSid(), alice.id, "+79990000003", "Carol Petrova", true, now - 5_000_000, 40, true)
        calls += Call(newSid(), alice.id, bob.id, "Bob Ivanov", false, now - 1_800_000, 0, false)
        calls += Call(newSid(), bob.id, alice.id, "Alice Smirnova", true, now - 5_400_000, 95, true)
        alice.missedCallsCount = 1
        seedServiceChats()
        this
    }

    fun text(body: String): JsonObject = buildJsonObject { put("body", body) }

    private fun personalContact(first: String, last: String, phone: String) = buildJsonObject {
        // the app reads a server contact's id as a number (BaseContact.getServerContactId)
        put("id", "${newSid()}")
        put("firstName", first)
        put("lastName", last)
        put("phones", buildJsonArray { add(buildJsonObject { put("type", "mobile"); put("phone", phone) }) })
        put("flags", 0)
    }

    fun abContact(name: String, phone: String, email: String?) = buildJsonObject {
        put("contact_id", "ab${newSid()}")
        put("type", 0)
        put("name", name)
        put("phones", buildJsonArray {
            add(buildJsonObject { put("phone_id", "ph${newSid()}"); put("phone", phone); put("type", 1); put("is_default", true) })
        })
        put("emails", if (email == null) JsonArray(emptyList()) else buildJsonArray {
            add(buildJsonObject { put("email_id", "em${newSid()}"); put("email", email); put("is_default", true) })
        })
    }

    // ---- sign-in: OIDC and a second factor ----

    /** The global features that `/feature/getGlobal` lists, e.g. `use_mango_id` that offers the OIDC sign-in. */
    val globalFeatures = mutableListOf<String>()
    /** The product features that `/feature/getForProduct` lists: video calls (`use_vk_calls`) and support tickets (`use_bpm`) are on. */
    val productFeatures = mutableListOf("use_vk_calls", "use_bpm")
    /** Logins whose password sign-in asks for a second factor. */
    val secondFactorLogins = mutableSetOf<String>()
    /** Second factors asked for, by their token: the account and the code sent to it. */
    val secondFactors = mutableMapOf<String, Pair<Account, String>>()
    /** OIDC codes issued, each good once: the account, the PKCE challenge and the redirect address it was issued for. */
    val oidcCodes = mutableMapOf<String, Triple<Account, String, String?>>()
    /** SAML sign-on sessions started, by their uid: the product, and the account once signed in at its page. */
    class SsoSession(val product: String) { var account: Account? = null }
    val ssoSessions = mutableMapOf<String, SsoSession>()

    companion object {
        const val GROUP = 1
        const val PRIVATE = 2

        fun JsonElement?.str(): String? = when (this) {
            null, is JsonNull -> null
            is JsonPrimitive -> content
            else -> toString()
        }
    }
}
