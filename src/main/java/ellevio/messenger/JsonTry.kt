package ellevio.messenger

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import ellevio.singletons.Log

/** Decodes [element] as T; a failure gives null (and is thrown again when [rethrow] is set). */
inline fun <reified T> jsonTryParse(json: Json, element: JsonElement, rethrow: Boolean): T? =
    try {
        json.decodeFromJsonElement(json.serializersModule.serializer<T>(), element)
    } catch (e: Exception) {
        if (rethrow) throw e
        null
    }

/** Same as [jsonTryParse], and a failure is logged as a warning. */
inline fun <reified T : Any> jsonTryParseOrWarn(json: Json, element: JsonElement, rethrow: Boolean): T? =
    try {
        json.decodeFromJsonElement(json.serializersModule.serializer<T>(), element)
    } catch (e: Exception) {
        warnThrowable<T>(e)
        if (rethrow) throw e
        null
    }

/** Logs [e] as a warning under the name of T. */
inline fun <reified T : Any> warnThrowable(e: Throwable) = Log.w(T::class.java.simpleName, e.message, e)

/** Logs JSON of a shape that [where] can't read; gives null. */
fun unsupportedJson(where: String): Nothing? {
    Log.w("unsupportedJson", where)
    return null
}

/** Decodes [text] as T; null or text that doesn't decode gives null. */
inline fun <reified T> Json.jsonValidOrNil(text: String?): T? =
    if (text == null) null
    else try {
        decodeFromString(serializersModule.serializer<T>(), text)
    } catch (e: Exception) {
        null
    }

/** Decodes each object of the JSON array [text] as T, leaving out those that don't decode. */
inline fun <reified T> Json.jsonObjectsValidNotNil(text: String?): List<T>? =
    jsonValidOrNil<JsonArray>(text)?.mapNotNull {
        try {
            decodeFromJsonElement(serializersModule.serializer<T>(), it)
        } catch (e: Exception) {
            null
        }
    }
