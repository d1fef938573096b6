/*
 * Stand-in (stubs/): the smaller bases of the back-end stand-in (see BackendServer.kt):
 * URI_FILES_BASE (chunked uploads that end in a file message, downloads, public links, bug
 * reports), MANGO_AB_BASE (the company address book: sources, query with a cursor, get, add,
 * update, delete), MANGO_CALLBACK_BASE (callback, conference, transfer, API key) and the video
 * conference service (MANGO_SUVCS_BASE: conference links and join credentials).
 */
package stubserver

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubserver.BackendServer.Companion.arr
import stubserver.BackendServer.Companion.ok
import stubserver.BackendState.Companion.str

class OtherServices(private val server: BackendServer) {
    private val state = server.state
    private val uploads = mutableMapOf<String, java.io.ByteArrayOutputStream>()

    private fun caller(c: BackendServer.Call) = c.tokens.firstNotNullOfOrNull { state.accountByToken(it) }

    fun files(c: BackendServer.Call): BackendServer.Reply = state.locked {
        when {
            c.path == "/upload_chunk.php" -> upload(c)
            c.path == "/v1/file/metadata/add" -> ok()
            c.path == "/make_public_link.php" -> ok(buildJsonObject { put("url", c.str("fileLink").orEmpty()) })
            c.path == "/upload_bugreps.php" -> ok(buildJsonObject {
                val ticket = "bug-${state.newSid()}"
                state.bugReports[ticket] = c.str("email") to c.parts.values.firstOrNull()
                put("ticketId", ticket)
            })
            c.path == "/set_avatar.php" -> ok()
            // An avatar is asked as avatars/<id>/<size>; the stored image is given at any size.
            c.path.startsWith("/avatars/") || c.path.startsWith("/personalAvatars/") -> {
                val bytes = state.files[c.path.substringAfter("vatars/").substringBefore('/')]
                if (bytes == null) BackendServer.Reply(404, ByteArray(0), "text/plain") else BackendServer.Reply(200, bytes, "image/jpeg")
            }
            c.path.startsWith("/download/") -> {
                val id = c.path.removePrefix("/download/")
                val bytes = state.files[id]
                if (bytes == null) BackendServer.Reply(404, ByteArray(0), "text/plain")
                else BackendServer.Reply(200, bytes, "application/octet-stream",
                    mapOf("Content-Disposition" to "attachment; filename=\"${state.fileNames[id]}\""))
            }
            else -> BackendServer.Reply(404, ByteArray(0), "text/plain")
        }
    }

    /** A stored image or video whose message waits for its preview, by the message's localId. */
    private class Pending(val chat: BackendState.Chat, val type: String, val payload: JsonObject)
    private val pending = mutableMapOf<String, Pending>()

    /** The file service's answer: `{status: "ok", data: {fileid, ...}}`. */
    private fun uploaded(data: JsonObject) = BackendServer.reply(200, buildJsonObject {
        put("statusCode", 200); put("status", "ok"); put("data", data)
    })

    /**
     * One chunk. The last one stores the file; a file, voice or fax message is then posted into the
     * chat "toAccount", while an image or video waits for its preview upload (isPreview=1).
     */
    private fun upload(c: BackendServer.Call): BackendServer.Reply {
        val a = caller(c) ?: return BackendServer.fail(401, 3001, "not authorized")
        val session = c.header("Session-ID") ?: c.str("localId") ?: "s"
        val range = c.header("X-Content-Range").orEmpty()
        val end = Regex("(\\d+)-(\\d+)/(\\d+)").find(range)?.groupValues
        val buffer = uploads.getOrPut(session) { java.io.ByteArrayOutputStream() }
        buffer.write(c.body)
        val total = end?.get(3)?.toLongOrNull() ?: buffer.size().toLong()
        if (buffer.size() < total) {
            return BackendServer.reply(201, buildJsonObject { put("statusCode", 201); put("status", "chunk stored") },
                mapOf("Range" to "bytes=0-${buffer.size() - 1}"))
        }
        uploads.remove(session)
        val id = state.newToken()
        val name = c.header("X-Force-Filename-Base64")?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() } ?: "file"
        state.files[id] = buffer.toByteArray()
        state.fileNames[id] = name
        val link = buildJsonObject { put("path", "${server.filesBase}/download/$id") }
        val localId = c.str("localId")
        if (c.str("isPreview") == "1") {
            val waiting = localId?.let { pending.remove(it) } ?: return uploaded(buildJsonObject { put("fileid", id) })
            val msg = state.addMessage(waiting.chat, a, waiting.type, JsonObject(waiting.payload + ("preview_url" to link)), localId,
                fromDeviceId = a.deviceId)
            return uploaded(buildJsonObject { put("fileid", id); put("sid", msg.sid) })
        }
        val chat = state.chatFor(a, c.str("toAccount")) ?: return BackendServer.fail(404, 1005, "chat not found")
        val type = c.str("type") ?: "fax"
        val payload = buildJsonObject {
            put("url", link); put("name", name); put("size", total)
            for (k in listOf("width", "height", "duration")) c.long(k)?.let { put(k, it) }
            // a fax keeps its number and start time; one that starts later waits as postponed
            if (type == "fax") put("fax", buildJsonObject {
                val start = c.long("startTime")
                val status = if (start != null && start > System.currentTimeMillis()) "postponed" else "processing"
                put("state", status); put("displayStatus", status)
                start?.let { put("startTime", it) }; c.str("faxNumber")?.let { put("number", it) }
            })
        }
        if (type == "image" || type == "video") {
            localId?.let { pending[it] = Pending(chat, type, payload) }
            return uploaded(buildJsonObject { put("fileid", id) })
        }
        val msg = state.addMessage(chat, a, type, payload, localId, fromDeviceId = a.deviceId)
        return uploaded(buildJsonObject {
            put("fileid", id); put("sid", msg.sid); put("account", state.chatIdFor(chat, a))
            msg.localId?.let { put("localId", it) }; put("utc", msg.stime)
        })
    }

    // ---- MANGO_AB_BASE ----

    private fun abOk(fill: (MutableMap<String, JsonElement>) -> Unit) = BackendServer.reply(200,
        JsonObject(linkedMapOf<String, JsonElement>("result" to buildJsonObject { put("code", 1000); put("error", "") }).also(fill)))

    private fun sourceId(product: String) = buildJsonObject {
        put("index", 0); put("product_id", product.toIntOrNull() ?: 0); put("type", "vpbx")
    }

    private fun productOf(c: BackendServer.Call): String =
        c.str("product_id") ?: (c.params["source_id"] as? JsonObject)?.get("product_id").str() ?: caller(c)?.productId ?: ""

    private fun withSource(contact: JsonObject, product: String) = JsonObject(contact + ("source_id" to sourceId(product)))

    private fun page(product: String, query: String, limit: Int): BackendServer.Reply {
        val book = state.addressBook[product].orEmpty()
        val found = book.filter { query.isEmpty() || it.toString().contains(query, ignoreCase = true) }.take(limit)
        val cursor = Base64.getEncoder().encodeToString("$product\n$query".toByteArray())
        return abOk {
            it["data"] = arr(found.map { f -> withSource(f, product) })
            it["state"] = buildJsonObject {
                put("cursor", cursor)
                put("info", buildJsonObject {
                    put("page", 1); put("pages", 1); put("from", 0); put("limit", limit)
                    put("size", found.size); put("total_rows", found.size)
                })
            }
        }
    }

    fun addressBook(c: BackendServer.Call): BackendServer.Reply = state.locked {
        val product = productOf(c)
        val book = state.addressBook.getOrPut(product) { mutableListOf() }
        // A contact without a name is refused, as the address book's validation refuses it (4001).
        if (c.path == "/contacts/add" || c.path == "/contacts/upd") (c.params["data"] as? JsonArray).orEmpty()
            .firstOrNull { (it as? JsonObject)?.get("name").str().isNullOrBlank() }?.let { return@locked BackendServer.reply(200,
                buildJsonObject { put("result", arr(listOf(buildJsonObject { put("code", 4001); put("error", "'name' is required") }))) }) }
        when (c.path) {
            "/src/list" -> abOk {
                it["info"] = buildJsonArray { add(buildJsonObject {
                    put("name", "Company contacts"); put("source_id", sourceId(product))
                    put("capabilities", arr(listOf(1, 2, 16).map(::JsonPrimitive))); put("total_contacts", book.size)
                }) }
                it["state"] = buildJsonArray { add(buildJsonObject { put("source_id", sourceId(product)); put("state", "ready") }) }
            }
            "/contacts/query" -> page(product, c.str("query").orEmpty(), c.long("limit_rows")?.toInt() ?: 100)
            "/contacts/get-search-results" -> {
                val cursor = runCatching { String(Base64.getDecoder().decode(c.str("cursor").orEmpty())) }.getOrDefault("")
                page(cursor.substringBefore('\n').ifEmpty { product }, cursor.substringAfter('\n', ""), 100)
            }
            "/contacts/get" -> {
                val found = book.firstOrNull { it["contact_id"].str() == c.str("contact_id") }
                if (found == null) BackendServer.reply(404, buildJsonObject {
                    put("result", buildJsonObject { put("code", 1102); put("error", "contact not found") })
                }) else abOk { it["data"] = withSource(found, product) }
            }
            "/contacts/add", "/contacts/upd" -> {
                val saved = linkedMapOf<String, JsonElement>()
                for (e in (c.params["data"] as? JsonArray).orEmpty()) {
                    val given = e as? JsonObject ?: continue
                    val id = given["contact_id"].str()?.takeIf { it.isNotEmpty() } ?: "ab${state.newSid()}"
                    val contact = JsonObject(given + ("contact_id" to JsonPrimitive(id)))
                    val at = book.indexOfFirst { it["contact_id"].str() == id }
                    if (at >= 0) book[at] = contact else book += contact
                    saved[id] = withSource(contact, product)
                }
                BackendServer.reply(200, buildJsonObject {
                    put("result", arr(saved.map { buildJsonObject { put("code", 1000) } }))
                    put("data", JsonObject(saved))
                })
            }
            "/contacts/del" -> {
                val ids = (c.params["data"] as? JsonArray).orEmpty().mapNotNull { it.str() }
                book.removeAll { it["contact_id"].str() in ids }
                BackendServer.reply(200, buildJsonObject { put("result", arr(ids.map { buildJsonObject { put("code", 1000) } })) })
            }
            else -> abOk { }
        }
    }

    // ---- MANGO_SUVCS_BASE: conference links and the credentials to join them ----

    fun vcs(c: BackendServer.Call): BackendServer.Reply = state.locked {
        val cid = c.str("internal_cid") ?: state.newSid().toString()
        BackendServer.mango { r ->
            when (c.path) {
                "/create_conf_link" -> {
                    r["url"] = JsonPrimitive("${server.vcsBase}/c/$cid"); r["internal_cid"] = JsonPrimitive(cid)
                }
                "/get_conf_credentials", "/get_web_conf_credentials" -> {
                    r["internal_cid"] = JsonPrimitive(cid); r["real_cid"] = JsonPrimitive(cid)
                    r["host"] = JsonPrimitive("127.0.0.1"); r["port"] = JsonPrimitive(server.port)
                    r["user"] = JsonPrimitive(c.str("participant_uuid") ?: c.str("name") ?: "guest")
                    r["sign"] = JsonPrimitive(state.newToken())
                }
            }
        }
    }

    // ---- MANGO_CALLBACK_BASE ----

    /** The API keys /api_key/generate gave out. */
    private val apiKeys = mutableSetOf<String>()
    /** The callbacks ordered (/callback): from, to. */
    val callbacks = mutableListOf<Pair<String, String>>()
    /** The conferences a call's session became (/conference/start), or an owner's number began (/conference/callback): conf_id to that session or number and the added members. */
    val conferences = mutableMapOf<Long, MutableList<String>>()
    /** The flips asked for (/call/transfer, method flip): session, call id, to number. */
    val flips = mutableListOf<Triple<String, String, String>>()

    fun callback(c: BackendServer.Call): BackendServer.Reply = state.locked {
        val cmd = c.str("cmd_id")
        // A command needs a key the service gave out (3105), and a callback both of its numbers (3101).
        if (c.path != "/api_key/generate" && c.str("api_key") !in apiKeys) return@locked BackendServer.mango(200, 3105)
        if (c.path == "/callback" && (c.str("from").isNullOrEmpty() || c.str("to").isNullOrEmpty())) return@locked BackendServer.mango(200, 3101)
        if (c.path == "/callback") callbacks += c.str("from")!! to c.str("to")!!
        if (c.path == "/call/transfer" && c.str("method") == "flip") flips += Triple(c.str("session_id")!!, c.str("call_id")!!, c.str("to_number")!!)
        if (c.path == "/conference/add") conferences[c.str("conf_id")?.toLongOrNull()]?.add(c.str("number")!!)
        BackendServer.mango { r ->
            cmd?.let { r["cmd_id"] = JsonPrimitive(it) }
            when {
                c.path == "/api_key/generate" -> r["api_key"] = JsonPrimitive(state.newToken().also { apiKeys += it })
                c.path == "/conference/start" -> r["conf_id"] = JsonPrimitive(state.newSid().also { conferences[it] = mutableListOf(c.str("session_id")!!) })
                // a new audio conference: the PBX calls its owner back, whose call's session then adds the members
                c.path == "/conference/callback" -> r["conf_id"] = JsonPrimitive(state.newSid().also { conferences[it] = mutableListOf(c.str("number")!!) })
                c.path.startsWith("/conference") -> r["conf_id"] = JsonPrimitive(state.newSid())
            }
        }
    }
}
