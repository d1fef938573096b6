/*
 * Stand-in (tests only): the settings pages' calls of URI_API_BASE — each account's
 * signed-in devices (`/register` records them, `/execute` and `/devicesInfo` list them, `/removeDevice`
 * ends one, told as event 308) with the push its devices get for a new one (`devicePush`); and the
 * company's PBX groups and voice messages that the auto-attendant picks (`/product/getGroups`,
 * `/product/getMelodies`, `/product/addMelody`, `/product/delMelody`, `/autosecretary/getFile`).
 */
package stubserver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubserver.BackendServer.Companion.arr
import stubserver.BackendServer.Companion.ok
import stubserver.BackendState.Account
import stubserver.BackendState.Companion.str

/** A device signed in to an account: as the app's JsonUserDevice reads it, and the sign-in hash it was given. */
class Device(val json: JsonObject, val hash: String)

/** A company's PBX groups and voice messages (`melody_id`, `file_id`, `name`, `system`). */
class Pbx {
    val groups = mutableListOf<JsonObject>()
    val melodies = mutableListOf<JsonObject>()
}

/** Records the device that signs in to [a] with [hash]; the account's devices hear of a new one (308, "added"). */
fun BackendServer.deviceSignedIn(c: BackendServer.Call, a: Account, hash: String) {
    val id = c.str("deviceId") ?: return
    val device = buildJsonObject {
        put("deviceId", id); put("model", c.str("deviceName").orEmpty()); put("os", c.str("os").orEmpty())
        put("ip", c.exchange.remoteAddress.address.hostAddress); put("status", state.statusJson(a))
    }
    val known = id in a.devices
    a.devices[id] = Device(device, hash)
    if (!known) state.emit(a, 308, buildJsonObject { put("from", a.id); put("device", device); put("action", "added") })
}

/** The account's devices, each with the account's status as it is now. */
fun BackendState.devicesOf(a: Account) = arr(a.devices.values.map { JsonObject(it.json + ("status" to statusJson(a))) })

fun BackendServer.settingsPages(c: BackendServer.Call, a: Account): BackendServer.Reply {
    val pbx = state.pbx.getOrPut(a.productId) { Pbx() }
    return when (c.path) {
        "/devicesInfo" -> ok(buildJsonObject { put("devices", state.devicesOf(a)) })
        "/removeDevice" -> {
            // 1006: no such device, which the app takes as removed
            val removed = a.devices.remove(c.str("deviceId")) ?: return BackendServer.fail(404, 1006, "device not found")
            state.emit(a, 308, buildJsonObject { put("from", a.id); put("device", removed.json); put("action", "removed") })
            // The removed device's sign-in ends with it; removing one's own ends all of the account's sign-ins.
            if (removed.hash in c.tokens) listOf(state.authTokens, state.refreshTokens, state.hashes).forEach { m -> m.values.removeAll { it === a } }
            else state.hashes.remove(removed.hash)
            ok()
        }
        "/product/getGroups" -> ok(buildJsonObject { put("groups", arr(pbx.groups)) })
        "/product/getMelodies" -> ok(buildJsonObject { put("melodies", arr(pbx.melodies)) })
        "/product/addMelody" -> {
            val file = c.parts.values.firstOrNull() ?: return BackendServer.fail(400, 2004, "file required")
            // One id names the message and its file, as the app takes it.
            val id = state.newSid()
            state.files[id.toString()] = file
            pbx.melodies += buildJsonObject { put("melody_id", id); put("file_id", id); put("name", c.str("name").orEmpty()); put("system", false) }
            ok(buildJsonObject { put("result", 1000); put("melody_id", id) })
        }
        "/product/delMelody" -> {
            pbx.melodies.removeAll { it["melody_id"].str() == c.str("melody_id") && it["system"].str() != "true" }
            ok()
        }
        "/autosecretary/getFile" -> {
            val file = state.files[c.str("fileId")] ?: return BackendServer.fail(404, 1001, "file not found")
            // The app resumes a download from its part file: "Range: bytes=N-"
            val from = c.header("Range")?.substringAfter("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
            if (from >= file.size) BackendServer.Reply(416, ByteArray(0), headers = mapOf("Content-Range" to "bytes */${file.size}"))
            else BackendServer.Reply(206, file.copyOfRange(from, file.size), "audio/mpeg",
                mapOf("Content-Range" to "bytes $from-${file.size - 1}/${file.size}"))
        }
        else -> ok()
    }
}

/** The data ("message") of the push that [to]'s devices get when [deviceId] signs in: action "pb_added". */
fun BackendServer.devicePush(to: String, deviceId: String): String = state.locked {
    buildJsonObject {
        put("action", "pb_added"); put("to", to); put("pushEventId", "device$deviceId")
        put("dev_name", state.account(to)!!.devices[deviceId]!!.json["model"].str()); put("sid", state.lastSid)
    }.toString()
}

/** The seeded company's PBX groups, which the auto-attendant forwards calls to. */
fun BackendState.seedPbx() {
    pbx["100001"] = Pbx().apply {
        groups += buildJsonObject { put("id", 1); put("name", "Sales"); put("extension", "200") }
        groups += buildJsonObject { put("id", 2); put("name", "Support"); put("extension", "300") }
    }
}
