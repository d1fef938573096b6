/*
 * Stand-in (tests only): the back-end's chat folders (`/chat/folder/...`, dispatched from MessengerService):
 * each account's folders in its order, created by name or predefined id, updated, deleted and reordered,
 * and each change told to the account's sessions as its event (1501 created, 1502 updated, 1503 deleted).
 */
package stubserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubserver.BackendServer.Companion.ok
import stubserver.BackendState.Companion.str

fun BackendState.chatFolders(c: BackendServer.Call, a: BackendState.Account): BackendServer.Reply {
    fun folder(id: String, name: String?, chats: JsonElement?) = buildJsonObject {
        put("id", id); name?.let { put("name", it) }; chats?.let { put("chats", it) }
    }
    fun told(type: Int, f: JsonObject) = emit(a, type, buildJsonObject { put("folder", f) })
    val id = c.str("id")
    return when (c.path) {
        "/chat/folder/create" -> folder("f${newSid()}", c.str("name"), c.params["chats"]).let { a.folders += it; told(1501, it); ok(it) }
        "/chat/folder/createPredefined" -> {
            for (p in (c.params["ids"] as? JsonArray).orEmpty().mapNotNull { it.str() })
                if (a.folders.none { it["id"].str() == p }) folder(p, null, null).let { a.folders += it; told(1501, it) }
            ok()
        }
        "/chat/folder/update" -> {
            val i = a.folders.indexOfFirst { it["id"].str() == id }
            if (i < 0) BackendServer.fail(404, 1001, "folder not found")
            else folder(id!!, c.str("name"), c.params["chats"]).let { a.folders[i] = it; told(1502, it); ok(it) }
        }
        "/chat/folder/delete" -> {
            a.folders.removeAll { it["id"].str() == id }
            emit(a, 1503, buildJsonObject { put("ids", JsonArray(listOf(JsonPrimitive(id)))) })
            ok()
        }
        "/chat/folder/reorder" -> {
            val order = (c.params["ids"] as? JsonArray).orEmpty().mapNotNull { it.str() }
            a.folders.sortBy { f -> order.indexOf(f["id"].str()).let { if (it < 0) Int.MAX_VALUE else it } }
            ok()
        }
        else -> ok(buildJsonObject { put("folders", JsonArray(a.folders.toList())) })
    }
}
